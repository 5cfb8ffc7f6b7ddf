/*
 * Inflates the promotion layout, fills its banner colour, percentage and end text from the
 * arguments, and wraps it in an AlertDialog with no buttons, so the layout's own close button is
 * what dismisses it.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;

/**
 * Announces a book's discount: "value" is the percentage, "background" the colour (#RRGGBB) of the
 * banner and "end" the last day of the promotion.
 */
public class DiscountPromotionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // No parent is given because the AlertDialog hosts the view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.discount_promotion_dialog, null);
        String background = args.getString("background");
        // A missing or empty colour keeps the layout's background, while a malformed one makes
        // Color.parseColor throw.
        if (background != null && background.length() > 0)
            view.findViewById(R.id.discount_promotion_dialog_container).setBackgroundColor(Color.parseColor(background));
        ((TextView) view.findViewById(R.id.discount_promotion_dialog_tvValue)).setText(args.getString("value") + "%");
        ((TextView) view.findViewById(R.id.discount_promotion_dialog_tvEnd)).setText("Berlaku sampai " + args.getString("end"));
        view.findViewById(R.id.discount_promotion_dialog_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }
}
