/*
 * Turns a list of GenreObject entries into a RecyclerView with two view types. getItemViewType
 * reads each entry's header flag, onCreateViewHolder inflates the matching layout and sets its
 * font once, and onBindViewHolder fills in the text and starts the tile's artwork load through the
 * shared ImageLoader. Tile taps go to whatever listener setOnGenreClickListener last stored,
 * because it is read at click time rather than at bind time.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.GenreObject;

/**
 * The Discover grid: header rows (GenreObject.isHeader) with a section title, and square genre
 * tiles showing the genre's picture from the assets with its name over it.
 */
public class GenreAdapter extends RecyclerView.Adapter implements AdapterConstants {
	public static final String TAG = GenreAdapter.class.getSimpleName();
	/**
	 * View type values returned by getItemViewType and matched in onCreateViewHolder; only the
	 * fact that they differ matters.
	 */
	private static final int TYPE_GENRE = 0;
	private static final int TYPE_HEADER = 1;
	private DBFragmentActivity activity;
	private ArrayList<GenreObject> genres;
	private Typeface headerFont;
	private Typeface nameFont;
	private DisplayImageOptions options;
	private final int size;
	private OnGenreClickListener listener;

	public GenreAdapter(DBFragmentActivity activity, ArrayList<GenreObject> genres, Typeface headerFont, Typeface nameFont, DisplayImageOptions options, int size) {
		this.activity = activity;
		this.genres = genres;
		this.headerFont = headerFont;
		this.nameFont = nameFont;
		this.options = options;
		this.size = size;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return genres != null ? genres.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Expects genres to be non-null here; RecyclerView asks only for positions below
		// getItemCount, which is zero for a null list.
		return genres.get(position).isHeader() ? TYPE_HEADER : TYPE_GENRE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			View view = LayoutInflater.from(activity).inflate(R.layout.item_genre_header, parent, false);
			HeaderHolder holder = new HeaderHolder(view);
			// The font is set when the holder is created, not on each bind, because a recycled
			// holder keeps it.
			holder.title.setTypeface(headerFont);
			return holder;
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.item_genre, parent, false);
		// Tiles are square: size x size px, worked out by the caller for three columns.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Overwrites the size in item_genre, so every tile comes out as the same square whatever
		// the layout declares.
		params.width = size;
		params.height = size;
		view.setLayoutParams(params);
		GenreHolder holder = new GenreHolder(view);
		holder.name.setTypeface(nameFont);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final GenreObject genre = genres.get(position);
		// The holder was built from this entry's view type, so a header entry always arrives as a
		// HeaderHolder.
		if (holder instanceof HeaderHolder) {
			((HeaderHolder) holder).title.setText(activity.getString(genre.getResHeaderId()));
			return;
		}
		GenreHolder genreHolder = (GenreHolder) holder;
		genreHolder.name.setText(genre.getName());
		String url = "assets://images/" + genre.getId() + ".jpg";
		// Displaying into a recycled ImageView replaces the load still pending for that view, so a
		// tile scrolled to a new genre does not end up with the old picture.
		ImageLoader.getInstance().displayImage(url, genreHolder.image, options);
		// The click listener is re-created per bind to capture this position's genre.
		genreHolder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onGenreClick(genre);
			}
		});
	}

	public void setOnGenreClickListener(OnGenreClickListener listener) {
		this.listener = listener;
	}

	public static class HeaderHolder extends RecyclerView.ViewHolder {
		public TextView title;

		public HeaderHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.tv_header);
		}
	}

	public static class GenreHolder extends RecyclerView.ViewHolder {
		public View root;
		public ImageView image;
		public TextView name;

		public GenreHolder(View view) {
			super(view);
			root = view;
			image = (ImageView) view.findViewById(R.id.img_genre);
			name = (TextView) view.findViewById(R.id.tv_genre_name);
		}
	}

	public interface OnGenreClickListener {
		public void onGenreClick(GenreObject genre);
	}
}
