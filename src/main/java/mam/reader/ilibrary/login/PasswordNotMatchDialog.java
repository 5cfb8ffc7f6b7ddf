/*
 * Builds an alert dialog from the password_not_match layout, whose try button only dismisses it
 * and leaves the calling screen as it was.
 */
package mam.reader.ilibrary.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;

public class PasswordNotMatchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        
        // Inflating with a null parent is fine here, because the builder sizes the view when it
        // becomes the dialog's content.
        View v = inflater.inflate(R.layout.password_not_match, null);
        builder.setView(v);
        
        MocoButton tryButton = (MocoButton) v.findViewById(R.id.password_not_match_btnTry);
        tryButton.setOnClickListener(new View.OnClickListener() {
            
        	@Override
            public void onClick(View v) {
            	PasswordNotMatchDialog.this.dismiss();
            }
        });
        
        // The returned dialog is shown and dismissed by the DialogFragment, so a caller only needs
        // show().
        return builder.create();
    }

}
