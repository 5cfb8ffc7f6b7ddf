/*
 * Shows an e-library's books in a staggered grid and pages through them from the server in one of
 * four modes: the library collection, recommendations, a chosen category, or a text search. Each
 * loader sets the shared mode and isLoading fields, queues a Volley request, and hands a
 * successful JSON answer to populateBooks. populateBooks appends the items to the adapter and
 * reports the total to the host activity; search parses its own answer instead. loadMore repeats
 * whichever loader matches the current mode while pages remain, and the public loaders call clear
 * first so pages from different modes are not mixed. Touch gestures on the grid and item clicks
 * are forwarded to the host through EpustakaCollectionListener.
 */
package mam.reader.ilibrary.epustaka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.origamilabs.library.views.StaggeredGridView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.library.CategoryActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SpinnerTrigger;

import org.json.JSONException;
import org.json.JSONObject;

public class EpustakaCollection extends Fragment implements AdapterView.OnItemClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnClickListener, StaggeredGridView.OnItemClickListener, View.OnTouchListener{

	int gridViewDefaulHeight;
	int panelSearchHeight;
	String query;
	float yStart;
	float yEnd;
	
	MocoTextView tvTotal;
	ProgressBar progressBarBooks,progress;

	/**
	 * numPages, totalResult and currentPage hold the last page counts the server reported;
	 * loadMore compares them to decide whether another page exists.
	 */
	int         numPages;
	View        layout , panelSearch;
	int         totalResult;
	private int currentPage;
	/**
	 * isLoading is true while a request is in flight and keeps loadMore from queuing a second one.
	 */
	boolean isLoading;
	/**
	 * mode holds one of the four constants below; each response listener compares it with its own
	 * mode and drops answers for a mode no longer shown.
	 */
	int mode; 
	/**
	 * Keeps the last requested category so loadMore can ask for its next page.
	 */
	int bookCategory;
	static int COLLECTION_BOOK = 1;
	static int RECOMMENDED_BOOK = 2;
	static int CATEGORY_BOOK = 3;
	static int SEARCH_BOOK = 4;
	public static int LOAD_EPUSTAKA_COLLECTION = 21;

	private EditText      etSearch;
	private SpinnerTrigger spinner;
	private ImageButton ibToggle;

	private BookAdapter   adapter;
	private ELibrary eLibrary;
	private AksaramayaApp app;
	private Activity      mContext;
	StaggeredGridView     grid;

	EpustakaCollectionListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app      = (AksaramayaApp) activity.getApplication();
		mContext = activity;
		// The host activity must implement EpustakaCollectionListener or this cast throws
		// ClassCastException; the arguments must carry the library under the key elibrary, which
		// every request URL reads.
		listener = (EpustakaCollectionListener) activity;
		eLibrary  = getArguments().getParcelable("elibrary");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.epustaka_collection, null);
		
		tvTotal = (MocoTextView) layout.findViewById(R.id.epustaka_collection_tvTotal);
		
		panelSearch = layout.findViewById(R.id.epustaka_collection_panelSearch);
		progress     = (ProgressBar) layout.findViewById(R.id.epustaka_collection_progress);
		progressBarBooks = (ProgressBar) layout.findViewById(R.id.epustaka_collection_progressBarBooks);
		grid     = (StaggeredGridView) layout.findViewById(R.id.epustaka_collection_grid);
		// The adapter is given the grid's column count and the LOAD_EPUSTAKA_COLLECTION tag for
		// its items.
		adapter  = new BookAdapter(mContext, R.layout.book_item_xlarge_queue, LOAD_EPUSTAKA_COLLECTION,grid.getColumnCount());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		spinner  = (SpinnerTrigger) layout.findViewById(R.id.epustaka_collection_spinner);
		etSearch  = (EditText) layout.findViewById(R.id.epustaka_collection_etSearch);
		etSearch.setOnKeyListener(this);
		grid.setOnTouchListener(this);
		
		// Position 0 is only a prompt; onItemSelected acts on positions 1 and 2 alone.
		String [] lists =  new String[]{ "Choose category","Recommended","Category"};
		ArrayAdapter a = new ArrayAdapter(mContext, R.layout.simple_text,R.id.simple_text_text, lists);
		spinner.setAdapter(a);
		spinner.setOnItemSelectedListener(this);
		ibToggle = (ImageButton) layout.findViewById(R.id.epustaka_collection_toggleSearch);
		ibToggle.setOnClickListener(this);
		
		getDimensions();

		return layout;
	}

	/**
	 * Records the heights of the search panel and the grid once they are laid out; each listener
	 * removes itself after the first layout pass, using the API 16 method name where available and
	 * the older spelling below it.
	 */
	void getDimensions() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		ViewTreeObserver vto = panelSearch.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				panelSearchHeight =   panelSearch.getHeight(); //height is ready
				if(Build.VERSION.SDK_INT >= 16)
					panelSearch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					panelSearch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});


		ViewTreeObserver xto = grid.getViewTreeObserver(); 
		xto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				gridViewDefaulHeight =   grid.getHeight(); //height is ready
				if(Build.VERSION.SDK_INT >= 16)
					grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resets the adapter and page counters so a recreated view starts again from the first
		// page.
		clear();
	}

	public void loadBooks() {
		// The large spinner shows for the first page and the small one for later pages; both are
		// hidden when the answer or an error arrives.
		if(currentPage==0) progress.setVisibility(View.VISIBLE);
		if (currentPage > 0) progressBarBooks.setVisibility(View.VISIBLE);
		mode = COLLECTION_BOOK;
		isLoading = true;
		Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progress.setVisibility(View.GONE);
				progressBarBooks.setVisibility(View.GONE);
				isLoading = false;

				// A page that arrives after the user switched to another mode is not in that mode's
				// shape, so each listener parses its answer only while its own mode is shown.
				if(mode == COLLECTION_BOOK) populateBooks(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progress.setVisibility(View.GONE);
				progressBarBooks.setVisibility(View.GONE);
				isLoading = false;

				// Undoes the pre-increment in the URL below, so the next load or the retry after a
				// timeout asks for the same page again.
				--currentPage;
				if(error instanceof TimeoutError) {
					loadBooks();
				}else{
					app.longToast("Problem loading books, " + app.getVolleyError(error));
				}


			}
		};

		// Example: with currentPage 0 the URL asks for page=1, and currentPage is already 1 when
		// the request is queued.
		String url = app.getBaseUrl()+ API.BOOKS_LIBRARY_GET + "?access_token="+app.getToken() +"&library_id=" + eLibrary.getLibrary().getId() + "&page=" + ++currentPage + "&per_page=" + app.PER_PAGE+"&client_id="+API.ANDROID_CLIENT_ID;
		JsonObjectRequest request  = new JsonObjectRequest (url , null, reponseListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	/**
	 * Leaves mode, numPages, bookCategory and query as they are; only the items and the counters
	 * that loadMore and the page parameters read are reset.
	 */
	public void clear() {
		if(adapter!=null) adapter.clear();
		currentPage = 0;
		totalResult = 0;

	}

	/**
	 * After clear, currentPage is 0, so getBooksByCategory requests page 1.
	 */
	public void loadBooksByCategory(int category) {
		clear();
		getBooksByCategory(category);
	}

	public void loadRecommendedBooks() {
		clear();
		getRecommendedBooks();
	}

	/**
	 * Unlike loadBooks, the page is computed as currentPage + 1 without changing currentPage, so a
	 * failed request needs no rollback; a timeout re-sends the same page.
	 */
	public void getRecommendedBooks() {
		mode       = RECOMMENDED_BOOK;
		isLoading  = true;
		Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				isLoading = false;
				if(mode == RECOMMENDED_BOOK) populateBooks(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				isLoading  = false;
				if(error instanceof TimeoutError) getRecommendedBooks();
				else app.longToast(app.getVolleyError(error));
			}
		};
		// Asks for the page after the one shown; populateBooks takes the page the server reports.
		String url = app.getBaseUrl()+ API.LIBRARY_RECOMMENDED_BOOKS_GET +"?access_token="+app.getToken()+ "&library_ids=[" +  eLibrary.getLibrary().getId() + "]" + "&page=" + (currentPage + 1);
		JsonObjectRequest request  = new JsonObjectRequest (url ,null, reponseListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	public void getBooksByCategory(final int bookCategory) {
		mode =CATEGORY_BOOK; isLoading  = true;
		this.bookCategory = bookCategory;
		Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				isLoading = false;

				if(mode == CATEGORY_BOOK) populateBooks(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Restores the category this request was made for, in case a later call changed
				// the field, before the timeout retry or a later loadMore reads it.
				EpustakaCollection.this.bookCategory  = bookCategory;
				isLoading  = false;
				if(error instanceof TimeoutError) getBooksByCategory(bookCategory);
				else app.longToast(app.getVolleyError(error));
			}
		};
		
		String url = app.getBaseUrl()+ API.LIBRARY_BROWSE_COLLECTIONS_GET +"?access_token="+app.getToken()+"&library_ids=[" +  eLibrary.getLibrary().getId() + "]" + "&category_ids=[" + bookCategory + "]" + "&page=" + (currentPage + 1);
		JsonObjectRequest request  = new JsonObjectRequest (url ,null, reponseListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	public void loadMore() {

		// All four conditions must hold: no request in flight, a view created, fewer pages loaded
		// than the server reported, and fewer items shown than the total. Example: currentPage 2,
		// numPages 5 and 40 of 97 items loads page 3 in the current mode.
		if(!isLoading && adapter!=null && currentPage < numPages && adapter.getCount() < totalResult) {
			if(mode == COLLECTION_BOOK) loadBooks();
			else if(mode == CATEGORY_BOOK) getBooksByCategory(bookCategory);
			else if(mode == RECOMMENDED_BOOK) getRecommendedBooks();
			else if(mode == SEARCH_BOOK) searchBooks(query);
		} 
	}

	void populateBooks(JSONObject response) {

		ResponseParser p = new ResponseParser(mContext, response);

		try {

			// Only a meta code equal to API.RESPONSE.SUCCESS updates the paging fields and adds
			// items; any other code reports 0 to the host and leaves the grid as it was.
			boolean isOK = p.getMeta().getInt("code") == API.RESPONSE.SUCCESS ? true : false;
			if(isOK) {
				currentPage    = p.getCurrentPage();
				totalResult    = p.getTotalResult();
				numPages       = p.getNumPages();

				// isAdded guards getResources, which needs the fragment attached; the answer may
				// arrive after it was detached.
				if(isAdded()) tvTotal.setText(totalResult + " " + getResources().getString(R.string.collection));

				if(mode == COLLECTION_BOOK) {

					// Collection answers hold the books as an array, read from the reported offset
					// to its end.
					for(int i = p.getOffset() ; i < p.getDataDataArray().length() ; i++) {
						adapter.add(BookItem.parse(p.getDataDataArray().getJSONObject(i)));
					}
				}else {
					// Other modes hold the books as an object keyed by index strings; with offset
					// 20 and a current page result of 10, the keys "20" to "29" are read.
					for(int i = p.getOffset() ; i < p.getOffset() + p.getCurrentPageResult() ; i++) {
						adapter.add(BookItem.parse(p.getDataData().getJSONObject(String.valueOf(i))));
					}
				}

				listener.onDoneLoadingEpustaka(totalResult);
			}else {
				listener.onDoneLoadingEpustaka(0);
			}

		} catch (JSONException e) {
			// A parse failure stops the loop, keeps the books already added and skips the host
			// callback.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent ev) {
		// Only Enter with non-empty text is consumed; other keys return false so the EditText
		// still handles them.
		if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			if(etSearch.getText().toString().length() > 0) {
				searchBooks(etSearch.getText().toString());
				return true;
			}
		}
		return false;
	}

	void searchBooks(final String query) {
		app.reportEvent("Library", "Search", eLibrary.getLibrary().getName(), 0L);
		// clear runs before the request, so the results replace the grid rather than being
		// appended to it.
		mode = SEARCH_BOOK; clear();
		isLoading = true;
		Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				isLoading = false;
				ResponseParser p = new ResponseParser(mContext, response);
				try {
					if(p.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {

						// query is saved only on success, so loadMore in search mode repeats the
						// last query the server answered.
						EpustakaCollection.this.query  = query;
						// Search answers carry their paging in meta as page and result and all
						// books in the data array, which is why populateBooks is not used here.
						currentPage = p.getMeta().getInt("page");
						totalResult = p.getMeta().getInt("result");
						for(int i = 0 ; i < p.getDataArray().length() ; i++) {
							app.log(this, p.getDataArray().getJSONObject(i).toString());
							adapter.add(BookItem.parse(p.getDataArray().getJSONObject(i)));
						}

						listener.onDoneLoadingEpustaka(totalResult);
					}else {
						listener.onDoneLoadingEpustaka(0);
					}

				} catch (JSONException e) {

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				isLoading = false;
				if(error instanceof TimeoutError) searchBooks(query);
				else app.longToast(app.getVolleyError(error));
			}
		};

		// the query is URL-encoded so spaces and '&' don't break the request
		String url = app.getBaseUrl()+  API.BOOK_SEARCH_GET +"?q="+Uri.encode(query)+ "&library_id=" + eLibrary.getLibrary().getId();
		JsonObjectRequest request  = new JsonObjectRequest (url, null, reponseListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);	
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Resolves the tapped BookItem from the adapter and hands it to the host to open; the
		// StaggeredGridView overload below does the same.
		BookItem b = ((BookAdapter) adapter.getAdapter()).getItem(position);
		listener.onOpenEpustakaCollection(b);
	}


	public interface EpustakaCollectionListener{

		void onDoneLoadingEpustaka(int size);

		void onOpenEpustakaCollection(BookItem book);

		void onScrollDownEpustaka();

		void onScrollUpEpustaka();

	}

	/**
	 * Exactly one of the search box and the category spinner is visible after each call.
	 */
	public void toggleSearch() {
		if(etSearch.getVisibility() == View.VISIBLE) {
			etSearch.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}else {
			etSearch.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		toggleSearch();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
		if(pos == 1) {
			// recommendation without category
			loadRecommendedBooks();
		}else if ( pos == 2) {
			goToBookCategoryActivity();

		}
	}

	void goToBookCategoryActivity() {
		Intent categoryActivity = new Intent(mContext, CategoryActivity.class);
		// Started from the activity with REQUEST_CHOOSE_CATEGORY, so the chosen category returns
		// to the activity's onActivityResult, not to this fragment.
		mContext.startActivityForResult(categoryActivity, EpustakaActivity.REQUEST_CHOOSE_CATEGORY);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {

	}

	@Override
	public void onItemClick(StaggeredGridView adapter, View v, int position,long arg3) {
		BookItem b = ((BookAdapter) adapter.getAdapter()).getItem(position);
		listener.onOpenEpustakaCollection(b);	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			app.log(this, "DOWN");
			yStart = event.getY();break;
		case MotionEvent.ACTION_MOVE: break;
		case MotionEvent.ACTION_UP  : 
			app.log(this, "UP" ); doScrollActions(event); break; 
		}

		// Returning false leaves the event to the grid, so it still scrolls and handles clicks.
		return false;
	}

	void doScrollActions(MotionEvent event) {

		yEnd    = event.getY();
		// An upward swipe needs more than 150 pixels and a downward one more than 300. Example:
		// down at y 500 and up at y 320 gives 180, so onScrollUpEpustaka fires; up at y 700 gives
		// 200, short of 300, so nothing is sent.
		if(yEnd <yStart) {// Up
			if( yStart - yEnd > 150) {

				 listener.onScrollUpEpustaka();
			}
		}else if( yEnd> yStart )  { //Down
			if(yEnd - yStart > 300) {

				listener.onScrollDownEpustaka();
			}
		}

	}

}
