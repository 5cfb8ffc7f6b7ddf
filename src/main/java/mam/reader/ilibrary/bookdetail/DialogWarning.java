/*
 * Shows a failure dialog with a fixed title and button label, plus an optional message taken from
 * its arguments. Tapping the button closes the dialog.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DialogWarning extends DialogFragment implements View.OnClickListener {

	String message;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    
	    View v = inflater.inflate(R.layout.alert_dialog, null);
	    builder.setView(v);
	    
	    MocoButton btnAction = (MocoButton) v.findViewById(R.id.alert_dialog_btnAction);
	    MocoTextView tvMessage = (MocoTextView) v.findViewById(R.id.alert_dialog_tvMessage);
	    MocoTextView tvTitle = (MocoTextView) v.findViewById(R.id.alert_dialog_tvMainTitle);
	    
	    // Precondition: the fragment must be created with arguments, because getArguments() is
	    // dereferenced. Without a "message" key, the message view keeps its layout text.
	    Bundle data = getArguments();
	    if (data.containsKey("message")) {
	    	message = data.getString("message");
	    	tvMessage.setText(message);
	    }
	    
	    // The title and button label are set from literal strings, not from string resources.
	    tvTitle.setText("Gagal");
	    btnAction.setText("Tutup");
	    btnAction.setOnClickListener(this);
	    
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alert_dialog_btnAction) {
			dismiss();
		}
		dismiss();
	}
}
