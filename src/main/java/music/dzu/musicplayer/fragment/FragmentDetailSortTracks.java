/*
 * Shows a drag-sortable track list for one of three sources chosen by the "type" argument:
 * favourites (14), recently added (22) or the current playlist (12). Above the list is a header
 * with a title, a track count, artwork and a shuffle button. setupViews builds the header,
 * installs the drop handler and calls reloadTracks. reloadTracks fetches on the primary thread
 * pool and passes the result to showTracks on the UI thread, which stores it in tracks, builds a
 * TrackSortAdapter and calls updateViews. A drop moves one track, redraws the rows and saves the
 * new order in the background.
 */
package music.dzu.musicplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.ArtworkHeaderView;
import music.dzu.musicplayer.view.CircularProgressBar;

import unnamed.AdapterConstants;
import unnamed.ItemDragController;
import unnamed.StringUtils;
import unnamed.ThreadPoolManager;
import unnamed.TrackSortAdapter;

public class FragmentDetailSortTracks extends DBFragment implements View.OnClickListener, AdapterConstants {
    public static final String TAG = FragmentDetailSortTracks.class.getSimpleName();

    private MainActivity activity;


    private TrackSortAdapter adapter;
    /**
     * Source selector read in readArguments. It is -1 when the arguments lack the key; such a
     * value matches no branch, so fetchTracks returns null and the no-result text shows.
     */
    private int type;
    private TextView noResultView;
    private CircularProgressBar progressBar;
    private ArtworkHeaderView headerBackground;
    /**
     * Set in onDestroy; showTracks checks it so that a fetch finishing after destruction leaves
     * the views alone.
     */
    private boolean destroyed;
    private DragSortListView listView;
    private ItemDragController floatViewManager;
    private TextView songCountView;
    private ImageView artworkView;
    private Button shuffleButton;
    /**
     * The list the adapter shows. The drop handler, row clicks, shuffle, the header count and the
     * artwork all read it, and the drop handler locks on it while reordering.
     */
    private ArrayList<TrackObject> tracks;

