/*
 * Shows a list of PlaylistObject in a ListView with two row types: ad rows are built by
 * TrackListAdapter.createNativeAdView from the item's ad request, and playlist rows are built here
 * with a view holder kept in the row's tag. getItemViewType decides the type per position, and
 * getView picks the builder from it. Clicks on a playlist row or its menu icon go to the Listener
 * given through setListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.MaterialDesignIconView;

/**
 * The user's playlists: name, number of songs and the first track's cover. A PlaylistObject whose
 * isNativeAds is true becomes an ad row.
 */
public class PlaylistAdapter extends BaseAdapter implements AdapterConstants {
	public static final String TAG = PlaylistAdapter.class.getSimpleName();
	private DBFragmentActivity context;
	/**
	 * Kept by reference, so changes made to this list by its owner are what the rows show next
	 * time they are drawn.
	 */
	private ArrayList<PlaylistObject> playlists;
	private Typeface titleFont;
	private Typeface detailFont;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * May stay null; until one is set, the row and menu clicks do nothing.
	 */
	private Listener listener;

	public PlaylistAdapter(DBFragmentActivity activity, ArrayList<PlaylistObject> playlists, Typeface titleFont, Typeface detailFont, DisplayImageOptions options) {
		this.context = activity;
		this.playlists = playlists;
		this.titleFont = titleFont;
		this.detailFont = detailFont;
		this.options = options;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return playlists != null ? playlists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Assumes a non-null list; with a null list getCount reports 0 rows.
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a playlist when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 0 = playlist row, 1 = native ad row
		if (getItemViewType(position) == 1) {
			// The recycled view is passed on as is; the ad builder decides whether it can reuse
			// it.
			return TrackListAdapter.createNativeAdView(inflater, convertView, playlists.get(position).getAdRequest());
		}
		return createPlaylistView(position, convertView, parent);
	}

	private View createPlaylistView(int position, View convertView, ViewGroup parent) {
		PlaylistHolder holder = null;
		// A recycled ad row is dropped and a playlist layout inflated instead.
		if (convertView == null || !(convertView.getTag() instanceof PlaylistHolder)) {
			holder = new PlaylistHolder();
			// Inflated with no parent, so the root's layout_ attributes in item_playlist are not
			// applied by the inflater.
			convertView = inflater.inflate(R.layout.item_playlist, null);
			convertView.setTag(holder);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			holder.cover = (ImageView) convertView.findViewById(R.id.img_playlist);
			holder.name = (TextView) convertView.findViewById(R.id.tv_playlist_name);
			holder.songCount = (TextView) convertView.findViewById(R.id.tv_number_songs);
			holder.menuIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_menu);
			// The menu glyph comes from a string resource run through Html.fromHtml, so entities
			// in it become the icon character.
			holder.menuIcon.setText(Html.fromHtml(context.getString(R.string.icon_menu)));
			holder.name.setTypeface(titleFont);
			holder.songCount.setTypeface(detailFont);
		} else {
			holder = (PlaylistHolder) convertView.getTag();
		}

		final PlaylistObject playlist = playlists.get(position);
		holder.name.setText(playlist.getName());
		ArrayList<TrackObject> tracks = playlist.getListTrackObjects();
		int count = tracks != null ? tracks.size() : 0;
		// A playlist whose track list is null is shown with a count of 0, the same as an empty
		// one.
		holder.songCount.setText(String.format(context.getString(R.string.format_number_songs), count));

		// The cover is the first track's, as on track rows; the default image resets a recycled row.
		if (count > 0) {
			TrackAdapterBase.displayCover(tracks.get(0), holder.cover, options);
		} else {
			holder.cover.setImageResource(R.drawable.ic_rect_music_default);
		}

		// Listeners are re-created on every bind so they capture this row's playlist.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(playlist);
			}
		});
		holder.menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onMenuClick(v, playlist);
			}
		});
		return convertView;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the values getItemViewType returns (0 and 1) so ListView recycles playlist
		// rows and ad rows separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Reads the item itself, so a null list or a position past the end throws here before any
		// view is built.
		return playlists.get(position).isNativeAds() ? 1 : 0;
	}

	/**
	 * Its type in the tag is what createPlaylistView checks to tell a reusable playlist row from
	 * an ad row.
	 */
	private static class PlaylistHolder {
		public RelativeLayout root;
		public ImageView cover;
		public TextView name;
		public TextView songCount;
		public MaterialDesignIconView menuIcon;
	}

	public interface Listener {
		public void onItemClick(PlaylistObject playlist);

		public void onMenuClick(View v, PlaylistObject playlist);
	}
}
