/*
 * Checks the playlist pages and track menus as a user would drive them, on a device with no
 * network whose media store holds two songs with files on disk. Helpers build on one another: menu
 * opens a row's sheet, picks an item by its title and returns what the sheet offered, and the
 * dialog that follows is answered through ShadowDialog's latest dialog. restartApp resets the app
 * and starts a new screen, so checks made after it read what was stored, not what the old screen
 * held. Rows are built by calling the adapters directly rather than taken from the views on
 * screen.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlayerController;

/**
 * Playlists from My playlists, and the track menus on offline and playlist rows.
 * The device is offline with storage mounted; its media store holds two songs whose files exist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private MainActivity activity;
    /**
     * Kept so a test can check that deleting the track from the app leaves its file on disk.
     */
    private File alphaFile;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null active network puts the device offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The media store is installed before the songs are added to it; the cache directory holds
        // their files. Alpha has id 1 and Bravo id 2.
        TestSupport.installMediaStore();
        File songs = RuntimeEnvironment.getApplication().getCacheDir();
        alphaFile = TestSupport.addSong(songs, 1, "Alpha", "Ann", 2000, true);
        TestSupport.addSong(songs, 2, "Bravo", "Bob", 1000, true);
        startApp();
    }

    @Test
    public void createRefusesAnEmptyOrUsedName() {
        createPlaylist("Road");
        assertEquals(Arrays.asList("Road", "0 songs"), playlistRows());
        // A name made only of spaces counts as empty.
        createPlaylist("   ");
        assertToast(R.string.info_playlist_name_empty);
        createPlaylist("Road");
        assertToast(R.string.info_playlist_name_exists);
        assertEquals(Arrays.asList("Road", "0 songs"), playlistRows());
        restartApp();
        // After a restart the list is read back from storage and still holds one Road.
        assertEquals(Arrays.asList("Road", "0 songs"), playlistRows());
    }

    @Test
    public void renameThenDeleteOnlyAfterConfirming() {
        createPlaylist("Road");
        // Position 0 is the first playlist, because row adds the header count.
        menu(playlistList(), 0, R.string.title_rename_playlist);
        // The rename dialog opens filled with the playlist's current name.
        assertEquals("Road", nameField().getText().toString());
        answerName("Street");
        assertEquals(Arrays.asList("Street", "0 songs"), playlistRows());
        restartApp();
        assertEquals(Arrays.asList("Street", "0 songs"), playlistRows());

        menu(playlistList(), 0, R.string.title_delete_playlist);
        // The negative button cancels, so the playlist stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Street", "0 songs"), playlistRows());
        menu(playlistList(), 0, R.string.title_delete_playlist);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), playlistRows());
        restartApp();
        assertEquals(Arrays.asList(), playlistRows());
    }

    @Test
    public void playAllStartsTheFirstTrackAndAnEmptyPlaylistSaysSo() {
        createPlaylist("Road");
        // The playlist is still empty, so playing all only shows a toast.
        menu(playlistList(), 0, R.string.title_play_all);
        assertToast(R.string.info_nosong_playlist);
        // Bravo is added first, so it is first in the playlist and is the track play-all starts.
        addToPlaylist(1, "Road");
        addToPlaylist(0, "Road");
        menu(playlistList(), 0, R.string.title_play_all);
        assertEquals("Bravo", PlayerController.getInstance().getCurrentTrack().getTitle());
        assertEquals(2, PlayerController.getInstance().getPlaylist().size());
    }

    @Test
    public void trackMenuAddsToAPlaylistOnceAndShares() {
        openOfflineMusic();
        // No playlist exists yet, so adding shows a toast instead of the playlist picker.
        menu(offlineList(), 0, R.string.title_add_to_playlist);
        assertToast(R.string.info_no_playlist);

        createPlaylist("Road");
        addToPlaylist(0, "Road");
        // The toast names both the track and the playlist.
        assertEquals("Added Alpha to Road", ShadowToast.getTextOfLatestToast());
        addToPlaylist(0, "Road");
        assertToast(R.string.info_song_already_playlist);
        assertEquals(Arrays.asList("Road", "1 songs"), playlistRows());

        // The sheet's texts come back in order: its title, then every item the offline row offers.
        assertEquals(Arrays.asList(s(R.string.title_menus), s(R.string.title_add_to_playlist), s(R.string.title_share),
                s(R.string.title_edit_song), s(R.string.title_delete_song)), menu(offlineList(), 0, R.string.title_share));
        // Share goes out wrapped in a chooser; the inner intent in EXTRA_INTENT carries the track
        // title as its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpha", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anOpenedPlaylistKeepsADraggedOrderAndRemovesATrack() {
        createPlaylist("Road");
        addToPlaylist(0, "Road");
        addToPlaylist(1, "Road");
        openPlaylist(0);
        assertEquals(Arrays.asList("Alpha", "Bravo"), playlistTracks());
        ((DragSortListView) playlistTrackList()).moveItem(0, 1);
        // moveItem on the drag-sort list reorders without touch events, moving Alpha below Bravo.
        TestSupport.settle();
        assertEquals(Arrays.asList("Bravo", "Alpha"), playlistTracks());
        restartApp();
        openPlaylist(0);
        assertEquals(Arrays.asList("Bravo", "Alpha"), playlistTracks());

        // After the reorder, position 1 is Alpha.
        menu(playlistTrackList(), 1, R.string.title_remove_from_playlist);
        assertEquals(Arrays.asList("Bravo"), playlistTracks());
        // The list's first child view shows the count, which drops to one after the removal.
        assertEquals("1 songs", text(playlistTrackList().getChildAt(0), R.id.tv_number_songs));
        assertEquals(Arrays.asList("Road", "1 songs"), playlistRows());
        restartApp();
        assertEquals(Arrays.asList("Road", "1 songs"), playlistRows());
    }

    @Test
    public void removingATrackHeldByTwoPlaylistsKeepsItOnlyInTheOther() {
        createPlaylist("Road");
        createPlaylist("Sea");
        addToPlaylist(0, "Road");
        addToPlaylist(0, "Sea");
        openPlaylist(0);
        // The removal is made from the first playlist; the track stays in the second one.
        menu(playlistTrackList(), 0, R.string.title_remove_from_playlist);
        restartApp();
        assertEquals(Arrays.asList("Road", "0 songs", "Sea", "1 songs"), playlistRows());
    }

    @Test
    public void editingAnOfflineTrackRenamesItInTheStoreAndTheLists() {
        createPlaylist("Road");
        addToPlaylist(0, "Road");
        menu(offlineList(), 0, R.string.title_edit_song);
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The edit form's first text field is the title and its second the artist.
        EditText title = find(form, EditText.class, 0);
        EditText artist = find(form, EditText.class, 1);
        assertEquals("Ann", artist.getText().toString());
        title.setText("Aleph");
        artist.setText("Anna");
        press(AlertDialog.BUTTON_POSITIVE);
        // The store is queried directly for id 1 to show the edit reached the media store, not
        // just the list.
        Cursor stored = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "artist"}, "_id = 1", null, null);
        stored.moveToFirst();
        assertEquals("Aleph", stored.getString(0));
        assertEquals("Anna", stored.getString(1));
        stored.close();
        assertEquals("Aleph", text(offlineList().getChildAt(0), R.id.tv_song));
        assertEquals("Anna", text(offlineList().getChildAt(0), R.id.tv_singer));
        openPlaylist(0);
        // The playlist shows the new title too.
        assertEquals(Arrays.asList("Aleph"), playlistTracks());
    }

    @Test
    public void deletingAnOfflineTrackDropsItFromTheAppsListsAndSkipsIt() {
        createPlaylist("Road");
        addToPlaylist(0, "Road");
        // Tapping the first row plays Alpha, so it is the current track when it is deleted.
        row(offlineList(), 0).findViewById(R.id.layout_root).performClick();
        TestSupport.settle();
        // Empties the queue of started services so that the next poll sees only what the delete
        // sends.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // the play request is not looked at here
        }
        menu(offlineList(), 0, R.string.title_delete_song);
        Intent next = shadowOf(activity.getApplication()).getNextStartedService();
        // Deleting the playing track asks the service to skip to the next one.
        assertEquals(activity.getPackageName() + ".action.NEXT", next.getAction());
        assertEquals(1, offlineList().getAdapter().getCount());
        assertEquals("Bravo", text(row(offlineList(), 0), R.id.tv_song));
        assertEquals(Arrays.asList("Road", "0 songs"), playlistRows());
        // The file itself stays on disk.
        assertTrue(alphaFile.isFile());
        // Recently played stays without it after the app is opened again.
        restartApp();
        // Page 2 holds the Recently played count.
        assertEquals("0 songs", text(page(2).getView(), R.id.tv_number_history));
    }

    // ---- the app as a user drives it

    private void startApp() {
        // setup() takes the activity through create, start and resume; settle runs its posted
        // work.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
    }

    /** The app is closed and opened again: what it shows then is read back from storage. */
    private void restartApp() {
        // Reset first, so the new screen has to load its data from storage.
        TestSupport.resetApp();
        startApp();
    }

    private String s(int resId) {
        return activity.getString(resId);
    }

    private void assertToast(int resId) {
        assertEquals(s(resId), ShadowToast.getTextOfLatestToast());
    }

    private Fragment page(int index) {
        // Selects the page first so that its fragment has a view, then takes that fragment from
        // the adapter.
        activity.viewPager.setCurrentItem(index);
        TestSupport.settle();
        return ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(index);
    }

    private ListView playlistList() {
        // Page 3 holds the list of playlists.
        return (ListView) page(3).getView().findViewById(R.id.list_datas);
    }

    /** Row views the list's adapter gives; the listeners are bound as for a shown row. */
    private static View row(ListView list, int position) {
        // Adds the header count so position 0 means the first data row; passing no recycled view
        // builds a fresh row on every call.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private List<String> playlistRows() {
        ListView list = playlistList();
        List<String> texts = new ArrayList<>();
        // Loops over data rows only, two strings per row: the name, then the song count.
        for (int i = 0; i < list.getCount() - list.getHeaderViewsCount(); i++) {
            View row = row(list, i);
            texts.add(text(row, R.id.tv_playlist_name));
            texts.add(text(row, R.id.tv_number_songs));
        }
        return texts;
    }

    private void createPlaylist(String name) {
        ListView list = playlistList();
        // Adapter position 0, the header row, holds the add-playlist button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_add_playlist).performClick();
        TestSupport.settle();
        answerName(name);
    }

    private EditText nameField() {
        // The first text field in the latest dialog is the name field.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, 0);
    }

    private void answerName(String name) {
        nameField().setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Always acts on the latest dialog, so it must be called right after the dialog to answer has
     * opened.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.settle();
    }

    /** Opens the row's menu, picks the item and returns what the sheet offered. */
    private List<String> menu(ListView list, int position, int itemTitle) {
        // Each call builds a fresh row view, so the menu button belongs to that adapter row.
        row(list, position).findViewById(R.id.img_menu).performClick();
        TestSupport.settle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The sheet's texts are collected before the pick, so they show everything on offer.
        List<String> offered = TestSupport.texts(sheet);
        // The first AdapterView in the sheet is the item grid; each of its items is a MenuItem.
        AdapterView<?> grid = find(sheet, AdapterView.class, 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) grid.getAdapter().getItem(i);
            if (item.getTitle().toString().equals(s(itemTitle))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, item.getItemId());
                TestSupport.settle();
                return offered;
            }
        }
        // When no item has that title, the test fails and the message lists what was offered.
        throw new AssertionError("no " + s(itemTitle) + " in " + offered);
    }

    private void openOfflineMusic() {
        // The offline screen is opened only when it is not already shown, so repeated calls don't
        // open it again.
        if (activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_OFFLINE_MUSIC") == null) {
            page(2).getView().findViewById(R.id.btn_offline_music).performClick();
            TestSupport.settle();
        }
    }

    private ListView offlineList() {
        openOfflineMusic();
        return listOf("TAG_FRAGMENT_OFFLINE_MUSIC");
    }

    private ListView listOf(String tag) {
        // Throws a NullPointerException when no fragment carries the tag.
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_datas);
    }

    /** Adds the offline track at the position to the named playlist through the track menu. */
    private void addToPlaylist(int position, String playlist) {
        menu(offlineList(), position, R.string.title_add_to_playlist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = dialog.getListView();
        // Clicks every entry whose text equals the name, passing the position as the item id.
        for (int i = 0; i < names.getCount(); i++) {
            if (playlist.equals(names.getAdapter().getItem(i))) {
                names.performItemClick(names.getAdapter().getView(i, null, names), i, i);
            }
        }
        TestSupport.settle();
    }

    private void openPlaylist(int position) {
        // One back press for each open screen returns to the pager before the playlist row is
        // tapped.
        for (int i = activity.fragments.size(); i > 0; i--) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            TestSupport.settle();
        }
        row(playlistList(), position).findViewById(R.id.layout_root).performClick();
        TestSupport.settle();
    }

    private ListView playlistTrackList() {
        return listOf("TAG_FRAGMENT_DETAIL_PLAYLIST");
    }

    private List<String> playlistTracks() {
        ListView list = playlistTrackList();
        List<String> titles = new ArrayList<>();
        // A list with no adapter yet gives an empty list of titles.
        for (int i = 0; list.getAdapter() != null && i < list.getCount() - list.getHeaderViewsCount(); i++) {
            titles.add(text(row(list, i), R.id.tv_song));
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T> T find(View view, Class<T> type, int index) {
        // Collects every matching view in depth-first tree order; index picks the nth, and too
        // high an index throws IndexOutOfBoundsException.
        List<View> found = new ArrayList<>();
        collect(view, type, found);
        return type.cast(found.get(index));
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
