/*
 * Shows the donation box tab: the total cost, a list of the donated books and a spinner of payment
 * methods. All of these are read from the Donation passed in the "donation" argument. Pressing the
 * order button hands the donation and the chosen payment method to the host through
 * DonationBoxFragmentListener.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationPaymentMethod;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationBoxFragment extends Fragment implements View.OnClickListener {
    AksaramayaApp app;

    Donation donation;
    DonationBoxFragmentListener listener;

    ListView lvBooks;
    MocoTextView tvTotalDonation;
    Spinner spinPayment;
    MocoButton btnOrder;

    DonationBookAdapter adapter;

    public interface DonationBoxFragmentListener {
        void onOrderDonation(Donation donation, DonationPaymentMethod payment);
    }

    /**
     * The host must be an Activity that implements DonationBoxFragmentListener and whose
     * application is AksaramayaApp; otherwise these casts throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.app = (AksaramayaApp) ((Activity) context).getApplication();
        this.listener = (DonationBoxFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        donation = getArguments().getParcelable("donation");

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.donation_box_fragment, null);

        lvBooks = (ListView) v.findViewById(R.id.donation_box_fragment_lvBooks);
        View listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.donation_box_fragment_header, null);
        lvBooks.addHeaderView(listHeader);
        tvTotalDonation = (MocoTextView) v.findViewById(R.id.donation_box_fragment_tvTotal);
        spinPayment = (Spinner) v.findViewById(R.id.donation_box_fragment_spinPayment);
        btnOrder = (MocoButton) v.findViewById(R.id.donation_box_fragment_btnOrder);

        tvTotalDonation.setText(Rupiah.parse(donation.getTotalCost()));

        if (donation.getPayments() != null && donation.getPayments().size() > 0) {
            // Entry 0 is a prompt, so the payment names start at index 1. With two payment methods
            // the array has three entries, and spinner position 2 maps back to payments.get(1) in
            // onClick.
            String[] arr = new String[donation.getPayments().size() + 1];
            int counter = 1;
            arr[0] = "Pilih metode transaksi";
            for (DonationPaymentMethod temp : donation.getPayments()) {
                arr[counter] = temp.getName();
                counter++;
            }

            ArrayAdapter<String> paymentAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_text, R.id.simple_text_text, arr);
            spinPayment.setAdapter(paymentAdapter);
        }

        // The book adapter is built afresh each time the view is created, filled in the order the
        // donation lists its books; with no books the list gets no adapter.
        if (donation.getBooks() != null && donation.getBooks().size() > 0) {
            adapter = new DonationBookAdapter(getActivity(), R.layout.donation_book_adapter);
            for (DonationBook temp : donation.getBooks())
                adapter.add(temp);

            lvBooks.setAdapter(adapter);
        }

        btnOrder.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == btnOrder) {
            // Position 0 is the prompt, and a spinner left without an adapter (no payment methods)
            // reports -1. Both cases ask the user to pick a method instead of ordering.
            if (spinPayment.getSelectedItemPosition() <= 0) {
                app.shortToast("Anda belum memilih metode transaksi");
            } else {
                // first spinner entry is the prompt, so shift by one
                listener.onOrderDonation(donation, donation.getPayments().get(spinPayment.getSelectedItemPosition() - 1));
            }
        }
    }
}
