package unnamed;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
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

	/**
	 * Shows the track's cover: an online track's artwork (a local path gets "file://"), an offline
	 * track's picture through its media store URI, else the default image, which also resets a
	 * recycled row's cover.
	 */
	public static void displayCover(TrackObject track, ImageView cover, DisplayImageOptions options) {
		if (!track.isOfflineTrack()) {
			String artwork = track.getArtworkUrl();
			if (!StringUtils.isEmpty(artwork)) {
				if (!artwork.startsWith("http")) {
					artwork = "file://" + artwork;
				}
				ImageLoader.getInstance().displayImage(artwork, cover, options);
			} else {
				cover.setImageResource(R.drawable.ic_rect_music_default);
			}
		} else {
			// Offline tracks load their cover from the track URI's string form instead of an
			// artwork URL.
			Uri uri = track.getURI();
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri.toString(), cover, options);
			} else {
				cover.setImageResource(R.drawable.ic_rect_music_default);
			}
		}
	}
}
