/*
 * Shows a list of bookmarks passed in through the fragment arguments and reports the one the user
 * taps to the hosting activity. The host must implement BookmarkFragmentListener, because onAttach
 * casts it to that type. onCreateView reads the "bookmarks" parcelable list and binds it to an
 * inner adapter that fills a title and page row for each entry. onItemClick then maps the tapped
 * row position back into that same list.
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.view.MocoTextView;

public class BookmarkFragment extends Fragment implements AdapterView.OnItemClickListener{
	View layout;
	BookmarkFragmentListener listener;
	ArrayList<Bookmark> bookmarks;
	ListView lv;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement
		// BookmarkFragmentListener.
		listener = (BookmarkFragmentListener)activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.bookmark_fragment, null);
		lv = (ListView)layout.findViewById(R.id.bookmark_fragment_lv);
		// Requires arguments holding a "bookmarks" list; without arguments, getArguments() returns
		// null and this line throws.
		bookmarks = getArguments().getParcelableArrayList("bookmarks");
		String[] s = new String[bookmarks.size()];
		int position = 0;
		for (Bookmark b : bookmarks) {
			s[position] = b.getCaption() + b.getPage();
			position += 1;
		}
		
		// The adapter gets the same list instance that onItemClick indexes, so row positions line
		// up with bookmarks entries.
		BookmarkAdapter adapter = new BookmarkAdapter(getActivity(), R.layout.bookmark_adapter, bookmarks);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		return layout;
	}
	
	class BookmarkAdapter extends ArrayAdapter<Bookmark> {
		ArrayList<Bookmark> bookmarks;
		Context context;
		Holder holder;
		public BookmarkAdapter(Context context, int resource, ArrayList<Bookmark> bookmarks) {
			super(context, resource, bookmarks);
			this.context = context;
			this.bookmarks = bookmarks;
		}
		
		
		
		@Override
		public int getCount() {
			// Counts the adapter's own reference to the list passed to the constructor.
			return bookmarks.size();
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when there is no recycled view; a recycled view already
			// carries its Holder in its tag.
			if (convertView == null) {
				LayoutInflater iF = LayoutInflater.from(context);
				convertView = iF.inflate(R.layout.bookmark_adapter, null);
				holder = new Holder();
				holder.tvTitle = (MocoTextView)convertView.findViewById(R.id.bookmark_adapter_title);
				holder.tvPage = (MocoTextView)convertView.findViewById(R.id.bookmark_adapter_page);
				convertView.setTag(holder);
			}
			
			// The shared holder field is reloaded from the tag on every call, so it always points
			// at the views of the row being bound.
			holder = (Holder)convertView.getTag();
			Bookmark b = bookmarks.get(position);
			holder.tvTitle.setText(b.getCaption());
			holder.tvPage.setText(String.valueOf(b.getPage()));
			
			// Padding values are raw pixels, not density-independent units.
			convertView.setPadding(8, 4, 8, 4);
			return convertView;
		}
		
		class Holder {
			MocoTextView tvTitle, tvPage;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// position comes from the ListView and indexes straight into bookmarks, which is the list
		// the adapter shows in the same order.
		listener.onBookmarkSelected(bookmarks.get(position));
	}

	public interface BookmarkFragmentListener {
		void onBookmarkSelected(Bookmark b);
	}
}
