/*
 * Shows a message taken from the arguments with Resend and Cancel buttons; a click reports the
 * choice to the host activity through VerificationDialogListener and then closes the dialog. The
 * host must implement that interface, because onAttach casts the activity to it.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class VerificationDialog extends DialogFragment implements View.OnClickListener{
	
	VerificationDialogListener listener;
	/**
	 * Its value matches the literal key onCreateDialog reads, so callers can use either when
	 * building the arguments.
	 */
	public static String MESSAGE = "message";
	String message;
	
	public interface VerificationDialogListener{
		void onChooseResend();
		void onChooseCancel();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verification_dialog_btnResend:
			listener.onChooseResend();			
			break;
		case R.id.verification_dialog_btnCancel:
			listener.onChooseCancel();
			break;
		}
		// Runs after every click, so the dialog closes whichever button was pressed.
		dismiss();		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement VerificationDialogListener.
		listener = (VerificationDialogListener) activity;
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.verification_dialog, null);
		builder.setView(layout);
		// Cast to MocoButton but kept as Button, which only needs setOnClickListener here.
		Button btnCancel = (MocoButton) layout.findViewById(R.id.verification_dialog_btnCancel);
		Button btnResend = (MocoButton) layout.findViewById(R.id.verification_dialog_btnResend);
		MocoTextView tvMessage = (MocoTextView) layout.findViewById(R.id.verification_dialog_textView);
		message = getArguments().getString("message");
		tvMessage.setText(message);
		btnCancel.setOnClickListener(this);
		btnResend.setOnClickListener(this);				
		return builder.create();
	}
}
