/*
 * RecyclerView adapter that shows tracks as tiles with cover, title and singer. createHolder
 * inflates each tile, applies the two fonts and, for a positive itemWidth, sets the tile width and
 * an equal cover height; bindTrendingTrack fills it from the TrackObject at that position. Artwork
 * loads through the shared ImageLoader or falls back to a bundled drawable, and ripple taps report
 * the track to the optional TrendingClickListener.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.TrackObject;

public class TrendingTrackAdapter extends RecyclerView.Adapter implements AdapterConstants {
	public static final String TAG = TrendingTrackAdapter.class.getSimpleName();
	private DBFragmentActivity activity;
	private Typeface detailFont;
	private Typeface titleFont;
	private final int itemWidth;
	private TrendingClickListener listener;
	private DisplayImageOptions options;
	/**
	 * Any element type is accepted here, but bindTrendingTrack casts each to TrackObject and
	 * throws for anything else.
	 */
	private ArrayList<? extends Object> items;

	public TrendingTrackAdapter(DBFragmentActivity activity, ArrayList<? extends Object> items, Typeface titleFont, Typeface detailFont, int itemWidth, DisplayImageOptions options) {
		this.activity = activity;
		this.detailFont = detailFont;
		this.titleFont = titleFont;
		this.items = items;
		this.options = options;
		this.itemWidth = itemWidth;
	}

	@Override
	public int getItemCount() {
		// No list means no rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindTrendingTrack((TrendingTrackHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public void bindTrendingTrack(TrendingTrackHolder holder, int position) {
		final TrackObject track = (TrackObject) items.get(position);
		holder.title.setText(track.getTitle());
		// The author is shown as given, with none of the unknown-artist fallback used by the track
		// list adapters.
		holder.singer.setText(track.getAuthor());
		String imgUrl = track.getArtworkUrl();
		// An absent artwork URL sets the default drawable so a recycled tile drops the previous
		// track's image.
		if (!StringUtils.isEmpty(imgUrl)) {
			ImageLoader.getInstance().displayImage(imgUrl, holder.cover, options);
		} else {
			holder.cover.setImageResource(R.drawable.ic_rect_music_default);
		}
		holder.ripple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onTrackClick(track);
			}
		});
	}

	public void setListener(TrendingClickListener listener) {
		this.listener = listener;
	}

	public TrendingTrackHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.item_trending_track, parent, false);
		TrendingTrackHolder viewHolder = new TrendingTrackHolder(view);
		// For itemWidth 240 the root is 240 px wide and the cover 240 px tall, giving a square
		// cover; zero or less keeps the layout's sizes. The casts assume a RelativeLayout parent
		// for the root and a LinearLayout parent for the cover.
		if (itemWidth > 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.root.getLayoutParams();
			params.width = itemWidth;
			viewHolder.root.setLayoutParams(params);

			LinearLayout.LayoutParams paramsTop = (LinearLayout.LayoutParams) viewHolder.cover.getLayoutParams();
			paramsTop.height = itemWidth;
			viewHolder.cover.setLayoutParams(paramsTop);
		}
		viewHolder.title.setTypeface(titleFont);
		viewHolder.singer.setTypeface(detailFont);
		return viewHolder;
	}

	public static class TrendingTrackHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView singer;
		public ImageView cover;
		public LinearLayout root;
		public RelativeLayout ripple;

		public TrendingTrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.tv_title);
			// Selected so the title can scroll when its layout sets marquee ellipsizing.
			title.setSelected(true);
			singer = (TextView) view.findViewById(R.id.tv_singer);
			cover = (ImageView) view.findViewById(R.id.img_top);
			root = (LinearLayout) view.findViewById(R.id.layout_root);
			ripple = (RelativeLayout) view.findViewById(R.id.layout_root_ripple);
		}
	}

	public interface TrendingClickListener {
		public void onTrackClick(TrackObject track);
	}
}
