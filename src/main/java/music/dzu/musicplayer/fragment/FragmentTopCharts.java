/*
 * Shows a home screen of music charts: a paged header of randomly picked trending tracks that
 * advances by itself, then one section per genre group with a horizontal trending carousel and up
 * to four top chart rows, plus a top playlists carousel after the first section. A load starts
 * from loadData, the refresh button or the screen becoming visible. It runs on a thread pool
 * worker that fills each HotMusicObject from the track cache and tops it up from MusicApi, then
 * posts to the UI thread, where showContent rebuilds the sections and setupHeader rebuilds the
 * pager. The progress bar's visibility serves as the "load running" flag, and the destroyed flag
 * stops both the worker and its UI post after onDestroy. Favorite taps go through MainActivity and
 * come back in onFavoriteChanged, which finds the matching row through trackRows.
 */
package music.dzu.musicplayer.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.HotMusicObject;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.AlphaDividerDecoration;
import music.dzu.musicplayer.view.CircularProgressBar;
import music.dzu.musicplayer.view.MaterialDesignIconView;

import unnamed.AdapterConstants;
import unnamed.Callback;
import unnamed.HeaderPagerAdapter;
import unnamed.MusicApi;
import unnamed.NetworkUtils;
import unnamed.StringUtils;
import unnamed.ThreadPoolManager;
import unnamed.TopPlaylistAdapter;
import unnamed.TrendingTrackAdapter;

/**
 * Implements View.OnClickListener only for the refresh button; all other clicks use anonymous
 * listeners created per view.
 */
public class FragmentTopCharts extends DBFragment implements View.OnClickListener, AdapterConstants {
    public static final String TAG = FragmentTopCharts.class.getSimpleName();

    private MainActivity mainActivity;
    private LinearLayout pageIndicatorLayout;
    private RelativeLayout headerLayout;
    private LinearLayout resultLayout;
    private LinearLayout contentLayout;
    private ViewPager viewPager;
    private TextView noResultText;
    private CircularProgressBar progressBar;

    private HeaderPagerAdapter pagerAdapter;
    /**
     * Playlists from the latest load, set in showContent and emptied in onDestroy.
     */
    private ArrayList<PlaylistObject> playlists;
    /**
     * Root view of every top chart row on screen, each tagged with its TrackObject so
     * onFavoriteChanged can find the row for a track id. It is cleared on each rebuild and becomes
     * null after onDestroy.
     */
    private ArrayList<View> trackRows;
    /**
     * Genre groups whose track lists the worker fills. The worker locks on this list while
     * filling, and showContent and onVisibilityChanged read the lists stored on it.
     */
    private ArrayList<HotMusicObject> hotMusicObjects;