    private Random random;
    private TextView playlistNameView;


    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_sort_datas, container, false);
    }

    @Override
    public void setupViews() {
        this.activity = (MainActivity) getActivity();
        this.noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        this.noResultView.setTypeface(activity.typefaceNormal);
        this.progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        random = new Random();
        this.listView = (DragSortListView) rootView.findViewById(R.id.list_datas);
        // createHeader adds its view to listView and uses activity, so both must be set before
        // this call.
        this.createHeader();
        this.listView.setDragSortListener(new DragSortListView.DragSortListener() {
            @Override
            public void drop(int from, int to) {
                try {
                    if (tracks != null) {
                        // Holds the list's monitor for the whole move, so other code synchronizing
                        // on the same list cannot run between the remove and the add.
                        synchronized (tracks) {
                            if (tracks != null) {
                                // type 12: tracks of the current playlist
                                if (type == 12) {
                                    // For a playlist the move is applied to the playlist object,
                                    // and savePlaylists later stores it; the other types move the
                                    // entry in tracks directly.
                                    PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
                                    if (playlist != null) {
                                        // Remove then insert at the target index. Moving 1 to 3 in
                                        // [A,B,C,D,E] removes B to give [A,C,D,E], then inserting
                                        // gives [A,C,D,B,E].
                                        TrackObject track = playlist.removeTrackObject(from);
                                        if (track != null) {
                                            playlist.addTrackObject(to, track);
                                        }
                                    }
                                } else {
                                    TrackObject track = tracks.remove(from);
                                    if (track != null) {
                                        tracks.add(to, track);
                                    }
                                }
                                // Rows are redrawn from the reordered data first; only the save
                                // runs in the background.
                                refreshAdapter();
                                // The save runs on the primary pool so it stays off the UI thread.
                                // saveTrackList(type) stores favourites or recently added, and
                                // savePlaylists stores a playlist.
                                ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (type != 12) {
                                            activity.dataManager.saveTrackList(type);
                                        } else {
                                            activity.dataManager.savePlaylists();
                                        }
                                    }
                                }); //save the new order
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure during the move is only printed; the drop is otherwise dropped
                    // silently.
                    e.printStackTrace();
                }
            }

            // Only the final drop changes data; intermediate drag moves and removal are not
            // handled.
            @Override
            public void drag(int from, int to) {

            }

            @Override
            public void remove(int which) {

            }
        });
        ViewCompat.setNestedScrollingEnabled(listView, true);
        // The first load starts as soon as the views exist.
        this.reloadTracks();
    }

    /**
     * Builds the list header and hides the list until showTracks has tracks to display.
     */
    private void createHeader() {
        View headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_detail_track, null);
        playlistNameView = (TextView) headerView.findViewById(R.id.tv_name_of_playlist);
        playlistNameView.setTypeface(activity.typefaceNormal);
        // The title is set once here. For a playlist it is the name at header creation; getTitle
        // returns null for other unknown types.
        playlistNameView.setText(this.getTitle());
        songCountView = (TextView) headerView.findViewById(R.id.tv_number_songs);
        songCountView.setTypeface(activity.typefaceNormal);
        // Left blank until updateViews writes the count.
        songCountView.setText("");
        artworkView = (ImageView) headerView.findViewById(R.id.img_song);
        shuffleButton = (Button) headerView.findViewById(R.id.btn_shuffle);
        shuffleButton.setTypeface(activity.typefaceNormal);
        shuffleButton.setOnClickListener(this);
        ImageView artworkBox = (ImageView) headerView.findViewById(R.id.img_bg);
        RelativeLayout layoutBox = (RelativeLayout) headerView.findViewById(R.id.layout_bg);
        // Wraps the background views for loading artwork; onDestroy releases it.
        headerBackground = new ArtworkHeaderView(activity, layoutBox, artworkBox, activity.rectImageOptions);
        listView.addHeaderView(headerView);
        listView.setVisibility(View.GONE);
    }

    /**
     * Does nothing until setupViews has set activity and listView. The spinner shows and the
     * no-result text hides while the pool thread fetches.
     */
    public void reloadTracks() {
        if (activity != null && listView != null) {
            progressBar.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<TrackObject> list = fetchTracks();
                    // Favourite flags are refreshed for every source except the favourites list
                    // itself.
                    if (type != 14) {
                        activity.dataManager.updateFavorites(list);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Runs on the UI thread; the spinner is hidden even when the list is
                            // null or empty.
                            showTracks(list);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null for any type other than 14, 22 or 12, or when there is no current playlist.
     */
    private String getTitle() {
        String name = null;
        if (type == 14) { // my favorites
            name = activity.getString(R.string.title_my_favorite);
        } else if (type == 22) { // recently added
            name = activity.getString(R.string.title_recently_add);
        } else if (type == 12) { // playlist
            PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null) {
                name = playlist.getName();
            }
        }
        return name;
    }

    private String getArtworkUrl() {
        String url = "";
        int size = (tracks != null ? tracks.size() : 0);
        if (size > 0) {
            TrackObject track = tracks.get(0);
            if (!track.isOfflineTrack()) {
                url = track.getArtworkUrl();
                if (!StringUtils.isEmpty(url) && !url.startsWith("http")) {
                    url = "file://" + url;
                }
            } else {
                Uri uri = track.getURI();
                if (uri != null) {
                    url = uri.toString();
                }
            }
        }
        return url;
    }



    /**
     * Runs on a pool thread. For favourites and recently added, it reads the data manager's list
     * and loads it once if missing; a second null is returned as is. For a playlist it returns
     * getListTrackObjects. Any other type returns null.
     */
    private ArrayList<TrackObject> fetchTracks() {
        ArrayList<TrackObject> tmpList = null;
        if (type == 14) {
            tmpList = activity.dataManager.getTrackList(1);
            if (tmpList == null) {
                activity.dataManager.loadTrackList(1);
                tmpList = activity.dataManager.getTrackList(1);
            }
        } else if (type == 22) {
            tmpList = activity.dataManager.getTrackList(10);
            if (tmpList == null) {
                activity.dataManager.loadTrackList(10);
                tmpList = activity.dataManager.getTrackList(10);
            }
        } else if (type == 12) {
            PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null) {
                tmpList = playlist.getListTrackObjects();
            }
        }
        return tmpList;
    }

    private void showTracks(final ArrayList<TrackObject> tracks) {
        if (!destroyed) {
            // The old adapter is detached before tracks is replaced.
            listView.setAdapter(null);

            // Stored even when null or empty, so updateViews, shuffle and drops see the empty
            // state.
            this.tracks = tracks;
            if (tracks != null && tracks.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                adapter = new TrackSortAdapter(activity, tracks, activity.titleTypeface, activity.subtitleTypeface, activity.rectImageOptions);
                listView.setAdapter(adapter);
                adapter.setListener(new TrackSortAdapter.TrackSortActionListener() {
                    @Override
                    public void onFavoriteChanged(TrackObject track, boolean isFavorite) {
                        activity.onFavoriteChanged(track.getId(), isFavorite);
                    }

                    @Override
                    public void onTrackMenuClick(View v, TrackObject track) {
                        if (type != 12) {
                            activity.showTrackMenu(track);
                        } else {
                            activity.showPlaylistTrackMenu(track, activity.dataManager.getCurrentPlaylist());
                        }
                    }
                });

                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // position 0 is the header view
                        if (position - 1 < tracks.size() && position - 1 >= 0) {
                            // Passes the tapped track and the whole list to the activity.
                            activity.checkInternetForTrack(tracks.get(position - 1), tracks, true);
                        }
                    }
                });
                // One controller, bound to the row view with id img_drag_drop, serves both as
                // float-view manager and as touch listener.
                floatViewManager = new ItemDragController(activity, listView, R.id.img_drag_drop, adapter);
                listView.setFloatViewManager(floatViewManager);
                listView.setOnTouchListener(floatViewManager);
            } else {
                listView.setVisibility(View.GONE);
            }
            // Artwork is reloaded on every full load.
            updateViews(true);
        }
    }

    /**
     * Shows the no-result text for a null or empty list and the list otherwise, then writes the
     * count. Artwork reloads when refreshArtwork is true or, for favourites, on every call, so a
     * favourite change there also refreshes the image.
     */
    private void updateViews(boolean refreshArtwork) {
        if (noResultView != null) {
            int count = tracks != null ? tracks.size() : 0;
            noResultView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
            this.listView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);

            if (songCountView != null) {
                activity.showCount(count, songCountView);
            }
            if (headerBackground != null && artworkView != null && (refreshArtwork || type == 14)) {
                String artworkUrl = getArtworkUrl();
                if (!StringUtils.isEmpty(artworkUrl)) {
                    headerBackground.loadArtwork(artworkUrl);
                    ImageLoader.getInstance().displayImage(artworkUrl, artworkView, activity.circleImageOptions);
                } else {
                    headerBackground.setDefaultArtwork(R.drawable.ic_big_rect_music_default, true);
                    artworkView.setImageResource(R.drawable.ic_circle_music_default);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerBackground != null) {
            headerBackground.release();
            headerBackground = null;
        }
        // Set after releasing the header, so a pending showTracks skips its work.
        destroyed = true;
    }

    @Override
    public void onRefresh() {
        this.reloadTracks();
    }

    @Override
    public void refreshAdapter() {
        super.refreshAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle data = getArguments();
        if (data != null) {
            this.type = data.getInt("type", -1);
        }
    }

    /**
     * Before any adapter exists, only the favourites case below reacts. Otherwise the flag is set
     * in tracks (except on the favourites list), and then the rows and the count are refreshed on
     * the UI thread.
     */
    @Override
    public void onFavoriteChanged(final long trackId, final boolean isFavorite) {
        super.onFavoriteChanged(trackId, isFavorite);
        if (adapter != null) {
            if (type != 14) {
                activity.dataManager.setFavorite(tracks, trackId, isFavorite);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                    updateViews(false);
                }
            });
        } else if (type == 14 && isFavorite) {
            // An empty favourites screen has no adapter: the new favourite is read in again.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadTracks();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shuffle:
                shuffle();
                break;
            case R.id.btn_refresh:
                this.reloadTracks();
                break;
        }
    }

    /**
     * Picks an index in [0, size): with 5 tracks it is one of 0 to 4. That track is passed to the
     * activity with the full list, and errors are printed and ignored.
     */
    private void shuffle() {
        try {
            if (random != null && tracks != null && tracks.size() > 0) {
                TrackObject track = tracks.get(random.nextInt(tracks.size()));
                activity.checkInternetForTrack(track, tracks, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
