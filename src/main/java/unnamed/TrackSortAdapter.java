/*
 * List adapter drawing each track in the item_track_sort row layout with title, duration, artist,
 * cover and a favourite heart. getView always builds a track row, treating no entry as an ad, and
 * the root layout gets no click handler, so only menu and heart taps reach the optional
 * TrackSortActionListener. A heart tap asks MusicLibraryManager to add the track to list 1 or
 * delete it, and the listener hears the new state from that call's completion callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.MaterialDesignIconView;

public class TrackSortAdapter extends TrackAdapterBase implements AdapterConstants {
	public static final String TAG = TrackSortAdapter.class.getSimpleName();
	private Typeface titleFont;
	private Typeface detailFont;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private TrackSortActionListener listener;

	public TrackSortAdapter(DBFragmentActivity activity, ArrayList<TrackObject> tracks, Typeface titleFont, Typeface detailFont, DisplayImageOptions options) {
		super(activity, tracks);
		this.titleFont = titleFont;
		this.detailFont = detailFont;
		this.options = options;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrackSortHolder holder = null;
		// Rebuilds the row when there is no convert view or its tag isn't a TrackSortHolder, so a
		// view built for another holder type is never rebound here.
		if (convertView == null || (convertView != null && !(convertView.getTag() instanceof TrackSortHolder))) {
			holder = new TrackSortHolder();
			convertView = inflater.inflate(R.layout.item_track_sort, null);
			convertView.setTag(holder);
			holder.cover = (ImageView) convertView.findViewById(R.id.img_songs);
			holder.menuIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_menu);
			holder.favoriteIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_favorite);
			holder.title = (TextView) convertView.findViewById(R.id.tv_song);
			holder.duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.singer = (TextView) convertView.findViewById(R.id.tv_singer);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			holder.title.setTypeface(titleFont);
			holder.singer.setTypeface(detailFont);
			holder.duration.setTypeface(detailFont);
		} else {
			holder = (TrackSortHolder) convertView.getTag();
		}

		final TrackObject track = tracks.get(position);
		holder.title.setText(track.getTitle());
		String duration = track.getStrDuration();
		holder.duration.setText(duration);
		String artist = track.getAuthor();
		// An empty author, or one containing "<unknown>" in any letter case, is replaced by the
		// localized unknown title; Locale.US keeps the lowercasing independent of the device
		// locale.
		if (StringUtils.isEmpty(artist) || artist.toLowerCase(Locale.US).contains("<unknown>"))
			artist = context.getString(R.string.title_unknown);
		holder.singer.setText(artist);
		// Cover loading is left to the base class's displayCover with this adapter's display
		// options.
		displayCover(track, holder.cover, options);

		boolean isFavorites = track.isFavorites();
		// Filled white heart for a favourite, outline in the secondary colour otherwise; the glyph
		// string is parsed as HTML.
		holder.favoriteIcon.setText(Html.fromHtml(context.getString(isFavorites ? R.string.icon_heart : R.string.icon_heart_outline)));
		holder.favoriteIcon.setTextColor(context.getResources().getColor(isFavorites ? R.color.white : R.color.white_secondary_text));

		final TrackSortHolder finalHolder = holder;
		// Handlers are reattached on each bind so a recycled row acts on its current track; the
		// menu callback also receives the menu icon view.
		holder.menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTrackMenuClick(finalHolder.menuIcon, track);
				}
			}
		});

		holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current favourite state decides the action at tap time; the heart itself
				// isn't redrawn here, and the listener is told true after adding to list 1 or
				// false after deletion.
				if (!track.isFavorites()) {
					MusicLibraryManager.getInstance().addTrackToList(1, track, new Callback() {
						@Override
						public void onComplete() {
							if (listener != null)
								listener.onFavoriteChanged(track, true);
						}
					});
				} else {
					MusicLibraryManager.getInstance().deleteTrackInBackground(track, new Callback() {
						@Override
						public void onComplete() {
							if (listener != null)
								listener.onFavoriteChanged(track, false);
						}
					});
				}
			}
		});

		return convertView;
	}

	public void setListener(TrackSortActionListener listener) {
		this.listener = listener;
	}

	private static class TrackSortHolder {
		public ImageView cover;
		public MaterialDesignIconView menuIcon;
		public MaterialDesignIconView favoriteIcon;
		public TextView title;
		public TextView duration;
		public TextView singer;
		public RelativeLayout root;
	}

	public interface TrackSortActionListener {
		public void onTrackMenuClick(View v, TrackObject track);

		public void onFavoriteChanged(TrackObject track, boolean isFavorite);
	}
}
