package music.dzu.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.OnlineServicesStandIn;

/**
 * Starts the app: MainActivity in Robolectric (the system's part), with the online stand-in
 * serving stubs/catalog.json. Prints what the main screen shows and writes target/main-screen.png.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The catalog system property names another catalog file; without it the stubs file is
        // served.
        OnlineServicesStandIn server = TestSupport.startServer(new File(System.getProperty("catalog", "stubs/catalog.json")));
        try {
            TestSupport.resetApp();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Settled, given a second of wall time and settled again, so that work still arriving
            // after the first settle can land before the screen is read.
            TestSupport.settle();
            Thread.sleep(1000);
            TestSupport.settle();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
            StringBuilder tabText = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // Each name is followed by a space and the selected one is bracketed: tabs A and B
                // with B selected print "A [B] ".
                tabText.append(i == tabs.getSelectedTabPosition() ? "[" + tabs.getTabAt(i).getText() + "]" : tabs.getTabAt(i).getText()).append(' ');
            }
            System.out.println("Tabs: " + tabText);
            // The page shown is the view of the fragment the adapter gives for the pager's current
            // item; each of its texts is printed indented by two spaces.
            View page = ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(activity.viewPager.getCurrentItem()).getView();
            for (String line : TestSupport.texts(page)) {
                System.out.println("  " + line);
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size: w360dp-h640dp at xhdpi (2x) gives
            // 720 by 1280 pixels, and native graphics mode makes draw render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality 100 does not change the pixels written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
