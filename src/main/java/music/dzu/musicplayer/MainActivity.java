/*
 * Runs the app's main screen: a four-page tabbed pager, a container that stacks detail screens
 * over it, a bottom sheet whose mini player grows into a full player, and a search box fed by a
 * web suggestion service. Player events arrive through the PlaybackListener callbacks and refresh
 * both the mini player and the full-player fragment, while taps on play and next become service
 * actions. In onCreate, viewPager and container must be found before initBottomSheet, which pads
 * them. initBottomSheet must run before showTrackInfo, which uses the views it finds. Back presses
 * unwind in a fixed order: open search first, then the expanded player, then detail screens. A
 * local track database opened in onCreate backs the cached-track helpers until onDestroy closes
 * it.
 */
package music.dzu.musicplayer;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.abtractclass.fragment.DBFragmentAdapter;
import music.dzu.musicplayer.behavior.DBBottomSheetBehavior;
import music.dzu.musicplayer.fragment.FragmentDetailSortTracks;
import music.dzu.musicplayer.fragment.FragmentDetailTracks;
import music.dzu.musicplayer.fragment.FragmentDiscoverHome;
import music.dzu.musicplayer.fragment.FragmentMyMusic;
import music.dzu.musicplayer.fragment.FragmentOfflineMusic;
import music.dzu.musicplayer.fragment.FragmentPlayerListenMusic;
import music.dzu.musicplayer.fragment.FragmentPlaylistHome;
import music.dzu.musicplayer.fragment.FragmentTopCharts;
import music.dzu.musicplayer.model.GenreObject;
import music.dzu.musicplayer.model.HotMusicObject;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.CircularProgressBar;
import music.dzu.musicplayer.view.DBViewPager;
import music.dzu.musicplayer.view.MaterialDesignIconView;

import unnamed.SuggestionCursorAdapter;
import unnamed.TrackDatabase;
import unnamed.PlayerController;
import unnamed.MusicLibraryManager;
import unnamed.SuggestionParser;
import unnamed.ThreadPoolManager;
import unnamed.TrackAdapterBase;
import unnamed.PlaybackListener;
import unnamed.DownloadListener;
import unnamed.AppPreferences;
import unnamed.Callback;
import unnamed.NetworkUtils;
import unnamed.Logger;
import unnamed.HttpHelper;
import unnamed.UrlOpener;
import unnamed.StringUtils;

/**
 * Serves as click listener for the mini player's play and next buttons, as PlaybackListener for
 * player events, and as connectivity listener so the pages can react when the network comes back.
 */
