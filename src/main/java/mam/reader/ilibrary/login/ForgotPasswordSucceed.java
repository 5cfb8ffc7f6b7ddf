/*
 * Builds a one-button alert, in Indonesian, telling the user that the password-change instructions
 * were sent to their e-mail; the button only closes it.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Tells the user that the password-reset instructions were sent.
 */
public class ForgotPasswordSucceed extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Berhasil")
                .setMessage("Petunjuk untuk mengganti kata sandi telah dikirim ke email Anda.")
                .setPositiveButton("Tutup", null)
                .create();
    }
}
