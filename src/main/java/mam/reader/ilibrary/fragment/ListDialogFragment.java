/*
 * Builds an AlertDialog whose single-choice rows are the ITEMS strings; a tap closes it and
 * reports the row to the listener, so there is no OK button. The listener is a plain field and is
 * lost when the fragment is recreated.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A single-choice list of the ITEMS argument under TITLE, with SELECTED_POSITION marked; the
 * chosen position goes to the listener with the ACTION argument.
 */
public class ListDialogFragment extends DialogFragment {
    public static final String ACTION = "action";
    public static final String SELECTED_POSITION = "selected_position";
    public static final String TITLE = "title";
    public static final String ITEMS = "items";

    ListDialogListener listener;

    public void setListener(ListDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // ITEMS must be present; a missing list fails at toArray.
        ArrayList<String> items = args.getStringArrayList(ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setSingleChoiceItems(items.toArray(new String[0]), args.getInt(SELECTED_POSITION, -1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing a row doesn't close a single-choice dialog by itself,
                                // hence the explicit dismiss; which is the row's index in ITEMS.
                                dismiss();
                                if (listener != null) listener.onListSelected(args.getInt(ACTION), which);
                            }
                        })
                .create();
    }

    public interface ListDialogListener {
        void onListSelected(int action, int position);
    }
}
