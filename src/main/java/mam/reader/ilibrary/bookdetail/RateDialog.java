/*
 * Asks the user for a star rating and returns it to the hosting activity. onCreateDialog inflates
 * the layout, tints the stars and updates a description text as the rating changes. The OK button
 * passes the bar's progress to RateDialogListener.doRate and closes the dialog. onAttach must have
 * set the listener before OK can be pressed.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class RateDialog extends DialogFragment{
	
	public interface RateDialogListener{
		public void doRate(int rating);
	}
	
	RateDialogListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement RateDialogListener, or this cast throws
		// ClassCastException.
		listener = (RateDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.rate, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		
		final RatingBar ratingBar = view.findViewById(R.id.rate_ratingBar);
		LayerDrawable lyDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 of the bar's LayerDrawable is the filled-star layer, so only the selected stars
        // get the colour; the others keep their default drawing.
        Drawable drawableStar = lyDrawable.getDrawable(2);
		drawableStar.setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);
		final MocoTextView tvDesc = view.findViewById(R.id.rate_tvDesc);
		MocoButton btnOk = view.findViewById(R.id.rate_btnOk);
		
		// Read once when the dialog is built and captured by the listener below, so each rating
		// change is just an array lookup.
		final String[] ratings = getResources().getStringArray(R.array.ratingBarDesc);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// A rating of 1 maps to ratings[0], so ratingBarDesc needs one entry per star. A
				// rating below 1 clears the text; any star count above the array length throws.
				tvDesc.setText((int)rating < 1 ? "" : ratings[(int)rating-1]);
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends getProgress(), the bar's integer progress, not the float rating shown by
				// the listener above.
				listener.doRate(ratingBar.getProgress());
				dismiss();
			}
		});
		
		return builder.create();
	}
}
