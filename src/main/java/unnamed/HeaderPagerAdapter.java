package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import music.dzu.musicplayer.abtractclass.fragment.DBFragmentAdapter;

/**
 * Pages of the Top charts header pager, one fragment per trending track.
 */
public class HeaderPagerAdapter extends DBFragmentAdapter {

	public HeaderPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm, fragments);
	}
}
