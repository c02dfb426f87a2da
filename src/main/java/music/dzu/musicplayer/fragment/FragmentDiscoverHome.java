/*
 * Shows the music genres as a grid and opens a genre when one is tapped. setupViews binds the
 * views and the layout manager, then calls loadData when isReadyToLoad allows it. loadData marks
 * the fragment loaded and starts loadGenres, which reads the data manager's genre list on a pool
 * thread, loading it first if needed, and hands the result back to the UI thread for showGenres.
 * Only showGenres creates the adapter, sizing each cell so three fit across the screen.
 */
package music.dzu.musicplayer.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.GenreObject;
import music.dzu.musicplayer.view.AlphaDividerDecoration;
import music.dzu.musicplayer.view.CircularProgressBar;

import unnamed.AdapterConstants;
import unnamed.ThreadPoolManager;
import unnamed.GenreAdapter;

public class FragmentDiscoverHome extends DBFragment implements AdapterConstants {
    public static final String TAG = FragmentDiscoverHome.class.getSimpleName();

    private MainActivity mainActivity;

    private TextView noResultView;
    private CircularProgressBar progressBar;

    private RecyclerView gridTracks;
    private LayoutManager layoutManager;
    private GenreAdapter adapter;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_grid_datas_with_header, container, false);
    }

    @Override
    public void setupViews() {
        mainActivity = (MainActivity) getActivity();
        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(mainActivity.titleTypeface);
        gridTracks = (RecyclerView) rootView.findViewById(R.id.grid_tracks);

        // Two decorations are added, one per orientation, so dividers appear both between columns
        // and between rows.
        gridTracks.addItemDecoration(new AlphaDividerDecoration(mainActivity, LinearLayout.HORIZONTAL,
                mainActivity.getResources().getDrawable(R.drawable.genre_hori_alpha_divider)));
        gridTracks.addItemDecoration(new AlphaDividerDecoration(mainActivity, LinearLayout.VERTICAL,
                mainActivity.getResources().getDrawable(R.drawable.genre_vertical_alpha_devider)));

        layoutManager = new LayoutManager(mainActivity);
        gridTracks.setLayoutManager(layoutManager);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);

        // When isReadyToLoad is false here, nothing is fetched until loadData is invoked again.
        if (isReadyToLoad()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The flag is set before the background work starts, so a second call while genres are
        // still loading returns here instead of starting another fetch. The mainActivity check
        // covers calls made before setupViews has run.
        if (isLoaded()) {
            return;
        }
        if (mainActivity == null) {
            return;
        }

        setLoaded(true);
        loadGenres();
    }

    private void loadGenres() {
        noResultView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Loading genres may be slow, so the read runs on the pool thread and only the view
        // changes go back through runOnUiThread.
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            public void run() {
                ArrayList<GenreObject> genres = mainActivity.dataManager
                        .getGenreMusicList();
                // A null list means it has not been loaded yet. An empty list is kept as is and
                // leads to the no-result view.
                if (genres == null) {
                    mainActivity.dataManager.loadGenres(mainActivity);

                    genres = mainActivity.dataManager.getGenreMusicList();
                }

                final ArrayList<GenreObject> result = genres;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showGenres(result);
                    }
                });
            }
        });
    }

    private void showGenres(ArrayList<GenreObject> arr) {
        // Null and empty both show the no-result text and leave any earlier adapter in place.
        if (arr == null || arr.size() <= 0) {
            noResultView.setVisibility(View.VISIBLE);
            return;
        }
        noResultView.setVisibility(View.GONE);
        int dialogMargin = mainActivity.getResources().getDimensionPixelOffset(
                R.dimen.dialog_margin);
        int gridTrackSmallMargin = mainActivity.getResources().getDimensionPixelOffset(
                R.dimen.small_margin);
        int cardElevation = mainActivity.getResources().getDimensionPixelOffset(
                R.dimen.card_elevation);
        // item size for three columns after margins and card elevations
        int size = (int) ((mainActivity.getScreenWidth() - dialogMargin * 2 - gridTrackSmallMargin * 2 - cardElevation * 3) / 3f);
        // Worked example of the size formula above: with a 1080 px screen, 16 px margins, 8 px
        // small margins and 4 px elevation, (1080 - 32 - 16 - 12) / 3 = 340 px per cell, truncated
        // to int.
        adapter = new GenreAdapter(mainActivity, arr, mainActivity.typefaceNormal,
                mainActivity.titleTypeface, mainActivity.rectImageOptions, size);
        // Taps are routed to the activity, which opens the chosen genre.
        adapter.setOnGenreClickListener(new GenreAdapter.OnGenreClickListener() {

            @Override
            public void onGenreClick(GenreObject genre) {
                mainActivity.openGenre(genre);
            }
        });
        gridTracks.setAdapter(adapter);
    }
}
