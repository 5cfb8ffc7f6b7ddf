package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button for the app's layouts.
 */
public class MocoButton extends Button {

    /**
     * This is the only constructor, so the view is built by XML inflation, not from a Context
     * alone.
     */
    public MocoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
