// Stand-in for the pull-to-refresh library's PullToRefreshStaggeredGridView: a PullToRefreshBase around a StaggeredGridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.util.AttributeSet;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

    public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected StaggeredGridView createRefreshableView(Context context) {
        return new StaggeredGridView(context, null);
    }
}
