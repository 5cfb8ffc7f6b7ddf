/*
 * Shows a dialog that cannot be cancelled, offering Cancel and Try Again. Each button reports the
 * choice to the host activity through NoConnectionDialogListener and then dismisses the dialog.
 * The host activity must implement the listener, since it is cast in onAttach.
 */
package mam.reader.ilibrary.landingpage;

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

public class NoConnectionDialog extends DialogFragment implements View.OnClickListener {

    NoConnectionDialogListener listener;

    @Override
    public void onClick(View v) {
        // A click from any other view calls neither callback but still dismisses the dialog.
        switch (v.getId()){
            case R.id.noConnection_dialog_btnCancel:
                listener.onChooseCancel();
                break;
            case R.id.noConnection_dialog_btnTryAgain:
                listener.onChooseTryAgain();
                break;
        }

        dismiss();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The cast throws when the host activity does not implement NoConnectionDialogListener.
        listener = (NoConnectionDialogListener) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.no_connection_dialog, null);

        builder.setView(view);

        MocoButton btnCancel = (MocoButton) view.findViewById(R.id.noConnection_dialog_btnCancel);
        MocoButton btnTryAgain = (MocoButton) view.findViewById(R.id.noConnection_dialog_btnTryAgain);

        btnCancel.setOnClickListener(this);
        btnTryAgain.setOnClickListener(this);

        AlertDialog dialog = builder.create();

        // setCancelable(false) on the fragment blocks dismissal by the back key and by outside
        // touches. The user has to pick one of the two buttons.
        setCancelable(false);

        return dialog;
    }

    public interface NoConnectionDialogListener {
        void onChooseCancel();
        void onChooseTryAgain();
    }
}
