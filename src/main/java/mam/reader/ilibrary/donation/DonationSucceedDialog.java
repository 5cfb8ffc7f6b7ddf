/*
 * Shows a donation-success dialog with two buttons. The add-more button sends the user home
 * through the app's goHome. The other button calls onProceedDonation on the host and then
 * dismisses the dialog and finishes that activity. onAttach casts the host activity to
 * DonationSucceedDialogListener, so it must implement that interface.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;

public class DonationSucceedDialog extends DialogFragment implements View.OnClickListener{

	DonationSucceedDialogListener listener;
	
	public interface DonationSucceedDialogListener {		
		public void onProceedDonation();
	}
	
	@Override
	public void onClick(View v) {
		// Any view other than the add-more button is treated as the next button, since only these
		// two get this listener.
		if(v.getId() == R.id.donation_succeed_dialog_btnAddMore) {
			AksaramayaApp app = (AksaramayaApp) getActivity().getApplication();
			app.goHome(getActivity());
		} else {
			// The host is notified before it is finished, so it can still act on the callback.
			listener.onProceedDonation();
			dismiss();
			getActivity().finish();
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (DonationSucceedDialogListener) activity;
    }
	
	@Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.donation_succeed_dialog, null);
        builder.setView(v);        
        Button btnAddMore = (MocoButton) v.findViewById(R.id.donation_succeed_dialog_btnAddMore);
        Button btnNext = (MocoButton) v.findViewById(R.id.donation_succeed_dialog_btnNext);
        
        btnAddMore.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        return builder.create();
    }
	
}
