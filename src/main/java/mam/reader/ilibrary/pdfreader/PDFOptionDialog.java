/*
 * Shows an options dialog for the PDF reader with a list of text items and an orientation switch,
 * and forwards both to the hosting activity through PDFOptionDialogListener. The items come from
 * the "items" string-list argument, and the switch's starting state comes from the "switched"
 * boolean argument. Tapping an item reports its position and closes the dialog. Toggling the
 * switch reports the new state and leaves the dialog open.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import mam.reader.ikaltara.R;

public class PDFOptionDialog extends DialogFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{
	PDFOptionDialogListener listener;
	
	public interface PDFOptionDialogListener {
		void onSwitch(boolean isHorizontal);
		void onListItemClicked(int position);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// checked is passed through as the horizontal flag.
		listener.onSwitch(checked);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is only printed, which leaves listener unset.
			listener = (PDFOptionDialogListener)activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_option, null);
		builder.setView(contentView);

		ListView listView = (ListView)contentView.findViewById(R.id.pdf_option_lvView);
		ArrayList<String> items = getArguments().getStringArrayList("items");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_text_large, R.id.simple_text_text, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		Switch button = (Switch)contentView.findViewById(R.id.pdf_option_switch);
		// The switch state is set before the listener is attached, so restoring the initial state
		// does not fire onSwitch.
		button.setChecked(getArguments().getBoolean("switched"));
		button.setOnCheckedChangeListener(this);

		builder.setView(contentView);
		return builder.create();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is told first, and then the dialog is dismissed.
		listener.onListItemClicked(position);
		dismiss();
	}
	
	
}
