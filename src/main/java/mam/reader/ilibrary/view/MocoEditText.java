/*
 * Only the layout-inflation constructor is declared, so this view is made from XML, not from a
 * bare Context.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import com.beardedhen.androidbootstrap.BootstrapEditText;

/**
 * An EditText for the app's layouts.
 */
public class MocoEditText extends BootstrapEditText {

    public MocoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
