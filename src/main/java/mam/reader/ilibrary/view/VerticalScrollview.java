/*
 * Decides for each gesture whether to take the touch. It remembers where the finger went down and
 * declines to intercept a move that has gone farther sideways than up or down.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes over only vertical drags, leaving horizontal ones to its children.
 */
public class VerticalScrollview extends ScrollView {

    float downX, downY;

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            // Returning false lets a child keep the gesture; for example, a move of dx 30 and dy
            // 10 stays with the child.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
