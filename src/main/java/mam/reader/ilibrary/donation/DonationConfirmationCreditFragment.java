/*
 * Reads the order id from the data URI of the host activity's intent and displays it with a
 * processing message. The shared confirmation layout's detail button opens DonationDetailAct for
 * that order; the how-to button is hidden.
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

/**
 * Step five of the donation box, opened by the gateway callback of any other method: the order
 * ("referenceNo") is waiting for the server's verification.
 */
public class DonationConfirmationCreditFragment extends Fragment implements View.OnClickListener {

    String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host intent must carry a data URI. If referenceNo is missing, orderId is null and
        // the text shows "Order Id : null".
        orderId = getActivity().getIntent().getData().getQueryParameter("referenceNo");
        View v = inflater.inflate(R.layout.donation_confirmation, container, false);
        ((TextView) v.findViewById(R.id.donation_confirmation_tvOrderId)).setText("Order Id : " + orderId);
        ((TextView) v.findViewById(R.id.donation_confirmation_tvMessage)).setText(
                "Pembayaran Anda sedang diproses. Status verifikasi ada di menu notifikasi pada tab konfirmasi.");
        v.findViewById(R.id.donation_confirmation_btnDetail).setOnClickListener(this);
        // The layout is shared with the manual-transfer step, where this button opens transfer
        // instructions. No such instructions apply here.
        v.findViewById(R.id.donation_confirmation_btnHowTo).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), DonationDetailAct.class);
        // The detail screen receives the order id as "Order_ID" together with the "confirm" flag.
        intent.putExtra("Order_ID", orderId);
        intent.putExtra("confirm", "confirm");
        startActivity(intent);
    }
}
