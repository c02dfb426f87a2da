package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.DBListView;
import standin.OnlineServicesStandIn;
import unnamed.AppPreferences;
import unnamed.MusicLibraryManager;

/**
 * The Discover grid from the assets and a genre's tracks from cache and the stand-in,
 * with paging.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    /**
     * 45 rock tracks fill two pages of 20 and part of a third; 120 pop tracks are more than the
     * list ever loads.
     */
    private static final int ROCK_TRACKS = 45;
    private static final int POP_TRACKS = 120;

    private OnlineServicesStandIn server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        locale = Locale.getDefault();
        // Each test starts with rock ranked 1 to 45, 120 pop tracks and no electronic ones.
        server = TestSupport.startServer(catalog(range(1, ROCK_TRACKS), 0));
    }

    /**
     * Inclusive at both ends: range(1, 3) gives [1, 2, 3], and from greater than to gives an empty
     * list.
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Rock tracks ranked in the given order (most played first), POP_TRACKS pop tracks and the
     * given number of electronic tracks.
     */
    private static String catalog(List<Integer> rockOrder, int electronic) {
        StringBuilder catalog = new StringBuilder("[");
        for (int r = 0; r < rockOrder.size(); r++) {
            int i = rockOrder.get(r);
            // The last argument falls by one per rank, 10000 - r, so the first entry of rockOrder
            // ranks highest; ids 1000 + i keep each rock track the same track whatever its place.
            catalog.append(TestSupport.track(1000 + i, "Rock " + i, "Band", "rock", "music", 10000 - r)).append(',');
        }
        for (int i = 1; i <= POP_TRACKS; i++) {
            // Pop i gets 10000 - i, so Pop 1 ranks first and Pop 120 last.
            catalog.append(TestSupport.track(2000 + i, "Pop " + i, "Singer", "pop", "music", 10000 - i)).append(',');
        }
        for (int i = 1; i <= electronic; i++) {
            catalog.append(TestSupport.track(3000 + i, "Beat " + i, "DJ", "electronic", "music", 10000 - i)).append(',');
        }
        // Every loop appends a comma after its track, so the single jazz track closes the array
        // and leaves no trailing comma.
        return catalog.append(TestSupport.track(4000, "Other", "Someone", "jazz", "music", 1)).append(']').toString();
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Taps the Discover tab and returns the grid.
     */
    private RecyclerView openDiscover(MainActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // The test takes index 1 as the Discover tab, and getItem(1) below reads that same page
        // from the adapter.
        tabs.getTabAt(1).select();
        TestSupport.settle();
        Fragment page = ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(1);
        return (RecyclerView) page.getView().findViewById(R.id.grid_tracks);
    }

    /**
     * Scrolls the grid to each cell in turn and collects what the cell shows.
     */
    private List<String> gridTexts(RecyclerView grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Scrolling first matters: findViewHolderForAdapterPosition returns null for a cell
            // that is not laid out, so cells below the screen would fail.
            grid.scrollToPosition(i);
            TestSupport.settle();
            result.addAll(TestSupport.texts(grid.findViewHolderForAdapterPosition(i).itemView));
        }
        return result;
    }

    private void tapGenre(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            TestSupport.settle();
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // A cell matches only when one of its texts equals the name; after the last cell with
            // no match the test fails with an AssertionError.
            if (TestSupport.texts(holder.itemView).contains(name)) {
                holder.itemView.performClick();
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no genre " + name);
    }

    private DBListView trackList(MainActivity activity) {
        // The opened genre is the fragment now held in R.id.container, and its list is
        // R.id.list_datas.
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return (DBListView) detail.getView().findViewById(R.id.list_datas);
    }

    /**
     * The titles of the tracks the list holds (not the ad rows).
     */
    private List<String> titles(DBListView list) {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Ad rows are TrackObjects flagged isNativeAds and are skipped, so every count below
            // is tracks only; a null adapter gives an empty list.
            if (item instanceof TrackObject && !((TrackObject) item).isNativeAds()) {
                result.add(((TrackObject) item).getTitle());
            }
        }
        return result;
    }

    /**
     * Scrolls to the last row until no more tracks come.
     */
    private void scrollToEnd(DBListView list) {
        int before = -1;
        // before starts at -1, so the first pass always runs; each pass selects the last adapter
        // row, ads included, and the loop stops once a pass leaves the title count unchanged.
        while (titles(list).size() != before) {
            before = titles(list).size();
            list.setSelection(list.getAdapter().getCount() - 1);
            TestSupport.settle();
        }
    }

    @Test
    public void discoverListsBothHeadersAndTheStoredLanguagesGenres() {
        // The stored language wins over the device's country.
        AppPreferences.setLanguage(RuntimeEnvironment.getApplication(), "VI");
        MainActivity activity = start();
        RecyclerView grid = openDiscover(activity);
        List<String> texts = gridTexts(grid);
        // Eleven cells: the music header, six music genres, the radio header and three radio
        // genres, the genres named in Vietnamese because VI is stored.
        assertEquals(Arrays.asList(activity.getString(R.string.title_music), "Nhạc rock", "Nhạc pop", "Nhạc jazz",
                "Nhạc điện tử", "Hip hop và rap", "Nhạc cổ điển", activity.getString(R.string.title_radio),
                "Sách nói", "Hài kịch", "Học tập"), texts);
        // Square tiles, three to a row; a header takes a whole row.
        grid.scrollToPosition(0);
        TestSupport.settle();
        View header = grid.findViewHolderForAdapterPosition(0).itemView;
        View first = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(first.getWidth(), first.getHeight());
        // Tiles 1 to 3 share the first row under the header at 0, so tile 3 has tile 1's top and
        // tile 4 starts a lower row.
        assertEquals(first.getTop(), grid.findViewHolderForAdapterPosition(3).itemView.getTop());
        assertTrue(grid.findViewHolderForAdapterPosition(4).itemView.getTop() > first.getTop());
        assertTrue(header.getWidth() >= 3 * first.getWidth());
    }

    @Test
    public void aGenreOpensItsTracksFromTheServiceThenFromTheCache() {
        MainActivity activity = start();
        tapGenre(openDiscover(activity), "Rock");
        assertEquals("Rock", activity.getSupportActionBar().getTitle());
        List<String> first = titles(trackList(activity));
        // The first page is 20 tracks in rank order, Rock 1 through Rock 20, as catalog ranked
        // them.
        assertEquals(20, first.size());
        assertEquals("Rock 1", first.get(0));
        assertEquals("Rock 20", first.get(19));

        // Back on the grid and open again with the service gone: the cached page shows.
        activity.onBackPressed();
        TestSupport.settle();
        server.stop();
        tapGenre(openDiscover(activity), "Rock");
        assertEquals(first, titles(trackList(activity)));
    }

    @Test
    public void anEmptyGenreShowsItsEmptyStateAndRefreshLoadsIt() throws Exception {
        MainActivity activity = start();
        // Electronic has no tracks in this catalog, so the empty result layout shows and the list
        // is gone.
        tapGenre(openDiscover(activity), "Electronic");
        View page = (View) trackList(activity).getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_result).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.list_datas).getVisibility());

        server.stop();
        server = TestSupport.startServer(catalog(range(1, ROCK_TRACKS), 12));
        page.findViewById(R.id.btn_refresh).performClick();
        TestSupport.settle();
        assertEquals(View.GONE, page.findViewById(R.id.layout_result).getVisibility());
        assertEquals(12, titles(trackList(activity)).size());
    }

    @Test
    public void reachingTheEndLoadsPagesUntil90TracksAreLoaded() {
        MainActivity activity = start();
        tapGenre(openDiscover(activity), "Pop");
        DBListView pop = trackList(activity);
        // Pop has 120 tracks, so the stop at 100 below comes from the app's limit and not from the
        // service running out.
        assertEquals(20, titles(pop).size());
        scrollToEnd(pop);
        // 20, 40, 60, 80, 100: past 90 no more pages are asked, though the service has more.
        List<String> titles = titles(pop);
        assertEquals(100, titles.size());
        // Pop 100 as the last title shows the pages came in rank order with no gaps or repeats.
        assertEquals("Pop 100", titles.get(99));
    }

    @Test
    public void anOfflineEndWaitsAndAPageAddingFewerThan10EndsPaging() throws Exception {
        MainActivity activity = start();
        tapGenre(openDiscover(activity), "Rock");
        DBListView rock = trackList(activity);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // The active network is cleared so the app sees no connection; the old info is kept to
        // restore afterwards.
        shadowOf(manager).setActiveNetworkInfo(null);
        rock.setSelection(rock.getAdapter().getCount() - 1);
        TestSupport.settle();
        // Reaching the end offline shows the lost-internet toast, adds no tracks and leaves the
        // loading footer hidden.
        assertEquals(activity.getString(R.string.info_lose_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(20, titles(rock).size());
        assertEquals(View.GONE, ((View) rock.getParent()).findViewById(R.id.loading_footer).getVisibility());

        // Back online, the chart has moved: the next page (offset 20) holds Rock 6-20, already
        // shown, and Rock 21-25. Five added ends paging; Rock 26-45 never come.
        shadowOf(manager).setActiveNetworkInfo(online);
        // Worked order: 26-40 take ranks 0-14, 1-25 take ranks 15-39 and 41-45 the rest, which
        // puts Rock 6 to Rock 25 at positions 20-39.
        List<Integer> moved = range(26, 40);
        moved.addAll(range(1, 25));
        moved.addAll(range(41, ROCK_TRACKS));
        server.stop();
        server = TestSupport.startServer(catalog(moved, 0));
        scrollToEnd(rock);
        List<String> titles = titles(rock);
        // The 20 earlier titles plus Rock 21-25 give 25; Rock 6-20 are not added twice.
        assertEquals(25, titles.size());
        assertEquals("Rock 25", titles.get(24));
    }

    @Test
    public void theLanguageFollowsTheCountry() {
        // Each case is language, country, expected stored language and expected name of music
        // genre 1; France has no language of its own here and gets EN.
        String[][] cases = {{"en", "US", "EN", "Rock"}, {"vi", "VN", "VI", "Nhạc rock"}, {"fr", "FR", "EN", "Rock"}};
        for (String[] c : cases) {
            TestSupport.resetApp();
            // An empty stored language leaves the choice to the device locale, unlike the first
            // test where VI is stored.
            AppPreferences.setLanguage(RuntimeEnvironment.getApplication(), "");
            Locale.setDefault(new Locale(c[0], c[1]));
            MainActivity activity = start();
            // The country is the assertion message, so a failure names its case.
            assertEquals(c[1], c[2], AppPreferences.getLanguage(activity));
            // The genre name is read from the library manager directly, with no view involved.
            assertEquals(c[1], c[3], MusicLibraryManager.getInstance().getGenreMusicList().get(1).getName());
        }
    }
}
