/*
 * Builds a one-button AlertDialog from the argument Bundle, which must be set before the dialog is
 * shown and is read again at click time. The listener lives only in a field, so a recreated
 * fragment reports nothing until setListener is called again.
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
 * Shows the TITLE and MESSAGE arguments with one BTN_TEXT button, which reports the ACTION
 * argument to the listener.
 */
public class AlertDialogFragment extends DialogFragment {
    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BTN_TEXT = "btn_text";

    AlertDialogFragmentListener listener;

    public void setListener(AlertDialogFragmentListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(BTN_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null listener the tap only dismisses the dialog; a missing ACTION
                        // argument reads as 0.
                        if (listener != null) listener.onAlertDialogAction(args.getInt(ACTION));
                    }
                })
                .create();
    }

    public interface AlertDialogFragmentListener {
        void onAlertDialogAction(int action);
    }
}
