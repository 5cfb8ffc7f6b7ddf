/*
 * Builds a one-button alert dialog that shows a message supplied in the fragment arguments.
 */
package mam.reader.ilibrary.opac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the server's message once a request is placed; closing it closes the request screen.
 */
public class OrderComplete extends DialogFragment {

    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Callers must set arguments holding the text under MESSAGE before showing; without
        // arguments getArguments() returns null here.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Pesanan Terkirim")
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the whole host activity rather than only dismissing the dialog.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
