/*
 * Checks the Top Charts tab and the screens it opens against a local catalog server. CATALOG holds
 * six music and three audio tracks with chosen play counts, so every expected order can be traced:
 * chart lists follow plays, and trending lists follow descending ids. start and restart build
 * MainActivity and wait for it with settle, and the tests reach the tab through topCharts,
 * musicSection and openTopCharts, and reach an opened list through detail and listed. Further
 * tests cover an offline start and the connectivity broadcast that refills the tab, the charts
 * cache after the service stops, refetching once the pivot time is over 36 hours old, and
 * JsonParser's handling of malformed replies.
 */
package music.dzu.musicplayer;

import static music.dzu.musicplayer.TestSupport.settle;
import static music.dzu.musicplayer.TestSupport.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import music.dzu.musicplayer.model.TrackObject;
import standin.OnlineServicesStandIn;
import unnamed.AppPreferences;
import unnamed.JsonParser;
import unnamed.PlayerController;

/**
 * Top charts, the chart detail behind "see more" and the top-song detail behind a tile,
 * against the online stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TopChartsTest {

    // Music: by plays 101 102 103 104 105 106, by id (trending) 106 .. 101. Audio: 201 202 203.
    private static final String CATALOG = "[" + track(101, "Morning Light", "Aurora Lane", "pop", "music", 1000)
            + "," + track(102, "Night Drive", "Neon Set", "pop", "music", 900)
            + "," + track(103, "River Stones", "Mara Quinn", "folk", "music", 700)
            + "," + track(104, "Morning Light Remix", "Aurora Lane", "pop", "music", 300)
            + "," + track(105, "Blue Hour", "Sam Okafor", "jazz", "music", 100)
            + "," + track(106, "Morning Light", "Other Band", "pop", "music", 50)
            + "," + track(201, "Evening Tales", "Story Club", "story", "audio", 800)
            + "," + track(202, "Open Mic", "Laugh Track", "comedy", "audio", 400)
            + "," + track(203, "Learn Guitar", "Teach Me", "learn", "audio", 200) + "]";

    /**
     * The four most-played music tracks: ids 101, 102, 103 and 104 with 1000, 900, 700 and 300
     * plays.
     */
    private static final List<String> MUSIC_ROWS = Arrays.asList("Morning Light", "Night Drive", "River Stones", "Morning Light Remix");
    /**
     * All six music ids by plays, highest first: 1000, 900, 700, 300, 100, 50.
     */
    private static final List<Long> TOP = Arrays.asList(101L, 102L, 103L, 104L, 105L, 106L);
    /**
     * The same six by descending id.
     */
    private static final List<Long> TRENDING = Arrays.asList(106L, 105L, 104L, 103L, 102L, 101L);

    /**
     * One test replaces it with a new server; tearDown stops whichever is current.
     */
    private OnlineServicesStandIn server;
    /**
     * Kept so restart and the offline test can pause, stop and destroy the activity they started.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.startServer(CATALOG);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the address keeps a later test from reaching a stopped server.
        System.clearProperty("musicplayer.services");
    }

    @Test
    public void topChartsShowTheCatalogsChartsTilesAndHeaderAndARowPlaysWithItsChart() {
        // Storage for the favourites list that a heart adds to
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = start();
        View page = topCharts(activity);
        ViewGroup content = (ViewGroup) page.findViewById(R.id.layout_content);
        // Three sections in order: music, top-song tiles, audio.
        assertEquals(3, content.getChildCount());
        View music = content.getChildAt(0);
        View tiles = content.getChildAt(1);
        View audio = content.getChildAt(2);

        assertEquals(MUSIC_ROWS, shown(music, R.id.tv_song));
        // Only the chart rows are read, so the singers come from 101, 102, 103 and 104.
        assertEquals(Arrays.asList("Aurora Lane", "Neon Set", "Mara Quinn", "Aurora Lane"), shown(music.findViewById(R.id.layout_top_chart), R.id.tv_singer));
        // The new-and-hot strip follows trending order: ids 106, 105, 104, 103, 102, 101 give
        // these titles.
        assertStartsWith(Arrays.asList("Morning Light", "Blue Hour", "Morning Light Remix", "River Stones", "Night Drive", "Morning Light"), shown(music, R.id.tv_title), 6, music, R.id.recycler_new_hot);
        // Audio by plays: 201 (800), 202 (400), 203 (200).
        assertEquals(Arrays.asList("Evening Tales", "Open Mic", "Learn Guitar"), shown(audio, R.id.tv_song));
        // Audio new-and-hot by descending id: 203, 202, 201.
        assertStartsWith(Arrays.asList("Learn Guitar", "Open Mic", "Evening Tales"), shown(audio, R.id.tv_title), 3, audio, R.id.recycler_new_hot);
        assertEquals(activity.getString(R.string.title_top_charts_music), ((TextView) music.findViewById(R.id.tv_chart)).getText().toString());
        assertEquals(activity.getString(R.string.title_new_hot_radio), ((TextView) audio.findViewById(R.id.tv_new_hot)).getText().toString());
        // The top-songs feed: every catalog track, most played first
        assertStartsWith(Arrays.asList("Morning Light", "Night Drive", "Evening Tales", "River Stones", "Open Mic", "Morning Light Remix",
                "Learn Guitar", "Blue Hour", "Morning Light"), shown(tiles, R.id.tv_title), 9, tiles, R.id.recycler_top_playlist);

        // Header: three music and one audio trending track, a dot per page
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_header).getVisibility());
        assertEquals(4, ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(4, ((ViewGroup) page.findViewById(R.id.layout_page)).getChildCount());
        ArrayList<TrackObject> header = activity.dataManager.getHeaderTracks();
        assertEquals(4, header.size());
        // The music trending tracks come first and the one audio track last.
        assertTrue(header.get(3).getId() > 200 && header.get(0).getId() < 200);

        ViewGroup rows = (ViewGroup) music.findViewById(R.id.layout_top_chart);
        // The second chart row is "Night Drive", id 102.
        rows.getChildAt(1).findViewById(R.id.layout_root).performClick();
        settle();
        assertEquals(102, PlayerController.getInstance().getCurrentTrack().getId());
        // The playlist is the whole chart of six, not just the four shown rows.
        assertEquals(TOP, ids(PlayerController.getInstance().getPlaylist()));
        // Playback starts the app's service with the package-prefixed PLAY action.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(activity.getPackageName() + ".action.PLAY", service.getAction());

        // Without music trending tracks the tab reloads each time it shows again: the header is
        // built anew from the reloaded tracks alone.
        activity.dataManager.getHotMusicList().get(0).setListTrendingObjects(new ArrayList<TrackObject>());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        // Returning to tab 0 shows the tab again, which reloads it because the music trending list
        // was emptied.
        page = openTopCharts(activity);
        assertEquals(4, ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(4, ((ViewGroup) page.findViewById(R.id.layout_page)).getChildCount());
        // The reloaded chart rows' hearts follow a tap.
        TextView heart = (TextView) ((ViewGroup) musicSection(activity).findViewById(R.id.layout_top_chart)).getChildAt(0).findViewById(R.id.img_favorite);
        heart.performClick();
        settle();
        // After the tap the heart shows the filled heart icon, using the storage mounted at the
        // start of the test.
        assertEquals(activity.getString(R.string.icon_heart), heart.getText().toString());
    }

    @Test
    public void seeMoreListsTheChartInOrderAndASecondOpenReadsTheCache() {
        MainActivity activity = start();
        View music = musicSection(activity);

        music.findViewById(R.id.tv_see_more_chart).performClick();
        settle();
        // "See more" on the chart opens a detail list titled for music top charts.
        assertEquals(activity.getString(R.string.title_top_charts_music), activity.getSupportActionBar().getTitle());
        assertEquals(TOP, listed(activity));
        // Back closes the detail, so the next "see more" opens a new one.
        back(activity);

        music.findViewById(R.id.tv_see_more_new).performClick();
        settle();
        assertEquals(activity.getString(R.string.title_new_hot_music), activity.getSupportActionBar().getTitle());
        assertEquals(TRENDING, listed(activity));
        back(activity);

        // Without the service both charts come from the cache, in the same order
        server.stop();
        // The service is stopped, so this list can come only from the cache.
        music.findViewById(R.id.tv_see_more_chart).performClick();
        settle();
        assertEquals(TOP, listed(activity));
        back(activity);
        music.findViewById(R.id.tv_see_more_new).performClick();
        settle();
        assertEquals(TRENDING, listed(activity));
    }

    @Test
    public void aTileListsTheTracksFoundByItsNameAndArtist() {
        MainActivity activity = start();
        View tiles = ((ViewGroup) topCharts(activity).findViewById(R.id.layout_content)).getChildAt(1);
        RecyclerView recycler = (RecyclerView) tiles.findViewById(R.id.recycler_top_playlist);
        // The first tile is the most played track, "Morning Light" by Aurora Lane (id 101).
        recycler.getChildAt(0).findViewById(R.id.layout_root_ripple).performClick();
        settle();
        assertEquals("Morning Light", activity.getSupportActionBar().getTitle());
        View detail = detail(activity).getView();
        // The detail's header carries the tile's track name.
        assertEquals("Morning Light", ((TextView) detail.findViewById(R.id.tv_name_of_playlist)).getText().toString());
        // "Morning Light" by Other Band lacks the artist's words
        assertEquals(Arrays.asList(101L, 104L), listed(activity));
    }

    @Test
    public void offlineTheAppOpensOnMyMusicFillsTopChartsWhenTheNetworkReturnsAndLaterShowsTheCache() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored later in the test.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network means the app starts offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = start();
        // Offline, the pager opens on index 2, the My Music page.
        assertEquals(2, activity.viewPager.getCurrentItem());
        boolean listening = false;
        // Checks that some registered receiver listens for connectivity changes.
        for (ShadowApplication.Wrapper receiver : shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            listening |= receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(listening);

        View page = openTopCharts(activity);
        ViewGroup content = (ViewGroup) page.findViewById(R.id.layout_content);
        // Offline, no chart rows exist in any section.
        assertEquals(Collections.emptyList(), shown(content, R.id.tv_song));
        assertEquals(View.GONE, page.findViewById(R.id.layout_header).getVisibility());
        // Every section is empty: the no-internet text and Refresh show
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_result).getVisibility());
        assertEquals(activity.getString(R.string.info_lose_internet), ((TextView) page.findViewById(R.id.tv_no_result)).getText().toString());

        shadowOf(manager).setActiveNetworkInfo(network);
        // Restores the network and sends the broadcast the app listens for.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // The reload replaces the empty sections: music, top songs, audio
        assertEquals(3, content.getChildCount());
        assertEquals(MUSIC_ROWS, shown(content.getChildAt(0), R.id.tv_song));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_header).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_result).getVisibility());

        // The next offline start shows the cached charts, without top-song tiles
        controller.pause().stop().destroy();
        // Clears the singletons, so only what the app cached can refill the charts.
        TestSupport.resetApp();
        shadowOf(manager).setActiveNetworkInfo(null);
        content = (ViewGroup) openTopCharts(start()).findViewById(R.id.layout_content);
        // Two sections from the cache, music and audio; the top-song tiles are not cached.
        assertEquals(2, content.getChildCount());
        assertEquals(MUSIC_ROWS, shown(content.getChildAt(0), R.id.tv_song));
        assertEquals(Arrays.asList("Evening Tales", "Open Mic", "Learn Guitar"), shown(content.getChildAt(1), R.id.tv_song));
    }

    @Test
    public void chartsCachedMoreThan36HoursAgoAreFetchedAgain() throws Exception {
        // The first start fills the cache from CATALOG; the new server then offers only "Fresh
        // Start".
        start();
        server.stop();
        server = TestSupport.startServer("[" + track(301, "Fresh Start", "New Act", "pop", "music", 5) + "]");
        Context context = RuntimeEnvironment.getApplication();

        // 35 hours: the cached charts stay, though the service now has other tracks
        AppPreferences.setPivotTime(context, System.currentTimeMillis() - 35 * 3600 * 1000L);
        // 35 hours is inside the 36-hour window, so the old cached rows still show.
        MainActivity activity = restart();
        assertEquals(MUSIC_ROWS, shown(musicSection(activity), R.id.tv_song));

        // 37 hours is past the window, so the charts are fetched from the new server.
        AppPreferences.setPivotTime(context, System.currentTimeMillis() - 37 * 3600 * 1000L);
        activity = restart();
        assertEquals(Arrays.asList("Fresh Start"), shown(musicSection(activity), R.id.tv_song));
        // The refetch resets the pivot time to within the last minute.
        assertTrue(AppPreferences.getPivotTime(context) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void replyParsersGiveNullForMalformedReplies() {
        // Truncated JSON gives null rather than a partial list.
        assertNull(JsonParser.parseChartTrackList(stream("{\"collection\":[{\"track\":{\"id\":1,")));
        // A chart entry whose track lacks its fields.
        assertNull(JsonParser.parseChartTrackList(stream("[{\"track\":{}}]")));
        assertNull(JsonParser.parseChartTrackList(stream("")));
        // An object where a list of tracks is expected.
        assertNull(JsonParser.parseTrackList(stream("{\"id\":1}")));
        // An id given as a string instead of a number.
        assertNull(JsonParser.parseTrackList(stream("[{\"id\":\"one\"}]")));
        // A non-JSON reply, such as an HTML page.
        assertNull(JsonParser.parseTopMusicList(stream("<html>busy</html>")));
        // An entry without its id
        assertNull(JsonParser.parseTopMusicList(stream("{\"feed\":{\"entry\":[{\"im:name\":{\"label\":\"A\"}}]}}")));
        // An empty collection gives an empty list, not null.
        assertEquals(0, JsonParser.parseChartTrackList(stream("{\"collection\":[]}")).size());
        // A streamed track without artwork is still online: only a path makes a track offline
        assertFalse(JsonParser.parseTrackList(stream("[{\"id\":1,\"title\":\"A\"}]")).get(0).isOfflineTrack());
    }

    private MainActivity start() {
        // Stores the controller so restart and the offline test can end this activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    private MainActivity restart() {
        // Ends the old activity and clears the singletons before building a new one.
        controller.pause().stop().destroy();
        TestSupport.resetApp();
        return start();
    }

    private static View openTopCharts(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        settle();
        return topCharts(activity);
    }

    private static View topCharts(MainActivity activity) {
        // getItem(0) is the Top Charts fragment the activity holds, so its live view is returned.
        return ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(0).getView();
    }

    private static View musicSection(MainActivity activity) {
        return ((ViewGroup) topCharts(activity).findViewById(R.id.layout_content)).getChildAt(0);
    }

    private static Fragment detail(MainActivity activity) {
        // The newest detail screen is last in the activity's fragment list.
        return activity.fragments.get(activity.fragments.size() - 1);
    }

    private static void back(MainActivity activity) {
        // Sends the back key straight to onKeyDown, as a hardware press would.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /**
     * The ids of the tracks the open detail list holds, without ad rows.
     */
    private static List<Long> listed(MainActivity activity) {
        ListView list = (ListView) detail(activity).getView().findViewById(R.id.list_datas);
        // The list must be shown, not hidden behind an empty-result view.
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = list.getAdapter();
        ArrayList<TrackObject> tracks = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Non-track items and ad rows are both skipped.
            if (item instanceof TrackObject && !((TrackObject) item).isNativeAds()) {
                tracks.add((TrackObject) item);
            }
        }
        return ids(tracks);
    }

    private static List<Long> ids(List<TrackObject> tracks) {
        ArrayList<Long> ids = new ArrayList<>();
        for (TrackObject track : tracks) {
            ids.add(track.getId());
        }
        return ids;
    }

    /**
     * The shown texts of the views with this id under root, in layout order.
     */
    private static List<String> shown(View root, int id) {
        ArrayList<String> result = new ArrayList<>();
        // An invisible view hides its whole subtree, so nothing under it is collected.
        if (root.getVisibility() != View.VISIBLE) {
            return result;
        }
        // Unlike TestSupport.texts, empty texts are kept, so blank rows still count.
        if (root.getId() == id && root instanceof TextView) {
            result.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(shown(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return result;
    }

    /**
     * A horizontal strip lays out only the cards that fit: those shown must open the expected
     * list, and the strip must hold all of it.
     */
    private static void assertStartsWith(List<String> expected, List<String> shown, int count, View section, int recyclerId) {
        // At least two cards must be laid out, so the prefix check compares something real.
        assertTrue(shown.size() >= 2);
        // The cards shown must match the start of the expected list.
        assertEquals(expected.subList(0, shown.size()), shown);
        // The adapter must still hold the full expected count, including off-screen cards.
        assertEquals(count, ((RecyclerView) section.findViewById(recyclerId)).getAdapter().getItemCount());
    }

    private static InputStream stream(String text) {
        // Strings used here are plain ASCII, so the default charset gives the same bytes.
        return new ByteArrayInputStream(text.getBytes());
    }
}
