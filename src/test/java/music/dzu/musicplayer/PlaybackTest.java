/*
 * Checks playback end to end by driving the main screen through Robolectric. Each step taps a
 * view, then runService turns every service start the app queued into a MusicService command, and
 * idle advances the main looper so the shadow MediaPlayer can prepare and play. setUp serves three
 * tracks from a local server and registers each stream address with ShadowMediaPlayer, so every
 * track prepares 500 ms after its data source is set and lasts LENGTH ms. Assertions read both the
 * views (mini bar, full player sheet, notification) and the PlayerController singleton, which
 * holds the queue, the current track and the media player. A tap must be followed by runService,
 * then by an idle longer than 500 ms, before a new track counts as playing.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.OnlineServicesStandIn;
import unnamed.MusicService;
import unnamed.PlayerController;

/**
 * Playback through the music service, run as the system would, with Robolectric's
 * MediaPlayer playing the stand-in's stream addresses; the back key's order. The screen is tall
 * enough for the full player's up-next rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaybackTest {

    /**
     * Duration in ms registered for every track. A quarter of it, 50000 ms, is the seek target in
     * the slider test, shown there as "00:50".
     */
    private static final int LENGTH = 200000;

    private OnlineServicesStandIn server;
    /**
     * Replaced in the notification test by the screen the notification opens, so the helpers and
     * tearDown use whichever screen is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The catalogue is a JSON array whose order, Alpha, Beta, Gamma, is the queue order the
        // tests rely on: next from Alpha gives Beta, and repeat-all wraps from Gamma back to
        // Alpha.
        server = TestSupport.startServer("[" + TestSupport.track(1, "Alpha", "Ann", "pop", "music", 300) + ","
                + TestSupport.track(2, "Beta", "Bob", "pop", "music", 200) + ","
                + TestSupport.track(3, "Gamma", "Cid", "pop", "music", 100) + "]");
        // Ids 1 to 3 match the tracks' ids, so each address the app sets as a data source has
        // media info registered for it.
        for (int id = 1; id <= 3; id++) {
            // Prepared half a second after the address arrives, so the loading state can be seen.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address(id)), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
        }
        // setup() takes the activity through create, start and resume; settle then runs the work
        // they posted before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses the port the server actually bound, so the string equals the data source the app hands
     * to the player.
     */
    private String address(long id) {
        return "http://127.0.0.1:" + server.getPort() + "/audio/" + id + ".wav";
    }

    /** Runs each command the app has sent to the music service, as the system would. */
    private void runService() {
        // getNextStartedService removes one intent per call, so the loop runs until the queue is
        // empty, including starts queued by the commands themselves.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each command gets a fresh service built with its intent; settling after each one
            // lets its posted work finish before the next command runs.
            Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
            TestSupport.settle();
        }
    }

    /** Lets time pass on the main looper (playback, preparation, the sheet's animation). */
    private static void idle(long millis) {
        // idleFor moves the looper's clock forward and runs every task due by then, which is how
        // preparation delays and track ends are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestSupport.settle();
    }

    /**
     * Depth-first search that returns the first view in tree order with the id and, when text is
     * non-null, that exact text; it returns null when nothing matches. The cast to TextView
     * happens only on an id match, so a text may be given only for ids of text views.
     */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(View list, String title) {
        // A title that no row shows makes find return null, and the loop below then fails with a
        // NullPointerException.
        View row = find(list, R.id.tv_song, title);
        // Climbs from the title view to the row's root, the view that owns the row's click
        // listener.
        while (row.getId() != R.id.layout_root) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void click(int id) {
        // Searches the whole window, so the first view in tree order with that id is the one
        // clicked.
        find(activity.getWindow().getDecorView(), id, null).performClick();
        TestSupport.settle();
        runService();
    }

    /** Taps the track's row in Top charts and lets the service play it. */
    private void play(String title) {
        // Taps inside the Top charts section, then runs the play command and idles 600 ms, past
        // the 500 ms preparation delay.
        row(find(activity.viewPager, R.id.layout_top_chart, null), title).performClick();
        TestSupport.settle();
        runService();
        idle(600);
    }

    private View miniBar() {
        return activity.findViewById(R.id.layout_control_music);
    }

    private View player() {
        return activity.findViewById(R.id.play_container);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String current() {
        return PlayerController.getInstance().getCurrentTrack().getTitle();
    }

    private int sheetState() {
        // The sheet's state separates the full player (expanded) from the mini bar (collapsed).
        return BottomSheetBehavior.from(activity.findViewById(R.id.layout_listen_music)).getState();
    }

    /** Taps the mini bar, which opens the full player. */
    private void openPlayer() {
        miniBar().performClick();
        // One second lets the sheet's animation finish before its state is checked.
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
    }

    private void pressBack() {
        // Sends the key straight to the activity's onKeyDown; the idle afterwards covers the
        // sheet's collapse animation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    @Test
    public void tappedTrackPlaysFromTheStandInAndTheMiniBarShowsIt() {
        row(find(activity.viewPager, R.id.layout_top_chart, null), "Beta").performClick();
        TestSupport.settle();
        runService();
        // Loading: the mini bar shows the track and the spinner in place of its buttons.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_listen_music).getVisibility());
        // No idle has passed yet, so the track is still inside its 500 ms preparation delay.
        assertEquals("Beta", text(miniBar(), R.id.tv_song));
        assertEquals("Bob", text(miniBar(), R.id.tv_singer));
        assertEquals(View.VISIBLE, miniBar().findViewById(R.id.img_status_loading).getVisibility());
        assertEquals(View.INVISIBLE, miniBar().findViewById(R.id.btn_play).getVisibility());
        // 600 ms passes the 500 ms delay, so the player is prepared and started.
        idle(600);
        MediaPlayer player = PlayerController.getInstance().getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(address(2)), shadowOf(player).getDataSource());
        assertEquals(View.GONE, miniBar().findViewById(R.id.img_status_loading).getVisibility());
        assertEquals(activity.getString(R.string.icon_pause), text(miniBar(), R.id.btn_play));
        // Tapping a chart row queues the whole chart, three tracks, not just the tapped one.
        assertEquals(3, PlayerController.getInstance().getPlaylist().size());
        // Tapped again, the playing track goes on as it is.
        row(find(activity.viewPager, R.id.layout_top_chart, null), "Beta").performClick();
        // A second tap on the playing track must queue no service start and keep the same player
        // instance.
        TestSupport.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertSame(player, PlayerController.getInstance().getMediaPlayer());
        assertEquals(activity.getString(R.string.icon_pause), text(miniBar(), R.id.btn_play));
        // Recently played counts the track once even though it was tapped twice.
        assertEquals(activity.getString(R.string.format_number_songs, 1), text(activity.viewPager, R.id.tv_number_history));
    }

    @Test
    public void aTrackWhoseStreamCannotBeHadIsReportedAndThePlayerCloses() {
        // With the server stopped before the tap, the stream address cannot be fetched: the
        // assertions expect an error toast, no player and a hidden listening layout.
        server.stop();
        row(find(activity.viewPager, R.id.layout_top_chart, null), "Beta").performClick();
        TestSupport.settle();
        runService();
        assertEquals(activity.getString(R.string.info_play_error), ShadowToast.getTextOfLatestToast());
        assertFalse(PlayerController.getInstance().isLoading());
        assertNull(PlayerController.getInstance().getMediaPlayer());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_listen_music).getVisibility());
    }

    @Test
    public void toggleNextAndPreviousMoveThroughTheQueue() {
        play("Alpha");
        openPlayer();
        // Shuffle starts on, so this click turns it off and next and previous follow queue order.
        click(R.id.btn_layout_shuffle);
        // The mini bar's button pauses and resumes the same player.
        MediaPlayer player = PlayerController.getInstance().getMediaPlayer();
        // Pause and resume need no idle because the same prepared player is reused, which the
        // isPlaying checks on the held reference show.
        miniBar().findViewById(R.id.btn_play).performClick();
        runService();
        assertFalse(player.isPlaying());
        assertEquals(activity.getString(R.string.icon_play), text(miniBar(), R.id.btn_play));
        miniBar().findViewById(R.id.btn_play).performClick();
        runService();
        assertTrue(player.isPlaying());
        // Next builds a new player for Beta, hence the 600 ms idle for its preparation.
        player().findViewById(R.id.btn_next).performClick();
        runService();
        idle(600);
        assertEquals("Beta", current());
        assertEquals("Beta", text(player(), R.id.tv_current_song));
        assertTrue(PlayerController.getInstance().isPlaying());
        player().findViewById(R.id.btn_prev).performClick();
        runService();
        idle(600);
        assertEquals("Alpha", current());
        // Before the first track with repeat off: nothing changes.
        player = PlayerController.getInstance().getMediaPlayer();
        // Alpha is first in the queue and repeat is off, so previous keeps the same player
        // playing.
        player().findViewById(R.id.btn_prev).performClick();
        runService();
        assertEquals("Alpha", current());
        assertSame(player, PlayerController.getInstance().getMediaPlayer());
        assertTrue(player.isPlaying());
    }

    @Test
    public void atATracksEndRepeatOneReplaysItRepeatAllWrapsAndRepeatOffStopsAfterTheLast() {
        play("Gamma");
        openPlayer();
        // Shuffle goes off first; the repeat click that follows sets repeat-one.
        click(R.id.btn_layout_shuffle);
        click(R.id.btn_layout_repeat);
        MediaPlayer player = PlayerController.getInstance().getMediaPlayer();
        // Idling past the track's end: with repeat-one the same player keeps playing Gamma.
        idle(LENGTH + 1000);
        assertEquals("Gamma", current());
        assertSame(player, PlayerController.getInstance().getMediaPlayer());
        assertTrue(player.isPlaying());
        // The second repeat click gives repeat-all: after LENGTH ms Gamma ends and the queue wraps
        // to Alpha, and the extra 600 ms covers Alpha's preparation.
        click(R.id.btn_layout_repeat);
        idle(LENGTH);
        idle(600);
        assertEquals("Alpha", current());
        assertTrue(PlayerController.getInstance().isPlaying());
        // Repeat off; a tapped up-next row plays, and after the last track the player closes.
        click(R.id.btn_layout_repeat);
        // The up-next list inside the full player; the tall screen qualifier makes all three rows
        // exist as child views.
        ListView list = (ListView) player().findViewById(R.id.list_datas);
        // A tap on the header row (position 0) plays nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The item click at position 0 lands on the header, and the current track stays Alpha.
        assertEquals("Alpha", current());
        // getPositionForView counts the header, so Gamma's position is its queue index plus one.
        list.performItemClick(row(list, "Gamma"), list.getPositionForView(row(list, "Gamma")), 0);
        runService();
        idle(600);
        assertEquals("Gamma", current());
        assertEquals("Gamma", text(player(), R.id.tv_current_song));
        // Gamma is last and repeat is off, so its end releases the player, hides the listening
        // layout and collapses the sheet.
        idle(LENGTH + 1000);
        assertNull(PlayerController.getInstance().getMediaPlayer());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_listen_music).getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void shuffleGoesOnPastTheLastTrack() {
        // Shuffle is on by default; in order, next after the last track with repeat off is none.
        play("Gamma");
        // The mini bar's own next button, used here without opening the full player.
        miniBar().findViewById(R.id.btn_next).performClick();
        runService();
        idle(600);
        assertNotEquals("Gamma", current());
        assertTrue(PlayerController.getInstance().isPlaying());
    }

    @Test
    public void theSliderSeeksAndIsIgnoredWhileLoading() {
        play("Alpha");
        openPlayer();
        View slider = player().findViewById(R.id.seekBar_play);
        // A width of zero would put every touch at the start; the tall screen lets the sheet lay
        // the slider out.
        assertTrue(slider.getWidth() > 0);
        // A touch at a quarter of the width is expected to seek to LENGTH / 4 = 50000 ms, shown as
        // "00:50".
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 4f, 1);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 4f, 1);
        TestSupport.settle();
        runService();
        assertEquals(LENGTH / 4, PlayerController.getInstance().getMediaPlayer().getCurrentPosition());
        assertEquals("00:50", text(player(), R.id.tv_current_time));
        // Progress comes about every second while playing.
        idle(2500);
        // After 2.5 s more of playback the shown time has moved one to three seconds past 00:50.
        assertTrue(text(player(), R.id.tv_current_time).matches("00:5[1-3]"));
        // While the next track loads, a slide sends nothing.
        player().findViewById(R.id.btn_next).performClick();
        // No idle follows, so the next track is still within its preparation delay while the
        // slider is touched.
        runService();
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and the meta state is 0; the event
        // is recycled once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theNotificationReopensTheAppWithThePlayerOpen() {
        play("Alpha");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing Alpha posts a notification, the first one the manager holds, titled with the
        // track.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Alpha", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's saved intent is the one the new screen is built from.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // As the system does for the intent's flags: a new main screen, the old one finished.
        ActivityController<MainActivity> old = controller;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The old screen is torn down only after the new one is set up, the same order the system
        // follows.
        old.pause().stop().destroy();
        // Window focus is given before the idle, after which the sheet is checked as expanded.
        controller.windowFocusChanged(true);
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals("Alpha", text(player(), R.id.tv_current_song));
        assertEquals(activity.getString(R.string.icon_pause), text(player(), R.id.btn_play));
        // Playback calls reach the new screen.
        click(R.id.fb_play);
        // Both the full player and the mini bar on the new screen show the play icon after
        // pausing.
        assertEquals(activity.getString(R.string.icon_play), text(player(), R.id.btn_play));
        assertEquals(activity.getString(R.string.icon_play), text(miniBar(), R.id.btn_play));
    }

    @Test
    public void backClosesSearchThenThePlayerThenTheDetailScreen() {
        play("Alpha");
        // See more opens a detail screen, counted in activity.fragments.
        find(activity.viewPager, R.id.tv_see_more_chart, null).performClick();
        TestSupport.settle();
        assertEquals(1, activity.fragments.size());
        openPlayer();
        // Opening search last puts it at the top of the back order: search, then the sheet, then
        // the detail screen.
        activity.searchView.setIconified(false);
        pressBack();
        assertTrue(activity.searchView.isIconified());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        pressBack();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals(1, activity.fragments.size());
        pressBack();
        assertEquals(0, activity.fragments.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());
        // Back presses close views only and leave playback running.
        assertTrue(PlayerController.getInstance().isPlaying());
    }

    @Test
    public void upNextRowDraggedByItsHandleKeepsTheCurrentTrack() {
        play("Beta");
        openPlayer();
        click(R.id.btn_layout_shuffle);
        ListView list = (ListView) player().findViewById(R.id.list_datas);
        // Window coordinates: the drag controller reads the raw position of the touch.
        int[] at = new int[2];
        View handle = row(list, "Alpha").findViewById(R.id.img_drag_drop);
        handle.getLocationInWindow(at);
        // Center of Alpha's drag handle in window coordinates.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        row(list, "Gamma").getLocationInWindow(at);
        // Drop point 80% of the way down Gamma's row, which puts Alpha after Gamma.
        float end = at[1] + row(list, "Gamma").getHeight() * 0.8f;
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Moves in 10 px steps with 20 ms of looper time between them, so the drag follows the
        // pointer.
        for (float step = y; step < end; step += 10) {
            touch(window, MotionEvent.ACTION_MOVE, x, step);
            idle(20);
        }
        touch(window, MotionEvent.ACTION_UP, x, end);
        // The drop animation posts itself until its time is up: the clock is moved between runs.
        for (int i = 0; i < 100; i++) {
            // One hundred runs of 10 ms each give the drop animation one second.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        TestSupport.settle();
        // Queue Alpha, Beta, Gamma becomes Beta, Gamma, Alpha; the playing track stays Beta.
        assertEquals("Beta", PlayerController.getInstance().getPlaylist().get(0).getTitle());
        assertEquals("Alpha", PlayerController.getInstance().getPlaylist().get(2).getTitle());
        assertEquals("Beta", current());
        player().findViewById(R.id.btn_next).performClick();
        runService();
        idle(600);
        // Next now follows the new order, so the track after Beta is Gamma.
        assertEquals("Gamma", current());
    }
}
