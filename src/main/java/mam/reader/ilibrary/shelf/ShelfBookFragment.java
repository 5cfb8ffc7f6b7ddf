/*
 * Shows a paged, pull-to-refresh staggered grid of books for one source picked by the loadWhat
 * code: the user's borrowed books, queue, borrow history or donations, an author's books, or
 * another user's wants, reads and history. getBooks builds a Volley request for the next page, and
 * populateData parses each response into BookItems that it appends to the BookAdapter. beforeLoad
 * and afterLoad toggle the progress, load-more and empty views around each request. For the user's
 * own borrowed, queue and borrow-history shelves, page 1 is written to per-account files in the
 * app's files directory and read back when the server fails. The host activity must implement
 * ShelfBookListener.
 */
package mam.reader.ilibrary.shelf;

import android.app.Activity;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import java.io.File;
import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfBookFragment extends Fragment implements View.OnTouchListener,
		View.OnClickListener, ListDialogFragment.ListDialogListener, StaggeredGridView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener {

	/**
	 * Codes for the loadWhat argument; they pick the endpoint in getBooks, the item layout in
	 * getResource and whether the selector panel or the book count is shown. Value 3 is not used
	 * here.
	 */
	public static int LOAD_CURRENT_BOOK = 1;
	public static int LOAD_WANTED_BOOK = 2;
	public static int LOAD_AUTHOR_BOOK = 4;
	public static int LOAD_USER_WANTS = 5;
	public static int LOAD_USER_READS = 6;
	public static int LOAD_USER_HISTORY = 7;
	public static int LOAD_BORROW_HISTORY = 8;
	public static int LOAD_USER_DONATIONS = 9;

	ProgressBar progress;
	MocoTextView tvEmpty;
	MocoTextView tvLoadMore;
	Activity mContext;
	PullToRefreshStaggeredGridView grid;
	ShelfBookListener listener;
	AksaramayaApp app;
	BookAdapter adapter;
	View layout;
	MocoTextView tvBooks;

	// 1 terpinjam
	// 2 wancen
	int loadWhat;
	View panelShowWhat;
	MocoTextView tvShowWhat;
	ImageButton ibShowWhat;

	/**
	 * perPage comes from resources in onCreate; currentPage is the last page requested or
	 * received, 0 before the first request and after clear; totalResult is the server's total used
	 * by loadMore.
	 */
	int perPage;
	int currentPage;
	int totalResult;
	/**
	 * isLoading blocks loadMore while a request is outstanding; isReload makes beforeLoad hide
	 * both spinners; isServerData is true only while populateData handles a live server response.
	 */
	boolean isLoading;
	boolean isReload;
	boolean isServerData;
	long authorId;
	long userId;
	/**
	 * Index into the four-entry selector list built in onClick, preselected when the dialog opens
	 * again.
	 */
	int selectedPos = 0;

	public static String PARAM_LOAD_WHAT = "loadWhat";

	public static String PARAM_WITH_EDIT_MODE = "withEditMode";

	/**
	 * selectedPos 0 to 3 must match the order of the list built in onClick. Any other position
	 * throws on the array index.
	 */
	@Override
	public void onListSelected(int action, int selectedPos) {
		this.selectedPos = selectedPos;
		String[] arrShowWhat = { getResources().getString(R.string.books_borrowed),
				getResources().getString(R.string.books_queue),
				getResources().getString(R.string.books_history),
				getResources().getString(R.string.books_donation) };
		tvShowWhat.setText(arrShowWhat[selectedPos]);
		// Maps 0 to borrowed, 1 to queue, 2 to borrow history and any other position to donations.
		if (selectedPos == 0)
			changeLoadWhat(LOAD_CURRENT_BOOK);
		else if (selectedPos == 1)
			changeLoadWhat(LOAD_WANTED_BOOK);
		else if (selectedPos == 2)
			changeLoadWhat(LOAD_BORROW_HISTORY);
		else
			changeLoadWhat(LOAD_USER_DONATIONS);
	}

	/**
	 * Choosing the current code again does nothing. A new adapter is built because the item layout
	 * and load code are passed at construction; reload then resets paging and fetches page 1.
	 */
	public void changeLoadWhat(int loadWhat) {
		if (this.loadWhat != loadWhat) {
			this.loadWhat = loadWhat;
			adapter = new BookAdapter(mContext, getResource(), this.loadWhat,
					((StaggeredGridView) grid.getRefreshableView()).getColumnCount());
			((StaggeredGridView) grid.getRefreshableView()).setAdapter(adapter);
			reload();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		this.mContext = activity;
		// Casting the activity means a host that does not implement ShelfBookListener throws
		// ClassCastException here.
		listener = (ShelfBookListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment needs arguments with PARAM_LOAD_WHAT set; without it getInt yields 0, which
		// matches no load code.
		loadWhat = getArguments().getInt(PARAM_LOAD_WHAT);
		perPage = getResources().getInteger(R.integer.per_page);

		// authorId and userId are read only for the codes whose URLs use them.
		if (loadWhat == LOAD_AUTHOR_BOOK)
			authorId = getArguments().getLong("authorId");

		if (loadWhat == LOAD_USER_WANTS || loadWhat == LOAD_USER_READS
				|| loadWhat == LOAD_USER_HISTORY)
			userId = getArguments().getLong("userId");

		if (getArguments().containsKey(PARAM_WITH_EDIT_MODE))
			getArguments().getBoolean(PARAM_WITH_EDIT_MODE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.shelf_book_fragment, null);

		progress = (ProgressBar) layout
				.findViewById(R.id.shelf_book_fragment_progress);
		grid = (PullToRefreshStaggeredGridView) layout
				.findViewById(R.id.shelf_book_fragment_grid);
		tvEmpty = (MocoTextView) layout
				.findViewById(R.id.shelf_book_fragment_tvEmpty);
		tvLoadMore = (MocoTextView) layout
				.findViewById(R.id.shelf_book_fragment_tvLoadingMore);
		tvBooks = (MocoTextView) layout
				.findViewById(R.id.shelf_book_fragment_tvBooks);

		// The adapter takes the grid's column count, so it is created after the grid view is
		// found.
		adapter = new BookAdapter(mContext, getResource(), loadWhat,
				((StaggeredGridView) grid.getRefreshableView()).getColumnCount());

		((StaggeredGridView) grid.getRefreshableView()).setOnItemClickListener(this);
		((StaggeredGridView) grid.getRefreshableView()).setOnTouchListener(this);
		((StaggeredGridView) grid.getRefreshableView()).setAdapter(adapter);

		grid.setOnRefreshListener(this);

		panelShowWhat = layout
				.findViewById(R.id.shelf_book_fragment_panelShowWhat);
		tvShowWhat = (MocoTextView) layout
				.findViewById(R.id.shelf_book_fragment_tvShowWhat);
		ibShowWhat = (ImageButton) layout
				.findViewById(R.id.shelf_book_fragment_ibShowWhat);
		ibShowWhat.setOnClickListener(this);

		// Author and other-user shelves, donations, and user history hosted by UserDetail show a
		// fixed count label; every other code, such as the user's own borrowed, queue and
		// borrow-history shelves, shows the selector panel instead.
		if (loadWhat == LOAD_USER_READS
				|| loadWhat == LOAD_USER_WANTS
				|| loadWhat == LOAD_AUTHOR_BOOK
				|| (loadWhat == LOAD_USER_HISTORY && getActivity() instanceof UserDetail)
				|| loadWhat == LOAD_USER_DONATIONS) {
			panelShowWhat.setVisibility(View.GONE);
			tvBooks.setVisibility(View.VISIBLE);
		} else {
			panelShowWhat.setVisibility(View.VISIBLE);
			tvBooks.setVisibility(View.GONE);
		}
		return layout;
	}

	/**
	 * Codes not listed, such as queue, donations and the other-user shelves, fall through to the
	 * queue layout.
	 */
	int getResource() {
		if (loadWhat == LOAD_AUTHOR_BOOK)
			return R.layout.book_item;
		else if (loadWhat == LOAD_CURRENT_BOOK)
			return R.layout.book_item_xlarge_new_with_info;
		else if (loadWhat == LOAD_BORROW_HISTORY)
			return R.layout.book_item_xlarge_new_no_menu;
		else
			return R.layout.book_item_xlarge_queue;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resets paging and empties the adapter, so a recreated view starts again at page 1.
		clear();
	}

	/**
	 * isReload makes beforeLoad hide both spinners, and clear sets currentPage to 0 so getBooks
	 * asks for page 1.
	 */
	public void reload() {
		isReload = true;
		clear();
		getBooks();
	}

	/**
	 * Runs when a first page fails. It reads both cached files for this account, load code and app
	 * version: first the "_shelf_offline_" one, with its items flagged as DLS books, then the
	 * "_shelf_" one, unflagged. Both are appended to the adapter, and a missing file or bad JSON
	 * is skipped.
	 */
	private void getOfflineBooks() {
		String fileName = "."
				+ app.getSharedPreferences().getString("email", "")
				+ "_shelf_offline_" + loadWhat + "_" + app.APP_VERSION + ".txt";
		String str = app.readText(fileName);
		if (str != null) {
			app.log(this, "GOOKS : READ OFFLINE BOOKS");
			try {
				JSONObject obj = new JSONObject(str);
				populateData(new ResponseParser(mContext, obj), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String fileName2 = "." + app.getSharedPreferences().getString("email", "")
				+ "_shelf_" + loadWhat + "_" + app.APP_VERSION + ".txt";
		String str2 = app.readText(fileName2);
		if (str2 != null) {
			app.log(this, "GOOKS : READ ONLINE BOOKS");
			try {
				JSONObject obj = new JSONObject(str2);
				populateData(new ResponseParser(mContext, obj), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the cached file that copyToFile did not just write. Online, copyToFile writes the
	 * "_shelf_" file and this reads the "_shelf_offline_" file with the DLS flag on; offline it is
	 * the reverse.
	 */
	private void getOnlineOrOfflineBooksFromSDCard() {
		String str = null;
		if (!app.isOffline()) {
			app.log(this, "GOF : GET ONLINE BOOK FROM SD CARD");
			String fileName = "."
					+ app.getSharedPreferences().getString("email", "")
					+ "_shelf_offline_" + loadWhat + "_" + app.APP_VERSION
					+ ".txt";
			str = app.readText(fileName);
		} else {

			app.log(this, "GOF : GET OFFLINE BOOK FROM SD CARD");
			String fileName = "." + app.getSharedPreferences().getString("email", "")
					+ "_shelf_" + loadWhat + "_" + app.APP_VERSION + ".txt";
			str = app.readText(fileName);
		}

		if (str != null) {
			try {
				JSONObject obj = new JSONObject(str);
				populateData(new ResponseParser(mContext, obj),
						!app.isOffline());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * isOffline picks between the two file names; the file goes into the app's files directory.
	 */
	void copyToFile(boolean isOffline, String newStr) {
		if (isOffline) {
			String fileName = "."
					+ app.getSharedPreferences().getString("email", "")
					+ "_shelf_offline_" + loadWhat + "_" + app.APP_VERSION
					+ ".txt";
			app.copyToFilesDir(fileName, newStr);
		} else {
			String fileName = "."
					+ app.getSharedPreferences().getString("email", "") + "_shelf_"
					+ loadWhat + "_" + app.APP_VERSION + ".txt";
			app.copyToFilesDir(fileName, newStr);
		}
	}

	/**
	 * Uses the same two names as copyToFile.
	 */
	void deleteFromFile(boolean isOffline) {
		if (isOffline) {
			String fileName = "."
					+ app.getSharedPreferences().getString("email", "")
					+ "_shelf_offline_" + loadWhat + "_" + app.APP_VERSION
					+ ".txt";
			app.deleteFileOrDirectory(new File(app.getFilesDir(), fileName));
		} else {
			String fileName = "."
					+ app.getSharedPreferences().getString("email", "") + "_shelf_"
					+ loadWhat + "_" + app.APP_VERSION + ".txt";
			app.deleteFileOrDirectory(new File(app.getFilesDir(), fileName));
		}
	}

	void beforeLoad() {
		isLoading = true;
		if (!isReload) {
			// A first page (currentPage below 1) shows the central progress bar; later pages show
			// the load-more label instead.
			if (currentPage < 1) {
				progress.setVisibility(View.VISIBLE);
				tvLoadMore.setVisibility(View.GONE);
			} else {
				progress.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.VISIBLE);
			}
		} else {
			progress.setVisibility(View.GONE);
			tvLoadMore.setVisibility(View.GONE);
		}

		tvEmpty.setVisibility(View.GONE);
	}

	void afterLoad() {
		// Runs after both success and failure, so isLoading is always cleared and loadMore can
		// fire again.
		isLoading = false;
		isReload = false;

		progress.setVisibility(View.GONE);
		tvLoadMore.setVisibility(View.GONE);

		// An empty adapter swaps the grid for the empty text.
		if (adapter.getCount() == 0) {
			tvEmpty.setVisibility(View.VISIBLE);
			grid.setVisibility(View.GONE);
		} else {
			tvEmpty.setVisibility(View.GONE);
			grid.setVisibility(View.VISIBLE);
		}

		progress.setVisibility(View.GONE);
		// Ends the pull-to-refresh animation, whichever way the load went.
		grid.onRefreshComplete();
	}

	// Keeps the access token out of log output
	String withoutToken(String text) {
		// A null or empty token returns the text unchanged, since replacing an empty string would
		// put "***" between every character.
		String token = app.getToken();
		if (text == null || token == null || token.isEmpty())
			return text;
		return text.replace(token, "***");
	}

	/**
	 * Each call asks for currentPage + 1: the pre-increment in the URL or body advances
	 * currentPage before sending, and populateData later sets it from the response.
	 */
	public void getBooks() {
		beforeLoad();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {

				final JSONObject objParam = obj;
				ResponseParser parser = new ResponseParser(mContext, obj);
				try {
					// A meta code other than SUCCESS is handled as a failed load.
					boolean isLoadSuccess = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
					if (isLoadSuccess) {
						// On page 1 of an own shelf, the raw response is saved, and the other
						// cached file is read and appended before the server items.
						if (parser.getCurrentPage() == 1
								&& (loadWhat == LOAD_CURRENT_BOOK
										|| loadWhat == LOAD_WANTED_BOOK || loadWhat == LOAD_BORROW_HISTORY)) {

							copyToFile(app.isOffline(), objParam.toString());
							getOnlineOrOfflineBooksFromSDCard();

						}
						// isServerData lets populateData tell live data from cache reads, so
						// deleteFileRaKanggo runs only after a server first page of borrowed
						// books.
						isServerData = true;
						populateData(parser, app.isOffline());
						isServerData = false;
					} else if ((loadWhat == LOAD_CURRENT_BOOK
							|| loadWhat == LOAD_WANTED_BOOK || loadWhat == LOAD_BORROW_HISTORY)
							&& currentPage == 1) {
						// When the server rejects page 1, the other cached file is shown and then
						// deleted; deleteFromFile with !isOffline names the same file that was
						// just read.
						getOnlineOrOfflineBooksFromSDCard();
						deleteFromFile(!app.isOffline());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				afterLoad();
			}
		};

		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				app.log(this, "CURRENT PAGE " + currentPage);
				// Only a failed first page of the user's own shelves falls back to the cached
				// files. A failed later page is asked for again by the next loadMore.
				if (currentPage == 1
						&& (loadWhat == LOAD_CURRENT_BOOK
								|| loadWhat == LOAD_WANTED_BOOK || loadWhat == LOAD_BORROW_HISTORY)) {
					getOfflineBooks();
				} else if (currentPage > 1) {
					currentPage--;
				}

				afterLoad();
			}
		};

		String url = null;

		// Example: with perPage 20 and currentPage 0, the borrowed shelf requests
		// per_page=20&page=1 and leaves currentPage at 1. A language suffix from a string resource
		// ends each URL.
		if (loadWhat == LOAD_CURRENT_BOOK)
			url = app.getBaseUrl() + API.COLLECTION_ALL_GET
					+ "?access_token="
					+ app.getToken() + "&per_page=" + perPage + "&page="
					+ ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_WANTED_BOOK)
			url = app.getBaseUrl() + API.QUEUE_INDEX + "?access_token="
					+ app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID
					+ "&per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_AUTHOR_BOOK)
			url = app.getBaseUrl() + API.AUTHOR_BOOKS_GET
					+ "?client_id=" + API.ANDROID_CLIENT_ID + "&author_id=" + authorId
					+ "&per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_USER_WANTS)
			url = app.getBaseUrl() + API.QUEUE_INDEX
					+ "?client_id=" + API.ANDROID_CLIENT_ID + "&user_id=" + userId
					+ "&per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_USER_READS)
			url = app.getBaseUrl() + API.ITEM_USER_READS_GET
					+ "?client_id=" + API.ANDROID_CLIENT_ID + "&user_id=" + userId
					+ "&per_page=" + perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_USER_HISTORY)
			url = app.getBaseUrl() + API.BOOKS_BORROW_HISTORIES + "?access_token="
					+ app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID
					+ "&user_id=" + userId + "&per_page=" + perPage + "&page="
					+ ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_BORROW_HISTORY)
			url = app.getBaseUrl() + API.BOOKS_BORROW_HISTORIES + "?access_token="
					+ app.getToken() + "&user_id="
					+ app.getSharedPreferences().getInt("user_id", 0) + "&per_page="
					+ perPage + "&page=" + ++currentPage + getResources().getString(R.string.language);
		else if (loadWhat == LOAD_USER_DONATIONS)
			url = app.getBaseUrl() + API.DONATIONS_USER_DONATION_LIST;


		JsonObjectRequest req = null;
		
		// Donations is the only code sent as a POST with a JSON body, so for it currentPage is
		// advanced inside the body rather than the URL.
		if (loadWhat == LOAD_USER_DONATIONS) {
			JSONObject jsonBody = new JSONObject();
			
			try {
				jsonBody.put("access_token", app.getToken());
				jsonBody.put("per_page", perPage);
				jsonBody.put("page", ++currentPage);
				jsonBody.put("language", getResources().getString(R.string.language_param));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			req = new JsonObjectRequest(Request.Method.POST, url, jsonBody, listener, errListener);
			// Logging goes through withoutToken so the access token never appears in the log.
			app.log(this, withoutToken(jsonBody.toString()));
		} else
			req = new JsonObjectRequest(url, null, listener, errListener);
		
		// The "get-books" tag lets these requests be cancelled as a group on the request queue.
		req.setTag("get-books");
		app.log(this, withoutToken(req.getUrl()));
		app.getRequestQueue().add(req);
	}

	/**
	 * Does not touch visibility; the empty view and spinners stay as they are until the next
	 * afterLoad.
	 */
	public void clear() {
		currentPage = 0;
		totalResult = 0;
		adapter.clear();
	}

	void populateData(ResponseParser parser, boolean isDlsBook) {

		// Paging state comes from the parser, so cache reads and server pages both overwrite
		// currentPage and totalResult. Items are appended, never replaced.
		currentPage = parser.getCurrentPage();
		totalResult = parser.getTotalResult();

		// isAdded guards getResources, which throws once the fragment is detached.
		if (isAdded())
			tvBooks.setText(totalResult + " " + getResources().getString(R.string.books));

		try {
			for (int i = 0; i < parser.getDataDataArray().length(); i++) {
				BookItem book = BookItem.parse(parser.getDataDataArray()
						.getJSONObject(i));
				// The flag marks every item of this batch alike.
				book.setIsDLSBook(isDlsBook);
				app.log(this, book.getBook().getTitle());
				adapter.add(book);
			}

			if (isServerData && currentPage == 1 && loadWhat == LOAD_CURRENT_BOOK)
				deleteFileRaKanggo();

		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure returns before onDoneLoadingShelfBook and leaves the items parsed so
			// far in the adapter.
			return;
		}

		listener.onDoneLoadingShelfBook(parser.getTotalResult());
	}

	/**
	 * Y positions of the last ACTION_DOWN and ACTION_UP on the grid.
	 */
	float yStart;
	float yEnd;

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			app.log(this, "DOWN");
			yStart = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			app.log(this, "UP");
			yEnd = event.getY();
			// Example: down at 500 and up at 300 is a 200-pixel upward swipe; if that exceeds
			// app.showHideToolbarInterval the host gets onScrollUpFromShelf. Equal positions fire
			// nothing.
			if (yEnd < yStart) {
				if (yStart - yEnd > app.showHideToolbarInterval)
					listener.onScrollUpFromShelf();
			} else if (yEnd > yStart) {
				if (yEnd - yStart > app.showHideToolbarInterval)
					listener.onScrollDownFromShelf();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			app.log(this, "CANCEL");
			break;
		case MotionEvent.ACTION_SCROLL:
			app.log(this, "SCROLL");
			break;

		default:
			break;
		}
		return false;

	}

	/**
	 * Skips while a request is in flight or once the adapter holds totalResult items; with 40 of
	 * 45 loaded it fetches one more page.
	 */
	public void loadMore() {
		if (!isLoading && adapter != null
				&& adapter.getCount() < totalResult) {
			getBooks();
		}
	}

	/**
	 * The host's answer to BookAdapter's confirm dialog: returns a borrowed book (and deletes its
	 * downloaded file), or drops a queue place or a history entry, then reloads the shelf.
	 */
	public void onConfirmDelete(final int action, long id) {
		// DELETE_CURRENT returns the book, DELETE_WANT drops the queue place, and any other action
		// deletes a borrow-history entry.
		String path = action == BookAdapter.DELETE_CURRENT ? API.ITEM_RETURN_POST
				: action == BookAdapter.DELETE_WANT ? API.QUEUE_DELETE_POST : API.BOOKS_BORROW_HISTORY_DELETE_POST;
		JSONObject body = new JSONObject();
		try {
			body.put("access_token", app.getToken());
			body.put("id", id);
		} catch (JSONException e) {
			// If the body cannot be built, no request is sent.
			return;
		}
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ResponseParser parser = new ResponseParser(mContext, response);
				if (parser.check()) {
					// BookAdapter.file is a static field shared with the adapter; the downloaded
					// file is deleted only after the server confirms the return.
					if (action == BookAdapter.DELETE_CURRENT && BookAdapter.file != null)
						app.deleteFileOrDirectory(BookAdapter.file);
					reload();
				} else {
					// On a rejected request the server's error_message is shown and the shelf is
					// not reloaded; the network error path below does the same with Volley's
					// message.
					app.shortToast(parser.getMeta().optString("error_message"));
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.shortToast(app.getVolleyError(error));
			}
		};
		app.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + path, body, listener, errorListener));
	}

	/**
	 * Implemented by the host activity: item taps, the server total after each parsed page, and
	 * swipe direction for showing or hiding the toolbar.
	 */
	public interface ShelfBookListener {

		void openShelfBookListener(BookItem book, int loadWhat);

		void onDoneLoadingShelfBook(int totalResult);

		void onScrollUpFromShelf();

		void onScrollDownFromShelf();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.shelf_book_fragment_ibShowWhat) {
			ArrayList<String> list = new ArrayList<String>();
			// These positions must match arrShowWhat in onListSelected, which indexes by the same
			// order.
			list.add(0, getResources().getString(R.string.books_borrowed));
			list.add(1, getResources().getString(R.string.books_queue));
			list.add(2, getResources().getString(R.string.books_history));
			list.add(3, getResources().getString(R.string.books_donation));

			ListDialogFragment fra = new ListDialogFragment();
			Bundle args = new Bundle();
			args.putInt(ListDialogFragment.SELECTED_POSITION, selectedPos);
			// onListSelected receives this action value but acts only on the position.
			args.putInt(ListDialogFragment.ACTION, 1);
			args.putStringArrayList(ListDialogFragment.ITEMS, list);
			args.putString(ListDialogFragment.TITLE, getResources().getString(R.string.title_selfbooks));
			fra.setArguments(args);
			fra.setListener(ShelfBookFragment.this);
			fra.show(getChildFragmentManager(), "shelf");
		}
	}

	@Override
	public void onItemClick(StaggeredGridView parent, View view, int position,
			long id) {
		// Reads from the grid's current adapter, which changeLoadWhat may have replaced.
		BookItem book = ((BookAdapter) parent.getAdapter()).getItem(position);
		listener.openShelfBookListener(book, loadWhat);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Same steps as reload, triggered by the pull gesture.
		isReload = true;
		clear();
		getBooks();
	}

	/**
	 * Scans the book directory for names starting with a dot or ending in ".zip" and deletes those
	 * for which notExpired is false. It runs just after a server page 1 of borrowed books is
	 * added, so the adapter holds the current loans.
	 */
	void deleteFileRaKanggo() {
		File rootDir = Constant.bookDirectory(mContext);
		if (rootDir.exists()) {
			String[] arrFile = rootDir.list();
			if (arrFile != null && arrFile.length > 0) {
				for (int i = 0; i < arrFile.length; i++) {
					String fileName = arrFile[i];
					if (fileName.startsWith(".") || fileName.endsWith(".zip")) {
						if (!notExpired(fileName)) {
							File file = new File(
									Constant.bookDirectory(mContext), fileName);
							app.deleteFileOrDirectory(file);
						}
					}
				}
			}
		}
	}

	/**
	 * Looks at fileName "." + email + "_" + bookCode, with an underscore in bookCode.
	 * defaultTime is the part before that underscore. For example, with email "a" and file
	 * ".a_123_x.zip", bookCode is "123_x.zip" and defaultTime is "123". Returns true at the first
	 * adapter item whose "out" file name equals bookCode, or whose part before its first
	 * underscore differs from defaultTime. An empty adapter always gives false.
	 */
	boolean notExpired(String fileName) {
		String email = app.getSharedPreferences().getString(
				Constant.EMAIL, "") + "_";
		// A file of another account, or one with no underscore after this account's prefix, is
		// not one of this account's downloads and is kept.
		if (!fileName.startsWith("." + email) || fileName.indexOf("_", ("." + email).length()) < 0)
			return true;
		String bookCode = fileName.substring(
				("." + email).length(), fileName.length());

		// The underscore check above ensures bookCode contains an underscore, so this index is
		// never negative.
		String defaultTime = bookCode.substring(0, bookCode.indexOf("_"));

		if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				String out = adapter.getItem(i).getItem().getOut();
				// Only the last path segment of the item's out value is compared with the file
				// name.
				String outAfterSlash = out.substring(out.lastIndexOf("/") + 1);
				String outBeforeUnderscore = outAfterSlash
						.substring(0, outAfterSlash.indexOf("_"));
				if (outAfterSlash.equalsIgnoreCase(bookCode))
					return true;
				if (!outBeforeUnderscore.equalsIgnoreCase(defaultTime))
					return true;
			}
		}
		// Reached when the adapter is empty, or when every item shares defaultTime's prefix but
		// none matches bookCode; the caller then deletes the file.
		return false;
	}

}
