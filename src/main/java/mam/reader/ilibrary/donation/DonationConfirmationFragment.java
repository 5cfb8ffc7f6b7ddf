/*
 * Builds the manual-transfer step from the Donation passed in the arguments. It shows the order id
 * and the total payment. The detail button opens DonationCheckConfirmationAct, passing the same
 * Donation, and the how-to button opens ManualTransfer. It shares its layout with the two
 * gateway-callback steps.
 */
package mam.reader.ilibrary.donation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.landingpage.ManualTransfer;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.util.Rupiah;

/**
 * Step three of the donation box for a manual transfer: the amount to transfer and the way to the
 * order's recap with its deadline, whose confirm button opens the destination accounts.
 */
public class DonationConfirmationFragment extends Fragment implements View.OnClickListener {

    Donation donation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller must set a "donation" Parcelable argument. It is kept in this field because
        // onClick passes it on.
        donation = getArguments().getParcelable("donation");
        View v = inflater.inflate(R.layout.donation_confirmation, container, false);
        ((TextView) v.findViewById(R.id.donation_confirmation_tvOrderId)).setText("Order Id : " + donation.getDonationOrder().getOrderId());
        ((TextView) v.findViewById(R.id.donation_confirmation_tvMessage)).setText("Silakan transfer sebesar "
                + Rupiah.parse(donation.getDonationOrder().getTotalPayment())
                + " ke salah satu rekening tujuan sebelum batas waktu pembayaran. Rekening tujuan dan batas waktu ada di detail donasi.");
        // This fragment handles the detail button in onClick. The lambda on the next line handles
        // the how-to button.
        v.findViewById(R.id.donation_confirmation_btnDetail).setOnClickListener(this);
        // Only this step keeps the how-to button visible; both gateway-callback steps hide it.
        v.findViewById(R.id.donation_confirmation_btnHowTo).setOnClickListener(b -> startActivity(new Intent(getActivity(), ManualTransfer.class)));
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), DonationCheckConfirmationAct.class);
        // The whole Donation is forwarded, not just its order id as the callback steps do.
        intent.putExtra("donation", donation);
        startActivity(intent);
    }
}
