/*
 * newInstance puts the message in the arguments, so a recreated fragment shows the same text;
 * onCreateDialog builds an indeterminate ProgressDialog from it.
 */
package mam.reader.ilibrary.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A spinning progress dialog with a message; the caller dismisses it when the work ends.
 */
public class ProgressFragment extends DialogFragment {
    static final String MESSAGE = "message";

    /**
     * Use this rather than the constructor, because onCreateDialog reads the MESSAGE argument.
     */
    public static ProgressFragment newInstance(String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(MESSAGE));
        return dialog;
    }
}
