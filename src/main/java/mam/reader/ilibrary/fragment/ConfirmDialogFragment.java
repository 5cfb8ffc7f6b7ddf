/*
 * Builds a two-button AlertDialog from its arguments and answers through the host activity, which
 * is looked up at click time rather than kept in a stored listener. A recreated dialog therefore
 * still reaches the current activity. Both buttons also close the dialog.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Asks TITLE/MESSAGE with an OK (BTN_TEXT) and a cancel button. The answer, with the ACTION, ID
 * and POSITION arguments, goes to the host activity when it implements the listener.
 */
public class ConfirmDialogFragment extends DialogFragment {
    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BTN_TEXT = "btn_text";
    public static final String ID = "id";
    public static final String POSITION = "position";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Without BTN_TEXT the platform's OK label is used.
        String okText = args.containsKey(BTN_TEXT) ? args.getString(BTN_TEXT) : getString(android.R.string.ok);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A host that doesn't implement the listener gets nothing, and missing ID
                        // or POSITION arguments read as 0.
                        if (getActivity() instanceof ConfirmDialogFragmentListener)
                            ((ConfirmDialogFragmentListener) getActivity()).onConfirmDialogOk(
                                    args.getInt(ACTION), args.getLong(ID), args.getInt(POSITION));
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button reports a cancel; dismissing with the back key or a tap
                        // outside calls neither method.
                        if (getActivity() instanceof ConfirmDialogFragmentListener)
                            ((ConfirmDialogFragmentListener) getActivity()).onConfirmDialogCancel();
                    }
                })
                .create();
    }

    public interface ConfirmDialogFragmentListener {
        void onConfirmDialogOk(int action, long id, int position);
        void onConfirmDialogCancel();
    }
}
