/*
 * Builds a dismissible success dialog from the succeed_dialog layout and fills its title and
 * message from the fragment arguments under the TITLE and MESSAGE keys. The close button and a
 * touch outside the dialog both dismiss it, and nothing is reported back to the host.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class SucceedDialogFragment extends DialogFragment {
    public static String TITLE = "title";
    public static String MESSAGE = "message";
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog is built only while the fragment is attached to an activity; otherwise the
        // method returns null instead of a dialog.
        if (isAdded()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.succeed_dialog, null);

            MocoTextView tvTitle = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvTitle);
            MocoTextView tvMessage = (MocoTextView) view.findViewById(R.id.succeed_dialog_tvMessage);
            MocoButton btnClose = (MocoButton) view.findViewById(R.id.succeed_dialog_btnClose);

            // The arguments Bundle has to be set before the dialog is shown. Each key is optional,
            // and a missing key leaves the layout's own text in place.
            Bundle extra = getArguments();
            if (extra.containsKey(TITLE)) tvTitle.setText(extra.getString(TITLE));
            if (extra.containsKey(MESSAGE)) tvMessage.setText(extra.getString(MESSAGE));

            builder.setView(view);
            Dialog dialog = builder.create();
            // A touch outside the dialog cancels it just as the close button does.
            dialog.setCanceledOnTouchOutside(true);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return dialog;
        }
        return null;
    }
}
