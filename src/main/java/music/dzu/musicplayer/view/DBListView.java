package music.dzu.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks its listener for the next page when its last row comes into view. Paging
 * must be allowed (setAllowAddPage) and no page may be in progress; once a page is asked for,
 * no other is until the caller calls setStartAddingPage(false).
 */
public class DBListView extends ListView {

    public interface OnDBListViewListener {
        void onLoadMore();

        void showFooter();

        void hideFooter();
    }

    private OnDBListViewListener listener;
    private boolean allowAddPage;
    private boolean startAddingPage;

    public DBListView(Context context) {
        super(context);
        init();
    }

    public DBListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes header rows.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && allowAddPage && !startAddingPage && listener != null) {
                    startAddingPage = true;
                    listener.showFooter();
                    listener.onLoadMore();
                }
            }
        });
    }

    public void setOnDBListViewListener(OnDBListViewListener listener) {
        this.listener = listener;
    }

    public void setAllowAddPage(boolean allowAddPage) {
        this.allowAddPage = allowAddPage;
    }

    /**
     * True while a page is being added; the listener sets it back to false when the page is done.
     */
    public void setStartAddingPage(boolean startAddingPage) {
        this.startAddingPage = startAddingPage;
    }

    /**
     * Stops paging until it is allowed again, e.g. before the first page is loaded anew.
     */
    public void resetPaging(boolean hideFooter) {
        allowAddPage = false;
        startAddingPage = false;
        if (hideFooter && listener != null) {
            listener.hideFooter();
        }
    }
}
