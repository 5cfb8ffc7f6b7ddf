/*
 * Asks for a password in a dialog and hands it to a PasswordDialogListener, together with an
 * action code from the arguments. The caller supplies the arguments (ACTION and an optional
 * title). The caller must also call setListener before the user can confirm, because onClick calls
 * the listener directly.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Argument keys: ACTION holds the int that is passed back as the action, and TITLE holds the
	 * optional heading text.
	 */
	public static String ACTION = "action";
	public static String TITLE = "title";
	
	PasswordDialogListener listener;
	/**
	 * Read from the arguments in onCreateDialog and passed back through onConfirm, so the listener
	 * can tell which action the password confirms.
	 */
	int act;
	
	BootstrapEditText et;
	String title;

	@Override
	public void onClick(View v) {
		String pwd = et.getText().toString();
		// An empty entry is ignored and the dialog stays open. Only non-empty input reaches the
		// listener and closes the dialog.
		if (pwd.length() > 0) {
			listener.onConfirm(act, pwd);
			dismiss();
		}
	}
	
	/**
	 * The listener is kept only in this field, not in the arguments, so it is lost when the system
	 * recreates the fragment.
	 */
	public void setListener(PasswordDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns null when the fragment is not added. Otherwise getArguments() must be non-null,
		// and a missing ACTION yields 0.
		if (isAdded()) {
			act = getArguments().getInt(ACTION);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    LayoutInflater inflater = LayoutInflater.from(getActivity());
		    
		    View v = inflater.inflate(R.layout.password_confirmation, null);
		    
		    if (getArguments().containsKey("title")) {
		    	title = getArguments().getString("title");
		    	MocoTextView tvTitle = (MocoTextView) v.findViewById(R.id.password_confirmation_tvTitle);
		    	tvTitle.setText(title);
		    }
		    et = (BootstrapEditText) v.findViewById(R.id.password_confirmation_etPassword);
		    MocoButton btnConfirm = (MocoButton) v.findViewById(R.id.password_confirmation_btnConfirm);
		    
		    btnConfirm.setOnClickListener(this);
		    
		    builder.setView(v);
		    
			return builder.create();
		} else {
			return null;
		}
	}

    public interface PasswordDialogListener {

    	public void onConfirm(int action, String password);
    	
    }
}
