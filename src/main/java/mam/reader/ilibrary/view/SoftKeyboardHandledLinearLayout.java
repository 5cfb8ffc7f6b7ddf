/*
 * Infers soft keyboard visibility from height changes while measuring and calls a listener on each
 * change. keyboardShown remembers the last state reported, so each show or hide is reported once
 * until the opposite change happens.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports the soft keyboard opening or closing, seen as its height shrinking
 * or growing by more than a quarter of the screen.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    SoftKeyboardVisibilityChangeListener listener;
    boolean keyboardShown;

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // getMeasuredHeight still holds the previous pass's height here, because super.onMeasure
        // runs only at the end; the first pass sees 0 and is skipped.
        int oldHeight = getMeasuredHeight();
        // On a 2000-pixel screen the threshold is 500: shrinking from 1800 to 1200 reports a show,
        // while a 300-pixel change reports nothing.
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (listener != null && oldHeight > 0) {
            if (!keyboardShown && oldHeight - newHeight > threshold) {
                keyboardShown = true;
                listener.onSoftKeyboardShow();
            } else if (keyboardShown && newHeight - oldHeight > threshold) {
                keyboardShown = false;
                listener.onSoftKeyboardHide();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();
        void onSoftKeyboardHide();
    }
}
