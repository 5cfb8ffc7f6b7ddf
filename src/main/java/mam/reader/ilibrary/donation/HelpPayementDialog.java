package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

import mam.reader.ilibrary.util.MyTagHandler;

/**
 * Shows the bank's payment steps ("bank_tutorial", HTML) for a virtual account.
 */
public class HelpPayementDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // null until the donation details have arrived
        String tutorial = getArguments().getString("bank_tutorial");
        // Without a tutorial the dialog still opens, with an empty message.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Panduan Pembayaran")
                .setMessage(tutorial == null ? "" : Html.fromHtml(tutorial, null, new MyTagHandler()))
                .setPositiveButton("Tutup", null)
                .create();
    }
}
