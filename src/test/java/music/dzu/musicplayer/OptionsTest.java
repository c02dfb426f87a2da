/*
 * Checks the options menu, the rate prompt and the preset name adapter, each start offline. start
 * builds one activity, compares the count of shown dialogs before and after, and returns the new
 * dialog or null. It fails if one start shows more than one. nextStarted reads the next activity
 * intent the app started, so a null means nothing was opened. Prompt tests rely on the open count
 * kept in preferences across starts; setOpenApp sets it directly to skip ahead.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.PresetNameAdapter;

/**
 * The options menu, the rate prompt and the preset spinner adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The store page the share text, the menu's rate item and the prompt's rate button all point
     * at.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=music.dzu.musicplayer";

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Offline: the start reaches no service and shows the no-internet text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** One start of the app; returns the rate prompt it showed, or null. */
    private AlertDialog start() {
        // Earlier dialogs stay in ShadowDialog's list, so the new one is found by count: with 3
        // before and 4 after, index 3 is returned.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertTrue("at most one dialog per start", dialogs.size() - shown <= 1);
        return dialogs.size() > shown ? (AlertDialog) dialogs.get(dialogs.size() - 1) : null;
    }

    private Intent nextStarted() {
        // Robolectric hands out started-activity intents in order, removing each one read, and
        // gives null when none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void menuSharesTheAppRatesItAndOpensAboutUs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        shadowOf(activity).clickMenuItem(R.id.action_tell_friend);
        Intent chooser = nextStarted();
        // Sharing goes through a chooser that wraps an ACTION_SEND whose text carries the store
        // link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listen to music with Music Player: " + STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        assertFalse(AppPreferences.isRateApp(activity));
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE, view.getDataString());
        // Rating from the menu opens the store page and marks the app as rated.
        assertTrue(AppPreferences.isRateApp(activity));

        shadowOf(activity).clickMenuItem(R.id.action_about_us);
        Intent about = nextStarted();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        // The About screen is built from the very intent the menu started.
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        List<String> texts = TestSupport.texts(aboutUs.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Music Player"));
        assertTrue(texts.toString(), texts.contains("Version 1.0"));

        // Rated through the menu: the third start asks nothing.
        AppPreferences.setOpenApp(activity, 2);
        // With the open count at 2 and the app rated, this start is the third yet shows no prompt.
        assertNull(start());
    }

    @Test
    public void promptShowsFromTheThirdStartUntilNever() {
        // The first two starts show nothing; the third shows the prompt.
        assertNull(start());
        assertNull(start());
        AlertDialog prompt = start();
        assertTrue(prompt != null && prompt.isShowing());
        // Neutral is later: nothing is opened, and the next start asks again.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertNull(nextStarted());

        prompt = start();
        assertTrue("later asks again on the next start", prompt != null);
        // Negative is never: nothing opens, and no later start prompts.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertNull(nextStarted());
        assertNull(start());
        assertNull(start());
    }

    @Test
    public void promptsRateButtonOpensTheStoreAndEndsThePrompts() {
        // An open count of 2 makes this start the third, the first that prompts.
        AppPreferences.setOpenApp(app, 2);
        AlertDialog prompt = start();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE, view.getDataString());
        // Rating through the prompt ends the prompts, as the menu item does.
        assertNull(start());
    }

    @Test
    public void presetDropDownRowCallsTheListenerWithItsPosition() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Three preset names with the default typeface; the row layout holds the tv_name view
        // clicked below.
        PresetNameAdapter adapter = new PresetNameAdapter(activity, R.layout.item_preset_name,
                new String[] {"Normal", "Rock", "Jazz"}, Typeface.DEFAULT);
        final List<Integer> picked = new ArrayList<Integer>();
        adapter.setListener(new PresetNameAdapter.PresetSelectListener() {
            @Override
            public void onPresetSelected(int position) {
                picked.add(position);
            }
        });
        FrameLayout parent = new FrameLayout(activity);
        // A drop-down row for position 2, built with no recycled view.
        View row = adapter.getDropDownView(2, null, parent);
        View name = row.findViewById(R.id.tv_name);
        assertEquals("Jazz", TestSupport.texts(row).get(0));
        // The click goes to the name view, not the row, so the listener must be on tv_name.
        name.performClick();
        // A recycled row is bound to another item: its click gives the new position.
        assertEquals(row, adapter.getDropDownView(1, row, parent));
        assertEquals("Rock", TestSupport.texts(row).get(0));
        name.performClick();
        // One view clicked twice gives 2 then 1: each click reports the position bound last.
        assertEquals("[2, 1]", picked.toString());
    }
}
