/*
 * Shows a book's chapters as a tappable list and reports the tapped chapter to the host activity.
 * The chapters come from the "chapters" argument. The inner adapter draws each one as a title plus
 * a page, indenting those below level one, and a tap maps the row position straight back into the
 * same list.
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
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.view.MocoTextView;

public class TOCFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	View layout;
	ListView lv;
	ArrayList<Chapter> chapters;
	TOCFragmentListener listener;
	
	public TOCFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement TOCFragmentListener, otherwise this cast throws
		// ClassCastException when the fragment attaches.
		listener = (TOCFragmentListener) activity;
		AksaramayaApp app = (AksaramayaApp)activity.getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		layout = inflater.inflate(R.layout.toc_fragment, null);
		
		lv = (ListView)layout.findViewById(R.id.toc_fragment_lv);
		
		// Requires the "chapters" argument. The same list backs the adapter, so a row position is
		// also an index into chapters.
		chapters = getArguments().getParcelableArrayList("chapters");
		String[] values = new String[chapters.size()];
		int count = 0;
		
		for (Chapter chapter : chapters) {
			values[count]= chapter.getTitle() + " ... "+chapter.getPage();
			count++;
		}
		
		TOCAdapter adapter = new TOCAdapter(getActivity(), R.layout.toc_adapter, chapters);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		return layout;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes chapters directly: tapping the third row sends chapters.get(2).
		listener.onChapterSelected(chapters.get(position));		
	}

	public interface TOCFragmentListener{
		public void onChapterSelected(Chapter chapter);
	}

	/**
	 * Recycles row views through a Holder kept in the view's tag, so the two text-view lookups
	 * happen only when a row is first inflated.
	 */
	class TOCAdapter extends ArrayAdapter<Chapter>{
		
		Context context;
		ArrayList<Chapter> chapters;
		Holder holder;
		
		public TOCAdapter(Context context, int resource,
				ArrayList<Chapter> objects) {
			super(context, resource, objects);
			this.context = context;
			this.chapters = objects;
		}
		
		@Override
		public int getCount() {
			return chapters.size();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v==null){
				v = LayoutInflater.from(context).inflate(R.layout.toc_adapter, null);
				holder = new Holder();
				holder.tvTitle = (MocoTextView)v.findViewById(R.id.toc_adapter_title);
		        holder.tvPage = (MocoTextView)v.findViewById(R.id.toc_adapter_page);
				v.setTag(holder);
			}
			
			holder = (Holder)v.getTag();
			Chapter chapter = chapters.get(position);
			holder.tvTitle.setText(chapter.getTitle());
			holder.tvPage.setText(String.valueOf(chapter.getPage()));
			
			// indent nested chapters to show the structure of the content
			if(chapter.getLevel()>1){
				v.setPadding(24, 4, 8	, 4);
			}
			else{
				// Resetting the padding here matters because a recycled row may still carry the
				// 24-pixel indent from a nested chapter it showed earlier. The values are raw
				// pixels.
				v.setPadding(8, 4, 8	, 4);
			}
			return v;
		}
		
		class Holder{
	        MocoTextView tvTitle, tvPage;
	    }
		
	}

}
