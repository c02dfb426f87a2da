package music.dzu.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Flat horizontal seek bar. The view's background (setBackgroundColor) is the track; over it a bar
 * in the progress colour covers value percent of the width. Dragging moves the bar, and the listener
 * hears the value once, when the finger is lifted; setValue never calls it.
 */
public class SliderView extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;
    private OnValueChangedListener listener;

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Value in percent, 0 to 100.
     */
    public void setValue(int percent) {
        value = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * value / 100f, getHeight(), progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth();
        if (width <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The slider sits in a scrolling list; keep the list from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setValue(Math.round(event.getX() * 100f / width));
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(Math.round(event.getX() * 100f / width));
                return true;
            case MotionEvent.ACTION_UP:
                setValue(Math.round(event.getX() * 100f / width));
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
