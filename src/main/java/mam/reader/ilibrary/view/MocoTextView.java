package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for the app's layouts.
 */
public class MocoTextView extends TextView {

    /**
     * This is the only constructor, so the view is built by XML inflation, not from a Context
     * alone.
     */
    public MocoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
