// Stand-in for the pull-to-refresh ListView: a header row shows progress; pulling down at the top calls onRefresh.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends ListView {

    final ProgressBar progress;
    OnRefreshListener onRefreshListener;
    boolean refreshing, downAtTop;
    float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        header.addView(progress);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Like the library, item clicks report positions that do not count the refresh header. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : (parent, view, position, id) ->
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id));
    }

    public void onRefreshComplete() {
        refreshing = false;
        progress.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downAtTop = !canScrollVertically(-1);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downAtTop && !refreshing
                && ev.getY() - downY > 80 * getResources().getDisplayMetrics().density && onRefreshListener != null) {
            refreshing = true;
            // The header here holds only a spinner that appears on release, while the library's
            // header also shows a label and arrow that follow the pull.
            progress.setVisibility(VISIBLE);
            onRefreshListener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
