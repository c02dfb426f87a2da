package unnamed;

import android.widget.BaseAdapter;

import java.util.ArrayList;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.model.TrackObject;

/**
 * Base of the ListView adapters over a track list. Subclasses draw the rows; the list is kept by
 * reference, so changes to it show after notifyDataSetChanged.
 */
public abstract class TrackAdapterBase extends BaseAdapter {
	protected DBFragmentActivity context;
	protected ArrayList<TrackObject> tracks;

	public TrackAdapterBase(DBFragmentActivity activity, ArrayList<TrackObject> tracks) {
		this.context = activity;
		this.tracks = tracks;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return tracks != null ? tracks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
