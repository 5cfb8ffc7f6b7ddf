/*
 * Reads the order id and the virtual account number from the query of the host intent's data URI
 * and shows them in the shared confirmation layout. The relabelled detail button opens
 * DonationDetailActVirtual for that order; the how-to button is hidden.
 */
package mam.reader.ilibrary.donation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;

/**
 * Step four of the donation box, opened by the gateway callback for a virtual account: the
 * account number to pay into ("bankVacctNo") for the order ("referenceNo").
 */
public class DonationConfirmationVirtualFragment extends Fragment implements View.OnClickListener {

    String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values come from the same callback URI. If a parameter is missing, its text shows
        // "null".
        Uri uri = getActivity().getIntent().getData();
        orderId = uri.getQueryParameter("referenceNo");
        View v = inflater.inflate(R.layout.donation_confirmation, container, false);
        ((TextView) v.findViewById(R.id.donation_confirmation_tvOrderId)).setText("Order Id : " + orderId);
        ((TextView) v.findViewById(R.id.donation_confirmation_tvMessage)).setText("Nomor Virtual Account : "
                + uri.getQueryParameter("bankVacctNo")
                + "\nSelesaikan pembayaran ke nomor virtual account tersebut sebelum batas waktu. Status verifikasi ada di menu notifikasi pada tab konfirmasi.");
        Button btnDetail = (Button) v.findViewById(R.id.donation_confirmation_btnDetail);
        // The label adds "Panduan" (guide) because this button is the way into the virtual-account
        // detail screen.
        btnDetail.setText("Lihat Detail dan Panduan");
        btnDetail.setOnClickListener(this);
        v.findViewById(R.id.donation_confirmation_btnHowTo).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), DonationDetailActVirtual.class);
        intent.putExtra("Order_ID", orderId);
        // This passes the same extras as the credit step, "Order_ID" and "confirm", but opens the
        // virtual-account detail screen.
        intent.putExtra("confirm", "confirm");
        startActivity(intent);
    }
}
