/*
 * Renders DonationBook rows in whichever layout resource it is given. getView inflates that layout
 * once per recycled row, caches its view lookups in a Holder kept as the row's tag, and fills only
 * the views the layout actually contains. The copy-line text and the listener both depend on
 * whether the layout is donation_book_adapter. In that layout the edit and delete buttons hand the
 * row's DonationBook to the hosting context through DonationBookAdapterListener.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationBookAdapter extends ArrayAdapter<DonationBook> {
    /**
     * Layout resource used both to inflate rows and to pick the copy-line format.
     */
    int res ;
    AksaramayaApp app;
    Holder holder;
    DonationBookAdapterListener listener;

    /**
     * The context is cast to Activity to reach the app object, and for the donation_book_adapter
     * layout it must also implement DonationBookAdapterListener. For any other layout listener
     * stays null.
     */
    public DonationBookAdapter(Context context, int resource){
        super(context, resource);
        app = (AksaramayaApp)((Activity) context).getApplication();
        res = resource;
        if(res == R.layout.donation_book_adapter){
            listener = (DonationBookAdapterListener)context;
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent){
        View row = convertView;

        // Inflating and looking up views happens only for a new row; a recycled row brings its
        // Holder back through the tag.
        if(row == null){

            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(res, null);

            holder = new Holder();
            holder.ivCover = (ImageView)row.findViewById(R.id.donation_book_adapterivCover);
            holder.tvTitle = (MocoTextView)row.findViewById(R.id.donation_book_adapter_tvBookTitle);
            holder.tvAuthor = (MocoTextView) row.findViewById(R.id.donation_book_adapter_tvAuthor);
            holder.tvCopyQty = (MocoTextView) row.findViewById(R.id.donation_book_adapter_tvCopyQty);
            holder.tvTotal = (MocoTextView) row.findViewById(R.id.donation_book_adapter_tvTotal);
            holder.tvToEpustaka = (MocoTextView) row.findViewById(R.id.donation_book_adapter_tvToEpustaka);
            holder.btnEdit = (MocoButton) row.findViewById(R.id.donation_book_adapter_btnEdit);
            holder.btnDelete = (MocoButton) row.findViewById(R.id.donation_book_adapter_btnDelete);

            row.setTag(holder);
        }

        holder = (Holder)row.getTag();
        final DonationBook dBook = getItem(pos);

        // Each optional view is null-checked so lighter layouts can omit it and still bind.
        if(holder.ivCover != null) {
            app.getUniversalImageLoader().displayImage(dBook.getCover(), holder.ivCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
        }
        holder.tvTitle.setText(dBook.getTitle());
        if(holder.tvAuthor != null) {
            holder.tvAuthor.setText(dBook.getAuthors());
        }

        if(holder.tvCopyQty != null) {
            if(res == R.layout.donation_book_adapter){
                // E.g. qty 2 and price 15000 give "2 Copy x 15000 = ", followed in tvTotal by
                // Rupiah.parse(30000); other layouts drop the trailing "= ".
                holder.tvCopyQty.setText(dBook.getQty() + " Copy x " + dBook.getPrice() + " = ");
            }else {
                holder.tvCopyQty.setText(dBook.getQty() + " Copy x " + dBook.getPrice());
            }
        }
        if(holder.tvTotal != null) {
            holder.tvTotal.setText(Rupiah.parse(dBook.getQty() * dBook.getPrice()));
        }
        if(holder.tvToEpustaka != null) {
            holder.tvToEpustaka.setText("To " + dBook.getToEpustaka());
        }
        if(holder.btnEdit != null) {
            // Click listeners are set again on every bind so a recycled row reports the item it
            // now shows, not the one it was created for.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEdit(dBook);
                }
            });
        }
        if(holder.btnDelete != null) {
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(dBook);
                }
            });
        }


        return row;
    }

    /**
     * Cached child views of one row; any field stays null when the layout lacks that view.
     */
    class Holder{
        ImageView ivCover;
        MocoTextView tvTitle, tvAuthor, tvCopyQty,tvTotal,tvToEpustaka;
        MocoButton btnEdit, btnDelete;
    }

    /**
     * Implemented by the hosting activity to act on a row's edit or delete button.
     */
    public interface DonationBookAdapterListener{
        void onEdit(DonationBook db);
        void onDelete(DonationBook db);
    }
}
