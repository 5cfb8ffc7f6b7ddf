/*
 * Builds an alert dialog listing the bank accounts passed in the fragment arguments under
 * "bankAccounts". Each account is shown through a BankAccountAdapter.
 */
package mam.reader.ilibrary.donation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.donation.BankAccount;

public class BankAccountsDialog extends DialogFragment {

    ArrayList<BankAccount> accounts;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.bank_accounts_dialog, null);
        builder.setView(v);

        ListView lv = (ListView) v.findViewById(R.id.bank_account_dialog_lv);
        ArrayAdapter<BankAccount> adapter = new BankAccountAdapter(getActivity(), R.layout.account_destination_adapter);
        lv.setAdapter(adapter);
        // The list is read after the adapter is attached; rows appear as add is called below.
        accounts = getArguments().getParcelableArrayList("bankAccounts");

        // A missing or empty list leaves the dialog with an empty list view.
        if (accounts != null && accounts.size() > 0) {
            for (BankAccount account : accounts) {
                adapter.add(account);
            }
        }

        return builder.create();
    }
}
