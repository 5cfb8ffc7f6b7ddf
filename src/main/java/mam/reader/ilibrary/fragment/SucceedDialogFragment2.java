/*
 * Shows the same success dialog as SucceedDialogFragment, with title and message taken from the
 * arguments, but the host activity must implement SucceedDialogFragmentListener. The close button
 * first notifies the host and then dismisses the dialog. A touch outside dismisses it without
 * calling the listener, so the host hears only about button closes.
 */
package mam.reader.ilibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class SucceedDialogFragment2 extends DialogFragment {
    public static String TITLE = "title";
    public static String MESSAGE = "message";

    /**
     * Holds the host activity, cast to the listener type in onAttach. The click handler needs it
     * to be set before it runs.
     */
    SucceedDialogFragmentListener listenr;

    public interface SucceedDialogFragmentListener{
        void onCloseSucceedDialog();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // SucceedDialogFragmentListener, so every host has to implement it.
        listenr = (SucceedDialogFragmentListener) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.succeed_dialog, null);

        MocoTextView tvTitle = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvTitle);
        MocoTextView tvMessage = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvMessage);
        MocoButton btnClose = (MocoButton) view.findViewById(R.id.succeed_dialog_btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told before dismiss() runs, so it reacts while the dialog still
                // exists.
                listenr.onCloseSucceedDialog();
                dismiss();
            }
        });

        Bundle extra = getArguments();
        if (extra.containsKey(TITLE)) tvTitle.setText(extra.getString(TITLE));
        if (extra.containsKey(MESSAGE)) tvMessage.setText(extra.getString(MESSAGE));

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
