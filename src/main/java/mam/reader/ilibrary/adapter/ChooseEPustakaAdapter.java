/*
 * Binds each ELibrary to a row showing its logo, name, available copy count and a member marker,
 * and reports the picked library to the hosting Activity. The constructor casts the context to an
 * Activity to reach the shared AksaramayaApp, which supplies logging, the image loader and display
 * options. The click listener is taken from the context only when the row layout is
 * choose_library_adapter, so that layout needs a host implementing ChooseEPustakaAdapterListener.
 * Both the whole row and the optional next button call onNext with the row's item.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.view.MocoTextView;

public class ChooseEPustakaAdapter extends ArrayAdapter<ELibrary> implements View.OnClickListener {
	private AksaramayaApp app;
	private Context mContext;
	private int mResource;
	/**
	 * Shared by every getView call; it only holds the tag of the row currently being bound.
	 */
	private Holder holder;
	ChooseEPustakaAdapterListener listener;
	/**
	 * Callback fired when a row or its next button is tapped, carrying that row's library.
	 */
	public interface ChooseEPustakaAdapterListener{
		public void onNext(ELibrary elibrary);
	}

	public ChooseEPustakaAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
		app = (AksaramayaApp) ((Activity)context).getApplication();
		mResource = resource;
		// For any other layout the listener stays null.
		if (resource == R.layout.choose_library_adapter) {
			listener = (ChooseEPustakaAdapterListener) context;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered; the holder kept in its tag
		// spares later findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mResource, null);
			holder = new Holder();
			holder.ivCover = (ImageView) convertView.findViewById(R.id.epustaka_adapter_ivCover);
			holder.tvBooks = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_total_books);
			holder.tvName = (MocoTextView) convertView.findViewById(R.id.epustaka_adapter_tvName);
			holder.ibNext = (ImageButton) convertView.findViewById(R.id.epustaka_adapter_ibNext);
			holder.vHasMember = convertView.findViewById(R.id.choose_library_adapter_vhasMember);
			convertView.setTag(holder);
		}
		holder = (Holder) convertView.getTag();
		final ELibrary eLibrary = getItem(position);
		app.log(this, eLibrary == null ? "EIB NULL" : "ELIB NOT NULL");
		app.log(this, eLibrary.getLibrary() == null ? "LIB NULL" : "LIB NOT NULL");
		app.log(this, eLibrary.getLibrary().getLogo() == null ? "LOGO NULL" : "LOg NOT NULL");
		// The logo is loaded only when its URL ends in .jpg, .png or .jpeg. Otherwise the image
		// view is reset so a recycled row does not keep the image of the item that used it last.
		if (eLibrary.getLibrary().getLogo() != null
				&& (eLibrary.getLibrary().getLogo().endsWith(".jpg")
				|| eLibrary.getLibrary().getLogo().endsWith(".png")
				|| eLibrary.getLibrary().getLogo().endsWith(".jpeg")))
			app.getUniversalImageLoader().displayImage(eLibrary.getLibrary().getLogo(), holder.ivCover,
					app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
		else
			app.getUniversalImageLoader().displayImage(null, holder.ivCover,
					app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
		holder.tvName.setText(eLibrary.getLibrary().getName());
		// With a positive count the text joins the available string, the count and the books
		// string with spaces, e.g. 3 gives available, 3, books; at zero or below the out-of-stock
		// string is shown instead.
		if (eLibrary.getLibrary().getAvailableCopy() > 0) {
			holder.tvBooks.setVisibility(View.VISIBLE);
			holder.tvBooks.setText(mContext.getResources().getString(R.string.available) + " " + eLibrary.getLibrary().getAvailableCopy() + " " + mContext.getResources().getString(R.string.books));
		} else {
			holder.tvBooks.setText(mContext.getResources().getString(R.string.book_stock_run_out));
		}
		if (holder.ibNext != null)
			holder.ibNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onNext(eLibrary);
				}
			});
		// The member marker is set on each bind so a recycled row does not keep the previous
		// item's visibility.
		holder.vHasMember.setVisibility(eLibrary.getLibrary().isMember() ? View.VISIBLE : View.GONE);
		// A new listener is attached on each bind so a tap refers to this position's item, not the
		// one the recycled view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onNext(eLibrary);
			}
		});
		return convertView;
	}

	@Override
	public void onClick(View view) {

	}

	class Holder {
		ImageView ivCover;
		MocoTextView tvBooks;
		MocoTextView tvName;
		ImageButton ibNext;
		View vHasMember;
	}
}
