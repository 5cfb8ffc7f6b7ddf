package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that fires onItemSelected again when the item already selected is chosen.
 */
public class SpinnerTrigger extends Spinner {

    public SpinnerTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // This is read before super.setSelection, which moves the selection and would make the
        // comparison always true.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        // Spinner skips the listener for an unchanged position, so it is called here directly.
        if (same && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
