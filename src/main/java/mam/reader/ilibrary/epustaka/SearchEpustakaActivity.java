/*
 * Searches the books of one library and lists the results page by page. Each key release or text
 * change in the search field restarts a shared two-second timer. When it fires with non-empty
 * text, the field is locked, the list and paging state are cleared, and `search` asks for page 1.
 * Each response is parsed into `BookItem`s and appended to the adapter. Showing the last row of a
 * full page calls `loadMore`, which fetches the next page only while no request is in flight and
 * pages remain. Tapping a row opens `BookDetail` with the library and membership extras this
 * screen received.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchEpustakaActivity extends Activity implements View.OnKeyListener, AdapterView.OnItemClickListener, TextWatcher {

	boolean isMember;
	boolean isExpired;
	EditText etSearch;
	/**
	 * Last page requested. It is incremented while the URL is built, overwritten by the server's
	 * page on success, decremented on failure, and reset to 0 by `clear`.
	 */
	int currentPage;
	int totalPage;
	ListView lv;
	ProgressBar progress;
	MocoTextView tvLoadMore;
	AksaramayaApp app;
	/**
	 * Debounce timer shared by `onKey` and `afterTextChanged`, so either event cancels the other's
	 * scheduled search.
	 */
	Timer t;
	/**
	 * Raw, unencoded query kept so `loadMore` can repeat it for the next page.
	 */
	String query;
	int libraryId;
	ELibrary eLibrary;
	SearchBookAdapter bookAdapter;
	View vEmpty;
	/**
	 * In-flight request. While it is non-null `loadMore` does nothing, and `clear` cancels it.
	 */
	JsonObjectRequest pending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_epustaka);
		app = (AksaramayaApp) getApplication();
		progress = (ProgressBar) findViewById(R.id.search_activity_progress);
		etSearch = (EditText) findViewById(R.id.search_epustaka_etSearch);
		etSearch.setOnKeyListener(this);
		etSearch.addTextChangedListener(this);
		progress = (ProgressBar) findViewById(R.id.search_epustaka_progress);
		lv = (ListView) findViewById(R.id.search_epustaka_lv);
		vEmpty = findViewById(R.id.search_epustaka_vEmpty);
		tvLoadMore = (MocoTextView) findViewById(R.id.user_action_of_book_tvLoadMore);
		Intent intent = getIntent();
		// Falls back to 0 when the launching intent carries no library id.
		libraryId = intent.getIntExtra("library_id", 0);
		eLibrary   = intent.getParcelableExtra("eLibrary");
		isMember = intent.getBooleanExtra("isMember", false);
		isExpired = intent.getBooleanExtra("isExpired", false);
		bookAdapter = new SearchBookAdapter(this, R.layout.search_book_adapter);
		lv.setAdapter(bookAdapter);
		lv.setOnItemClickListener(this);
	}
	
	public void back(View v) {
		finish();
	}
	
	 class SearchBookAdapter extends ArrayAdapter<BookItem> {

		Holder holder;
		public SearchBookAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Only a fresh row is inflated and gets its views looked up once; recycled rows reuse
			// the holder stored in their tag.
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.search_book_adapter, null);
				holder = new Holder();
				holder.iv = (ImageView) v.findViewById(R.id.search_book_adapter_ivCover);
				holder.tvTitle = (MocoTextView) v.findViewById(R.id.search_book_adapter_tvTitle);
				holder.tvAuthor = (MocoTextView) v.findViewById(R.id.search_book_adapter_tvAddress);
				holder.vAdd = v.findViewById(R.id.search_book_adapter_vAdd);
				holder.vRemove = v.findViewById(R.id.search_book_adapter_vRemove);
				holder.btnAdd = (MocoButton) v.findViewById(R.id.search_book_adapter_btnAdd);
				holder.btnRemove = (ImageButton) v.findViewById(R.id.search_book_adapter_btnRemove);
				v.setTag(holder);
			}
			BookItem item = getItem(pos);
			// The holder is read back from the tag because `holder` is a single field that the
			// last freshly inflated row overwrote.
			holder = (Holder) v.getTag();
			holder.tvTitle.setText(item.getBook().getTitle());
			holder.tvAuthor.setText(getResources().getString(R.string.by)+" "+item.getBook().getAuthors());
			
			app.getUniversalImageLoader().displayImage(item.getBook().getCover(), holder.iv, app.getRoundDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
			
			// Search rows never show the add or remove controls.
			holder.vAdd.setVisibility(View.GONE);
			holder.vRemove.setVisibility(View.GONE);
			// Showing the last row of a full page requests the next page
			if (pos + 1 == getCount() && getCount() >= app.PER_PAGE) {
				loadMore();
			}
			return v;
		}

		class Holder {
			ImageView iv;
			MocoTextView tvTitle;
			MocoTextView tvAuthor;
			View vAdd;
			View vRemove;
			MocoButton btnAdd;
			ImageButton btnRemove;
		}
	}
	
	/**
	 * Builds and queues one page request; the page sent is `currentPage + 1`. A later page shows
	 * the load-more indicator, and a null or empty query sends nothing.
	 */
	void search(String query) {
		if (currentPage > 0) {
			tvLoadMore.setVisibility(View.VISIBLE);
		}
		this.query = query;
		if (query != null && query.length() > 0) {
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jObj) {
					// Clearing `pending` lets `loadMore` fetch again once this page is in.
					pending = null;
					tvLoadMore.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					etSearch.setEnabled(true);
					lv.setEmptyView(vEmpty);
					vEmpty.setVisibility(View.VISIBLE);
					app.log(this, jObj.toString());
					progress.setVisibility(View.GONE);
					try {
						ResponseParser response = new ResponseParser(SearchEpustakaActivity.this, jObj);
						if (response.getStatusCode() == API.RESPONSE.SUCCESS) {
							
							// The server's paging values replace the local counter, and `loadMore`
							// compares against them.
							currentPage = response.getCurrentPage();
							totalPage = response.getNumPages();

							// A zero result count appends nothing, so the empty view set above
							// stays visible.
							if (response.getTotalResult() > 0) {
								JSONObject data = response.getDataObject();
								JSONArray array = data.getJSONArray("book");
								populateData(array);
							}
						} else {
							lv.setEmptyView(vEmpty);
							vEmpty.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {e.printStackTrace();}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					pending = null;
					tvLoadMore.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					etSearch.setEnabled(true);
					// Undoes the increment made for the URL so a retry asks for the same page; for
					// example, a failed page 2 leaves `currentPage` at 1.
					currentPage--;
					lv.setEmptyView(vEmpty);
					vEmpty.setVisibility(View.VISIBLE);
				}
			};
			// Only the local copy is encoded, so `this.query` stays raw; if encoding throws, the
			// untrimmed text goes into the URL.
			try {query = URLEncoder.encode(query.trim(), "utf-8");} catch (Exception e) {e.printStackTrace();}
			// The pre-increment fixes the page: after `clear` sets 0, the request asks for page=1.
			String url = app.getBaseUrl()+API.LIBRARIES_SEARCH+"?library_id="+libraryId+"&keywords="+query+"&access_token="+app.getToken()+"&per_page="+app.PER_PAGE+"&page="+(++currentPage);
			JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
			pending = request;
			// The access token is masked before the URL is logged.
			app.log(this, request.getUrl().replaceAll("access_token=[^&]*", "access_token=***"));
			app.getRequestQueue().add(request);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key releases restart the timer, and returning false leaves the key for the EditText
		// to handle as usual.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			final String query = ((EditText)v).getText().toString();
			if (t != null) {
				t.cancel();
			}
			t = new Timer();
			// The task runs on the timer's thread, so the view work is posted with
			// `runOnUiThread`.
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					// An empty field schedules nothing and leaves the current results in place.
					if (query.length() > 0 ) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.setVisibility(View.VISIBLE);
								etSearch.setEnabled(false);
								// Clearing first resets paging to 0 so the new query starts at
								// page 1 in an empty list.
								clear();
								search(query);}
						});
					}
				}
			}, 2000);
		}
		return false;
	}
	
	void populateData(JSONArray jArray) {
		if (jArray != null) {
			BookItem bookItem;
			// Entries that fail to parse are skipped silently, so a page can add fewer rows than
			// it returned.
			for (int i=0; i<jArray.length(); i++) {
				try {
					bookItem = new BookItem();
					bookItem.setBook(Book.parse(jArray.getJSONObject(i)));
					bookAdapter.add(bookItem);
				} catch (JSONException e) {}
			}
		}
	}

	/**
	 * Cancelling the in-flight request keeps a late page of the old query from being appended to
	 * the new results.
	 */
	void clear() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
		currentPage = 0;
		bookAdapter.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> ad, View view, int pos, long id) {
		BookItem item = bookAdapter.getItem(pos);
		
		Intent intent = new Intent(this, BookDetail.class);
		intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
		intent.putExtra(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, true);
		intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE);
		intent.putExtra("bookId", item.getBook().getId()); 
		intent.putExtra("extension", item.getBook().getExtension());
		intent.putExtra("elibrary", eLibrary);
		intent.putExtra("isMember", isMember);
		intent.putExtra("isExpired", isExpired);
		this.startActivity(intent);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String query = s.toString();
		if (t != null) {
			t.cancel();
		}
		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (query.length() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.VISIBLE);
							etSearch.setEnabled(false);
							clear();
							search(query);
						}
					});
				}
			}
		}, 2000);
	}
	void loadMore() {
		// Prevents duplicate page requests while one is pending and stops once `totalPage` is
		// reached.
		if (pending == null && currentPage < totalPage) {
			search(query);
		}
	}
}
