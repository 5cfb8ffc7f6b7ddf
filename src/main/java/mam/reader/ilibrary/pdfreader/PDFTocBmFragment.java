/*
 * Fragment that lists TocOrBm entries with their titles and one-based page numbers, showing either
 * the table of contents or the bookmarks depending on its "show_what" argument. The hosting
 * activity must implement PDFTocFragmentListener, since onAttach casts it. A tap on a row sends
 * that entry's zero-based page to the host, which returns it to the reader.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.TocOrBm;

public class PDFTocBmFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Flag values matched against the "show_what" argument; any value other than SHOW_TOC makes
     * the fragment read the "bms" list.
     */
    public static int SHOW_TOC=1;
    public static int SHOW_BOOKMARK=2;
    PDFTocFragmentListener listener;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row is read back through the adapter, so the page sent is the one shown at that
        // position.
        PDFTocFragmentAdapter adapter = (PDFTocFragmentAdapter) parent.getAdapter();
        TocOrBm item = adapter.getItem(position);
        listener.onItemClick(item.getPageNo());
    }

    public static  interface  PDFTocFragmentListener{
        void onItemClick(int pageNo);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that doesn't implement the listener makes this cast throw ClassCastException
        // at attach time.
        listener=(PDFTocFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.pdf_toc_bm_fragment,null);
        ListView lv= (ListView) view.findViewById(R.id.pdf_toc_bm_fragment_lv);
        PDFTocFragmentAdapter adapter=new PDFTocFragmentAdapter(getActivity(),R.layout.pdf_toc_bm_adapter);
        lv.setAdapter(adapter);
        ArrayList<TocOrBm>list=new ArrayList<>();
        Bundle args=getArguments();
        // A missing list key gives null, and adapter.addAll would then throw NullPointerException.
        list=args.getInt("show_what")==SHOW_TOC? args.getParcelableArrayList("tocs") : args.getParcelableArrayList("bms");
        adapter.addAll(list);
        adapter.notifyDataSetChanged();

        lv.setOnItemClickListener(this);
        return view;
    }

    class PDFTocFragmentAdapter extends ArrayAdapter<TocOrBm>{
        /**
         * One holder shared by the adapter; getView reassigns it from the row's tag on every call
         * before using it.
         */
        Holder holder;
        public PDFTocFragmentAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated and tagged; recycled rows reuse the TextViews stored in
            // their tag.
            if (convertView==null){
                convertView= LayoutInflater.from(getActivity()).inflate(R.layout.pdf_toc_bm_adapter,null);
                holder=new Holder();
                holder.tvTitle= (TextView) convertView.findViewById(R.id.pdf_toc_bm_adapter_tvTitle);
                holder.tvPage= (TextView) convertView.findViewById(R.id.pdf_toc_bm_adapter_tvPage);
                convertView.setTag(holder);
            }
            holder= (Holder) convertView.getTag();
            TocOrBm item=getItem(position);
            holder.tvTitle.setText(item.getTitle());
            // Pages are stored zero-based and shown one-based, so entry page 0 displays as "1".
            holder.tvPage.setText(String.valueOf(item.getPageNo()+1));

            return convertView;
        }
    }
    class Holder{
        TextView tvTitle,tvPage;
    }
}
