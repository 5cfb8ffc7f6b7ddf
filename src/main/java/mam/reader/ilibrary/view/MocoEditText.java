package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for the app's layouts.
 */
public class MocoEditText extends EditText {

    public MocoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
