/*
 * Binds ELibrary items to rows showing logo, name, book, copy and member statistics, a share
 * button and a selection highlight, and asks the host for more data when the last row is shown.
 * The constructor casts the context to an Activity for the AksaramayaApp and to
 * EpustakaAdapterListener, so the host must be both. Most row views are optional: when a layout
 * lacks one, getView skips it. toggleSelected and getSelectedLibrary keep and read a single
 * selected item through each ELibrary's selected flag, and the row background follows that flag.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.Point;
import mam.reader.ilibrary.view.MocoTextView;

public class EPustakaAdapter extends ArrayAdapter<ELibrary> implements View.OnClickListener {
	private AksaramayaApp app;
	private Context mContext;
	private int mResource;
	private EPustakaAdapter.Holder holder;
	EpustakaAdapterListener listener;

	public interface EpustakaAdapterListener{
		public void onLastEpustaka();
	}

	public EPustakaAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
		app = (AksaramayaApp) ((Activity)context).getApplication();
		mResource = resource;
		listener = (EpustakaAdapterListener) context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			holder = new EPustakaAdapter.Holder();
			holder.ivCover = (ImageView) convertView.findViewById(R.id.epustaka_adapter_ivCover);
			holder.tvBooks = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_total_books);
			holder.tvName = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_tvName);
			holder.tvMembers = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_total_members);
			holder.btnMore = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_btnMore);
			holder.tvJoin = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_tvJoin);
			holder.tvBookCount = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_tvBooks);
			holder.tvCopies = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_tvCopies);
			convertView.setTag(holder);
		}
		holder = (EPustakaAdapter.Holder) convertView.getTag();
		ELibrary elib = getItem(position);
		app.getUniversalImageLoader().displayImage(elib.getLibrary().getLogo(), holder.ivCover, app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO),
				app.getFirstAnimationDisplay());
		// The regex strips leading whitespace, so a name of "  City" shows as "City".
		holder.tvName.setText(elib.getLibrary().getName().replaceFirst("^\\s*", ""));
		if (holder.tvBookCount != null)
		holder.tvBookCount.setText(elib.getStatistic().getTotalBooks()+" "+mContext.getResources().getString(R.string.books));
		// Copy and member counts above 1000 go through Point.parse with a k suffix; counts up to
		// 1000 print as they are, each followed by its copy or member string, the two parts joined
		// by a comma.
		if (holder.tvCopies != null)
		holder.tvCopies.setText((elib.getStatistic().getTotalCopies()>1000? Point.parse(elib.getStatistic().getTotalCopies())+"k":elib.getStatistic().getTotalCopies())+" "+mContext.getResources().getString(com.folioreader.R.string.copy)+", "+
				(elib.getStatistic().getTotalMembers()>1000? Point.parse(elib.getStatistic().getTotalMembers())+"k":elib.getStatistic().getTotalMembers())+" "+mContext.getResources().getString(R.string.member));
		if (holder.tvBooks != null)
			holder.tvBooks.setText(String.valueOf(elib.getStatistic().getTotalBooks()) + " " + mContext.getResources().getString(R.string.collection)
				+ ".");
		if (holder.tvMembers != null) {
			if (elib.getStatistic() != null)
				holder.tvMembers.setText(String.valueOf(elib.getStatistic().getTotalMembers()) + " " + mContext.getResources().getString(R.string.member) + ".");
			else holder.tvMembers.setText("");
		}
		if (holder.btnMore != null) {
			// The share button is made non-focusable so that, inside a ListView row, it does not
			// take focus from the row itself.
			holder.btnMore.setFocusable(false);
			holder.btnMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is looked up by position when tapped, so the event and the share
					// use whatever item sits at that position then.
					app.reportEvent("Book", "Share", getItem(position)
							.getLibrary().getName(), 0L);
					app.shareLinkOrText(
							(Activity) getContext(),
							getItem(position).getLibrary().getUrlProfile(),
							getItem(position).getLibrary().getName());
				}
			});
		}
		if (elib.isSelected())
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.blue));
		else
		convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));

		// Fires only when the last row is bound and the list holds at least PER_PAGE items, so a
		// first page shorter than PER_PAGE never asks for more; it fires again each time that last
		// row is rebound.
		if (position + 1 == getCount()
				&& getCount() >= app.PER_PAGE)
			listener.onLastEpustaka();
		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	class Holder {
		ImageView ivCover;
		MocoTextView tvBooks;
		MocoTextView tvMembers;
		MocoTextView tvName;
		MocoTextView btnMore;
		MocoTextView tvJoin;
		MocoTextView tvBookCount;
		MocoTextView tvCopies;
	}

	/**
	 * Flips the flag at pos and clears every other one, so at most one item ends selected and a
	 * second call on the same pos deselects it; notifyDataSetChanged redraws the row backgrounds.
	 */
	public void toggleSelected(int pos){
		getItem(pos).setSelected(!getItem(pos).isSelected());
		for (int i=0; i<getCount(); i++)
			if (i!=pos)
				getItem(i).setSelected(false);
		notifyDataSetChanged();
	}

	/**
	 * Scans from the top and returns the first selected item, or null when none is selected.
	 */
	public ELibrary getSelectedLibrary(){
		for (int i=0; i<getCount(); i++)
			if (getItem(i).isSelected())
				return getItem(i);
		return null;
	}
}
