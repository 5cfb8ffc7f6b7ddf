/*
 * Shows a two-button dialog that lets the hosting activity choose between joining a queue and
 * picking another library. onAttach stores the activity as the listener. Each button click calls
 * one listener method and then closes the dialog.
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

public class QueueOrChooseLibDialog extends DialogFragment implements View.OnClickListener{
	
	public interface QueueOrChooseLibDialogListener{
		public void onChooseAnotherLibrary();
		public void onChooseQueue();
	}

	/**
	 * Set in onAttach; the cast throws ClassCastException if the hosting activity does not
	 * implement QueueOrChooseLibDialogListener.
	 */
	QueueOrChooseLibDialogListener listener;
	
	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.queue_or_chooseLib_btnQueue:
			listener.onChooseQueue();
			break;

		case R.id.queue_or_chooseLib_btnEpustaka:
			listener.onChooseAnotherLibrary();
			break;
		}
		// Runs for any view id, so even a click that matches neither case closes the dialog.
		dismiss();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (QueueOrChooseLibDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.queue_or_chooselib, null);
		
		MocoButton btnQueue = view.findViewById(R.id.queue_or_chooseLib_btnQueue);
		MocoButton btnEpustaka = view.findViewById(R.id.queue_or_chooseLib_btnEpustaka);
		
		btnQueue.setOnClickListener(this);
		btnEpustaka.setOnClickListener(this);
		
		builder.setView(view);
		
		return builder.create();
	}
}
