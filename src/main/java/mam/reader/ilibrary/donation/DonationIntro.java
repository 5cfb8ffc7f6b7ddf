/*
 * Shows a one-time, one-button explanation dialog about book donations.
 */
package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Explains the book donation once, before the first donation.
 */
public class DonationIntro extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Donasi Buku")
                .setMessage("Pilih jumlah salinan dan e-pustaka tujuan, masukkan ke kotak donasi, lalu pesan dan bayar donasi Anda. "
                        + "Setelah pembayaran diverifikasi, buku masuk ke koleksi e-pustaka tujuan.")
                .setPositiveButton("Mengerti", null)
                .create();
    }
}
