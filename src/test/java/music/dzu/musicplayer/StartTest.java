/*
 * Starts MainActivity under Robolectric and checks its four tabs, the pager's page classes in tab
 * order and the opening title. It then recreates the activity to see that the rebuilt pager serves
 * added pages, and destroys it to see that the primary worker pool shuts down.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ThreadPoolExecutor;

import music.dzu.musicplayer.fragment.FragmentDiscoverHome;
import music.dzu.musicplayer.fragment.FragmentMyMusic;
import music.dzu.musicplayer.fragment.FragmentPlaylistHome;
import music.dzu.musicplayer.fragment.FragmentTopCharts;
import unnamed.ThreadPoolManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears the player and library singletons so no earlier test's state leaks in.
        TestSupport.resetApp();
    }

    @Test
    public void startShowsFourTabsAndTheirPagesInOrder() {
        // setup() takes the activity through creation to a resumed, visible state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.settle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        // The first tab, Top Charts, is selected, and the bar shows the feature title.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.title_feature), activity.getSupportActionBar().getTitle());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) activity.viewPager.getAdapter();
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(0) instanceof FragmentTopCharts);
        assertTrue(pages.getItem(1) instanceof FragmentDiscoverHome);
        assertTrue(pages.getItem(2) instanceof FragmentMyMusic);
        assertTrue(pages.getItem(3) instanceof FragmentPlaylistHome);
        // Rebuilt after a rotation, the pager shows the pages the activity holds.
        controller.recreate();
        TestSupport.settle();
        // recreate() makes a new activity instance, so it must be fetched again.
        activity = controller.get();
        assertTrue(((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(0).isAdded());
        // Closing the app ends the worker pools' threads.
        ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getPrimaryPool();
        controller.pause().stop().destroy();
        assertTrue(pool.isShutdown());
    }
}
