/*
 * A drag-sort controller for DragSortListView that starts a drag on touch-down only when the touch
 * falls in a thumbnail-wide strip at the right edge of the list. The floating view shown while
 * dragging is a freshly built row from the adapter.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import music.dzu.musicplayer.R;

public class ImageDragController extends DragSortController {
  public static final String TAG = ImageDragController.class.getSimpleName();
  private final DragSortListView listView;
  private final TrackAdapterBase adapter;
  private final int margin;
  private final int thumbSize;

  public ImageDragController(Context context, DragSortListView listView,
                             int dragHandleResId, TrackAdapterBase adapter) {
    super(listView);
    this.listView = listView;
    this.adapter = adapter;
    setDragHandleId(dragHandleResId);
    setSortEnabled(true);
    setDragInitMode(ON_DOWN);
    // margin and thumbSize are pixel sizes from dimension resources, and together they bound the
    // touch strip.
    margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
    thumbSize = context.getResources().getDimensionPixelSize(R.dimen.size_img_medium);
  }

  @Override
  public View onCreateFloatView(int position) {
    // No recycled view is passed, so the adapter must build a new row for the float view.
    return adapter.getView(position, null, listView);
  }

  @Override
  public void onDestroyFloatView(View floatView) {
    // do nothing
  }

  @Override
  public int startDragPosition(MotionEvent ev) {
    int res = super.dragHandleHitPosition(ev);
    int width = listView.getWidth();
    // Example: width 1080, thumbSize 120 and margin 24 give a strip of x in [936, 1056).
    int thumb_start = width - thumbSize - margin;
    int thumb_end = width - margin;

    // only a touch inside the thumbnail area at the right edge starts a drag
    if (thumb_start <= ev.getX() && ev.getX() < thumb_end) {
      return res;
    } else {
      // The value -1 reports that this touch starts no drag.
      return MotionEvent.INVALID_POINTER_ID;
    }

  }
}
