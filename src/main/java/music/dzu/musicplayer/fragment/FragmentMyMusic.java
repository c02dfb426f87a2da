/*
 * Shows three counters (favorites, history and offline tracks) with buttons that open each list.
 * loadData runs once per loaded flag and calls loadCounts, which reads the three lists from the
 * data manager. If any list is still null, loadCounts loads all three on a pool thread and posts
 * updateCounts to the UI thread; otherwise it updates at once. refreshAdapter, reloadData and
 * onFavoriteChanged each end in updateCounts or loadCounts, so updateCounts is the only place the
 * counts are written to the screen.
 */
package music.dzu.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.TrackObject;

import unnamed.AdapterConstants;
import unnamed.ThreadPoolManager;

public class FragmentMyMusic extends DBFragment implements View.OnClickListener,
        AdapterConstants {
    public static final String TAG = FragmentMyMusic.class.getSimpleName();
    private MainActivity mainActivity;

    private TextView favoriteCountView;
    private TextView historyCountView;
    private TextView offlineCountView;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_music, container, false);
    }

    @Override
    public void setupViews() {
        mainActivity = (MainActivity) getActivity();

        favoriteCountView = (TextView) rootView.findViewById(R.id.tv_number_favorite);
        favoriteCountView.setTypeface(mainActivity.titleTypeface);
        historyCountView = (TextView) rootView.findViewById(R.id.tv_number_history);
        historyCountView.setTypeface(mainActivity.typefaceNormal);
        offlineCountView = (TextView) rootView.findViewById(R.id.tv_number_offline);
        offlineCountView.setTypeface(mainActivity.typefaceNormal);

        TextView tv = (TextView) rootView.findViewById(R.id.tv_my_favorite);
        tv.setTypeface(mainActivity.typefaceNormal);
        tv = (TextView) rootView.findViewById(R.id.tv_offline_song);
        tv.setTypeface(mainActivity.typefaceNormal);
        tv = (TextView) rootView.findViewById(R.id.tv_history);
        tv.setTypeface(mainActivity.typefaceNormal);

        rootView.findViewById(R.id.btn_history).setOnClickListener(this);
        rootView.findViewById(R.id.btn_favorite).setOnClickListener(this);
        rootView.findViewById(R.id.btn_offline_music)
                .setOnClickListener(this);

        if (isReadyToLoad()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // mainActivity is null until setupViews runs, so an early call returns without marking the
        // fragment loaded and can run again later.
        if (isLoaded() || mainActivity == null) {
            return;
        }
        setLoaded(true);
        loadCounts();
    }

    private void loadCounts() {
        if (mainActivity == null) {
            return;
        }
        final ArrayList<TrackObject> arr = mainActivity.dataManager.getAllTracks();
        // The list fetched with 1 feeds the favorite count and the one fetched with 10 feeds the
        // history count, matching updateCounts.
        final ArrayList<TrackObject> favoriteTracks = mainActivity.dataManager.getTrackList(1);
        final ArrayList<TrackObject> historyTracks = mainActivity.dataManager.getTrackList(10);
        // A single null list causes all three to be reloaded. The method then returns without
        // updating, and the counts appear only when the posted updateCounts runs.
        if (arr == null || favoriteTracks == null || historyTracks == null) {
            ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    mainActivity.dataManager.loadAllTracks(mainActivity);
                    mainActivity.dataManager.loadTrackList(1);
                    mainActivity.dataManager.loadTrackList(10);
                    // Views are touched only on the UI thread, so the count update is posted back
                    // rather than run on the pool thread.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCounts();
                        }
                    });
                }
            });

            return;
        }
        updateCounts();
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own screen. The history button opens the activity's recently added
        // screen.
        switch (v.getId()) {
            case R.id.btn_offline_music:
                mainActivity.openOfflineMusic();
                break;
            case R.id.btn_favorite:
                mainActivity.openFavorites();
                break;
            case R.id.btn_history:
                mainActivity.openRecentlyAdded();
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshAdapter() {
        super.refreshAdapter();
        updateCounts();
    }

    @Override
    public void reloadData() {
        if (mainActivity == null) {
            return;
        }
        loadCounts();
    }

    public void updateCounts() {
        // Any exception is printed and swallowed, so a failed update leaves the previous counts on
        // screen.
        try {
            // favoriteCountView is null before setupViews, so updates that arrive early are
            // skipped. A null list shows as 0.
            if (mainActivity != null && favoriteCountView != null) {
                final ArrayList<TrackObject> arr = mainActivity.dataManager.getTrackList(1);
                int count = arr == null ? 0 : arr.size();
                mainActivity.showCount(count, favoriteCountView);

                final ArrayList<TrackObject> historyTracks = mainActivity.dataManager.getTrackList(10);
                count = historyTracks == null ? 0 : historyTracks.size();
                mainActivity.showCount(count, historyCountView);

                final ArrayList<TrackObject> offlineTracks = mainActivity.dataManager.getAllTracks();
                count = offlineTracks == null ? 0 : offlineTracks.size();
                mainActivity.showCount(count, offlineCountView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFavoriteChanged(long trackId, boolean favorite) {
        // The update is posted through runOnUiThread, so it runs on the UI thread whichever thread
        // reports the change.
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCounts();
                }
            });
        }
    }
}
