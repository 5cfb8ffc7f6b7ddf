// Stand-in for the staggered grid library's StaggeredGridView: the adapter's views in columns, scrolling vertically.
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class StaggeredGridView extends ScrollView {

    final LinearLayout columns;
    ListAdapter adapter;
    OnItemClickListener onItemClickListener;

    final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        columns = new LinearLayout(context);
        for (int i = 0; i < getColumnCount(); i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            columns.addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(columns, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public int getColumnCount() {
        // Fixed at two here, where the library reads the column count from layout attributes and
        // lets it be changed.
        return 2;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    void fill() {
        for (int c = 0; c < columns.getChildCount(); c++)
            ((ViewGroup) columns.getChildAt(c)).removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Every change rebuilds all item views with none reused and puts item i in column i %
            // 2, where the library recycles views and places each item in the shortest column.
            View view = adapter.getView(i, null, this);
            view.setOnClickListener(v -> {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(this, v, position, adapter.getItemId(position));
            });
            ((ViewGroup) columns.getChildAt(i % getColumnCount())).addView(view);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            post(this::fill);
    }

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }
}
