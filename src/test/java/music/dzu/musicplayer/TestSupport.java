package music.dzu.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import standin.OnlineServicesStandIn;
import unnamed.MusicLibraryManager;
import unnamed.PlayerController;
import unnamed.ThreadPoolManager;

/**
 * Shared by the tests and the launcher: the online stand-in, a fresh app state and a way to wait
 * until the app's worker pools and main looper are quiet.
 */
public class TestSupport {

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