public class MainActivity extends DBFragmentActivity implements View.OnClickListener, PlaybackListener, DBFragmentActivity.ConnectivityListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    private FragmentDiscoverHome discoverFragment;
    private FragmentMyMusic myMusicFragment;
    /**
     * The full-player fragment sits in the layout and is looked up by id, not made by the pager,
     * so it outlives tab changes.
     */
    private FragmentPlayerListenMusic listenMusicFragment;
    private TabLayout tabLayout;
    private DBFragmentAdapter pagerAdapter;
    private FrameLayout container;
    /**
     * Kept from onCreateOptionsMenu so setSearchVisible can show or hide the search item; it stays
     * null until the menu has been created.
     */
    private Menu optionsMenu;
    private AppBarLayout appBarLayout;
    private TextView singerText;
    /**
     * Suggestion texts in the same order as the cursor rows; onSuggestionClick indexes into it by
     * row position.
     */
    private ArrayList<String> suggestionList;
    private String[] suggestionColumns;
    /**
     * One scratch row reused for every addRow call while the suggestion cursor is filled.
     */
    private Object[] suggestionRow;
    private MatrixCursor suggestionCursor;
    private RelativeLayout controlLayout;
    /**
     * Behavior of the sheet holding the player: collapsed it shows the mini player at peekHeight,
     * expanded it shows the full player.
     */
    private DBBottomSheetBehavior<View> bottomSheet;
    private int peekHeight;
    private int marginTop;
    private FrameLayout playContainer;
    /**
     * Bottom padding given to the pager and the detail container while the mini player is shown,
     * so their content is not hidden under it.
     */
    private int bottomPadding;
    /**
     * Taken from the launching intent's "value" extra and used up on the first focus callback,
     * which expands the player.
     */
    private boolean openPlayerOnStart;
    /**
     * Makes sure the first-focus work in onWindowFocusChanged happens only once.
     */
    private boolean focusHandled;
    /**
     * Public so pages and adapters can load covers with the same loader settings.
     */
    public DisplayImageOptions rectImageOptions, circleImageOptions;
    public DBViewPager viewPager;
    private FragmentTopCharts topChartsFragment;
    public TrackDatabase trackDatabase;
    private ImageView songImage;
    private TextView songTitle;
    private MaterialDesignIconView playButton;
    private MaterialDesignIconView nextButton;
    private CircularProgressBar loadingView;
    private View listenMusicLayout;
    private FragmentPlaylistHome playlistFragment;
    /**
     * pageFragments and tabTitles are parallel to the tabs: tab position i shows page i under
     * title i, which onTabSelected and closeDetailScreen rely on.
     */
    private ArrayList<Fragment> pageFragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved state is handed on: the pages and screens are built anew below, so restored
        // copies (after a rotation, say) would stand in the pager unloaded.
        super.onCreate(null);
        setContentView(R.layout.activity_app_bar_main);
        initToolbar();
        // A true "value" extra asks for the full player to open once the window first gets focus.
        Intent intent = getIntent();
        if (intent != null) {
            openPlayerOnStart = intent.getBooleanExtra("value", false);
        }
        dataManager.checkClearCachePermission(this);
        setupActivity(true);
        dataManager.initImageLoader(this);
        dataManager.setEnabled(true);
        initFragments();
        // Square cover settings: the view keeps its old image until the new one loads, a default
        // drawable shows meanwhile, and images are cached both in memory and on disk.
        rectImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_rect_music_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        // Round cover settings: same caching, but with a 1000 px corner radius, so square covers
        // of ordinary size come out as circles.
        circleImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_circle_music_default).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(1000)).considerExifParams(true).build();
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Unselected tabs use the secondary white and the selected tab full white.
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_secondary_text), getResources().getColor(R.color.white));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        bottomPadding = getResources().getDimensionPixelOffset(R.dimen.padding_bottom_main);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        viewPager = (DBViewPager) findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);
        listenMusicFragment = (FragmentPlayerListenMusic) getSupportFragmentManager().findFragmentById(R.id.fragment_listen_music);
        container = (FrameLayout) findViewById(R.id.container);
        // This touch target consumes every touch it receives, so those touches never reach the
        // views under it.
        findViewById(R.id.img_touch).setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Both fields come from the base activity and mark this as the main screen.
        mainScreen = true;
        currentScreen = "MainScreen";
        // Opened here and closed in onDestroy. The cached-track helpers check isOpen,
        // so they become no-ops after that.
        trackDatabase = new TrackDatabase();
        trackDatabase.open(this);
        initBottomSheet();
        showRateDialog();
        initTabsAndPages();
        // From here on, playback callbacks such as onPlaybackStateChanged and onProgress reach
        // this activity.
        registerPlayerListener(this);
        
        loadAds();
        // When offline at start, pages are told through onConnectivityChanged once the network
        // returns.
        if (!NetworkUtils.isOnline(this)) {
            registerConnectivityListener(this);
        }
        // A track may already be loaded, for example when music kept playing while this activity
        // was recreated; the mini player then shows it with the matching play or pause icon.
        TrackObject currentTrack = PlayerController.getInstance().getCurrentTrack();
        if (currentTrack != null) {
            showTrackInfo(currentTrack);
            playButton.setText(Html.fromHtml(getString(PlayerController.getInstance().isPlaying() ? R.string.icon_pause : R.string.icon_play)));
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Expanding the player waits for the first focus callback, whether hasFocus is true or
        // false; focusHandled stops later focus changes from expanding it again.
        super.onWindowFocusChanged(hasFocus);
        if (!focusHandled) {
            focusHandled = true;
            if (openPlayerOnStart) {
                openPlayerOnStart = false;
                showCurrentTrack();
            }
        }
    }
    
    /**
     * Expands the sheet, then loads the player's queue, current track and play state into the full
     * player. With no current track the sheet still expands, but the fragment gets no data.
     */
    private void showCurrentTrack() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        TrackObject currentTrack = PlayerController.getInstance().getCurrentTrack();
        ArrayList<TrackObject> playlist = PlayerController.getInstance().getPlaylist();
        if (currentTrack != null) {
            if (listenMusicFragment != null) {
                listenMusicFragment.setTracks(playlist);
                listenMusicFragment.updateTrackInfo(currentTrack);
                listenMusicFragment.updatePlayPauseIcon(PlayerController.getInstance().isPlaying());
            }
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // The data manager is turned off only once the activity is finishing, after super.finish.
        dataManager.setEnabled(false);
    }
    
    private void initToolbar() {
        setupToolbar();
        setTitleRes(R.string.title_feature);
        clearElevation();
    }
    
    @Override
    public void onAppExit() {
        // Marks the app as offline in the preferences when the app exits.
        AppPreferences.setOnline(this, false);
    }
    
    /**
     * Finds the mini-player views and wires the bottom sheet. The sheet starts collapsed at
     * peekHeight, and the whole player layout stays invisible until showTrackInfo reveals it for a
     * first track.
     */
    private void initBottomSheet() {
        listenMusicLayout = findViewById(R.id.layout_listen_music);
        controlLayout = (RelativeLayout) findViewById(R.id.layout_control_music);
        controlLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap on the mini player only acts while the sheet is collapsed; if the full
                // player has no adapter yet, showCurrentTrack fills it before expanding.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (listenMusicFragment.getAdapter() == null) {
                        showCurrentTrack();
                    } else {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        });
        playButton = (MaterialDesignIconView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        nextButton = (MaterialDesignIconView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        playContainer = (FrameLayout) findViewById(R.id.play_container);
        songTitle = (TextView) findViewById(R.id.tv_song);
        songTitle.setTypeface(typefaceNormal);
        // A TextView marquee only scrolls while the view is selected, so long titles scroll here.
        songTitle.setSelected(true);
        singerText = (TextView) findViewById(R.id.tv_singer);
        singerText.setTypeface(typefaceNormal);
        songImage = (ImageView) findViewById(R.id.img_song);
        loadingView = (CircularProgressBar) findViewById(R.id.img_status_loading);
        bottomSheet = (DBBottomSheetBehavior<View>) DBBottomSheetBehavior.from(listenMusicLayout);
        peekHeight = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        marginTop = getResources().getDimensionPixelOffset(R.dimen.margin_top_player);
        bottomSheet.setPeekHeight(peekHeight);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // lastSlideOffset and playerSlideStarted live in this callback and are shared by onSlide
        // and onStateChanged across one drag.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            float lastSlideOffset;
            boolean playerSlideStarted;
            
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Fully open: the app bar and tabs hide, and the full-player container replaces
                // the mini control.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setAppBarExpanded(false);
                    toggleMiniPlayer(true);
                    tabLayout.setVisibility(View.GONE);
                    listenMusicFragment.updateStateIcon(1);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Resetting the flag lets the next upward drag hide the app bar and tabs
                    // again.
                    playerSlideStarted = false;
                    collapsePlayer();
                }
            }
            
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Runs once per drag, on the first upward move after the sheet has already left
                // the bottom. For example, offsets 0.1 then 0.2 trigger it, but the very first
                // callback never does, since lastSlideOffset is still 0.
                if (lastSlideOffset > 0 && slideOffset > lastSlideOffset && !playerSlideStarted) {
                    setAppBarExpanded(false);
                    tabLayout.setVisibility(View.GONE);
                    playerSlideStarted = true;
                    listenMusicFragment.scrollToTop();
                }
                lastSlideOffset = slideOffset;
                controlLayout.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.VISIBLE);
                // Cross-fades the two bars: at offset 0.25 the mini control has alpha 0.75 and the
                // full-player container 0.25.
                controlLayout.setAlpha(1 - slideOffset);
                playContainer.setAlpha(slideOffset);
                listenMusicFragment.updateStateIcon(2);
            }
        });
        setListenMusicVisible(false);
    }
    
    /**
     * True while the sheet is in any state other than collapsed or expanded, such as dragging or
     * settling; false before the sheet exists.
     */
    public boolean isBottomSheetMoving() {
        if (bottomSheet != null) {
            int state = bottomSheet.getState();
            return state != BottomSheetBehavior.STATE_COLLAPSED && state != BottomSheetBehavior.STATE_EXPANDED;
        }
        return false;
    }
    
    public void setBottomSheetLocked(boolean locked) {
        bottomSheet.setLocked(locked);
    }
    
    /**
     * Restores the main layout after the sheet collapses. The tabs come back only when no detail
     * screen is stacked in the base class's fragments list. Then the mini control is shown and the
     * sheet is locked.
     */
    private void collapsePlayer() {
        setAppBarExpanded(true);
        if (fragments != null && fragments.size() > 0) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        toggleMiniPlayer(false);
        setBottomSheetLocked(true);
    }
    
    /**
     * Acts only when the sheet is fully expanded and returns whether it collapsed it, so onKeyDown
     * can treat the back press as consumed.
     */
    public boolean collapsePlayerIfOpen() {
        boolean open = bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
        if (open) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            collapsePlayer();
        }
        return open;
    }
    
    /**
     * true shows the full-player container and hides the mini control; false does the reverse.
     */
    private void toggleMiniPlayer(boolean visible) {
        controlLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        playContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Adds four icon tabs, keeps their titles in tabTitles at the same index, and creates the four
     * pages in the same order. Only one page loads on start: the my-music page when offline, the
     * top-charts page when online. When offline the pager also opens on the my-music page.
     */
    private void initTabsAndPages() {
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_hot))));
        tabTitles.add(getString(R.string.title_feature));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_discover))));
        tabTitles.add(getString(R.string.title_discovery));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_library))));
        tabTitles.add(getString(R.string.title_my_music));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_playlist))));
        tabTitles.add(getString(R.string.title_my_playlist));
        // The tab labels are icon glyphs from HTML strings, and this asset font draws them.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/MaterialDesignIcons.ttf");
        applyTabFont(tabLayout, typeface);
        topChartsFragment = (FragmentTopCharts) Fragment.instantiate(this, FragmentTopCharts.class.getName(), new Bundle());
        pageFragments.add(topChartsFragment);
        discoverFragment = (FragmentDiscoverHome) Fragment.instantiate(this, FragmentDiscoverHome.class.getName(), new Bundle());
        pageFragments.add(discoverFragment);
        myMusicFragment = (FragmentMyMusic) Fragment.instantiate(this, FragmentMyMusic.class.getName(), new Bundle());
        pageFragments.add(myMusicFragment);
        playlistFragment = (FragmentPlaylistHome) Fragment.instantiate(this, FragmentPlaylistHome.class.getName(), new Bundle());
        pageFragments.add(playlistFragment);
        if (!NetworkUtils.isOnline(this)) {
            myMusicFragment.setLoadOnStart(true);
        } else {
            topChartsFragment.setLoadOnStart(true);
        }
        pagerAdapter = new DBFragmentAdapter(getSupportFragmentManager(), pageFragments);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so every page stays attached while swiping and keeps
        // receiving onNetworkChanged and onFavoriteChanged.
        viewPager.setOffscreenPageLimit(pageFragments.size());
        // Pager scrolling moves the tab indicator; the override adds nothing beyond the standard
        // behavior.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab closes search, expands the app bar, moves the pager, sets the
                // title for that index and calls the page's onSelected.
                closeSearch();
                setAppBarExpanded(true);
                viewPager.setCurrentItem(tab.getPosition());
                setTitleText(tabTitles.get(tab.getPosition()));
                ((DBFragment) pageFragments.get(tab.getPosition())).onSelected();
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        if (!NetworkUtils.isOnline(this)) {
            viewPager.setCurrentItem(pageFragments.indexOf(myMusicFragment));
            registerConnectivityListener(this);
        }
    }
    
    private void setListenMusicVisible(boolean visible) {
        // Hidden means INVISIBLE, not GONE. When shown, the layout's own padding is cleared and
        // the pager and container get bottomPadding so the mini player does not cover them.
        listenMusicLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            listenMusicLayout.setPadding(0, 0, 0, 0);
        }
        viewPager.setPadding(0, 0, 0, visible ? bottomPadding : 0);
        container.setPadding(0, 0, 0, visible ? bottomPadding : 0);
    }
    
    @Override
    public void onConnectivityChanged(boolean available) {
        // Every page hears about the change; ads reload only when the network comes back.
        if (pageFragments != null && pageFragments.size() > 0) {
            for (Fragment fragment : pageFragments) {
                ((DBFragment) fragment).onNetworkChanged(available);
            }
        }
        if (available) {
            loadAds();
        }
    }
    
    /**
     * Drops all suggestion state and closes the cursor. Passing true also detaches the adapter
     * from the search view; onDestroy passes false. The view step and the cursor step each have
     * their own try, so a failure in one does not skip the other.
     */
    private void clearSearchState(boolean clearSuggestionCursor) {
        try {
            if (searchView != null) {
                if (clearSuggestionCursor) {
                    searchView.setSuggestionsAdapter(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (suggestionList != null) {
            suggestionList.clear();
            suggestionList = null;
        }
        suggestionColumns = null;
        suggestionRow = null;
        try {
            if (suggestionCursor != null) {
                suggestionCursor.close();
                suggestionCursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed and nulled first, so the cached-track helpers turn into no-ops for any late
        // caller.
        if (trackDatabase != null) {
            trackDatabase.close();
            trackDatabase = null;
        }
        clearSearchState(false);
        if (pageFragments != null) {
            pageFragments.clear();
            pageFragments = null;
        }
        if (tabTitles != null) {
            tabTitles.clear();
            tabTitles = null;
        }
        // Shuts the shared pools: tasks already queued still run, and their threads then end.
        ThreadPoolManager.getInstance().shutdown();
        // The player and library are torn down only when no media player exists, so a player that
        // still holds one is left running after this activity is gone.
        try {
            if (PlayerController.getInstance().getMediaPlayer() == null) {
                PlayerController.getInstance().destroy();
                MusicLibraryManager.getInstance().destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is kept for setSearchVisible, and setupSearch sets up the searchView
        // field used below, so it must come before setOnSuggestionListener.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        setupSearch(menu, R.id.action_search, new DownloadListener() {
            @Override
            public void onSuccess(String query) {
                // While the offline list screen is open, text filters it locally. Otherwise
                // onSuccess fetches suggestions and onFailure runs an online search.
                FragmentOfflineMusic fragment = (FragmentOfflineMusic) getSupportFragmentManager()
                        .findFragmentByTag("TAG_FRAGMENT_OFFLINE_MUSIC");
                // Empty text asks for nothing; it brings back the whole offline list.
                if (!StringUtils.isEmpty(query)) {
                    if (fragment != null) {
                        fragment.searchTracks(query);
                    } else {
                        fetchSearchSuggestions(query);
                    }
                } else if (fragment != null) {
                    fragment.reloadTracks();
                }
            }
            
            @Override
            public void onFailure(String query) {
                if (!StringUtils.isEmpty(query)) {
                    FragmentOfflineMusic fragment = (FragmentOfflineMusic) getSupportFragmentManager()
                            .findFragmentByTag("TAG_FRAGMENT_OFFLINE_MUSIC");
                    if (fragment != null) {
                        fragment.searchTracks(query);
                    } else {
                        searchView.setQuery(query, false);
                        searchOnline(query);
                    }
                }
            }
            
            @Override
            public void onStart() {
                // Starting a search wipes old suggestions and text, and restores the full offline
                // list when that screen is open.
                clearSearchState(true);
                searchView.setQuery("", false);
                FragmentOfflineMusic fragment = (FragmentOfflineMusic) getSupportFragmentManager()
                        .findFragmentByTag("TAG_FRAGMENT_OFFLINE_MUSIC");
                if (fragment != null) {
                    fragment.reloadTracks();
                }
            }
            
            @Override
            public void onCancel() {}
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
            
            @Override
            public boolean onSuggestionClick(int position) {
                // The position is the row index, which matches suggestionList because
                // fetchSearchSuggestions builds the cursor rows in list order.
                if (suggestionList != null && suggestionList.size() > 0) {
                    searchView.setQuery(suggestionList.get(position), false);
                    searchOnline(suggestionList.get(position));
                }
                // Handled here: false would have the SearchView launch the row itself, through the
                // adapter that closing the search has just dropped.
                return true;
            }
        });
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tell_friend:
                // The share text holds the store page link built from this app's package name.
                String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
                String text = String.format(getString(R.string.info_share_app), getString(R.string.app_name), url);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/*");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.info_share)));
                break;
            case R.id.action_rate_us:
                UrlOpener.openUrl(this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                // Opening the store page counts as having rated the app, and this is saved in the
                // preferences.
                AppPreferences.setRateApp(this, true);
                break;
            case R.id.action_about_us:
                openAboutUs();
                break;
            case android.R.id.home:
                closeDetailScreen();
                break;
            default:
                break;
        }
        // Every item, handled or not, still goes on to the base class.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the offline list in the detail container under the tag the search callbacks look for;
     * the search item is made visible for it.
     */
    public void openOfflineMusic() {
        setTitleRes(R.string.title_offline_song);
        setToolbarHomeMode(true);
        setSearchVisible(true);
        Bundle args = new Bundle();
        openFragment("TAG_FRAGMENT_OFFLINE_MUSIC", R.id.container, FragmentOfflineMusic.class.getName(), 0, args);
        logEvent("GoToScreen", "OfflineMusic");
    }
    
    public void openRecentlyAdded() {
        setTitleRes(R.string.title_recently_add);
        // Type 22 maps to the recently-added tag in getScreenTag; checkInternetForTrack checks
        // that tag.
        openSortedTracks(22);
        logEvent("GoToScreen", "HistoryMusic");
    }
    
    private void openAboutUs() {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }
    
    private void setSearchVisible(boolean visible) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setVisible(visible);
        }
    }
    
    /**
     * The playlist is stored in the data manager before the screen opens, so the new screen can
     * read it. Type 12 opens the sortable list under the playlist tag that onDataChanged
     * refreshes; any other type opens the plain track list.
     */
    public void openPlaylist(PlaylistObject obj, int type) {
        maybeShowInterstitial(null);
        dataManager.setCurrentPlaylist(obj);
        setTitleText(obj.getName());
        if (type == 12) {
            openSortedTracks(type);
        } else {
            openTrackList(type);
        }
        logEvent("GoToScreen", "DetailPlaylist");
    }
    
    /**
     * Opens a track list screen of the given type in the detail container; the keyword goes in as
     * "bonus_data" only when it is not empty.
     */
    private void openFragmentScreen(int type, String searchKeyword) {
        setToolbarHomeMode(true);
        Bundle args = new Bundle();
        args.putInt("type", type);
        if (!StringUtils.isEmpty(searchKeyword)) {
            args.putString("bonus_data", searchKeyword);
        }
        openFragment(getScreenTag(type), R.id.container, FragmentDetailTracks.class.getName(), 0, args);
        logEvent("GoToScreen", "DetailPlaylist");
    }
    
    /**
     * Like openFragmentScreen but with the sortable track list and no keyword.
     */
    private void openSortedTracks(int type) {
        setToolbarHomeMode(true);
        Bundle args = new Bundle();
        args.putInt("type", type);
        openFragment(getScreenTag(type), R.id.container, FragmentDetailSortTracks.class.getName(), 0, args);
    }
    
    private void openTrackList(int type) {
        openFragmentScreen(type, null);
    }
    
    public void openFavorites() {
        setTitleRes(R.string.title_my_favorite);
        openSortedTracks(14);
        logEvent("GoToScreen", "FavoriteScreen");
    }
    
    /**
     * "top" or "trending" (any case) chooses the title, the log event and the home genre id: top
     * gives -9 for screen type 15 and -4 otherwise, trending gives -2 for 15 and -3 otherwise. Any
     * other value uses id 0 and sets no title. The screen always opens as type 23, and its tag
     * comes from screenType, so 15 maps to the see-more tag.
     */
    public void openHotMusic(HotMusicObject object, String type) {
        int screenType = object.getType();
        int id;
        if (type.equalsIgnoreCase("top")) {
            setTitleRes(object.getResIdTopChart());
            logEvent("GoToScreen", screenType == 15 ? "TopChartMusic" : "TopChartAudio");
            id = screenType == 15 ? -9 : -4;
        } else if (type.equalsIgnoreCase("trending")) {
            setTitleRes(object.getResIdTrending());
            logEvent("GoToScreen", screenType == 15 ? "TrendingMusic" : "TrendingAudio");
            id = screenType == 15 ? -2 : -3;
        } else {
            id = 0;
        }
        setToolbarHomeMode(true);
        Bundle args = new Bundle();
        args.putInt("type", 23);
        GenreObject obj = dataManager.findGenreById(dataManager.getGenreHomeList(), String.valueOf(id));
        // Anything but "top", including the id-0 case, gets the trending header.
        obj.setResHeaderId(type.equalsIgnoreCase("top") ? object.getResIdTopChart() : object.getResIdTrending());
        dataManager.setSelectedGenre(obj);
        openFragment(getScreenTag(screenType), R.id.container, FragmentDetailTracks.class.getName(), 0, args);
    }
    
    /**
     * Stores the genre for the detail screen, then opens a type-16 list under the genre tag.
     */
    public void openGenre(GenreObject obj) {
        maybeShowInterstitial(null);
        dataManager.setCurrentGenre(obj);
        setTitleText(obj.getName());
        setToolbarHomeMode(true);
        openTrackList(16);
        logEvent("GoToScreen", "GenreScreen");
        logEvent("Genres", obj.getName());
    }
    
    /**
     * If a search screen is already open, it only gets the new keyword. Otherwise the current
     * detail screen is popped and a type-17 search screen opens in its place, and the keyword is
     * logged.
     */
    public void searchOnline(String query) {
        closeSearch();
        setTitleText(query);
        FragmentDetailTracks fragment = (FragmentDetailTracks) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_ONLINE");
        if (fragment != null) {
            fragment.setSearchKeyword(query);
        } else {
            popFragment(null);
            setToolbarHomeMode(true);
            openFragmentScreen(17, query);
            logEvent("SearchKeyWord", query);
        }
    }
    
    /**
     * Maps screen types to fragment tags; types not listed here, such as 23, give null.
     */
    private String getScreenTag(int type) {
        String tag = null;
        if (type == 14) {
            tag = "TAG_FRAGMENT_FAVORITE";
        } else if (type == 12) {
            tag = "TAG_FRAGMENT_DETAIL_PLAYLIST";
        } else if (type == 22) {
            tag = "TAG_FRAGMENT_RECENTLY_ADDED";
        } else if (type == 16) {
            tag = "TAG_FRAGMENT_DETAIL_GENRE";
        } else if (type == 15) {
            tag = "TAG_FRAGMENT_SEE_MORE_TOP_MUSIC";
        } else if (type == 17) {
            tag = "TAG_FRAGMENT_SEARCH_ONLINE";
        }
        return tag;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in order: first an open search box, then an expanded player, then a
        // detail screen. Only when none of these applies does the base class handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                return true;
            }
            if (collapsePlayerIfOpen() || closeDetailScreen()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Each stacked fragment gets a chance to use the back press, and the first that does ends the
     * search. Otherwise one fragment is popped, and the title returns to the current page's entry
     * in tabTitles while the toolbar goes back to tab mode.
     */
    private boolean closeDetailScreen() {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    if (((DBFragment) fragment).handleBackPressed()) {
                        return true;
                    }
                }
            }
        }
        if (popFragment(null)) {
            setTitleText(tabTitles.get(viewPager.getCurrentItem()));
            setToolbarHomeMode(false);
            return true;
        }
        return false;
    }
    
    /**
     * true shows the detail container, hides the tabs, collapses any open search and shows a back
     * arrow. false shows the tabs and hides the container, and leaves the search as it is.
     */
    public void setToolbarHomeMode(boolean isHome) {
        container.setVisibility(isHome ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(isHome ? View.GONE : View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isHome);
        getSupportActionBar().setHomeButtonEnabled(isHome);
        if (isHome) {
            setAppBarExpanded(true);
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }
    
    /**
     * The app bar gets card elevation only when it is expanded with no detail screen stacked; in
     * every other case its elevation is 0.
     */
    public void setAppBarExpanded(boolean expanded) {
        appBarLayout.setExpanded(expanded);
        if (fragments == null || fragments.size() == 0) {
            ViewCompat.setElevation(appBarLayout, expanded ? getResources().getDimension(R.dimen.card_elevation) : 0);
        } else {
            ViewCompat.setElevation(appBarLayout, 0);
        }
    }
    
    @Override
    public void onDataChanged(int type) {
        // 9 refreshes the playlist page, and also the playlist detail screen if one is open; 8
        // refreshes every fragment. Other values are ignored.
        switch (type) {
            case 9:
                if (playlistFragment != null) {
                    playlistFragment.onRefresh();
                    if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_PLAYLIST") != null) {
                        ((FragmentDetailSortTracks) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_PLAYLIST")).onRefresh();
                    }
                }
                break;
            case 8:
                refreshFragments();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onSongEvent(int action, long songId) {
        // For action 11, if the event is about the track now playing, the player first skips to
        // the next track; the fragments are refreshed whether or not it matched.
        if (action == 11) {
            TrackObject obj = PlayerController.getInstance().getCurrentTrack();
            if (obj != null && obj.getId() == songId) {
                sendServiceAction(".action.NEXT");
            }
            refreshFragments();
        }
    }
    
    /**
     * Adds the playlist and my-music pages and the full player to the base refresh; the pages are
     * skipped once onDestroy has nulled the list.
     */
    @Override
    public void refreshFragments() {
        super.refreshFragments();
        if (pageFragments != null && pageFragments.size() > 0) {
            playlistFragment.onRefresh();
            myMusicFragment.onRefresh();
        }
        if (listenMusicFragment != null) {
            listenMusicFragment.refreshAdapter();
        }
    }
    
    @Override
    public void checkInternetForTrack(TrackObject object, ArrayList<TrackObject> list, boolean play) {
        // The tapped track is shown right away; the rest runs only when a non-empty list comes
        // with play set.
        super.checkInternetForTrack(object, list, play);
        showTrackInfo(object);
        if (list != null && list.size() > 0 && play) {
            // The track is added to list 10 unless the recently-added screen is open. Afterwards
            // the my-music counts are updated on the UI thread, since the callback may come from
            // elsewhere.
            if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_RECENTLY_ADDED") == null) {
                dataManager.addTrackToList(10, object, new Callback() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (myMusicFragment != null) {
                                    myMusicFragment.updateCounts();
                                }
                            }
                        });
                    }
                });
            }
            ArrayList<TrackObject> playerPlaylist = PlayerController.getInstance().getPlaylist();
            // The player's queue is replaced only when it is missing or differs from the list.
            // clone makes a shallow copy, so later adds or removes on the caller's list leave the
            // queue alone.
            boolean needUpdate = playerPlaylist == null || !playerPlaylist.equals(list);
            boolean playing = false;
            if (needUpdate) {
                ArrayList<TrackObject> queue = (ArrayList<TrackObject>) list.clone();
                dataManager.updateFavorites(queue);
                PlayerController.getInstance().setPlaylist(queue);
            }
            if (listenMusicFragment != null) {
                listenMusicFragment.setTracks(PlayerController.getInstance().getPlaylist());
            }
            TrackObject current = PlayerController.getInstance().getCurrentTrack();
            // A tap on the track that is already current does not restart it: the button just
            // shows the actual state, and playback starts only if no media player exists yet.
            if (current != null && current.getId() == object.getId()) {
                playing = true;
            }
            if (!playing) {
                if (PlayerController.getInstance().playTrack(object)) {
                    sendServiceAction(".action.PLAY");
                }
            } else {
                try {
                    if (PlayerController.getInstance().getMediaPlayer() != null) {
                        playButton.setText(Html.fromHtml(getString(PlayerController.getInstance().isPlaying() ? R.string.icon_pause : R.string.icon_play)));
                    } else {
                        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                        if (PlayerController.getInstance().playTrack(object)) {
                            sendServiceAction(".action.PLAY");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                    sendServiceAction(".action.STOP");
                }
            }
        }
    }
    
    /**
     * Does nothing for null. The first track makes the player layout visible. An empty author or
     * "<unknown>" (any case) shows the unknown-artist string instead.
     */
    private void showTrackInfo(TrackObject track) {
        if (track != null) {
            if (listenMusicLayout.getVisibility() != View.VISIBLE) {
                setListenMusicVisible(true);
            }
            if (listenMusicFragment != null) {
                listenMusicFragment.updateTrackInfo(track);
            }
            TrackAdapterBase.displayCover(track, songImage, rectImageOptions);
            songTitle.setText(Html.fromHtml(track.getTitle()));
            String author = track.getAuthor();
            if (!StringUtils.isEmpty(author) && !author.equalsIgnoreCase("<unknown>")) {
                singerText.setText(author);
            } else {
                singerText.setText(R.string.title_unknown);
            }
        }
    }
    
    @Override
    public void onPlaybackStateChanged(boolean isPlaying) {
        // Keeps the mini player's button and the full player's icon in step with the playing
        // state.
        playButton.setText(Html.fromHtml(getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
        if (listenMusicFragment != null) {
            listenMusicFragment.updatePlayPauseIcon(isPlaying);
        }
    }
    
    @Override
    public void handleBackPress() {
        setListenMusicVisible(false);
        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
        if (listenMusicFragment != null) {
            listenMusicFragment.resetPlayback();
        }
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            collapsePlayer();
        }
    }
    
    @Override
    public void initProgressDialog() {
        // While a track prepares, the spinner replaces the buttons, and the track that is being
        // loaded is shown.
        setLoadingState(true);
        showTrackInfo(PlayerController.getInstance().getCurrentTrack());
    }
    
    @Override
    public void onPlay() {
        // Called when playback starts; the spinner goes away and the buttons come back.
        setLoadingState(false);
    }
    
    @Override
    public void onProgress(int progress) {
        if (listenMusicFragment != null) {
            listenMusicFragment.updateProgress(progress);
        }
    }
    
    @Override
    public void onPlaybackPaused() {}
    
    @Override
    public void onPlaybackStopped() {}
    
    @Override
    public void onClick(View v) {
        // Both buttons only send actions to the service; the icons change later through
        // onPlaybackStateChanged.
        switch (v.getId()) {
            case R.id.btn_next:
                sendServiceAction(".action.NEXT");
                break;
            case R.id.btn_play:
                sendServiceAction(".action.TOGGLE_PLAYBACK");
                break;
        }
    }
    
    /**
     * INVISIBLE keeps the buttons' space while loading, so the row does not jump; the spinner is
     * GONE when not loading.
     */
    private void setLoadingState(boolean isLoading) {
        nextButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        playButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (listenMusicFragment != null) {
            listenMusicFragment.setControlsVisible(isLoading);
        }
    }
    
    /**
     * Fetches suggestions on a background pool, with the device's country code as hl and the query
     * URL-encoded. The parsed list is handed to the UI thread. A null stream or a null list leaves
     * the current suggestions untouched.
     */
    private void fetchSearchSuggestions(final String query) {
        ThreadPoolManager.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format("http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&hl=%1$s&q=%2$s", Locale.getDefault().getCountry(), StringUtils.urlEncode(query));
                Logger.debug(TAG, "===============>url suggest=" + url);
                InputStream inputStream = HttpHelper.openStream(url);
                if (inputStream != null) {
                    final ArrayList<String> list = SuggestionParser.parse(inputStream);
                    if (list != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Closes the previous cursor before the new one takes its place.
                                clearSearchState(true);
                                suggestionList = list;
                                suggestionColumns = new String[]{"_id", "text"};
                                suggestionRow = new Object[]{0, "default"};
                                suggestionCursor = new MatrixCursor(suggestionColumns);
                                // One row per suggestion: its index and its text
                                for (int i = 0; i < list.size(); i++) {
                                    suggestionRow[0] = i;
                                    suggestionRow[1] = list.get(i);
                                    suggestionCursor.addRow(suggestionRow);
                                }
                                SuggestionCursorAdapter adapter = new SuggestionCursorAdapter(MainActivity.this, suggestionCursor, list);
                                searchView.setSuggestionsAdapter(adapter);
                            }
                        });
                    }
                }
            }
        });
    }
    
    @Override
    public void onFavoriteChanged(long trackId, boolean isFavorite) {
        // Every page and the full player get the change, so a favorite icon updates wherever the
        // track is shown.
        super.onFavoriteChanged(trackId, isFavorite);
        if (pageFragments != null && pageFragments.size() > 0) {
            for (Fragment fragment : pageFragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).onFavoriteChanged(trackId, isFavorite);
                }
            }
        }
        if (listenMusicFragment != null) {
            listenMusicFragment.onFavoriteChanged(trackId, isFavorite);
        }
    }
    
    /**
     * Returns null when the database is closed or gone, for example after onDestroy.
     */
    public ArrayList<TrackObject> getCachedTracks(String key, boolean sort, int offset, int limit) {
        if (trackDatabase != null && trackDatabase.isOpen()) {
            return trackDatabase.getTracksByGenre(key, sort, offset, limit);
        }
        return null;
    }
    
    public void saveCachedTrack(TrackObject track) {
        if (trackDatabase != null && trackDatabase.isOpen()) {
            trackDatabase.insertTrack(track);
        }
    }
    
    public void clearCachedTracks(String key) {
        if (trackDatabase != null && trackDatabase.isOpen()) {
            // An empty key is ignored, so nothing is deleted.
            if (!StringUtils.isEmpty(key)) {
                trackDatabase.deleteTracksByGenre(key);
            }
        }
    }
    
    /**
     * With reverse set, tracks are inserted from last to first: a list [a, b, c] goes in as c, b,
     * a. Null or empty lists insert nothing.
     */
    public void saveCachedTracks(ArrayList<TrackObject> tracks, boolean reverse) {
        if (tracks != null && tracks.size() > 0) {
            if (reverse) {
                int index = tracks.size() - 1;
                while (index >= 0) {
                    saveCachedTrack(tracks.get(index));
                    index--;
                }
            } else {
                for (TrackObject track : tracks) {
                    saveCachedTrack(track);
                }
            }
        }

    }
    
}
