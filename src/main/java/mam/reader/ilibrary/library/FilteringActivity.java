/*
 * Activity that lets the user pick search filters and hands them back to the caller as a
 * query-string fragment. An int extra chooses the mode: the collection tabs (category, publisher,
 * author, year) or the library tabs (library category, area). Tapping a tab row calls setActive,
 * which highlights that row and then either fills the year spinners locally or fetches a JSON
 * listing with Volley into FilterAdapter. Each item click copies the checked ids into a per-tab
 * list. These lists outlive tab switches, so a reloaded listing re-checks its rows through
 * isSelected. apply turns the lists and the chosen year into parameters and finishes with
 * RESULT_OK.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.FilterKey;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilteringActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	
	View vFilterCollections, vCategory, vPublisher, vAuthor, vYear;
	View vFilterLibraries, vLibCategory, vArea;
	/**
	 * Tab index shared by listings, viewIds, textIds and ivIds: 0 category, 1 publisher, 2 author,
	 * 3 year, 4 library category, 5 area.
	 */
	int activeFilter;
	View panelYear;
	ListView lv;
	Spinner spinYearFrom;
	Spinner spinYearTo;
	AksaramayaApp app;
	/**
	 * Years are kept as the spinner strings; null means no year has been chosen yet.
	 */
	String selectedYearFrom, selectedYearTo;
	
	FilterAdapter adapter;
	
	/**
	 * Checked ids per tab. Each stays null until the first item click in its tab and is rebuilt on
	 * every click.
	 */
	List<Integer> selectedCategoryIds;
	List<Integer> selectedPublisherIds;
	List<Integer> selectedLibCategoryIds;
	
	/**
	 * These field names are sent as the field= parameter and also serve as the Volley request
	 * tags.
	 */
	static String LIST_CATEGORY = "category";
	static String LIST_PUBLISHER = "publisher";
	static String LIST_YEAR = "date_from";
	static String LIST_AUTHOR = "";
	static String LIST_LIBRARY_CATEGORY = "libraries_category";
	/**
	 * Indexed by tab position. An empty entry makes setActive skip the fetch for that tab.
	 */
	String[] listings = {LIST_CATEGORY, LIST_PUBLISHER, LIST_AUTHOR, LIST_YEAR, LIST_LIBRARY_CATEGORY,
			LIST_YEAR};
	
	/**
	 * These values equal the tab positions used to index the arrays.
	 */
	static int ACTIVE_BOOK_CATEGORY = 0;
	static int ACTIVE_PUBLISHER = 1;
	static int ACTIVE_LIBRARY_CATEGORY = 4;
	
	MocoTextView tvTitle;
	
	/**
	 * viewIds, textIds and ivIds are parallel, so index i in each refers to the same tab row.
	 */
	int[] viewIds = {R.id.filtering_activity_vCategory, 
			R.id.filtering_activity_vPublisher, 
			R.id.filtering_activity_vAuthor, 
			R.id.filtering_activity_vYear, 
			R.id.filtering_activity_vLibCategory, 
			R.id.filtering_activity_vArea};
	
	int[] textIds = {R.id.filtering_activity_tvCategory, 
			R.id.filtering_activity_tvPublisher, 
			R.id.filtering_activity_tvAuthor, 
			R.id.filtering_activity_tvYear,
			R.id.filtering_activity_tvLibCategory, 
			R.id.filtering_activity_tvArea};
	
	int[] ivIds = {R.id.filtering_activity_ivCategory, 
			R.id.filtering_activity_ivPublisher, 
			R.id.filtering_activity_ivAuthor, 
			R.id.filtering_activity_ivYear,
			R.id.filtering_activity_ivLibCategory, 
			R.id.filtering_activity_ivArea};
	
	/**
	 * Read from the launching intent and returned unchanged in the result.
	 */
	int filterWhat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filtering_activity);
		app = (AksaramayaApp)getApplication();
		
		tvTitle = (MocoTextView)findViewById(R.id.filtering_activity_tvTitle);
		vFilterCollections = findViewById(R.id.filtering_activity_filterCollections);
		vCategory = findViewById(R.id.filtering_activity_vCategory);
		vPublisher = findViewById(R.id.filtering_activity_vPublisher);
		vAuthor = findViewById(R.id.filtering_activity_vAuthor);
		vYear = findViewById(R.id.filtering_activity_vYear);
		
		vFilterLibraries = findViewById(R.id.filtering_activity_filterLibraries);
		vLibCategory = findViewById(R.id.filtering_activity_vLibCategory);
		vArea= findViewById(R.id.filtering_activity_vArea);
		
		lv = (ListView)findViewById(R.id.filtering_activity_lvChoice);
		
		panelYear = findViewById(R.id.filtering_activity_vYearPanel);
		spinYearFrom = (Spinner)findViewById(R.id.filtering_activity_spinYearFrom);
		spinYearTo = (Spinner)findViewById(R.id.filtering_activity_spinYearTo);
		
		// Falls back to 0 when the extra is absent.
		filterWhat = getIntent().getIntExtra(SearchActivity.ARGS_FILTER_WHAT, 0);
		getIntent().getStringExtra(SearchActivity.ARGS_QUERY);
		
		// Collection mode hides the library panel and opens tab 0. Any other value hides the
		// collection panel and opens library-category tab 4.
		if(filterWhat == SearchActivity.SEARCH_COLLECTION){
			activeFilter = ACTIVE_BOOK_CATEGORY;
			tvTitle.setText(getString(R.string.filter));
			vFilterLibraries.setVisibility(View.GONE);
			setActive(0);
		}else{
			activeFilter = ACTIVE_LIBRARY_CATEGORY;
			tvTitle.setText(getString(R.string.filter_epustaka)); //kita klo buka tab epustaka
			vFilterCollections.setVisibility(View.GONE);
			setActive(4);
		}
	}
	
	/**
	 * Clears the current adapter first, so the previous tab's rows do not stay visible while a new
	 * request is pending. position must lie within 0..5.
	 */
	void setActive(int position){
		if(adapter != null)
			adapter.clear();

		activeFilter = position;
		
		// Every row is reset to the default colours, icons hidden, before the chosen row is
		// highlighted.
		for(int i=0;i<viewIds.length;i++){
			findViewById(viewIds[i]).setBackgroundColor(getResources().getColor(R.color.background));
		}
		findViewById(viewIds[position]).setBackgroundColor(getResources().getColor(R.color.white));
		
		for(int i=0;i<textIds.length;i++){
			((MocoTextView)findViewById(textIds[i])).setTextColor(getResources().getColor(R.color.text_black));
		}
		((MocoTextView)findViewById(textIds[position])).setTextColor(getResources().getColor(R.color.blue));
		
		for(int i=0;i<ivIds.length;i++){
			((ImageView)findViewById(ivIds[i])).setVisibility(View.INVISIBLE);
		}
		((ImageView)findViewById(ivIds[position])).setVisibility(View.VISIBLE);
		
		// The year tab uses the spinner panel instead of the list.
		if(position == 3){
			lv.setVisibility(View.GONE);
			panelYear.setVisibility(View.VISIBLE);
		}else{
			lv.setVisibility(View.VISIBLE);
			panelYear.setVisibility(View.GONE);
		}
		
		// Fetches only when the tab has a non-empty field name.
		if(listings[position].length() > 0)
			getListing();
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * Layout click handler. The clicked view's id is matched against viewIds; an id not in the
	 * array is ignored.
	 */
	public void editFilter(View v){
		for(int i=0;i<viewIds.length;i++){
			app.log(this, "SAMA ? "+(v.getId() == viewIds[i]));
			if(v.getId() == viewIds[i]){
				setActive(i);
				break;
			}
		}
	}
	
	/**
	 * Base URL comes from a system property with a localhost fallback. For example, activeFilter 1
	 * appends field=publisher.
	 */
	String getListingUrl(){
		return System.getProperty("search.listing.url", "http://localhost:8080/listing")+"?app=YOUR_APP_ID&field="+listings[activeFilter];
	}
	
	public void getListing(){
		// Cancels pending requests of every tab, so a late response cannot overwrite the adapter
		// of the tab now shown.
		cancelOtherRequest();
		app.log(this, "ACTIVE FILTER "+activeFilter);
		// The year tab is built locally with no network call.
		if(activeFilter == 3){
			int yNow = Calendar.getInstance().get(Calendar.YEAR);
			ArrayAdapter<String> adapterSpinYearFrom = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
			spinYearFrom.setAdapter(adapterSpinYearFrom);
			spinYearFrom.setOnItemSelectedListener(this);
			int j=0;
			// Offers years 2000 through the current year. j tracks each year's position so a
			// stored "from" year is reselected; "2005" sits at position 5.
			for(int i=2000;i<=yNow;i++){
				adapterSpinYearFrom.add(i+"");
				
				if(selectedYearFrom != null)
				if((i+"").equalsIgnoreCase(selectedYearFrom))
					spinYearFrom.setSelection(j);

				j++;
			}
			
			ArrayAdapter<String> adapterSpinYearTo = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
			spinYearTo.setAdapter(adapterSpinYearTo);
			spinYearTo.setOnItemSelectedListener(this);
			int k = 0;
			int start = 2000;
			
			// The "to" list starts at the chosen "from" year, so with "2010" chosen, position 0 is
			// "2010".
			if(selectedYearFrom != null)
				start = Integer.parseInt(selectedYearFrom);
			for(int i=start;i<=yNow;i++){
				adapterSpinYearTo.add(i+"");
				if(selectedYearTo != null){
					if((i+"").equalsIgnoreCase(selectedYearTo))
						spinYearTo.setSelection(k);
				}
				k++;
			}
			
		}else{
			// Expects a "data" array. An empty array leaves the list as setActive cleared it.
			Response.Listener<JSONObject> rb = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
						JSONArray data = response.getJSONArray("data");
						app.log(this, "DATA "+response.toString());
						if(data.length() > 0){
							adapter = new FilterAdapter(FilteringActivity.this, R.layout.filter_item);
							for(int i=0;i<data.length();i++){
								app.log(this, data.getJSONObject(i).toString());
								// activeFilter is read when the response arrives. Cancelling the
								// other tags keeps it matching the tab that made the request.
								FilterKey key = FilterKey.parse(data.getJSONObject(i), activeFilter);
								// Restores the checkmark from the saved id list of that tab.
								key.setSelected(isSelected(key.getId(), activeFilter));
								adapter.add(key);
							}
							lv.setAdapter(adapter);
							lv.setOnItemClickListener(FilteringActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener eb = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};

			// A null body makes Volley send this as a GET.
			JsonObjectRequest jor = new JsonObjectRequest(getListingUrl(), null, rb, eb);
			app.log(this, jor.getUrl());
			// The tag lets cancelOtherRequest drop this request when the tab changes.
			jor.setTag(listings[activeFilter]);
			app.getRequestQueue().add(jor);
		}
	}

	void cancelOtherRequest(){
		for(int i=0;i<listings.length;i++){
			app.getRequestQueue().cancelAll(listings[i]);
		}
	}
	
	/**
	 * Toggles the row, then rebuilds the current tab's id list from all adapter rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleSelected(position);
		getFilterIds(activeFilter);
	}
	
	/**
	 * Replaces the tab's list with a new one holding the ids of checked rows. Tabs 2, 3 and 5
	 * return with no list touched, and nothing happens when the adapter is null or empty. The
	 * parameter shadows the field.
	 */
	void getFilterIds(int activeFilter){
		if(adapter != null)
		if(adapter.getCount() > 0){
			if(activeFilter == ACTIVE_BOOK_CATEGORY)
				selectedCategoryIds = new ArrayList<Integer>();
			else if(activeFilter == ACTIVE_PUBLISHER){
				selectedPublisherIds = new ArrayList<Integer>();
			}
			else if(activeFilter == ACTIVE_LIBRARY_CATEGORY){
				selectedLibCategoryIds = new ArrayList<Integer>();
			}
			else
				return;

			for(int i=0;i<adapter.getCount();i++){
				FilterKey item = adapter.getItem(i);
				if(item.isSelected()){
					if(activeFilter == ACTIVE_BOOK_CATEGORY)
						selectedCategoryIds.add(item.getId());
					else if(activeFilter == ACTIVE_PUBLISHER)
						selectedPublisherIds.add(item.getId());
					else if(activeFilter == ACTIVE_LIBRARY_CATEGORY)
						selectedLibCategoryIds.add(item.getId());
				}
			}
		}
	}
	
	/**
	 * Returns whether the id is in the list for the given tab. A null or empty list falls through
	 * the later checks, none of which match that tab, so the result is false.
	 */
	boolean isSelected(int id, int activeFilter2){
		if(activeFilter2 == ACTIVE_BOOK_CATEGORY)
			if(selectedCategoryIds != null)
				if(selectedCategoryIds.size() != 0)
					return selectedCategoryIds.contains(id);
		if(activeFilter2 == ACTIVE_PUBLISHER)
			if(selectedPublisherIds != null)
				if(selectedPublisherIds.size() != 0)
					return selectedPublisherIds.contains(id);
		if(activeFilter2 == ACTIVE_LIBRARY_CATEGORY)
			if(selectedLibCategoryIds != null)
				if(selectedLibCategoryIds.size() != 0)
					return selectedLibCategoryIds.contains(id);
		
		return false;
	}
	
	/**
	 * Empties all id lists, unchecks the rows of the current adapter, forgets both years and moves
	 * both spinners to their first entry.
	 */
	public void reset(View v){
		if(selectedCategoryIds != null)
			selectedCategoryIds.clear();
		if(selectedPublisherIds != null)
			selectedPublisherIds.clear();
		if(selectedLibCategoryIds != null)
			selectedLibCategoryIds.clear();
		
		if(adapter != null)
		if(adapter.getCount() > 0){
			adapter.clearSelected();
		}
		selectedYearFrom = null;
		selectedYearTo = null;
		spinYearFrom.setSelection(0);
		spinYearTo.setSelection(0);
	}
	
	/**
	 * Each parameter begins with '&', and repeated keys carry multiple ids. For example,
	 * categories 3 and 7 with "from" 2010 give
	 * "&category_id=3&category_id=7&date_from=2010&date_to=" followed by the current year. The
	 * result is an empty string when nothing is chosen.
	 */
	public void apply(View v){
		app.log(this, "TES APPLY");
		String url = "";
		if(selectedCategoryIds != null)
		if(selectedCategoryIds.size() > 0){
			for(int i=0;i<selectedCategoryIds.size();i++){
				url += "&category_id="+selectedCategoryIds.get(i);
			}
		}

		// Library categories are sent under the same category_id key.
		if(selectedLibCategoryIds != null)
		if(selectedLibCategoryIds.size() > 0){
			for(int i=0;i<selectedLibCategoryIds.size();i++){
				url += "&category_id="+selectedLibCategoryIds.get(i);
			}
		}
		
		if(selectedPublisherIds != null)
		if(selectedPublisherIds.size() > 0){
			for(int i=0;i<selectedPublisherIds.size();i++){
				url += "&publisher_id="+selectedPublisherIds.get(i);
			}
		}

		// date_to is always the current year here, and is added only when a "from" year exists.
		if(selectedYearFrom != null)
			url += "&date_from="+selectedYearFrom+"&date_to="+Calendar.getInstance().get(Calendar.YEAR);
		
		// The caller receives filterWhat and the fragment under "url".
		Intent data = new Intent();
		data.putExtra(SearchActivity.BUNDLE_PARAM_SEARCH_WHAT, filterWhat);
		data.putExtra("url", url);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Shows each FilterKey as a row with a checkbox icon that reflects its selected state.
	 */
	class FilterAdapter extends ArrayAdapter<FilterKey>{
		Holder holder;
		int resource;
		public FilterAdapter(Context context, int resource) {
			super(context, resource);
			this.resource = resource;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup vg) {
			// Inflates only when no recycled view is given. The holder is stored as the view tag
			// so later calls skip the lookups.
			if(view == null){
				LayoutInflater li = LayoutInflater.from(FilteringActivity.this);
				view = li.inflate(resource, null);
				holder = new Holder();
				holder.ivIndicator = (ImageView)view.findViewById(R.id.filter_item_ivIndicator);
				holder.tvDesc = (MocoTextView)view.findViewById(R.id.filter_item_tvDesc);
				view.setTag(holder);
			}
			
			holder = (Holder)view.getTag();
			
			FilterKey item = getItem(position);
			if(item.isSelected())
				holder.ivIndicator.setImageResource(R.drawable.ic_chekbox);
			else
				holder.ivIndicator.setImageResource(R.drawable.ic_uncheckbox);

			holder.tvDesc.setText(item.getDesc());
			return view;
		}
		
		/**
		 * Changes the FilterKey in place, then notifies the list so the checkbox redraws.
		 */
		public void toggleSelected(int position){
			getItem(position).setSelected(!getItem(position).isSelected());
			this.notifyDataSetChanged();
		}
		
		/**
		 * Unchecks every row of this adapter only. The saved id lists are cleared separately in
		 * reset.
		 */
		public void clearSelected(){
			for(int i=0;i<getCount();i++){
				getItem(i).setSelected(false);
			}
			this.notifyDataSetChanged();
		}
		
		class Holder{
			MocoTextView tvDesc;
			ImageView ivIndicator;
		}
	}

	/**
	 * Both spinners share this listener and are told apart by parent id. Choosing a "from" year
	 * rebuilds the "to" list to start at that year and restores the previous "to" year when it is
	 * still offered.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.filtering_activity_spinYearFrom){
			this.selectedYearFrom = (String)parent.getItemAtPosition(position);
			app.log(this, selectedYearFrom);
			int yNow = Calendar.getInstance().get(Calendar.YEAR);
			int start = Integer.parseInt(selectedYearFrom);

			// the "to" list only offers years from the chosen start year onwards
			ArrayAdapter<String> adapterSpinYearTo = new ArrayAdapter<String>(this, R.layout.simple_text_large_base_color, R.id.simple_text_text);
			spinYearTo.setAdapter(adapterSpinYearTo);
			spinYearTo.setOnItemSelectedListener(this);
			int k = 0;
			
			for(int i=start;i<=yNow;i++){
				adapterSpinYearTo.add(i+"");
				if(selectedYearTo != null){
					if((i+"").equalsIgnoreCase(selectedYearTo))
						spinYearTo.setSelection(k);
				}
				k++;
			}
			
			// When the old "to" year is earlier than the new "from" year, it becomes entry 0,
			// which equals the "from" year. For example, "to" 2008 with "from" 2012 becomes 2012.
			if(selectedYearTo != null)
			if(selectedYearFrom != null)
			if(Integer.parseInt(selectedYearTo) < Integer.parseInt(selectedYearFrom)){
				this.selectedYearTo = (String)spinYearTo.getItemAtPosition(0);
				spinYearTo.setSelection(0);
			}
		}else{
			// Any other spinner is the "to" spinner, whose text is stored directly.
			ArrayAdapter<String> adapter = (ArrayAdapter<String>)parent.getAdapter();
			selectedYearTo = adapter.getItem(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
