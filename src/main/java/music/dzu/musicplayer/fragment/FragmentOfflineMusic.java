/*
 * Lists the data manager's tracks that pass filterExistingTracks and lets the user search, play,
 * favorite or open a menu for each one. loadTracks fetches all tracks on the primary pool, loading
 * them first if the data manager has none, filters them and posts the result to showTracks.
 * searchTracks runs a lower-cased query on the secondary pool and shows its results through the
 * same showTracks. reloadPending makes the next loadData rerun after a search, and loaded tells
 * reloadTracks whether the full list is on screen.
 */
package music.dzu.musicplayer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.CircularProgressBar;

import unnamed.AdapterConstants;
import unnamed.ThreadPoolManager;
import unnamed.TrackListAdapter;

public class FragmentOfflineMusic extends DBFragment implements
        AdapterConstants {
    public static final String TAG = FragmentOfflineMusic.class.getSimpleName();
    private MainActivity mainActivity;

    private TextView emptyView;
    private TrackListAdapter adapter;
    private ListView listView;
    /**
     * True once the full filtered list is shown and false after search results replace it. It is
     * separate from the base class's loaded flag.
     */
    private boolean loaded;

    private ArrayList<TrackObject> tracks;
    private CircularProgressBar progressBar;
    /**
     * Set by searchTracks so that the next loadData reloads the full list even though the fragment
     * is already marked loaded.
     */
    private boolean reloadPending;
    private Handler handler = new Handler();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void setupViews() {
        mainActivity = (MainActivity) getActivity();

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(mainActivity.titleTypeface);
        listView = (ListView) rootView.findViewById(R.id.list_datas);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);

        // loadData is called without an isReadyToLoad check, so loading starts as soon as the
        // views exist.
        loadData();
    }

    @Override
    public void loadData() {
        super.loadData();
        // Example: after a search, isLoaded is true but reloadPending is also true, so the check
        // passes and the full list is fetched again with the cache preferred.
        if ((isLoaded() && !reloadPending) || mainActivity == null) {
            return;
        }
        setLoaded(true);
        reloadPending = false;
        loadTracks(true);
    }

    private void loadTracks(final boolean preferCache) {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            public void run() {
                ArrayList<TrackObject> arr = mainActivity.dataManager.getAllTracks();
                if (arr == null) {
                    mainActivity.dataManager.loadAllTracks(mainActivity);
                    arr = mainActivity.dataManager.getAllTracks();
                }

                // preferCache is passed straight through: true from loadData and reloadData, false
                // from reloadTracks.
                final ArrayList<TrackObject> result = mainActivity.dataManager.filterExistingTracks(mainActivity, arr, preferCache);

                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        loaded = true;
                        showTracks(result);
                    }
                });
            }
        });
    }

    public void searchTracks(final String query) {
        if (mainActivity == null || listView == null) {
            return;
        }
        reloadPending = true;
        ThreadPoolManager.getInstance().getSecondaryPool().execute(new Runnable() {
            public void run() {
                // Lower-casing with Locale.US keeps the query independent of the device locale.
                // query must be non-null, or toLowerCase throws on the pool thread.
                final ArrayList<TrackObject> results = mainActivity.dataManager.searchTracks(query.toLowerCase(Locale.US));
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Search results are not the full list, so loaded is cleared to let
                        // reloadTracks restore it.
                        loaded = false;
                        showTracks(results);
                    }
                });
            }
        });
    }

    public void reloadTracks() {
        // Runs only when the view exists and the full list is not already shown, for example after
        // a search. It asks filterExistingTracks not to prefer the cache.
        if (listView == null || loaded) {
            return;
        }

        loadTracks(false);
    }

    private void showTracks(ArrayList<TrackObject> arr) {
        // The adapter is detached first so the list view does not read the old list while it is
        // being cleared.
        listView.setAdapter(null);
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        tracks = arr;
        if (arr != null && arr.size() > 0) {
            adapter = new TrackListAdapter(mainActivity, arr, mainActivity.typefaceNormal,
                    mainActivity.typefaceNormal, mainActivity.rectImageOptions);
            listView.setAdapter(adapter);
            adapter.setListener(new TrackListAdapter.TrackActionListener() {
                @Override
                public void onTrackClick(TrackObject track) {
                    mainActivity.hideKeyboard();
                    // Playback gets the data manager's full track list, not the filtered or
                    // searched list shown on screen.
                    mainActivity.checkInternetForTrack(track, mainActivity.dataManager.getAllTracks(), true);
                }

                @Override
                public void onFavoriteChanged(TrackObject track, boolean favorite) {
                    mainActivity.onFavoriteChanged(track.getId(), favorite);
                }

                @Override
                public void onTrackMenuClick(View v, TrackObject track) {
                    mainActivity.hideKeyboard();
                    mainActivity.showTrackMenu(track);
                }
            });
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean hasData = tracks != null && tracks.size() > 0;
            emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    @Override
    public void reloadData() {
        loadTracks(true);
    }

    @Override
    public void refreshAdapter() {
        super.refreshAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFavoriteChanged(final long trackId, final boolean favorite) {
        super.onFavoriteChanged(trackId, favorite);
        // With no adapter nothing is listed, so there is nothing to update.
        if (adapter == null) {
            return;
        }
        // The favorite flag is updated in the shown list on the calling thread, before the redraw
        // is posted to the UI thread.
        mainActivity.dataManager.setFavorite(tracks, trackId, favorite);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.hideKeyboard();
                refreshAdapter();
            }
        });
    }
}
