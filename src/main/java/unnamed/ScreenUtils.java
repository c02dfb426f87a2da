/*
 * Returns the display's width and height ordered by the current orientation: portrait gives
 * {shorter, longer}, landscape gives {longer, shorter}, and any other orientation gives null. For
 * example, a 1080x2340 display in landscape yields {2340, 1080}.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;

public class ScreenUtils {


	public static int[] getOrientedScreenSize(Activity activity){
        int[] size = null;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int orientation = activity.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
            size = new int[2];
            int maxSize = Math.max(height, width);
            int minSize = (height < width)?height:width;
            size[0] = minSize;
            size[1] = maxSize;
		}else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            size = new int[2];
            int maxSize = Math.max(height, width);
            int minSize = (height < width)?height:width;
            size[0] = maxSize;
            size[1] = minSize;
		}
		
		return size;
	}
}
