// Stand-in for the superslim library's LayoutManager (not served by Maven Central): a plain
// 3-column GridLayoutManager in which rows of adapter view type 1 (section headers) fill a whole row.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LayoutManager extends GridLayoutManager {
    private static final int COLUMNS = 3;
    private static final int VIEW_TYPE_HEADER = 1;

    private RecyclerView.Adapter adapter;

    public LayoutManager(Context context) {
        super(context, COLUMNS);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && position >= 0 && position < adapter.getItemCount()
                        && adapter.getItemViewType(position) == VIEW_TYPE_HEADER) {
                    return COLUMNS;
                }
                return 1;
            }
        });
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        adapter = view.getAdapter();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        adapter = newAdapter;
    }
}