    /**
     * Set at the end of onDestroy; the worker checks it before fetching and again before touching
     * views, so a load that finishes late does nothing.
     */
    private boolean destroyed;
    /**
     * Width in pixels given to each trending and playlist card, computed once in setupViews.
     */
    private int cardWidth;
    /**
     * Runs the header auto-scroll; removeCallbacksAndMessages(null) on it cancels any pending
     * step.
     */
    private Handler handler = new Handler();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_top_charts, container, false);
        return root;
    }

    @Override
    public void setupViews() {
        mainActivity = (MainActivity) getActivity();

        Button btnRefresh = (Button) rootView.findViewById(R.id.btn_refresh);
        btnRefresh.setTypeface(mainActivity.typefaceNormal);
        btnRefresh.setOnClickListener(this);

        noResultText = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultText.setTypeface(mainActivity.typefaceNormal);

        resultLayout = (LinearLayout) rootView.findViewById(R.id.layout_result);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_header);
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        // The header takes a third of the screen height, for example 640 px on a 1920 px tall
        // screen.
        headerParams.height = mainActivity.getScreenHeight() / 3;
        headerLayout.setLayoutParams(headerParams);
        trackRows = new ArrayList<>();

        pageIndicatorLayout = (LinearLayout) rootView.findViewById(R.id.layout_page);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        int dialogMargin = mainActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        int smallMargin = mainActivity.getResources().getDimensionPixelOffset(R.dimen.small_margin);
        // Two and a half cards fit across the screen
        cardWidth = (int) ((mainActivity.getScreenWidth() - smallMargin * 2 - dialogMargin * 2) / 2.5f);

        hotMusicObjects = mainActivity.dataManager.getHotMusicList();
        // When isReadyToLoad is false here, the first load is left to a later loadData call.
        if (isReadyToLoad()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        // The loaded flag is set before the load starts so a repeated call cannot start a second
        // first load; mainActivity is null until setupViews has run.
        if (!isLoaded() && mainActivity != null) {
            setLoaded(true);
            // reload true bypasses the "progress bar visible" check in loadTopCharts, so this
            // first load always starts.
            loadTopCharts(true);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Reloads whenever the first genre still has no trending tracks, for example after a load
        // done without network, unless a load is still running.
        if (visible && mainActivity != null && hotMusicObjects != null && hotMusicObjects.size() > 0) {
            HotMusicObject hotMusicObject = hotMusicObjects.get(0);
            ArrayList<TrackObject> tempTrendingObjects = hotMusicObject.getListTrendingObjects();
            if (tempTrendingObjects == null || tempTrendingObjects.size() == 0) {
                loadTopCharts(false);
            }
        }
    }

    private void loadTopCharts(boolean reload) {
        // Skips the load when there are no genre groups, after onDestroy, or when a load is
        // already running (progress bar shown) and the caller did not force it. The refresh button
        // and visibility changes pass false; only loadData passes true.
        if (hotMusicObjects == null || hotMusicObjects.size() == 0 || destroyed || (progressBar.getVisibility() == View.VISIBLE && !reload)) {
            return;
        }

        // Before the worker starts, shows the spinner, restores the default empty-state text and
        // hides the empty block; showContent decides again whether the empty block shows.
        showProgress(true);
        noResultText.setText(R.string.title_no_datas);
        resultLayout.setVisibility(View.GONE);

        // Connectivity is sampled once on the calling thread, and every genre's chart top-up uses
        // this value. The playlist fetch below checks connectivity again on the worker.
        final boolean network = NetworkUtils.isOnline(mainActivity);

        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {

            // Results are kept on the Runnable so the UI-thread Runnable below can read them.
            // Either stays null when offline, when nothing was found, or when the guard below
            // fails.
            public ArrayList<PlaylistObject> playlistsResult;
            public ArrayList<TrackObject> tracksResult;

            @Override
            public void run() {
                if (hotMusicObjects != null && hotMusicObjects.size() > 0 && !destroyed) {
                    if (NetworkUtils.isOnline(mainActivity)) {
                        // Asks for 10 top playlists only if the device is online when the worker
                        // runs.
                        playlistsResult = MusicApi.getTopMusic(10);
                    }

                    try {
                        // Locking the genre list makes two overlapping loads, such as a forced
                        // first load and a refresh, fill the genres one after the other instead of
                        // at the same time.
                        synchronized (hotMusicObjects) {
                            // Counts genres so the first one can give more tracks to the header.
                            int index = 0;
                            for (Iterator<HotMusicObject> iterator = hotMusicObjects.iterator(); iterator.hasNext(); index++) {
                                ArrayList<TrackObject> tempTopChartObject;
                                HotMusicObject hotMusicObject = iterator.next();
                                // A genre flagged for a cache clear drops its cached top tracks
                                // and resets the flag, so this load starts from an empty list and
                                // fetches a full 10.
                                if (!hotMusicObject.isNeedClearCacheTop()) {
                                    tempTopChartObject = mainActivity.getCachedTracks(hotMusicObject.getGenreIdTopHome(), true, 0, 10);
                                } else {
                                    mainActivity.clearCachedTracks(hotMusicObject.getGenreIdTopHome());
                                    hotMusicObject.setNeedClearCacheTop(false);
                                    tempTopChartObject = null;
                                }

                                if (tempTopChartObject == null)
                                    tempTopChartObject = new ArrayList<TrackObject>();

                                int size = tempTopChartObject.size();
                                // Fetches only the missing tracks, starting at the cached count.
                                // Example: 6 cached tracks lead to getChartTracks(..., "top", 6,
                                // 4). Offline, the list stays as cached, possibly empty.
                                if (size < 10 && network) {
                                    ArrayList<TrackObject> chartObjects = MusicApi.getChartTracks(hotMusicObject.getGenre(), hotMusicObject.getGenreIdTopHome(), "top", size, 10 - size);
                                    // New tracks are written to the cache so the next load can
                                    // read them instead of fetching them again.
                                    mainActivity.saveCachedTracks(chartObjects, true);
                                    if (chartObjects != null && chartObjects.size() > 0) {
                                        tempTopChartObject.addAll(chartObjects);
                                    }
                                }
                                // Favorite flags are refreshed before the list is stored on the
                                // genre, so rows built from it show the right heart icon.
                                mainActivity.dataManager.updateFavorites(tempTopChartObject);
                                hotMusicObject.setListTopChartsObjects(tempTopChartObject);

                                ArrayList<TrackObject> tempTrendingObject;
                                // Same cache-clear, cache-read and top-up sequence as for the top
                                // charts, using the trending genre id and the "trending" chart
                                // type.
                                if (!hotMusicObject.isNeedClearCacheTrending()) {
                                    tempTrendingObject = mainActivity.getCachedTracks(hotMusicObject.getGenreIdTrendingHome(), true, 0, 10);
                                } else {
                                    mainActivity.clearCachedTracks(hotMusicObject.getGenreIdTrendingHome());
                                    hotMusicObject.setNeedClearCacheTrending(false);
                                    tempTrendingObject = null;
                                }

                                if (tempTrendingObject == null)
                                    tempTrendingObject = new ArrayList<TrackObject>();

                                size = tempTrendingObject.size();
                                if (size < 10 && network) {
                                    ArrayList<TrackObject> trendingObjects = MusicApi.getChartTracks(hotMusicObject.getGenre(), hotMusicObject.getGenreIdTrendingHome(), "trending", size, 10 - size);
                                    mainActivity.saveCachedTracks(trendingObjects, true);
                                    if (trendingObjects != null && trendingObjects.size() > 0) {
                                        tempTrendingObject.addAll(trendingObjects);
                                    }
                                }
                                mainActivity.dataManager.updateFavorites(tempTrendingObject);
                                hotMusicObject.setListTrendingObjects(tempTrendingObject);
                                // Only genres that have trending tracks add to the header;
                                // tracksResult stays null if none do.
                                if (tempTrendingObject != null && tempTrendingObject.size() > 0) {
                                    if (tracksResult == null)
                                        tracksResult = new ArrayList<TrackObject>();

                                    // The first genre contributes three header tracks, the others one each
                                    ArrayList<TrackObject> temp = pickRandom(tempTrendingObject, index == 0 ? 3 : 1);
                                    if (temp != null && temp.size() > 0) {
                                        tracksResult.addAll(temp);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Posted in every case, even when the guard above skipped the work, so the spinner
                // is always hidden again unless the fragment was destroyed.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            showProgress(false);
                            // Sections are rebuilt before the header; a null tracksResult hides
                            // the header.
                            showContent(playlistsResult);
                            setupHeader(tracksResult);
                        }
                    }
                });
            }
        });
    }

    private void setupHeader(ArrayList<TrackObject> headerObjects) {
        if (headerObjects != null && headerObjects.size() > 0) {
            // A reload replaces the pages, dots and auto-scroll timer of the last one.
            createFragmentList();
            pageIndicatorLayout.removeAllViews();
            // Cancels the pending auto-scroll step of the previous header before a new one is
            // scheduled.
            handler.removeCallbacksAndMessages(null);
            viewPager.clearOnPageChangeListeners();

            headerLayout.setVisibility(View.VISIBLE);
            // Each page only receives its position under "index"; the header tracks themselves are
            // handed to dataManager.setHeaderTracks.
            mainActivity.dataManager.setHeaderTracks(headerObjects);
            int count = headerObjects.size();

            int heightDot = mainActivity.getResources().getDimensionPixelOffset(R.dimen.height_pager);
            int smallMargin = mainActivity.getResources().getDimensionPixelOffset(R.dimen.small_margin);
            for (int i = 0; i < count; i++) {
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                Fragment fragment = Fragment.instantiate(mainActivity, FragmentHeaderTrack.class.getName(), bundle);
                fragments.add(fragment);

                // Dots are drawn only when there is more than one page. The first dot uses the
                // accent color, the rest are grey, and each dot after the first gets a small left
                // margin.
                if (count > 1) {
                    View subView = new View(mainActivity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(heightDot, heightDot);
                    subView.setLayoutParams(params);
                    subView.setBackgroundResource(i == 0 ? R.drawable.circle_accent_color : R.drawable.circle_grey);
                    params.leftMargin = i > 0 ? smallMargin : 0;
                    pageIndicatorLayout.addView(subView);
                }
            }

            pagerAdapter = new HeaderPagerAdapter(getChildFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Recolors every dot so only the selected position uses the accent color; with
                    // a single page there are no dots and the loop does nothing.
                    int count = pageIndicatorLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View temp = pageIndicatorLayout.getChildAt(i);
                        temp.setBackgroundResource(i == position ? R.drawable.circle_accent_color : R.drawable.circle_grey);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Keeps up to two pages on each side of the current one alive. With n genres the
            // header has at most 3 + (n - 1) pages.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCurrentItem(0);
            // Scheduled only after the adapter is set, because the step reads the pager's current
            // item.
            scheduleAutoScroll();
        } else {
            headerLayout.setVisibility(View.GONE);
        }
    }

    // Advances the header pager every 15 seconds, wrapping back to the first page
    private void scheduleAutoScroll() {
        // With fewer than two pages no timer is posted. Each step posts the next one, and the
        // chain ends only when the handler is cleared in setupHeader or onDestroy.
        if (fragments != null && fragments.size() >= 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int current = viewPager.getCurrentItem();
                    current += 1;
                    // Example with 4 pages: current 3 becomes 4, which is out of range, so the
                    // pager goes back to page 0.
                    if (current >= fragments.size()) {
                        current = 0;
                    }

                    viewPager.setCurrentItem(current, true);
                    scheduleAutoScroll();
                }
            }, 15000);
        }
    }

    private void showContent(ArrayList<PlaylistObject> result) {
        boolean anyAdded = false;
        // With no genre groups the content area is hidden, and anyAdded stays false so the empty
        // block shows.
        if (hotMusicObjects == null || hotMusicObjects.size() <= 0) {
            contentLayout.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            // A reload replaces the sections and chart rows of the previous load.
            contentLayout.removeAllViews();
            trackRows.clear();
            playlists = result;

            int index = 0;
            for (final HotMusicObject hotMusicObject : hotMusicObjects) {
                // A section view is added for every genre, even when both of its lists are empty;
                // the result only tells whether anything in it is visible.
                final boolean tempAdd = addChartSection(hotMusicObject);
                anyAdded |= tempAdd;
                // The playlist carousel goes directly below the first genre's section, and only
                // when that section showed something. If the first genre is empty, no playlist
                // section is shown.
                if (tempAdd && index == 0) {
                    addPlaylistSection(result);
                }

                index++;
            }
        }
        // With no chart groups, or every section empty (e.g. after a load without network), the
        // empty block shows.
        if (!anyAdded) {
            resultLayout.setVisibility(View.VISIBLE);
            // When offline, the offline message replaces the default empty text set in
            // loadTopCharts.
            if (!NetworkUtils.isOnline(mainActivity)) {
                noResultText.setText(R.string.info_lose_internet);
            }
        }
    }

    /**
     * Builds one genre section and adds it to contentLayout. It returns true when either the
     * trending carousel or the top chart rows are visible, and false if an exception occurred.
     */
    public boolean addChartSection(final HotMusicObject hotMusicObject) {
        boolean add = false;
        try {
            View topChartView = LayoutInflater.from(mainActivity).inflate(R.layout.item_home_top_charts, null);
            TextView tvNewHot = (TextView) topChartView.findViewById(R.id.tv_new_hot);
            tvNewHot.setTypeface(mainActivity.titleTypeface);
            tvNewHot.setText(hotMusicObject.getResIdTrending());

            TextView tvSeeMoreNew = (TextView) topChartView.findViewById(R.id.tv_see_more_new);
            tvSeeMoreNew.setTypeface(mainActivity.subtitleTypeface);
            tvSeeMoreNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.openHotMusic(hotMusicObject, "trending");
                }
            });

            TextView tvChart = (TextView) topChartView.findViewById(R.id.tv_chart);
            tvChart.setTypeface(mainActivity.titleTypeface);
            tvChart.setText(hotMusicObject.getResIdTopChart());

            TextView tvSeeMoreChart = (TextView) topChartView.findViewById(R.id.tv_see_more_chart);
            tvSeeMoreChart.setTypeface(mainActivity.subtitleTypeface);
            tvSeeMoreChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.openHotMusic(hotMusicObject, "top");
                }
            });

            RecyclerView recyclerView = (RecyclerView) topChartView.findViewById(R.id.recycler_new_hot);
            Drawable dividerDrawable = mainActivity.getResources().getDrawable(R.drawable.alpha_divider);
            recyclerView.addItemDecoration(new AlphaDividerDecoration(mainActivity, LinearLayout.HORIZONTAL, dividerDrawable));
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            layoutManager.setOrientation(LinearLayout.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);

            LinearLayout topChartLayout = (LinearLayout) topChartView.findViewById(R.id.layout_top_chart);

            ArrayList<TrackObject> trendingObjects = hotMusicObject.getListTrendingObjects();
            boolean trendingAdd = trendingObjects != null && trendingObjects.size() > 0;

            // The carousel, its title and its "see more" link are hidden together when the genre
            // has no trending tracks.
            recyclerView.setVisibility(trendingAdd ? View.VISIBLE : View.GONE);
            tvNewHot.setVisibility(trendingAdd ? View.VISIBLE : View.GONE);
            tvSeeMoreNew.setVisibility(trendingAdd ? View.VISIBLE : View.GONE);

            if (trendingAdd) {
                // The adapter gets a shallow copy of the list, while the click listener reads the
                // genre's current list, so playback uses the latest trending tracks as its queue.
                TrendingTrackAdapter trendingTrackAdapter = new TrendingTrackAdapter(mainActivity, (ArrayList<TrackObject>) trendingObjects.clone(), mainActivity.titleTypeface, mainActivity.subtitleTypeface, cardWidth, mainActivity.rectImageOptions);
                recyclerView.setAdapter(trendingTrackAdapter);
                trendingTrackAdapter.setListener(new TrendingTrackAdapter.TrendingClickListener() {
                    @Override
                    public void onTrackClick(TrackObject track) {
                        ArrayList<TrackObject> cloneTrendingObjects = hotMusicObject.getListTrendingObjects();
                        mainActivity.checkInternetForTrack(track, cloneTrendingObjects, true);
                    }
                });
            }

            ArrayList<TrackObject> topChartObjects = hotMusicObject.getListTopChartsObjects();
            boolean topChartAdd = topChartObjects != null && topChartObjects.size() > 0;

            // Same rule for the top chart block: rows, title and "see more" link are hidden when
            // there are no top tracks.
            topChartLayout.setVisibility(topChartAdd ? View.VISIBLE : View.GONE);
            tvChart.setVisibility(topChartAdd ? View.VISIBLE : View.GONE);
            tvSeeMoreChart.setVisibility(topChartAdd ? View.VISIBLE : View.GONE);

            if (topChartAdd) {
                int count = topChartObjects.size();
                int rowsAdded = 0;
                for (int i = 0; i < count; i++) {
                    TrackObject track = topChartObjects.get(i);
                    // Adds at most 4 rows and skips tracks without artwork. Example: of 10 tracks
                    // where the second has no artwork, rows come from tracks 1, 3, 4 and 5. Only
                    // the first row has no top margin.
                    if (rowsAdded < 4 && !StringUtils.isEmpty(track.getArtworkUrl())) {
                        addTrackRow(track, hotMusicObject, topChartLayout, rowsAdded != 0);
                        rowsAdded++;
                    }
                }
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = mainActivity.getResources().getDimensionPixelOffset(R.dimen.divider);
            contentLayout.addView(topChartView, layoutParams);
            // add is set only after the view is in the layout, so an exception anywhere above
            // leaves it false.
            add = trendingAdd || topChartAdd;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return add;
    }

    public void addPlaylistSection(ArrayList<PlaylistObject> result) {
        try {
            // A null or empty playlist result adds nothing.
            if (result != null && result.size() > 0) {
                View topPlayListSection = LayoutInflater.from(mainActivity).inflate(R.layout.item_home_top_playlist, null);
                TextView tvTopPlayList = (TextView) topPlayListSection.findViewById(R.id.tv_top_playlist);
                tvTopPlayList.setTypeface(mainActivity.titleTypeface);

                RecyclerView recyclerView = (RecyclerView) topPlayListSection.findViewById(R.id.recycler_top_playlist);
                Drawable dividerDrawable = mainActivity.getResources().getDrawable(R.drawable.alpha_divider);
                recyclerView.addItemDecoration(new AlphaDividerDecoration(mainActivity, LinearLayout.HORIZONTAL, dividerDrawable));
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
                layoutManager.setOrientation(LinearLayout.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);

                TopPlaylistAdapter topPlaylistAdapter = new TopPlaylistAdapter(mainActivity, result, mainActivity.titleTypeface, mainActivity.rectImageOptions, cardWidth);
                recyclerView.setAdapter(topPlaylistAdapter);
                topPlaylistAdapter.setListener(new TopPlaylistAdapter.PlaylistClickListener() {
                    @Override
                    public void onPlaylistClick(PlaylistObject playlistObject) {
                        mainActivity.openPlaylist(playlistObject, 13);
                    }
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = mainActivity.getResources().getDimensionPixelOffset(R.dimen.divider);
                contentLayout.addView(topPlayListSection, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one top chart row and appends it to parent. It returns early for a null track.
     */
    private void addTrackRow(final TrackObject track, final HotMusicObject chart, LinearLayout parent, boolean addTopMargin) {
        if (track == null)
            return;

        LayoutInflater lf = LayoutInflater.from(mainActivity);
        View view = lf.inflate(R.layout.item_track, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.img_songs);
        MaterialDesignIconView imgMenu = (MaterialDesignIconView) view.findViewById(R.id.img_menu);

        TextView tvName = (TextView) view.findViewById(R.id.tv_song);
        TextView tvSinger = (TextView) view.findViewById(R.id.tv_singer);
        TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration);
        final MaterialDesignIconView imgFavorite = (MaterialDesignIconView) view.findViewById(R.id.img_favorite);

        RelativeLayout layoutRoot = (RelativeLayout) view.findViewById(R.id.layout_root);
        tvName.setTypeface(mainActivity.titleTypeface);
        tvSinger.setTypeface(mainActivity.subtitleTypeface);
        tvDuration.setTypeface(mainActivity.subtitleTypeface);

        tvName.setText(track.getTitle());
        tvDuration.setText(track.getStrDuration());
        String tempAuthor = track.getAuthor();
        // A blank author, or one containing "<unknown>" in any letter case, is shown as the
        // localized unknown title.
        if (StringUtils.isEmpty(tempAuthor) || tempAuthor.toLowerCase(Locale.US).contains("<unknown>")) {
            tempAuthor = mainActivity.getString(R.string.title_unknown);
        }
        tvSinger.setText(tempAuthor);

        boolean favorite = track.isFavorites();
        // Filled heart in white for favorites, outlined heart in secondary white otherwise;
        // onFavoriteChanged repeats the same pair.
        imgFavorite.setText(Html.fromHtml(mainActivity.getString(favorite ? R.string.icon_heart : R.string.icon_heart_outline)));
        imgFavorite.setTextColor(mainActivity.getResources().getColor(favorite ? R.color.white : R.color.white_secondary_text));

        // The tag links the row to its track so onFavoriteChanged can match rows by track id.
        layoutRoot.setTag(track);

        // trackRows is null after onDestroy; in that case the row is still built but is not
        // registered.
        if (trackRows != null) {
            trackRows.add(layoutRoot);
        }

        imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks add or remove from the track's current flag. The icon changes only once
                // MainActivity.onFavoriteChanged comes back through onFavoriteChanged.
                if (!track.isFavorites()) {
                    mainActivity.dataManager.addTrackToList(1, track, new Callback() {
                        @Override
                        public void onComplete() {
                            mainActivity.onFavoriteChanged(track.getId(), true);
                        }
                    });
                } else {
                    mainActivity.dataManager.deleteTrackInBackground(track, new Callback() {
                        @Override
                        public void onComplete() {
                            mainActivity.onFavoriteChanged(track.getId(), false);
                        }
                    });
                }
            }
        });

        String artworkUrl = track.getArtworkUrl();
        // Shows the default image when there is no artwork URL, although addChartSection only
        // passes tracks that have one.
        if (!StringUtils.isEmpty(artworkUrl)) {
            ImageLoader.getInstance().displayImage(artworkUrl, imageView, mainActivity.rectImageOptions);
        } else {
            imageView.setImageResource(R.drawable.ic_rect_music_default);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = addTopMargin ? mainActivity.getResources().getDimensionPixelOffset(R.dimen.divider) : 0;
        parent.addView(view, layoutParams);

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showTrackMenu(track);
            }
        });

        layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the tapped track with the genre's current top chart list as the queue, not
                // just the rows on screen.
                ArrayList<TrackObject> trackObjects = chart.getListTopChartsObjects();
                mainActivity.checkInternetForTrack(track, trackObjects, true);
            }
        });
    }

    public void showProgress(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
                // Passes false, so a tap while the spinner is showing is ignored.
                loadTopCharts(false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the auto-scroll chain so no step runs against the destroyed view.
        handler.removeCallbacksAndMessages(null);
        if (trackRows != null) {
            trackRows.clear();
            trackRows = null;
        }

        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }

        // Seen by the worker both before it fetches and before it posts to the UI.
        destroyed = true;
    }

    @Override
    public void onFavoriteChanged(long trackId, final boolean favorite) {
        super.onFavoriteChanged(trackId, favorite);

        // Searches rows in the order they were added and stops at the first row whose tagged track
        // has the id.
        if (trackRows != null && trackRows.size() > 0) {
            int count = trackRows.size();

            if (count > 0) {
                TrackObject temp;
                for (int i = 0; i < count; i++) {
                    temp = (TrackObject) trackRows.get(i).getTag();
                    if (temp != null && temp.getId() == trackId) {
                        // Updating the tagged track makes the next tap on its heart choose the
                        // opposite action.
                        temp.setFavorites(favorite);
                        final MaterialDesignIconView imgFavorite = (MaterialDesignIconView) trackRows.get(i).findViewById(R.id.img_favorite);
                        // The icon change is posted with runOnUiThread, so it runs on the UI
                        // thread whichever thread calls this method.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imgFavorite != null) {
                                    imgFavorite.setText(Html.fromHtml(mainActivity.getString(favorite ? R.string.icon_heart : R.string.icon_heart_outline)));
                                    imgFavorite.setTextColor(mainActivity.getResources().getColor(favorite ? R.color.white : R.color.white_secondary_text));
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns count distinct tracks in random order, or null when the list is null or empty, count
     * is 0, count is at least the list size, or an exception occurs. Shuffling a copy leaves the
     * caller's list in its order. Example: 10 tracks and count 3 give 3 tracks; 3 tracks and count
     * 3 give null.
     */
    private ArrayList<TrackObject> pickRandom(ArrayList<TrackObject> tracks, int count) {
        try {
            if (tracks == null || tracks.size() == 0 || count == 0 || count >= tracks.size())
                tracks = null;
            else {
                ArrayList<TrackObject> tempList = (ArrayList<TrackObject>) tracks.clone();
                Collections.shuffle(tempList);
                tracks = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    tracks.add(tempList.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tracks = null;
        }

        return tracks;
    }
}
