/*
 * Shows a pageable track list for one of several sources chosen by the "type" argument: a search
 * by the current playlist's name and artist (13), a selected genre chart (23), a genre's top
 * tracks (16) or a keyword search (17, shown without a header). reloadTracks fetches on the
 * primary pool, marks favourites and passes the list through insertNativeAdsTracks. showTracks
 * then keeps two lists: tracks, which the adapter shows, and loadedTracks, the fetched tracks
 * alone, which drive the count, artwork, shuffle and paging offsets. For 16 and 17, onLoadMore
 * appends pages of 20 to both lists. Paging stops once a page adds fewer than 10 new tracks or 90
 * are loaded.
 */
package music.dzu.musicplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.GenreObject;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.ArtworkHeaderView;
import music.dzu.musicplayer.view.CircularProgressBar;
import music.dzu.musicplayer.view.DBListView;

import unnamed.AdapterConstants;
import unnamed.Logger;
import unnamed.MusicApi;
import unnamed.MusicLibraryManager;
import unnamed.NetworkUtils;
import unnamed.StringUtils;
import unnamed.ThreadPoolManager;
import unnamed.TrackListAdapter;

public class FragmentDetailTracks extends DBFragment implements View.OnClickListener, AdapterConstants, DBListView.OnDBListViewListener {
    public static final String TAG = FragmentDetailTracks.class.getSimpleName();

    private MainActivity activity;

