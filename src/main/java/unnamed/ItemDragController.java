/*
 * A drag-sort controller for DragSortListView that starts a drag on touch-down only inside a
 * thumbnail-wide strip at the left edge of the list. The floating view is a new row built by the
 * adapter.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import music.dzu.musicplayer.R;

public class ItemDragController extends DragSortController {
  public static final String TAG = ItemDragController.class.getSimpleName();
  private final DragSortListView listView;
  private final TrackAdapterBase adapter;
  private final int margin;
  private final int thumbSize;

  public ItemDragController(Context context, DragSortListView listView,
                             int dragHandleResId, TrackAdapterBase adapter) {
    super(listView);
    this.listView = listView;
    this.adapter = adapter;
    setDragHandleId(dragHandleResId);
    setSortEnabled(true);
    setDragInitMode(ON_DOWN);
    // These pixel sizes from dimension resources set where the left strip starts and how wide it
    // is.
    margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
    thumbSize = context.getResources().getDimensionPixelSize(R.dimen.size_img_medium);
  }

  @Override
  public View onCreateFloatView(int position) {
    // With a null convertView, the adapter must inflate a new row rather than reuse one.
    return adapter.getView(position, null, listView);
  }

  @Override
  public void onDestroyFloatView(View floatView) {
    // do nothing
  }

  @Override
  public int startDragPosition(MotionEvent ev) {
    // The base class's hit position is returned unchanged whenever the touch lies inside the
    // strip.
    int res = super.dragHandleHitPosition(ev);
    // only a touch inside the thumbnail area at the left edge starts a drag
    if (margin <= ev.getX() && ev.getX() < margin+thumbSize) {
      return res;
    } else {
      return MotionEvent.INVALID_POINTER_ID;
    }

  }
}
