// Stand-in for the StaggeredGridView inside the pull-to-refresh shelf grid: the same column grid as the
// com.origamilabs stand-in, with this library's own item-click listener type.
package android.staggered.pulltoreffresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StaggeredGridView extends com.origamilabs.library.views.StaggeredGridView {

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(this, view, position, id));
    }

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }
}
