package music.dzu.musicplayer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off. While paging is disabled, touches are neither
 * intercepted nor handled, so they reach the children and the page stays; setCurrentItem still works.
 */
public class DBViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public DBViewPager(Context context) {
        super(context);
    }

    public DBViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
