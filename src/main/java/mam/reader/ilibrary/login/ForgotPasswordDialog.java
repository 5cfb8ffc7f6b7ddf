/*
 * Small dialog that collects an email for password recovery and passes it to the host activity,
 * which must implement ForgotPasswordDialogListener. Both the confirm button and the Enter key on
 * the email field submit. Empty input is ignored, and a successful submit dismisses the dialog.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;

public class ForgotPasswordDialog extends DialogFragment implements View.OnKeyListener, View.OnClickListener{

	ForgotPasswordDialogListener listener;
	BootstrapEditText etEmail;
	MocoButton btnConfirm;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException if the host does not implement the listener.
		listener = (ForgotPasswordDialogListener) activity;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.forgot_password_dialog, null);

		etEmail = (BootstrapEditText) view.findViewById(R.id.forgot_password_dialog_etEmail);
		btnConfirm = (MocoButton) view.findViewById(R.id.forgot_password_dialog_btnonfirm);
		btnConfirm.setOnClickListener(this);

		builder.setView(view);
		return builder.show();
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only a key-down Enter on the email field counts, so the key-up of the same press cannot
		// submit twice.
		if(v.getId() == R.id.forgot_password_dialog_etEmail && 
				event.getAction() == KeyEvent.ACTION_DOWN &&
				keyCode == KeyEvent.KEYCODE_ENTER) {
			// Empty text returns false, leaving the Enter event to the view's default handling.
			if(etEmail.getText().length() > 0) {
				listener.onForgotPassword(etEmail.getText().toString());
				dismiss();
				return true;
			}
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		// The same rule as the Enter path: empty input does nothing and the dialog stays open.
		if(etEmail.getText().length() > 0) {
			listener.onForgotPassword(etEmail.getText().toString());
			dismiss();
		}
	}
	public interface ForgotPasswordDialogListener {
		public void onForgotPassword(String value);
	}
}
