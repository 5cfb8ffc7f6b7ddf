/*
 * Builds a dialog that offers two ways to extend a library membership: paying points through the
 * regular row, or entering a unique code. onCreateDialog reads the LibraryConfig from the
 * arguments to show the point charge and to disable each option the library does not allow.
 * onClick forwards the chosen option to an ExtendMembershipDialogListener and then dismisses the
 * dialog. When setListener was not called, the parent fragment is cast to the listener instead.
 */
package mam.reader.ilibrary.epustaka;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.elibrary.LibraryConfig;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class ExtendMembershipDialog extends DialogFragment implements View.OnClickListener {

	ExtendMembershipDialogListener listener;
	EditText etUniqueCode;
	public interface ExtendMembershipDialogListener{
		public void onExtendsRegular();
		public void onExtendsByUniqueCode(String uniqCode);
	}

	public void setListener(ExtendMembershipDialogListener listener) {
		this.listener = listener;
	}
	
	LibraryConfig config;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());   
		  
		  View layout =  LayoutInflater.from(getActivity()).inflate(R.layout.extends_membership, null);
		  
		 
		  builder.setView(layout);
		  
		  View     regular  = layout.findViewById(R.id.extends_membership_regular); 
		  TextView tvPoint  = (MocoTextView) layout.findViewById(R.id.extends_membership_tvPoint);
		  TextView tvTextPoint  = (MocoTextView) layout.findViewById(R.id.extends_membership_tvTextPoint);
		  regular.setOnClickListener(this);
		  
		  etUniqueCode       = (EditText) layout.findViewById(R.id.extends_membership_etUniqueId);
		  Button btnUniqueId = (MocoButton) layout.findViewById(R.id.extends_membership_byUniqueId);
		  btnUniqueId.setOnClickListener(this);
		  
		  
		  Library lib  = getArguments().getParcelable("library");
		  config  = (LibraryConfig) getArguments().getParcelable("config");
		  
		  // The charge is shown divided by 1000 and followed by a space; the block below
		  // overwrites this text when point joining is off.
		  tvPoint.setText(config.getMembershipCharge() / 1000 + " ");
		  
		  // A disallowed option stays visible but is disabled and not clickable, so onClick never
		  // receives its view.
		  if(!config.isAllowPointJoin()) {
			  tvPoint.setText(getResources().getString(R.string.not_available));
			  tvTextPoint.setVisibility(View.GONE);
			  regular.setEnabled(false);
			  regular.setClickable(false);
		  }
		  
		  if(!config.isAllowUniqueCodeJoin()) {
			  btnUniqueId.setText(getResources().getString(R.string.not_available));
			  etUniqueCode.setEnabled(false);
			  btnUniqueId.setEnabled(false);
			  btnUniqueId.setClickable(false);
		  }
		  
		  // Create the AlertDialog object and return it
		
		  
		  return builder.create();
	}

	// After the framework recreates the dialog the listener is gone; the fragment that showed it
	// (EpustakaAbout) is the listener then.
	private ExtendMembershipDialogListener findListener() {
		return listener != null ? listener : (ExtendMembershipDialogListener) getParentFragment();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.extends_membership_byUniqueId) {
			String code = etUniqueCode.getText().toString();
			// An empty code keeps the dialog open and only shows a short toast.
			if(code.length() > 0) {
				findListener().onExtendsByUniqueCode(code);
				dismiss();
			}else{
				// Toast
				Toast.makeText(getActivity(), getResources().getString(R.string.uniq_code_needed), Toast.LENGTH_SHORT).show();
			}
		} else if(id == R.id.extends_membership_regular) {
			findListener().onExtendsRegular();
			dismiss();
		}
	}
	

}
