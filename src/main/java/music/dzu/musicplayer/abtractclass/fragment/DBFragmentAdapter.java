package music.dzu.musicplayer.abtractclass.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of already created fragments. The pages are
 * kept, not re-created, so the fragments the activity holds stay the ones shown.
 */
public class DBFragmentAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;

    public DBFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return fragments != null ? fragments.size() : 0;
    }
}
