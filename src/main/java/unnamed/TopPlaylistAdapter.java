/*
 * RecyclerView adapter that shows playlists as tiles with a cover image and a title. createHolder
 * inflates each tile and, when a positive width is given, sets that width and makes the cover
 * square; bindPlaylist fills the tile from the PlaylistObject at that position. Covers load
 * through the shared ImageLoader with the given display options, or fall back to a bundled
 * drawable. Taps on the ripple layout go to the optional PlaylistClickListener.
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
import music.dzu.musicplayer.model.PlaylistObject;

public class TopPlaylistAdapter extends RecyclerView.Adapter implements AdapterConstants {
	public static final String TAG = TopPlaylistAdapter.class.getSimpleName();
	private DBFragmentActivity activity;
	private Typeface typeface;
	private final int itemWidth;
	private PlaylistClickListener listener;
	private DisplayImageOptions options;
	/**
	 * Typed as a list of anything, but bindPlaylist casts each entry to PlaylistObject, so any
	 * other element type throws on bind.
	 */
	private ArrayList<? extends Object> items;

	public TopPlaylistAdapter(DBFragmentActivity activity, ArrayList<? extends Object> items, Typeface typeface, DisplayImageOptions options, int itemWidth) {
		this.activity = activity;
		this.typeface = typeface;
		this.items = items;
		this.options = options;
		this.itemWidth = itemWidth;
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPlaylist((PlaylistHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public void bindPlaylist(PlaylistHolder holder, int position) {
		final PlaylistObject playlist = (PlaylistObject) items.get(position);
		holder.title.setText(playlist.getName());
		String imgUrl = playlist.getArtwork();
		// Without a URL the default drawable is set, so a recycled tile doesn't keep the previous
		// playlist's cover.
		if (!StringUtils.isEmpty(imgUrl)) {
			ImageLoader.getInstance().displayImage(imgUrl, holder.cover, options);
		} else {
			holder.cover.setImageResource(R.drawable.ic_rect_music_default);
		}
		holder.ripple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after binding still receives
				// clicks.
				if (listener != null)
					listener.onPlaylistClick(playlist);
			}
		});
	}

	public void setListener(PlaylistClickListener listener) {
		this.listener = listener;
	}

	public PlaylistHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.item_top_playlist, parent, false);
		PlaylistHolder viewHolder = new PlaylistHolder(view);
		// With itemWidth 300, the root becomes 300 px wide and the cover 300 px tall; zero or less
		// keeps the layout's own sizes. The casts require the root's parent to be a RelativeLayout
		// and the cover's parent a LinearLayout.
		if (itemWidth > 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.root.getLayoutParams();
			params.width = itemWidth;
			viewHolder.root.setLayoutParams(params);

			LinearLayout.LayoutParams paramsTop = (LinearLayout.LayoutParams) viewHolder.cover.getLayoutParams();
			paramsTop.height = itemWidth;
			viewHolder.cover.setLayoutParams(paramsTop);
		}
		viewHolder.title.setTypeface(typeface);
		return viewHolder;
	}

	public static class PlaylistHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public ImageView cover;
		public LinearLayout root;
		public RelativeLayout ripple;

		public PlaylistHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.tv_title);
			// Selecting the title lets it scroll if its layout uses marquee ellipsizing.
			title.setSelected(true);
			cover = (ImageView) view.findViewById(R.id.img_playlist);
			root = (LinearLayout) view.findViewById(R.id.layout_root);
			ripple = (RelativeLayout) view.findViewById(R.id.layout_root_ripple);
		}
	}

	public interface PlaylistClickListener {
		public void onPlaylistClick(PlaylistObject playlist);
	}
}
