/*
 * List adapter for tracks in which some entries stand for ads: getItemViewType returns 1 for
 * entries whose isNativeAds is true, and getView sends those to an ad row that loads the entry's
 * AdRequest and the rest to a track row. Track rows show title, duration, artist and cover, plus a
 * heart reflecting favourite state, all drawn from the inherited tracks list. Row, menu and heart
 * taps go to the optional TrackActionListener; a heart tap first asks MusicLibraryManager to add
 * the track to list 1 or to delete it, and reports the new state only from that call's completion
 * callback.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.MaterialDesignIconView;

public class TrackListAdapter extends TrackAdapterBase implements AdapterConstants {
	public static final String TAG = TrackListAdapter.class.getSimpleName();
	private Typeface titleFont;
	private Typeface detailFont;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private TrackActionListener listener;

	public TrackListAdapter(DBFragmentActivity activity, ArrayList<TrackObject> tracks, Typeface titleFont, Typeface detailFont, DisplayImageOptions options) {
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
		View view = null;
		int type = this.getItemViewType(position);
		// 0 = track row, 1 = native ad row
		if (type == 0) {
			view = createTrackView(position, convertView, parent);
		} else if (type == 1) {
			view = createNativeAdView(inflater, convertView, tracks.get(position).getAdRequest());
		}
		return view;
	}

	/**
	 * An ad row loading the given request; PlaylistAdapter's ad rows are made here too.
	 */
	static View createNativeAdView(LayoutInflater inflater, View convertView, AdRequest adRequest) {
		NativeAdHolder holder = null;
		// A recycled view is reused only when its tag is a NativeAdHolder; a track row offered
		// here is replaced by a fresh ad row.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof NativeAdHolder)
			holder = (NativeAdHolder) convertView.getTag();
		if (convertView == null || holder == null) {
			convertView = inflater.inflate(R.layout.item_native_ads, null);
			holder = new NativeAdHolder();
			convertView.setTag(holder);
			holder.adView = (NativeExpressAdView) convertView.findViewById(R.id.adView);
			// The ad loads only when the row is first inflated; a reused ad row keeps the ad it
			// already loaded and ignores the request passed now.
			holder.adView.loadAd(adRequest);
		}
		return convertView;
	}

	public View createTrackView(int position, View convertView, ViewGroup parent) {
		TrackViewHolder holder = null;
		// A null tag or a tag of another holder type, such as an ad row's, fails the instanceof
		// test, so a fresh track row is inflated.
		if (convertView == null || (convertView != null && !(convertView.getTag() instanceof TrackViewHolder))) {
			holder = new TrackViewHolder();
			convertView = inflater.inflate(R.layout.item_track, null);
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
			holder = (TrackViewHolder) convertView.getTag();
		}

		final TrackObject track = tracks.get(position);
		holder.title.setText(track.getTitle());
		String duration = track.getStrDuration();
		holder.duration.setText(duration);
		String artist = track.getAuthor();
		// Lowercasing with Locale.US keeps the check independent of the device locale, so an empty
		// author or one like "<Unknown>" shows the localized unknown title.
		if (StringUtils.isEmpty(artist) || artist.toLowerCase(Locale.US).contains("<unknown>"))
			artist = context.getString(R.string.title_unknown);
		holder.singer.setText(artist);
		displayCover(track, holder.cover, options);
		// Listeners are reattached on every bind so a recycled row acts on the track it now shows.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null)
					listener.onTrackClick(track);
			}
		});

		boolean isFavorites = track.isFavorites();
		// The glyph comes from a string resource parsed as HTML: a filled heart in white for
		// favourites, an outline in the secondary colour otherwise.
		holder.favoriteIcon.setText(Html.fromHtml(context.getString(isFavorites ? R.string.icon_heart : R.string.icon_heart_outline)));
		holder.favoriteIcon.setTextColor(context.getResources().getColor(isFavorites ? R.color.white : R.color.white_secondary_text));

		final TrackViewHolder finalHolder = holder;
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
				// Favourite state is read again at tap time rather than taken from bind time, and
				// the icon is not changed here; the listener learns the new state once the library
				// call completes.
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

	public void setListener(TrackActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		TrackObject track = tracks.get(position);
		return track.isNativeAds() ? 1 : 0;
	}

	private static class TrackViewHolder {
		public ImageView cover;
		public MaterialDesignIconView menuIcon;
		public MaterialDesignIconView favoriteIcon;
		public TextView title;
		public TextView duration;
		public TextView singer;
		public RelativeLayout root;
	}
	
	public static class NativeAdHolder {
		public NativeExpressAdView adView;
	}

	public interface TrackActionListener {
		public void onTrackMenuClick(View v, TrackObject track);

		public void onTrackClick(TrackObject track);

		public void onFavoriteChanged(TrackObject track, boolean isFavorite);
	}
}