    private DBListView listView;
    private TrackListAdapter adapter;
    /**
     * Read in readArguments; -1 when the arguments lack it. setupViews reads it to decide on the
     * refresh button and the header, so it must already be set then.
     */
    private int type;
    private TextView noResultView;
    private CircularProgressBar progressBar;
    private ArtworkHeaderView headerBackground;
    /**
     * Comes from the "bonus_data" argument or setSearchKeyword; search fetches return null while
     * it is empty.
     */
    private String searchKeyword;
    private View loadingFooter;
    private LinearLayout resultLayout;
    private boolean destroyed;
    private TextView nameView;
    private TextView countView;
    private ImageView artworkView;
    private Button shuffleButton;
    /**
     * What the adapter displays: the result of insertNativeAdsTracks. Favourite flags and
     * load-more additions go into it.
     */
    private ArrayList<TrackObject> tracks;
    /**
     * The fetched tracks only. Their count sets the header count, the empty view, the load-more
     * offset and the 90-track limit, and clicks and shuffle pick from them.
     */
    private ArrayList<TrackObject> loadedTracks;
    private Random random;
    private Button refreshButton;
    /**
     * Set only in fetchTracks for genre (16) and search (17). showTracks and onLoadMore clear it
     * when paging should stop.
     */
    private boolean canLoadMore;


    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas_with_footer, container, false);
    }

    @Override
    public void setupViews() {
        this.activity = (MainActivity) getActivity();
        this.noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        this.noResultView.setTypeface(activity.typefaceNormal);
        this.resultLayout = (LinearLayout) rootView.findViewById(R.id.layout_result);
        this.progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        this.loadingFooter = rootView.findViewById(R.id.loading_footer);
        refreshButton = (Button) rootView.findViewById(R.id.btn_refresh);
        refreshButton.setTypeface(activity.typefaceNormal);
        refreshButton.setOnClickListener(this);
        // type 16: tracks of a genre
        refreshButton.setVisibility(type == 16 ? View.VISIBLE : View.GONE);
        random = new Random();
        ((TextView) rootView.findViewById(R.id.tv_message)).setTypeface(activity.typefaceNormal);
        this.listView = (DBListView) rootView.findViewById(R.id.list_datas);
        // type 17: keyword search, shown without header
        if (type != 17) {
            // The header also sets headerBackground and artworkView, so without it updateViews
            // never loads artwork.
            this.createHeader();
        }
        ViewCompat.setNestedScrollingEnabled(listView, true);
        this.listView.setOnDBListViewListener(this);
        this.reloadTracks();
    }

    private void createHeader() {
        View headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_detail_track, null);
        nameView = (TextView) headerView.findViewById(R.id.tv_name_of_playlist);
        nameView.setTypeface(activity.typefaceNormal);
        nameView.setText(this.getTitle());
        countView = (TextView) headerView.findViewById(R.id.tv_number_songs);
        countView.setTypeface(activity.typefaceNormal);
        countView.setText("");
        artworkView = (ImageView) headerView.findViewById(R.id.img_song);
        shuffleButton = (Button) headerView.findViewById(R.id.btn_shuffle);
        shuffleButton.setTypeface(activity.typefaceNormal);
        shuffleButton.setOnClickListener(this);
        ImageView artworkBox = (ImageView) headerView.findViewById(R.id.img_bg);
        RelativeLayout layoutBox = (RelativeLayout) headerView.findViewById(R.id.layout_bg);
        headerBackground = new ArtworkHeaderView(activity, layoutBox, artworkBox, activity.rectImageOptions);
        listView.addHeaderView(headerView);
        listView.setVisibility(View.GONE);
    }

    public void reloadTracks() {
        if (activity != null && listView != null) {
            progressBar.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            // Clears the list's paging state before the first page is fetched again.
            listView.resetPaging(true);
            ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<TrackObject> list = fetchTracks();
                    activity.dataManager.updateFavorites(list);
                    // list keeps the plain fetched tracks, while result is what the adapter will
                    // show; both go to showTracks.
                    final ArrayList<TrackObject> result = activity.dataManager.insertNativeAdsTracks(activity, list, true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            showTracks(result, list);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null for search or any unmatched type, or when the source object is missing. For 23
     * it needs a nonzero header resource id.
     */
    private String getTitle() {
        String name = null;
        if (type == 13) { // tracks related to the current playlist
            PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null) {
                name = playlist.getName();
            }
        } else if (type == 23) { // selected genre with a header title resource
            GenreObject selectedGenre = activity.dataManager.getSelectedGenre();
            if (selectedGenre != null && selectedGenre.getResHeaderId() != 0) {
                name = activity.getString(selectedGenre.getResHeaderId());
            }
        } else if (type == 16) {
            GenreObject genre = activity.dataManager.getCurrentGenre();
            if (genre != null) {
                name = genre.getName();
            }
        }
        return name;
    }

    private String getArtworkUrl() {
        String url = null;
        if (type == 13) {
            PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null && !StringUtils.isEmpty(playlist.getArtwork())) {
                url = playlist.getArtwork();
            }
        } else if (type == 16) {
            GenreObject genre = activity.dataManager.getCurrentGenre();
            if (genre != null) {
                String genreId = genre.getId();
                if (StringUtils.isNumeric(genreId) && Integer.parseInt(genreId) > 0) {
                    url = String.format("assets://images/%1$s.jpg", String.valueOf(genre.getId()));
                }
            }
        } else {
            url = "";
            int size = (loadedTracks != null ? loadedTracks.size() : 0);
            if (size > 0) {
                TrackObject track = loadedTracks.get(0);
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
        }
        return url;
    }

    /**
     * Runs on a pool thread. Besides returning the first page, it sets canLoadMore for genre and
     * search; other types leave the flag untouched.
     */
    private ArrayList<TrackObject> fetchTracks() {
        ArrayList<TrackObject> tmpList = null;
        if (type == 13) {
            PlaylistObject playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null) {
                // The query is the URL-encoded name and artist joined by "+", limited to the first
                // 50 results.
                tmpList = MusicApi.searchTracks(StringUtils.urlEncode(playlist.getName()) + "+" + StringUtils.urlEncode(playlist.getArtist()), 0, 50);
            }
        } else if (type == 23) {
            GenreObject selectedGenre = activity.dataManager.getSelectedGenre();
            if (selectedGenre != null) {
                Logger.debug(TAG, "===>genreId=" + selectedGenre.getId() + "==>kind=" + selectedGenre.getKind() + "==>" + selectedGenre.isNeedClearCache());
                // Cached tracks are used unless the genre is flagged for clearing. In that case
                // the cache is cleared, the flag reset, and the list starts empty so the API fills
                // it.
                if (!selectedGenre.isNeedClearCache()) {
                    tmpList = activity.getCachedTracks(selectedGenre.getId(), false, 0, 50);
                } else { //clear & get from API
                    activity.clearCachedTracks(selectedGenre.getId());
                    selectedGenre.setNeedClearCache(false);
                }
                if (tmpList == null) {
                    tmpList = new ArrayList<TrackObject>();
                }

                // Tops up from the chart API when fewer than 40 are cached and the device is
                // online, asking for the remainder up to 50: 25 cached gives offset 25 and count
                // 25. Offline, only the cached tracks are returned.
                int size = tmpList != null ? tmpList.size() : 0;
                if (size < 40 && NetworkUtils.isOnline(activity)) {
                    ArrayList<TrackObject> apiTracks = MusicApi.getChartTracks(selectedGenre.getKeyword(), selectedGenre.getId(), selectedGenre.getKind(), size, 50 - size);
                    if (apiTracks != null && apiTracks.size() > 0) {
                        for (TrackObject track : apiTracks) {
                            tmpList.add(track);
                        }
                    }
                    activity.saveCachedTracks(apiTracks, false);
                }
            }
        } else if (type == 16) {
            GenreObject genre = activity.dataManager.getCurrentGenre();
            if (genre != null) {
                canLoadMore = true;
                if (!genre.isNeedClearCache()) {
                    tmpList = activity.getCachedTracks(genre.getId(), false, 0, 200);
                } else { //clear & get from API
                    activity.clearCachedTracks(genre.getId());
                    genre.setNeedClearCache(false);
                }
                if (tmpList == null) {
                    tmpList = new ArrayList<TrackObject>();
                }

                // With 6 cached tracks the request is offset 6, count 20, so the list holds at
                // most 26. With 10 or more cached, or offline, the cached list is returned as it
                // is.
                int lessCount = (tmpList != null ? tmpList.size() : 0);
                // The API is asked only when fewer than 10 tracks are cached. It returns the 20
                // after the cached ones, which are appended to them.
                if (lessCount < 10 && NetworkUtils.isOnline(activity)) {
                    ArrayList<TrackObject> apiTracks = MusicApi.getTopTracksByGenre(genre.getKeyword(), genre.getId(), lessCount, 20);
                    if (apiTracks != null && apiTracks.size() > 0) {
                        for (TrackObject track : apiTracks) {
                            tmpList.add(track);
                        }
                    }
                    activity.saveCachedTracks(apiTracks, false);
                }
            }
        } else if (type == 17) {
            // Paging is enabled for search even before a keyword is set; the fetch itself returns
            // null without one.
            canLoadMore = true;
            if (!StringUtils.isEmpty(searchKeyword)) {
                tmpList = MusicApi.searchTracks(StringUtils.urlEncode(searchKeyword), 0, 20);
            }
        }
        return tmpList;
    }

    /**
     * Applies only to keyword search (17), only after setupViews has set activity, and only for a
     * non-empty keyword. An accepted keyword triggers a full reload.
     */
    public void setSearchKeyword(String keyword) {
        if (activity != null && type == 17 && !StringUtils.isEmpty(keyword)) {
            searchKeyword = keyword;
            this.reloadTracks();
        }
    }

    /**
     * Only genre (16) and search (17) fetch more; other types return null, which onLoadMore treats
     * as the end of paging. Genre pages need a connection and are written to the cache.
     */
    private ArrayList<TrackObject> fetchMoreTracks(int offset, int requestSize) {
        ArrayList<TrackObject> moreTracks = null;
        if (type == 16) {
            GenreObject genre = activity.dataManager.getCurrentGenre();
            if (genre != null) {
                if (NetworkUtils.isOnline(activity)) {
                    moreTracks = MusicApi.getTopTracksByGenre(genre.getKeyword(), genre.getId(), offset, requestSize);
                    activity.saveCachedTracks(moreTracks, false);
                }
            }
        } else if (type == 17) {
            if (!StringUtils.isEmpty(searchKeyword)) {
                moreTracks = MusicApi.searchTracks(StringUtils.urlEncode(searchKeyword), offset, requestSize);
            }
        }
        return moreTracks;
    }

    private void showTracks(ArrayList<TrackObject> allTracks, ArrayList<TrackObject> apiTracks) {
        if (!destroyed) {
            listView.setAdapter(null);
            // The previous merged list is emptied before the new one replaces it.
            if (tracks != null) {
                tracks.clear();
                tracks = null;
            }
            tracks = allTracks; //for all
            // Clicks, shuffle and load-more offsets use this list, not the merged one.
            loadedTracks = apiTracks;
            if (allTracks != null && allTracks.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                adapter = new TrackListAdapter(activity, allTracks, activity.titleTypeface, activity.subtitleTypeface, activity.rectImageOptions);
                listView.setAdapter(adapter);
                adapter.setListener(new TrackListAdapter.TrackActionListener() {
                    @Override
                    public void onTrackClick(TrackObject track) {
                        // The activity receives the fetched list, not the merged list the adapter
                        // shows.
                        activity.checkInternetForTrack(track, apiTracks, true);
                    }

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
                // Paging stays on after the first page only when it has 10 to 89 fetched tracks:
                // 20 keeps it on, while 5, or 150 cached genre tracks, turns it off.
                if (canLoadMore) {
                    if (apiTracks.size() >= 10 && apiTracks.size() < 90) {
                        listView.setAllowAddPage(true);
                    } else {
                        canLoadMore = false;
                        listView.setAllowAddPage(false);
                    }
                }
            } else {
                listView.setVisibility(View.GONE);
            }
            updateViews(true);
        }
    }

    /**
     * Counts loadedTracks, so entries added by insertNativeAdsTracks change neither the count nor
     * the empty view. Artwork reloads only when refreshArtwork is true; favourite changes pass
     * false.
     */
    private void updateViews(boolean refreshArtwork) {
        if (resultLayout != null) {
            int count = loadedTracks != null ? loadedTracks.size() : 0;
            resultLayout.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
            this.listView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);

            if (countView != null) {
                activity.showCount(count, countView);
            }
            if (headerBackground != null && artworkView != null && refreshArtwork) {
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
        // Set before the lists are emptied, so callbacks still pending skip their UI work.
        destroyed = true;
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        // loadedTracks is emptied only for these four types; for any other type the reference is
        // kept.
        if (type == 17 || type == 23
                || type == 16 || type == 13) {
            if (loadedTracks != null) {
                loadedTracks.clear();
                loadedTracks = null;
            }
        }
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
            // The search keyword is read for types 17 and 15; only 17 uses it in fetching.
            if (type == 17 || type == 15) {
                searchKeyword = data.getString("bonus_data");
            }
        }
    }

    /**
     * Nothing happens before the first adapter exists. Otherwise the flag is set in the merged
     * list, and the rows and count are refreshed on the UI thread.
     */
    @Override
    public void onFavoriteChanged(final long trackId, final boolean isFavorite) {
        super.onFavoriteChanged(trackId, isFavorite);
        if (adapter != null) {
            activity.dataManager.setFavorite(tracks, trackId, isFavorite);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                    updateViews(false);
                }
            });
        }
    }

    /**
     * When offline, a toast is shown, the footer hides and the list may ask again at its end.
     * Otherwise the next page of 20 is fetched from offset loadedTracks.size().
     */
    @Override
    public void onLoadMore() {
        if (!NetworkUtils.isOnline(activity)) {
            activity.showToast(R.string.info_lose_internet);
            hideFooter();
            listView.setStartAddingPage(false);
        } else {
            ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The offset is the number of fetched tracks and excludes anything
                    // insertNativeAdsTracks added: with 20 loaded, the next call asks for offset
                    // 20, size 20.
                    final ArrayList<TrackObject> moreTracks = fetchMoreTracks(loadedTracks.size(), 20);
                    activity.dataManager.updateFavorites(moreTracks);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            hideFooter();
                            int totalSongAdded = 0;
                            // If the fragment is destroyed, the page is empty or null, or tracks
                            // is gone, nothing is merged and paging ends.
                            if (!destroyed && moreTracks != null && moreTracks.size() > 0 && tracks != null) {
                                for (TrackObject track : moreTracks) {
                                    // Tracks already in the merged list are skipped and do not
                                    // count toward totalSongAdded.
                                    if (!MusicLibraryManager.containsTrackObject(tracks, track)) {
                                        tracks.add(track);
                                        loadedTracks.add(track);
                                        totalSongAdded++;
                                    }
                                }
                                updateViews(false);
                                // Paging continues only if this page added at least 10 new tracks
                                // and fewer than 90 are loaded. For example, 20 new tracks with 40
                                // loaded keeps going, while 8 new tracks ends it.
                                if (totalSongAdded >= 10 && loadedTracks.size() < 90) {
                                    listView.setAllowAddPage(true);
                                } else {
                                    canLoadMore = false;
                                    listView.setAllowAddPage(false);
                                }
                            } else {
                                canLoadMore = false;
                                listView.setAllowAddPage(false);
                            }
                            // Runs in every case, so the rows are redrawn and the list is told the
                            // page request has finished.
                            refreshAdapter();
                            listView.setStartAddingPage(false);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void hideFooter() {
        if (loadingFooter != null) {
            loadingFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFooter() {
        if (loadingFooter != null) {
            loadingFooter.setVisibility(View.VISIBLE);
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
     * Picks only from the fetched tracks and passes them as the list. With 20 loaded the index is
     * 0 to 19, and errors are printed and ignored.
     */
    private void shuffle() {
        try {
            if (random != null && loadedTracks != null && loadedTracks.size() > 0) {
                TrackObject track = loadedTracks.get(random.nextInt(loadedTracks.size()));
                activity.checkInternetForTrack(track, loadedTracks, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
