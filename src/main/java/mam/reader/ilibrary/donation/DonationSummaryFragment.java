/*
 * Displays the summary of a donation passed in as the "donation" parcelable argument: order id,
 * payment method, and three amounts formatted by Rupiah.parse. When the order button is pressed,
 * it hands that same Donation back to the host activity. onAttach casts the host to
 * DonationSummaryFragmentListener, so the fragment must be attached to an activity implementing
 * it.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationSummaryFragment extends Fragment implements View.OnClickListener{

	MocoTextView tvOrderId, tvPaymentMethod, tvDonationCost, tvReward, tvTotal;
	MocoButton btnOrderNow;
	DonationSummaryFragmentListener listener;
	
	Donation donation;
	
	public interface DonationSummaryFragmentListener{
		public void onOrderNow(Donation donation);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The app reference is obtained but not kept; only the listener is stored.
		Activity context1 = (Activity)context;
		AksaramayaApp app = (AksaramayaApp) context1.getApplication();
		listener = (DonationSummaryFragmentListener)context1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must carry a "donation" Parcelable whose order details are set, since
		// every field below reads through getDonationOrder.
		donation = (Donation) getArguments().getParcelable("donation");
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.donation_summary, null);
		tvOrderId = (MocoTextView) v.findViewById(R.id.donation_summary_tvOrderId);
		tvPaymentMethod = (MocoTextView) v.findViewById(R.id.donation_summary_tvPaymentMethod);
		tvDonationCost = (MocoTextView) v.findViewById(R.id.donation_summary_tvTotalDonationCost);
		tvReward = (MocoTextView) v.findViewById(R.id.donation_summary_tvReward);
		tvTotal = (MocoTextView) v.findViewById(R.id.donation_summary_tvTotal);
		btnOrderNow = (MocoButton) v.findViewById(R.id.donation_summary_btnOrderNow);
		
		tvOrderId.setText("Order Id : " + donation.getDonationOrder().getOrderId());
		tvPaymentMethod.setText(donation.getDonationOrder().getPaymentMethod());
		
		// Total donation cost, reward and total payment are each formatted separately.
		tvDonationCost.setText(Rupiah.parse(donation.getDonationOrder().getTotalDonationCost()));
		tvReward.setText(Rupiah.parse(donation.getDonationOrder().getReward()));
		tvTotal.setText(Rupiah.parse(donation.getDonationOrder().getTotalPayment()));
		
		btnOrderNow.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		// Only the order button is wired to this listener, so every click passes the displayed
		// donation to the host.
		listener.onOrderNow(donation);		
	}
	
}
