/*
 * Renders each bank account in a list as three text fields: bank name with a "REK " prefix,
 * account number and branch. Row views are recycled through the holder kept in each row view's
 * tag.
 */
package mam.reader.ilibrary.donation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.donation.BankAccount;
import mam.reader.ilibrary.view.MocoTextView;

public class BankAccountAdapter extends ArrayAdapter<BankAccount> {

    /**
     * The field is reassigned on every getView call, so it only ever holds the holder of the row
     * being bound.
     */
    Holder holder;

    public BankAccountAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and looks up the views only when the list supplies no recycled row.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_destination_adapter, null);
            holder.tvBankName = (MocoTextView) convertView.findViewById(R.id.account_destination_adapter_tvName);
            holder.tvNumber = (MocoTextView) convertView.findViewById(R.id.account_destination_adapter_tvNumber);
            holder.tvBankBranch = (MocoTextView) convertView.findViewById(R.id.account_destination_adapter_tvBranch);
            convertView.setTag(holder);
        }

        // Reading the tag again gives a recycled row its own holder rather than the one most
        // recently created.
        holder = (Holder) convertView.getTag();
        BankAccount account = getItem(position);

        holder.tvBankName.setText("REK " + account.getBankName());
        holder.tvNumber.setText(account.getAccountNumber());
        holder.tvBankBranch.setText(account.getBankBranch());

        return convertView;
    }

    class Holder {

        MocoTextView tvBankName, tvNumber, tvBankBranch;
    }
}
