package music.dzu.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws a divider drawable beside every item of a RecyclerView. HORIZONTAL (LinearLayout.HORIZONTAL,
 * 0) puts a vertical line to the right of each item and reserves the drawable's intrinsic width;
 * VERTICAL (1) puts a horizontal line below each item and reserves its intrinsic height. A grid
 * takes one of each.
 */
public class AlphaDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Drawable divider;

    public AlphaDividerDecoration(Context context, int orientation, Drawable divider) {
        this.orientation = orientation;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The translation keeps the line with its item while the item is animated.
            int dx = Math.round(child.getTranslationX());
            int dy = Math.round(child.getTranslationY());
            if (orientation == LinearLayout.HORIZONTAL) {
                int left = child.getRight() + params.rightMargin + dx;
                divider.setBounds(left, child.getTop() + dy, left + divider.getIntrinsicWidth(), child.getBottom() + dy);
            } else {
                int top = child.getBottom() + params.bottomMargin + dy;
                divider.setBounds(child.getLeft() + dx, top, child.getRight() + dx, top + divider.getIntrinsicHeight());
            }
            divider.draw(c);
        }
    }
}
