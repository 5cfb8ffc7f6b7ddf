/*
 * Shows a yes/no borrow confirmation dialog and passes only a yes answer on to the host activity,
 * through ConfirmBorrowListener.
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

public class ConfirmBorrow  extends DialogFragment implements View.OnClickListener {

	public ConfirmBorrowListener listener;
	
	@Override
	public void onClick(View v) {
		// Either button closes the dialog; only the yes button notifies the listener.
		if (v.getId() == R.id.confirm_borrow_btnYes) {
			listener.onConfirmBorrow();
		}
		dismiss();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ConfirmBorrowListener; otherwise this cast throws
		// ClassCastException when the dialog is attached.
		listener = (ConfirmBorrowListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    // Inflated without a parent because the view is handed to the builder through setView.
	    View v = inflater.inflate(R.layout.confirm_borrow, null);
	    
	    MocoButton btnNo = (MocoButton) v.findViewById(R.id.confirm_borrow_btnNo);
	    MocoButton btnYes = (MocoButton) v.findViewById(R.id.confirm_borrow_btnYes);
	    btnNo.setOnClickListener(this);
	    btnYes.setOnClickListener(this);
	    
	    builder.setView(v);
	    
	    return builder.create();
	}

	public interface ConfirmBorrowListener {

		public void onConfirmBorrow();
		
	}
	
}
