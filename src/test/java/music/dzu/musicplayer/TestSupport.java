package music.dzu.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

import standin.OnlineServicesStandIn;
import unnamed.MusicLibraryManager;
import unnamed.PlayerController;
import unnamed.ThreadPoolManager;

/**
 * Shared by the tests and the launcher: the online stand-in, the device's media store, a fresh app
 * state and a way to wait until the app's worker pools and main looper are quiet.
 */
public class TestSupport {

    /**
     * The device's media store (the host's part): audio rows in an in-memory SQLite table, queried
     * and updated as the system's provider is.
     */
    public static class MediaStoreProvider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("audio", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("not done by the app");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException("not done by the app");
        }
    }

    /**
     * Installs an empty media store in place of the previous one.
     */
    public static void installMediaStore() {
        if (MediaStoreProvider.db != null) {
            MediaStoreProvider.db.close();
        }
        MediaStoreProvider.db = SQLiteDatabase.create(null);
        MediaStoreProvider.db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " artist_id INTEGER, duration INTEGER, _data TEXT, date_modified INTEGER, is_music INTEGER)");
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /**
     * A media store row for dir/id.mp3; the file is made on disk only when onDisk.
     */
    public static File addSong(File dir, long id, String title, String artist, long modified, boolean onDisk) throws IOException {
        File file = new File(dir, id + ".mp3");
        if (onDisk) {
            file.createNewFile();
        }
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("title", title);
        row.put("artist", artist);
        row.put("artist_id", id + 100);
        row.put("duration", 185000);
        row.put("_data", file.getAbsolutePath());
        row.put("date_modified", modified);
        row.put("is_music", 1);
        MediaStoreProvider.db.insert("audio", null, row);
        return file;
    }

    public static OnlineServicesStandIn startServer(File catalog) throws IOException {
        OnlineServicesStandIn server = OnlineServicesStandIn.start(0, catalog);
        System.setProperty("musicplayer.services", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    public static OnlineServicesStandIn startServer(String catalogJson) throws IOException {
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(catalogJson);
        writer.close();
        return startServer(file);
    }

    /**
     * A catalog track in the online service's JSON.
     */
    public static String track(long id, String title, String artist, String genre, String kind, long plays) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"duration\":200000,\"artwork_url\":\"/art/" + id
                + "-large.png\",\"user\":{\"id\":" + (id + 5000) + ",\"username\":\"" + artist + "\"},\"genre\":\""
                + genre + "\",\"kind\":\"" + kind + "\",\"playback_count\":" + plays + "}";
    }

    /**
     * Singletons outlive a test in Robolectric's sandbox: each test starts from an empty library
     * and player.
     */
    public static void resetApp() {
        PlayerController.getInstance().destroy();
        MusicLibraryManager.getInstance().destroy();
    }

    /**
     * Runs the main looper until it and both worker pools have nothing left to do.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor primary = ThreadPoolManager.getInstance().getPrimaryPool();
            ThreadPoolExecutor secondary = ThreadPoolManager.getInstance().getSecondaryPool();
            boolean busy = primary.getActiveCount() > 0 || !primary.getQueue().isEmpty()
                    || secondary.getActiveCount() > 0 || !secondary.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The text of every shown TextView under view, in layout order.
     */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> result = new ArrayList<>();
        collectTexts(view, result);
        return result;
    }

    private static void collectTexts(View view, ArrayList<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), result);
            }
        }
    }
}
