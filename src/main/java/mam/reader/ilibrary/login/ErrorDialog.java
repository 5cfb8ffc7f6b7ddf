/*
 * Alert dialog that shows the error text passed in its arguments under "error". Its retry button
 * calls the host activity's onForgotPassword, and its close button only dismisses it.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the server's error message (argument "error"); "try again" asks the host to open the
 * forgot-password dialog again.
 */
public class ErrorDialog extends DialogFragment {

    SignInErrorDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SignInErrorDialogListener; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (SignInErrorDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Gagal")
                .setMessage(getArguments().getString("error"))
                .setPositiveButton("Coba lagi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onForgotPassword();
                    }
                })
                .setNegativeButton("Tutup", null)
                .create();
    }

    /**
     * Implemented by the host activity and called when the user taps the retry button.
     */
    public interface SignInErrorDialogListener {
        void onForgotPassword();
    }
}
