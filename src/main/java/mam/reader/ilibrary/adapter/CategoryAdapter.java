/*
 * Shows Category entries as rows of the category_adapter layout, caching the name and check views
 * in a Holder kept as the row's tag, and colours each name with base_color when the category is
 * active, black otherwise.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.view.MocoTextView;

public class CategoryAdapter extends ArrayAdapter<Category> {
	
	Holder holder;

	public CategoryAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and looks up views only when no recycled row is passed; recycled rows reuse the
		// tagged holder.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_adapter, null);
			holder.tvCategoryName = (MocoTextView) convertView.findViewById(R.id.category_adapter_name);
			holder.ivChecked = (ImageView) convertView.findViewById(R.id.category_adapter_ivChecked);
			convertView.setTag(holder);
		}
		
		holder = (Holder) convertView.getTag();
		final Category item = getItem(position);
		holder.tvCategoryName.setText(item.getName());
		// The colour is set in both branches, so a recycled row never keeps a previous category's
		// colour.
		if (item.getActive()) {
			holder.tvCategoryName.setTextColor(getContext().getResources().getColor(R.color.base_color));
		} else {
			holder.tvCategoryName.setTextColor(getContext().getResources().getColor(R.color.black));
		}
		
		return convertView;
	}
	
	class Holder {
		MocoTextView tvCategoryName;
		ImageView ivChecked;
	}

}
