package music.dzu.musicplayer.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bottom sheet that can be locked. While locked, touches and nested scrolls no longer drag it,
 * but setState still moves it.
 */
public class DBBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean locked;

    public DBBottomSheetBehavior() {
        super();
    }

    public DBBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view's layout params must hold a DBBottomSheetBehavior, as the layout declares it.
     */
    public static <V extends View> DBBottomSheetBehavior<V> from(V view) {
        return (DBBottomSheetBehavior<V>) BottomSheetBehavior.from(view);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
