package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.TrackObject;

/**
 * The player's "up next" rows: cover, title, artist and a drag handle at the right edge. The
 * current track's title is drawn in the accent colour.
 */
public class TrackAdapter extends TrackAdapterBase implements AdapterConstants {
	public static final String TAG = TrackAdapter.class.getSimpleName();
	private Typeface titleFont;
	private Typeface detailFont;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private Listener listener;

	public TrackAdapter(DBFragmentActivity activity, ArrayList<TrackObject> tracks, Typeface titleFont, Typeface detailFont, DisplayImageOptions options) {
		super(activity, tracks);
		this.titleFont = titleFont;
		this.detailFont = detailFont;
		this.options = options;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpNextHolder holder = null;
		// The drag controllers pass no recycled view, so a fresh row is inflated then.
		if (convertView == null || !(convertView.getTag() instanceof UpNextHolder)) {
			holder = new UpNextHolder();
			convertView = inflater.inflate(R.layout.item_up_next, null);
			convertView.setTag(holder);
			holder.cover = (ImageView) convertView.findViewById(R.id.img_songs);
			holder.title = (TextView) convertView.findViewById(R.id.tv_song);
			holder.singer = (TextView) convertView.findViewById(R.id.tv_singer);
			holder.title.setTypeface(titleFont);
			holder.singer.setTypeface(detailFont);
		} else {
			holder = (UpNextHolder) convertView.getTag();
		}

		final TrackObject track = tracks.get(position);
		holder.title.setText(track.getTitle());
		String artist = track.getAuthor();
		// An empty author, or one containing "<unknown>" in any letter case, shows the localized
		// unknown label.
		if (StringUtils.isEmpty(artist) || artist.toLowerCase(Locale.US).contains("<unknown>"))
			artist = context.getString(R.string.title_unknown);
		holder.singer.setText(artist);

		// The current track is compared by id, as the playing copy may be another object.
		TrackObject currentTrack = PlayerController.getInstance().getCurrentTrack();
		boolean isCurrent = currentTrack != null && currentTrack.getId() == track.getId();
		holder.title.setTextColor(context.getResources().getColor(isCurrent ? R.color.colorAccent : R.color.white));

		displayCover(track, holder.cover, options);
		return convertView;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private static class UpNextHolder {
		public ImageView cover;
		public TextView title;
		public TextView singer;
	}

	/**
	 * Row clicks are handled by the list itself; the player needs no callback from the rows.
	 */
	public interface Listener {
	}
}
