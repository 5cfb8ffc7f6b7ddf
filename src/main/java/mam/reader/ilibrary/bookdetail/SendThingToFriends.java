/*
 * Lets the user choose people and then recommend a book to them or, in the other mode, send a
 * voucher to one person. onCreate reads the mode from the intent and loads the first page of
 * people the user follows. getFollowing and search fetch pages into the adapter through
 * populateUser, and onLoadMore asks for the next page of whichever mode is active. Adapter
 * callbacks collect the chosen users in recipients. The AddRecommendationMessage result leads to
 * recommendBooks, and a voucher result sends the voucher to the first recipient through sendGift.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Arrays;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.ResponseParser2;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SendThingToFriends extends AppCompatActivity implements UserAdapter.UserAdapterListener, View.OnKeyListener,AlertDialogFragment.AlertDialogFragmentListener,SucceedDialogFragment2.SucceedDialogFragmentListener{
	
	UserAdapter adapter;
	/**
	 * Users marked as added: any number in recommendation mode and at most one in the other mode.
	 */
	ArrayList<User> recipients = new ArrayList<>();
	FragmentActivity mContext;
	AksaramayaApp app;
	ProgressBar progressBar;
	MocoButton btnSend;
	MocoEditText etSearch;
	/**
	 * isLoading stops onLoadMore while a request is in flight. searchMode picks both the next
	 * request and the response parser.
	 */
	boolean isLoading, searchMode;
	/**
	 * currentPage goes up when a request URL is built, goes down on an error, and is replaced by
	 * the page number in a successful response. totalResult is the count that onLoadMore compares
	 * with the adapter size.
	 */
	int currentPage,totalResult, sendWhat;
	ListView lvPeople;
	/**
	 * Set only when a search succeeds and reset to null by getFollowing, so loading more repeats
	 * the last search that worked.
	 */
	String query;
	BookItem bookItem;
	MocoTextView tvLoadMore, tvTitle;
	
	public static int SEND_BOOK_RECOMMENDATION = 1, REQUEST_CHOOSE_VOUCHER = 3;
	static int ADD_RECOMMENDATION_MESSAGE = 100;
	public static String 
		BUNDLE_PARAMS_SEND_WHAT = "sendWhat", 
		BUNDLE_PARAMS_BOOK_ITEM = "bookItem", 
		BUNDLE_PARAMS_CURRENT_POINT = "currentPoint";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		app = (AksaramayaApp) getApplication();
		mContext = this;
		tvTitle = findViewById(R.id.send_thing_to_friends_tvTitle);
		btnSend = findViewById(R.id.send_thing_to_friends_btnSend);
		etSearch = findViewById(R.id.send_thing_to_friends_etSearch);
		progressBar = findViewById(R.id.send_thing_to_friends_progress);
		lvPeople = findViewById(R.id.send_thing_to_friends_lvPeople);
		adapter = new UserAdapter(this, R.layout.user_adapter);
		lvPeople.setAdapter(adapter);
		etSearch.setOnKeyListener(this);
		tvLoadMore = findViewById(R.id.send_thing_to_friends_tvLoadMore);
		
		btnSend.setText(getResources().getString(R.string.send));
		
		// getExtras() is used without a null check, so the starting intent must carry extras.
		sendWhat = getIntent().getExtras().getInt(BUNDLE_PARAMS_SEND_WHAT);
		
		// Any value other than SEND_BOOK_RECOMMENDATION takes the transfer branch, which switches
		// the adapter to show email addresses.
		if(sendWhat == SEND_BOOK_RECOMMENDATION){
			tvTitle.setText(getResources().getString(R.string.recommend));
			bookItem = getIntent().getExtras().getParcelable(BUNDLE_PARAMS_BOOK_ITEM);
			
		}else {
			adapter.showEmail(true);
			tvTitle.setText("Transfer Poin");
			getIntent().getExtras().getInt(BUNDLE_PARAMS_CURRENT_POINT);
		}
		
		getFollowing();
	}

	public void send(View view){
		// With no recipients only a toast appears. In any mode other than recommendation, send
		// does nothing further.
		if(recipients.size() == 0){
			app.shortToast(getResources().getString(R.string.select_one_receiver));
		}else{
			if(sendWhat == SEND_BOOK_RECOMMENDATION){
				addMessage();
			}
		}
	}
	
	/**
	 * Passes the recipients' names, in the order they were picked, as the "users" string array.
	 * The result comes back to onActivityResult under ADD_RECOMMENDATION_MESSAGE.
	 */
	void addMessage(){
		Intent i = new Intent(this, AddRecommendationMessage.class);
		String[] names = new String[recipients.size()];
		for(int a=0;a<recipients.size();a++){
			names[a] = recipients.get(a).getName();
		}
		i.putExtra("users", names);
		startActivityForResult(i, ADD_RECOMMENDATION_MESSAGE);
	}

	public void back(View view){
		finish();
	}

	void getFollowing(){
		// Resets the search state first so that onLoadMore keeps paging the following list.
		searchMode = false;
		query = null;
		isLoading = true;
		// When rows are already shown for a later page, only the footer indicator appears; the
		// first load shows the full progress bar instead.
		if(currentPage > 0 && adapter.getCount() > 0){
			tvLoadMore.setVisibility(View.VISIBLE);
		}else {
			progressBar.setVisibility(View.VISIBLE);
		}
		Response.Listener<JSONObject> onAnswer = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jobj) {
				isLoading = false;
				progressBar.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.GONE);
				populateUser(jobj);
			}
		};

		Response.ErrorListener onError = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError ve) {
				isLoading = false;
				progressBar.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.GONE);
				// Undoes the increment made while building the URL, so the next load or the retry
				// after a timeout asks for the same page. The retry has no limit.
				currentPage--;
				if (ve instanceof TimeoutError) {
					getFollowing();
				} else {
					app.longToast(app.getVolleyError(ve));
				}
			}
		};

		// The pre-increment picks the page. For example, with currentPage at 0 the request asks
		// for page=1 and the field becomes 1 before any answer arrives.
		JsonObjectRequest odr = new JsonObjectRequest(app.getBaseUrl()
				+ API.USER_FOLLOWING_GET + "?" + "access_token="
				+ app.getSharedPreferences().getString("access_token", "")
				+ "&client_id=" + API.ANDROID_CLIENT_ID + "&user_id="
				+ app.getSharedPreferences().getInt("user_id", 0)
				+ "&per_page=" + app.PER_PAGE + "&page=" + (++currentPage), null, onAnswer, onError);
		// the full URL carries the access token, so only the endpoint is logged
		app.log(this, app.getBaseUrl() + API.USER_FOLLOWING_GET);
		app.getRequestQueue().add(odr);
	}

	/**
	 * Sends one request for all recipients; their ids are gathered in list order.
	 */
	public void recommendBooks(ArrayList<User> users, long bookId, String message) {
		JSONObject jo = new JSONObject();
		int[] ids = new int[users.size()];
		int a = 0;
		for(User u : users){
			ids[a++] = u.getId();
		}
		
		try {
			jo.put("access_token",
					app.getSharedPreferences().getString("access_token", ""));
			jo.put("recipient_type", "User");
			
			app.log(this,"ids "+ids);
			
			// The ids go as one string, not a JSON array. For example, ids 4 and 9 give "[4, 9]".
			jo.put("recipient_ids", Arrays.toString(ids));
			jo.put("object_type", "Book");
			jo.put("object_key", bookId);
			jo.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Response.Listener<JSONObject> onAnswer = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject result) {
				app.log(this, result.toString());
				// On success the app shows a success dialog, whose close callback finishes this
				// activity, and logs an analytics event using bookItem. bookItem is set only in
				// recommendation mode.
				if(new ResponseParser(mContext, result).check()){
					app.showSucceedDialog2(mContext, getResources().getString(R.string.succes), getResources().getString(R.string.success_recommend_this_book));
					app.reportEvent("Book", "Recommend", bookItem.getBook().getTitle(), 0L);
				}else {
					// Alert purpose 1 comes back to onAlertDialogAction, which does nothing.
					app.showAlertDialog(mContext, SendThingToFriends.this, 1, getResources().getString(R.string.failed), 
							getResources().getString(R.string.recommendation_not_send), getResources().getString(R.string.try_again));
				}
			}
		};

		Response.ErrorListener onError = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError ve) {
				app.longToast(app.getVolleyError(ve));
			}
		};

		JsonObjectRequest odr = new JsonObjectRequest(app.getBaseUrl()
				+ API.BOOK_RECOMMEND_POST, jo, onAnswer, onError);
		app.log(this, odr.getUrl());
		app.getRequestQueue().add(odr);
	}

	/**
	 * which is an adapter position. In recommendation mode the user is added to the existing
	 * selection.
	 */
	@Override
	public void onUserAdapterAdd(int which) {
		if(sendWhat == SEND_BOOK_RECOMMENDATION){
			adapter.getItem(which).setAdded(true);
			recipients.add(adapter.getItem(which));
		}else {
			// In the other mode every flag is cleared and recipients is emptied first, so at most
			// one user stays selected.
			for(int a=0;a<adapter.getCount();a++){
				adapter.getItem(a).setAdded(false);
			}
			recipients.clear();
			adapter.getItem(which).setAdded(true);
			recipients.add(adapter.getItem(which));
		}
		for(User u : recipients){
			app.log(this,u.getName());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onUserAdapterRemoved(int which) {
		// List.remove(Object) removes the first entry equal to this user.
		recipients.remove(adapter.getItem(which));
		adapter.getItem(which).setAdded(false);
		for(User u : recipients){
			app.log(this,u.getName());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(v.getId() == R.id.send_thing_to_friends_etSearch){
			// Acts only on the key-down of Enter. After clear(), empty text reloads the following
			// list and any other text starts a search from page 1.
			if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
				clear();
				if(etSearch.getText().toString().length() == 0){
					getFollowing();
				}else {
					search(etSearch.getText().toString());
				}
				return true;
			}
			return false;
		}else {
			return false;
		}
	}
	
	void search(final String query){
		searchMode = true;
		isLoading = true;
		if(currentPage > 0 && adapter.getCount() > 0){
			tvLoadMore.setVisibility(View.VISIBLE);
		}else {
			progressBar.setVisibility(View.VISIBLE);
		}
		Response.Listener<JSONObject> onAnswer = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject result) {
				// The query is stored only when an answer arrives, so a failed search leaves the
				// earlier query for onLoadMore.
				SendThingToFriends.this.query = query;
				isLoading = false;
				tvLoadMore.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				populateUser(result);
			}
		};

		Response.ErrorListener onError = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError ve) {
				isLoading = false;
				tvLoadMore.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				// Undoes the increment made while building the URL, so the next load or the retry
				// after a timeout asks for the same page.
				currentPage--;
				if (ve instanceof TimeoutError) {
					// Retries with the method's own query argument rather than the field, so the
					// text that timed out is asked for again.
					search(query);
				} else {
					app.longToast(app.getVolleyError(ve));
				}
			}
		};

		// Parameters are added with '&' straight onto the search constant, with no base URL.
		// Uri.encode escapes spaces and other reserved characters in the query.
		JsonObjectRequest odr = new JsonObjectRequest(
				API.SEARCH_GLOBAL_PEOPLE + "&q=" + Uri.encode(query) + "&page="
						+ (++currentPage) + "&per_pages=" + app.PER_PAGE, null,
				onAnswer, onError);
		app.log(this, odr.getUrl());
		app.getRequestQueue().add(odr);
	}

	void populateUser(JSONObject jo) {
		app.log(this, jo.toString());
		
		// The following list and the people search return different shapes, so each mode has its
		// own parser.
		if (!searchMode) {
			ResponseParser rp = new ResponseParser(mContext, jo);
			try {
				if (rp.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
					if (jo.optJSONObject("data") != null) {
						currentPage = rp.getCurrentPage();
						// The total is read only from page 1. Later pages keep that value, less
						// any entries skipped below.
						if (currentPage == 1)
							totalResult = rp.getTotalResult();
						// Reads positions offset through offset+count-1 of the data array. For
						// example, offset 20 with 10 results reads indexes 20 to 29.
						for (int a = rp.getOffset(); a < rp.getOffset() + rp.getCurrentPageResult(); a++) {
							try {
								JSONObject ds = rp.getDataDataArray().getJSONObject(
										a);
								if (ds.getString("type").equalsIgnoreCase("User")) {
									adapter.add(User.parse(ds));
								} else {
									// An entry whose type is not User adds no parsed user, so the
									// total drops by one. This lets the adapter count still reach
									// totalResult in onLoadMore.
									totalResult--;
									adapter.addNotCount();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						app.shortToast(rp.getDataString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ResponseParser2 rp = new ResponseParser2(jo);
			if (rp.getDataArray() != null) {
				currentPage = rp.getPage();
				// In search mode the total is replaced on every page.
				totalResult = rp.getResult();
				for (int a = 0; a < rp.getDataArray().length(); a++) {
					try {
						// Each search element wraps the user fields in its own "data" object.
						adapter.add(User.parse(rp.getDataArray()
								.getJSONObject(a).getJSONObject("data")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onLoadMore() {
		app.log(this, isLoading + "/" + adapter.getCount() + "/" + totalResult + "/" + searchMode);
		// For example, with totalResult 45 and 40 rows loaded, the next page is fetched. At 45
		// rows, or while a request is running, nothing happens.
		if (!isLoading && adapter.getCount() < totalResult) {
			if (searchMode) {
				search(query);
			} else {
				getFollowing();
			}
		}
	}
	
	void clear(){
		// Replaces the list instead of clearing it. Together with the paging reset, the next
		// request asks for page 1 of a fresh result.
		recipients = new ArrayList<>();
		adapter.clear();
		currentPage = 0;
		totalResult = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CHOOSE_VOUCHER){
			if(resultCode == RESULT_OK){
				if(data.hasExtra("voucher")){
					// Uses recipients.get(0). This mode keeps a single selection, so that is the
					// chosen user, but the list must not be empty here.
					sendGift(recipients.get(0).getId(),data.getIntExtra("voucher", 0));
				}
			}
		}else if(requestCode == ADD_RECOMMENDATION_MESSAGE){
			if(resultCode == RESULT_OK){
				// Falls back to a fixed English message when the result carries no "message"
				// extra.
				String message = (data.hasExtra("message") ? data.getStringExtra("message") : "I recommend you this book");
				recommendBooks(recipients, bookItem.getBook().getId(), message);
			}
		}
	}

	void sendGift(long userId, int balance) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("client_id", API.ANDROID_CLIENT_ID);
			jo.put("client_secret", API.ANDROID_CLIENT_SECRET);
			jo.put("access_token", app.getToken());
			jo.put("balance", balance);
			jo.put("user_id", userId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> onAnswer = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject result) {
				app.log(this, result.toString());
				ResponseParser rp = new ResponseParser(mContext, result);
				try {
					// Any code other than 200 leaves the screen open and shows a failure message.
					if(rp.getMeta().getInt("code") == API.RESPONSE.SUCCESS){
						// Reports RESULT_OK to the caller and closes the screen.
						setResult(RESULT_OK);
						finish();
					}else {
						app.shortToast(getResources().getString(R.string.failed));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener onError = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				err.printStackTrace();
				app.longToast(app.getVolleyError(err));
			}
		};

		JsonObjectRequest odr = new JsonObjectRequest(app.getBaseUrl()
				+ API.SEND_GIFT_POST, jo, onAnswer, onError);
		app.log(this, odr.getUrl());
		app.getRequestQueue().add(odr);
	}

	@Override
	public void onAlertDialogAction(int purpose) {
		
	}

	@Override
	public void onCloseSucceedDialog() {
		// Reached after the recommendation success dialog is closed, so a successful send ends
		// this screen.
		finish();
	}
}
