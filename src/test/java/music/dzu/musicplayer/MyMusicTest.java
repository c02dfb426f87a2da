/*
 * Checks My music's counts, the favourites, recently played and offline lists, the search filter
 * and hearts kept in step across pages. Songs are media store rows whose files go in a temporary
 * folder, and each test starts the activity online or offline. Rows are built fresh from each
 * list's adapter, so they show current data even off screen, and are read as titles with a star
 * for loved ones. counts reads the three numbers on the My music page. drag fakes a finger moving
 * on the favourites list, stepping the main looper a frame at a time so the list's animations can
 * run.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import standin.OnlineServicesStandIn;
import unnamed.PlayerController;

/**
 * My music's counts, favourites and recently played, offline music and the heart.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    /**
     * Song files go in a per-test folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OnlineServicesStandIn server;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // Storage is reported mounted and the media store installed before any test adds its rows
        // with addSong.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.installMediaStore();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A media store row; its file is made on disk only when onDisk. */
    private void addSong(long id, String title, String artist, long modified, boolean onDisk) throws IOException {
        TestSupport.addSong(folder.getRoot(), id, title, artist, modified, onDisk);
    }

    private MainActivity start(boolean online) {
        if (!online) {
            // The network is cleared before the activity is built, so the start itself already
            // sees no connection.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static void click(View view) {
        view.performClick();
        TestSupport.settle();
    }

    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.settle();
    }

    private static View screen(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The adapter behind a screen's list, without its header row. */
    private static Adapter adapterOf(View screen) {
        ListView list = (ListView) screen.findViewById(R.id.list_datas);
        // getInputAdapter gives the adapter set on a DragSortListView, not the list's wrapping
        // one, so index 0 is the first track for both list kinds.
        return list instanceof DragSortListView ? ((DragSortListView) list).getInputAdapter() : list.getAdapter();
    }

    /** Row i of a screen's list as its adapter draws it now. */
    private static View row(View screen, int i) {
        // With no recycled view, each call builds a new row from the adapter's current data; tests
        // click views in these rows as they would on screen.
        return adapterOf(screen).getView(i, null, (ViewGroup) screen.findViewById(R.id.list_datas));
    }

    /** The titles of a screen's rows, a loved one marked with a star. */
    private static String titles(View screen) {
        ArrayList<String> result = new ArrayList<>();
        Adapter adapter = adapterOf(screen);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = row(screen, i);
            // A loved Blue Moon and an unloved Red Sky give "[Blue Moon*, Red Sky]".
            result.add(text(row, R.id.tv_song) + (loved(row, R.id.img_favorite) ? "*" : ""));
        }
        return result.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean loved(View view, int heartId) {
        // Any heart text other than Loved counts as not loved.
        return "Loved".equals(text(view, heartId));
    }

    /** My music's favourite, history and offline counts. */
    private static String counts(MainActivity activity) {
        View page = activity.getWindow().getDecorView();
        // Reads as favourite/history/offline, for example "1 songs/2 songs/2 songs".
        return text(page, R.id.tv_number_favorite) + "/" + text(page, R.id.tv_number_history) + "/"
                + text(page, R.id.tv_number_offline);
    }

    /** Runs the main looper a frame at a time: the list's animations post themselves again at once. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame moves the clock 16 ms so frame-timed work falls due, then runs one posted
            // task, since running until idle would not end while an animation keeps reposting.
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** A finger put down at x on the list's first track row, moved down by one row and lifted. */
    private static void drag(MainActivity activity, DragSortListView list, float x) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Child 0 is the header row, so child 1 is the first track row.
        View first = list.getChildAt(1);
        float y = at[1] + (first.getTop() + first.getBottom()) / 2f;
        // Nine moves of an eighth of a row end 9/8 of a row below the start, past the middle of
        // the next row: with a row 80 pixels high, step is 10 and the last move is 90 below.
        int step = first.getHeight() / 8;
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + x, y);
        for (int k = 1; k <= 9; k++) {
            frames(2);
            touch(activity, MotionEvent.ACTION_MOVE, at[0] + x, y + k * step);
        }
        touch(activity, MotionEvent.ACTION_UP, at[0] + x, y + 9 * step);
        // Forty frames let the list's animation steps run after the finger lifts, before the
        // titles are read.
        frames(40);
        TestSupport.settle();
    }

    private static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; coordinates are in window space, which is why
        // drag adds the list's window location.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void countsFollowAFavouriteAndAPlayedTrack() throws IOException {
        addSong(1, "Blue Moon", "Ann", 1000, true);
        addSong(2, "Red Sky", "Bob", 2000, true);
        MainActivity activity = start(false);
        // Offline start with two songs on disk: no favourites or history yet and two offline.
        assertEquals("0 songs/0 songs/2 songs", counts(activity));

        click(activity.findViewById(R.id.btn_offline_music));
        View offline = screen(activity, "TAG_FRAGMENT_OFFLINE_MUSIC");
        // Newest modified first: Red Sky at 2000 before Blue Moon at 1000.
        assertEquals("[Red Sky, Blue Moon]", titles(offline));
        // Row 1 is Blue Moon: its heart is tapped, then Red Sky and Blue Moon are played in that
        // order.
        click(row(offline, 1).findViewById(R.id.img_favorite));
        click(row(offline, 0).findViewById(R.id.layout_root));
        click(row(offline, 1).findViewById(R.id.layout_root));
        assertEquals("[Red Sky, Blue Moon*]", titles(offline));
        // One favourite, both played songs in history, two offline.
        assertEquals("1 songs/2 songs/2 songs", counts(activity));

        back(activity);
        click(activity.findViewById(R.id.btn_history));
        // The last played comes first, Blue Moon before Red Sky, and its star carries over to this
        // page.
        assertEquals("[Blue Moon*, Red Sky]", titles(screen(activity, "TAG_FRAGMENT_RECENTLY_ADDED")));
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void draggedFavouriteKeepsItsPlaceAfterTheListsAreReadAgain() throws IOException {
        addSong(1, "Blue Moon", "Ann", 1000, true);
        addSong(2, "Red Sky", "Bob", 2000, true);
        addSong(3, "Green Day", "Cy", 3000, true);
        MainActivity activity = start(false);
        click(activity.findViewById(R.id.btn_offline_music));
        View offline = screen(activity, "TAG_FRAGMENT_OFFLINE_MUSIC");
        for (int i = 0; i < 3; i++) {
            // Offline order is Green Day, Red Sky, Blue Moon (modified 3000, 2000, 1000), so the
            // hearts are tapped in that order.
            click(row(offline, i).findViewById(R.id.img_favorite));
        }
        back(activity);
        click(activity.findViewById(R.id.btn_favorite));
        View favourites = screen(activity, "TAG_FRAGMENT_FAVORITE");
        // Favourites list in reverse of the tapping order: Blue Moon, the last loved, comes first.
        assertEquals("[Blue Moon*, Red Sky*, Green Day*]", titles(favourites));

        DragSortListView list = (DragSortListView) favourites.findViewById(R.id.list_datas);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        int thumb = activity.getResources().getDimensionPixelSize(R.dimen.size_img_medium);
        // Only the thumbnail at the row's left is a drag handle: a finger on the title scrolls.
        drag(activity, list, margin + thumb + margin);
        assertEquals("[Blue Moon*, Red Sky*, Green Day*]", titles(favourites));
        // x = margin + thumb / 2 is the thumbnail's centre: with a margin of 16 and a thumbnail of
        // 48 pixels, 40 pixels from the list's left.
        drag(activity, list, margin + thumb / 2);
        assertEquals("[Red Sky*, Blue Moon*, Green Day*]", titles(favourites));

        TestSupport.resetApp();
        activity = start(false);
        click(activity.findViewById(R.id.btn_favorite));
        // A reset and a fresh start read the favourites again, and the dragged order remains, so
        // the move was stored and not only shown.
        assertEquals("[Red Sky*, Blue Moon*, Green Day*]", titles(screen(activity, "TAG_FRAGMENT_FAVORITE")));
    }

    @Test
    public void offlineMusicListsTheSongsOnDiskAndPlaysOne() throws IOException {
        addSong(1, "Blue Moon", "Ann", 1000, true);
        // Lost Song has a media store row but no file, so it is never counted or listed.
        addSong(2, "Lost Song", "Bob", 3000, false);
        addSong(3, "Red Sky", "<unknown>", 2000, true);
        MainActivity activity = start(false);
        assertEquals("0 songs/0 songs/2 songs", counts(activity));
        // A file removed after the media store was read does not show either.
        assertTrue(new File(folder.getRoot(), "1.mp3").delete());
        click(activity.findViewById(R.id.btn_offline_music));
        View offline = screen(activity, "TAG_FRAGMENT_OFFLINE_MUSIC");
        // Only Red Sky remains: Lost Song never had a file and Blue Moon's was just deleted.
        assertEquals("[Red Sky]", titles(offline));
        // The media store's <unknown> artist is shown as Unknown.
        assertEquals("Unknown", text(row(offline, 0), R.id.tv_singer));

        click(row(offline, 0).findViewById(R.id.layout_root));
        assertEquals("Red Sky", PlayerController.getInstance().getCurrentTrack().getTitle());
        // Playing starts a service with the app's PLAY action; getNextStartedService takes the
        // oldest started-service intent not read yet.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("music.dzu.musicplayer.action.PLAY", play.getAction());
    }

    @Test
    public void searchBoxFiltersOfflineSongsByTitleWhateverTheCase() throws IOException {
        addSong(1, "Blue Moon", "Ann", 1000, true);
        addSong(2, "Red Sky", "Bob", 2000, true);
        addSong(3, "Moonlight", "Cy", 3000, true);
        MainActivity activity = start(false);
        click(activity.findViewById(R.id.btn_offline_music));
        View offline = screen(activity, "TAG_FRAGMENT_OFFLINE_MUSIC");
        // Newest modified first: 3000, 2000, 1000.
        assertEquals("[Moonlight, Red Sky, Blue Moon]", titles(offline));

        click(activity.findViewById(R.id.search_button));
        // With submit false the list filters as the text changes, no submit needed.
        activity.searchView.setQuery("MOON", false);
        TestSupport.settle();
        // Case is ignored and the text may be anywhere in the title: MOON finds Moonlight and Blue
        // Moon, not Red Sky.
        assertEquals("[Moonlight, Blue Moon]", titles(offline));
        activity.searchView.setQuery("BLUE m", false);
        TestSupport.settle();
        // "BLUE m" matches "Blue Moon" with its space, and nothing else.
        assertEquals("[Blue Moon]", titles(offline));
        activity.searchView.setQuery("", false);
        TestSupport.settle();
        // An empty query brings every song back.
        assertEquals("[Moonlight, Red Sky, Blue Moon]", titles(offline));
        activity.searchView.setQuery("BLUE m", false);
        TestSupport.settle();

        // Back, as a device sends it, clears the text, then closes the box and brings the whole list back.
        for (int i = 0; i < 3 && !activity.searchView.isIconified(); i++) {
            // Each press is a down then an up sent through the window callback; at most three
            // presses are tried, stopping once the box is iconified.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
            TestSupport.settle();
        }
        assertTrue(activity.searchView.isIconified());
        assertEquals("[Moonlight, Red Sky, Blue Moon]", titles(offline));
    }

    @Test
    public void heartTappedOnOnePageShowsOnTheOthers() throws IOException {
        // Two pop tracks, 900 and 800; Sun Song is expected as the first chart row.
        server = TestSupport.startServer("[" + TestSupport.track(11, "Sun Song", "Dee", "pop", "music", 900) + ","
                + TestSupport.track(12, "Rain Song", "Eve", "pop", "music", 800) + "]");
        MainActivity activity = start(true);
        View chartRow = firstChartRow(activity);
        assertEquals("Sun Song", text(chartRow, R.id.tv_song));
        click(chartRow.findViewById(R.id.layout_root));
        // Tapping the chart row plays the track, and the player panel shows it.
        View player = activity.findViewById(R.id.fragment_listen_music);
        assertEquals("Sun Song", text(player, R.id.tv_current_song));
        click(activity.findViewById(R.id.btn_favorite));
        View favourites = screen(activity, "TAG_FRAGMENT_FAVORITE");
        assertEquals("[]", titles(favourites));

        // The player's heart, then the favourites row's, then the chart row's.
        click(player.findViewById(R.id.img_add_fav));
        assertEquals("[Sun Song*]", titles(favourites));
        assertTrue(loved(chartRow, R.id.img_favorite));
        assertTrue(loved(player, R.id.img_add_fav));
        // Playing Sun Song put it in history, which stays at 1 as its heart changes; offline is 0
        // because no media store rows were added.
        assertEquals("1 songs/1 songs/0 songs", counts(activity));

        // Taking the heart off in the favourites row clears it on the chart row and in the player
        // too.
        click(row(favourites, 0).findViewById(R.id.img_favorite));
        assertEquals("[]", titles(favourites));
        assertFalse(loved(chartRow, R.id.img_favorite));
        assertFalse(loved(player, R.id.img_add_fav));
        assertEquals("0 songs/1 songs/0 songs", counts(activity));

        click(chartRow.findViewById(R.id.img_favorite));
        assertEquals("[Sun Song*]", titles(favourites));
        assertTrue(loved(chartRow, R.id.img_favorite));
        assertTrue(loved(player, R.id.img_add_fav));
        assertEquals("1 songs/1 songs/0 songs", counts(activity));
        // Another track's heart leaves the player's as it is.
        View otherRow = ((ViewGroup) chartRow.getParent()).getChildAt(1);
        click(otherRow.findViewById(R.id.img_favorite));
        click(otherRow.findViewById(R.id.img_favorite));
        // Tapped twice, that row ends unloved as it began, while the player's heart for Sun Song
        // stays loved.
        assertFalse(loved(otherRow, R.id.img_favorite));
        assertTrue(loved(player, R.id.img_add_fav));

        // Started again, the chart row shows the saved heart, and a tap takes it away.
        TestSupport.resetApp();
        activity = start(true);
        chartRow = firstChartRow(activity);
        assertTrue(loved(chartRow, R.id.img_favorite));
        click(chartRow.findViewById(R.id.img_favorite));
        assertFalse(loved(chartRow, R.id.img_favorite));
        // Favourites back to 0; history still holds Sun Song from before the reset.
        assertEquals("0 songs/1 songs/0 songs", counts(activity));
    }

    private static View firstChartRow(MainActivity activity) {
        View charts = ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(0).getView();
        // The top chart's rows are direct children of layout_top_chart, the first at index 0.
        return ((ViewGroup) charts.findViewById(R.id.layout_top_chart)).getChildAt(0);
    }
}
