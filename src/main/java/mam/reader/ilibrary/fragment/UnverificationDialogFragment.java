/*
 * Shows a dialog with Cancel and Resend buttons for an email address passed in the arguments under
 * "email". Either button reports the choice to the host activity through
 * UnverificationDialogFragmentListener and then dismisses the dialog. On a resend the email that
 * was read when the dialog was built is handed back to the host.
 */
package mam.reader.ilibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;

public class UnverificationDialogFragment extends DialogFragment implements View.OnClickListener{

    UnverificationDialogFragmentListener listener;

    /**
     * Captured from the arguments in onCreateDialog and passed back unchanged on a resend.
     */
    String email;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The cast throws when the host activity does not implement the listener interface, so
        // every host must.
        listener = (UnverificationDialogFragmentListener) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle extra = getArguments();

        email = extra.getString("email");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.unverification_dialog, null);
        builder.setView(view);

        Button btnCancel = (MocoButton) view.findViewById(R.id.unverification_dialog_btnCancel);
        Button btnResentEmail = (MocoButton) view.findViewById(R.id.unverification_dialog_btnResentEmail);

        btnCancel.setOnClickListener(this);
        btnResentEmail.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.unverification_dialog_btnCancel:
                listener.onUnverificationCancel();
                break;
            // Every click that does not come from the cancel button, which in this layout means
            // the resend button, lands here.
            default:
                listener.onUnverificationResentEmail(email);
                break;
        }

        // The dialog closes after either callback.
        dismiss();
    }

    public interface UnverificationDialogFragmentListener {
        void onUnverificationCancel();
        void onUnverificationResentEmail(String email);
    }
}
