/*
 * Dialog shown when sign-in finds no account for an email. Its sign-up button opens
 * SignUpActivity, forwarding the email and mode from the arguments, plus facebookId and name only
 * when the mode is LoginActivity.SIGN_UP_WITH_FACEBOOK. It then dismisses itself.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;

public class HaveNoAccountDialog extends DialogFragment{
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.have_no_account, null);
		
		Button btnSignUp = (MocoButton) view.findViewById(R.id.have_no_account_btnSignUp);
		// Arguments are required. The email is read once, when the dialog is built, while the mode
		// and the extra fields are read at click time.
		final String email = getArguments().getString("email");
		
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignUpActivity.class);
				
				int mode = getArguments().getInt("mode");
				intent.putExtra("mode", mode);
				
				intent.putExtra("email", email);
				// Other modes, such as the SIGN_UP mode set by ConnectWithEmailAct, send only the
				// email and mode.
				if(mode == LoginActivity.SIGN_UP_WITH_FACEBOOK) {
					intent.putExtra("facebookId", getArguments().getString("facebookId"));
					intent.putExtra("name", getArguments().getString("name"));
				}
				
				startActivity(intent);
				dismiss();
			}
		});
		
		builder.setView(view);
		return builder.create();
	}
}
