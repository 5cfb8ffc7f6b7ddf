/*
 * Shows a list of strings in simple_text_grey_2 rows, colouring the row at the chosen position
 * with base_color and every other row with deactive.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoTextView;

public class SimpleAdapterWithHighlight extends ArrayAdapter<String> {
	int textId;
	Holder holder;
	/**
	 * With -1 no position matches, so no row is highlighted until setSelected is called.
	 */
	int pos = -1;
	ArrayList<String> items;

	public SimpleAdapterWithHighlight(Context context, int resource,  int textId, ArrayList<String> items) {
		super(context, resource);
		this.textId = textId;
		this.items = items;
		addAll(items);
	}

	/**
	 * Only stores the position; the caller must call notifyDataSetChanged for the colours to
	 * change.
	 */
	public void setSelected(int pos){
		this.pos = pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// This layout is used for every row; the resource given to the constructor is only
			// passed to the superclass.
			convertView = inflater.inflate(R.layout.simple_text_grey_2, null);

			holder = new Holder();
			holder.tv = (MocoTextView)convertView.findViewById(textId);

			convertView.setTag(holder);
		}

		holder = (Holder)convertView.getTag();
		// The text comes from the list given to the constructor, while the row count comes from
		// what addAll put into the adapter.
		String string = items.get(position);

		holder.tv.setText(string);

		if (position == pos){
			holder.tv.setTextColor(getContext().getResources().getColor(R.color.base_color));
		} else {
			holder.tv.setTextColor(getContext().getResources().getColor(R.color.deactive));
		}

		return convertView;
	}

	class Holder{
		MocoTextView tv;
	}

}
