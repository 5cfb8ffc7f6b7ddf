/*
 * A chat screen between the signed-in user and one other user, who arrives as the "user"
 * parcelable extra. onCreate opens a server-sent event stream on a background thread, builds the
 * list, loads conversation pages (first from a cached file, then from the server) and asks the
 * server whether that user is blocked or reported. Outgoing messages appear at once under a
 * temporary id and are then replaced by the server's copy or removed, while pushed events are
 * appended on the UI thread. The fields currentPage, numPages and isLoading carry paging state
 * between getConversation, populateData and loadMore.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.eventsource.client.EventSource;
import mam.reader.ilibrary.eventsource.client.EventSourceHandler;
import mam.reader.ilibrary.eventsource.client.MessageEvent;
import mam.reader.ilibrary.model.message.Message;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.util.EventSourceParser;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the send button and the load-more label, and as the
 * event-source handler that receives pushed messages.
 */
public class MessagingActivity extends FragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		EventSourceHandler, WifiDetectDialog.WifiDetectDialogListener, WifiBroadcastReceiver.WifiReceiverListener{
	
	MocoButton btnSend;
	ListView lv;
	
	EditText etMessage;
	AksaramayaApp app;
	MocoTextView tvTitle, tvLoadMore;
	User user;
	
	/**
	 * True while a conversation page request is in flight; loadMore checks it so that page
	 * requests do not overlap.
	 */
	boolean isLoading;
	
	/**
	 * currentPage is the page last requested or received and numPages is the total the server
	 * reports; populateData overwrites both, getConversation increments currentPage before
	 * building its URL, and its error listener decrements it again.
	 */
	int currentPage, numPages;
	
	/**
	 * Set once cached messages are shown, so that the first successful server page clears the
	 * adapter before inserting and rows are not duplicated.
	 */
	boolean hasLoadFromSDCard;
	
	Activity mActivity;
	
	MessageAdapter adapter;
	
	EventSource eventSource;
	
	/**
	 * Selects which status hasBlockOrReport queries and which icon and label it updates.
	 */
	static int HAS_REPORT = 1;
	static int HAS_BLOCK = 2;
	
	MocoTextView tvReport;
	MocoTextView tvBlock;
	
	ImageView ibReport;
	ImageView ibBlock;
	
	/**
	 * isBlocked decides whether the block button calls the block or the unblock endpoint; only
	 * hasBlockOrReport responses set these flags.
	 */
	boolean isReported;
	boolean isBlocked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messaging);
		app = (AksaramayaApp) getApplication();
		mActivity = this;
		Bundle b = getIntent().getExtras();
		// The other participant; its id goes into every request, the cache file name and the event
		// subscription.
		user = b.getParcelable("user");
		subscribeMessage();
		initView();
		getConversation();
		app.log(this, "Adaper : " + adapter.getCount());
		hasBlockOrReport(HAS_REPORT);
		hasBlockOrReport(HAS_BLOCK);
		setContent();
	}
	
	void initView(){
		ibReport = (ImageView) findViewById(R.id.messaging_tab_report_icon);
		ibBlock = (ImageView) findViewById(R.id.messaging_tab_block_icon);
		tvReport = (MocoTextView) findViewById(R.id.messaging_tab_report_text);
		tvBlock = (MocoTextView) findViewById(R.id.messaging_tab_block_text);
		lv = (ListView)  findViewById(R.id.message_list);
		// Resource 0 is enough because getView inflates its own row layouts.
		adapter = new MessageAdapter(mActivity, 0);
		lv.setAdapter(adapter);
		tvTitle =  (MocoTextView) findViewById(R.id.messaging_tvUsername);
		etMessage = (EditText) findViewById(R.id.messaging_etMessage);
		tvLoadMore = (MocoTextView) findViewById(R.id.messaging_tvLoadMore);
		tvLoadMore.setOnClickListener(this);
		btnSend = (MocoButton) findViewById(R.id.messaging_btnSend);
		btnSend.setOnClickListener(this);
	}
	
	void setContent(){
		tvTitle.setText((user.getName() == null) ? "Moco User" : user.getName());
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * Asks the server for the block or the report status of the other user. The access token and
	 * recipient go both in the JSON body and in the query string. A timeout re-sends the same
	 * query with no retry limit, and other errors are ignored.
	 */
	public void hasBlockOrReport(final int blockOrReport){
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("access_token", app.getSharedPreferences().getString("access_token", ""));
			jsonRequest.put("recipient_type", "User");
			jsonRequest.put("recipient_key", user.getId());
			if(blockOrReport == HAS_BLOCK)
				jsonRequest.put("block_type", "Message");
			else
				jsonRequest.put("report_type", "Message");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				ResponseParser parser = new ResponseParser(mActivity, response);
				try{
					int meta = parser.getMeta().getInt("code");
					if(meta == API.RESPONSE.SUCCESS){
						if(blockOrReport == HAS_BLOCK){
							// A data string equal to "true" in any case means blocked and shows
							// the inactive icon with a grey label; any other value shows the
							// active icon with a black label.
							isBlocked = parser.getDataString().equalsIgnoreCase("true") ;
							if(isBlocked){
								ibBlock.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_inactive_41));
								tvBlock.setText("Blocked");
								tvBlock.setTextColor(getResources().getColor(R.color.grey));
							} else {
								ibBlock.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_active_39));
								tvBlock.setText("Block");
								tvBlock.setTextColor(getResources().getColor(R.color.black));
							}
						} else {
							isReported = parser.getDataString().equalsIgnoreCase("true"); 
							if(isReported){
								ibReport.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_inactive_40));
								tvReport.setText("Reported");
								tvReport.setTextColor(getResources().getColor(R.color.grey));
							} else {
								ibReport.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_active_38));
								tvReport.setText("Report");
								tvReport.setTextColor(getResources().getColor(R.color.black));
							}
						}
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(error instanceof TimeoutError){
					hasBlockOrReport(blockOrReport);
				}
			}
		};
		
		// Any value other than HAS_REPORT takes the block-status endpoint.
		String url = blockOrReport == HAS_REPORT ? app.getBaseUrl() + API.MESSAGE_HAS_REPORT : app.getBaseUrl() + API.MESSAGE_HAS_BLOCK;
		app.log(this, url);
		url += "?access_token=" + app.getToken() + "&recipient_type=User&recipient_key=" + user.getId();
		
		Request<JSONObject> req = new JsonObjectRequest(url, jsonRequest, responseListener, errorListener);
		app.getRequestQueue().add(req);
	}
	
	/**
	 * Handles the block and report buttons from the layout. The messaging_block id toggles
	 * blocking, and any other view id files a report. On success it re-queries the status so the
	 * icon and label refresh, and it logs an analytics event with the stored own user id.
	 */
	public void blockOrReport(View v){
		final int id = v.getId();
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("access_token", app.getToken());
			jsonRequest.put("recipient_type", "User");
			jsonRequest.put("recipient_key", user.getId());
			if(id == R.id.messaging_block)
			jsonRequest.put("block_type", "Message");
		else
			jsonRequest.put("report_type", "Message");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		String url = null; 
		
		// Because isBlocked comes from the last status response, the block button calls unblock
		// when the user is already blocked.
		if(id == R.id.messaging_block)
			url = isBlocked ? app.getBaseUrl() + API.MESSAGE_UNBLOCK_USER_POST : app.getBaseUrl() + API.MESSAGE_BLOCK_POST;
		else
			url = app.getBaseUrl() + API.MESSAGE_REPORT_POST;
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				ResponseParser parser = new ResponseParser(mActivity, response);
				try{
					int meta = parser.getMeta().getInt("code");
					if(meta == API.RESPONSE.SUCCESS){
						if(id == R.id.messaging_block){
							hasBlockOrReport(HAS_BLOCK);
							app.reportEvent("User", "Block", String.valueOf(app.getSharedPreferences().getInt("user_id", 0)), 0L);
						}
						else{
							hasBlockOrReport(HAS_REPORT);
							app.reportEvent("User", "Report", String.valueOf(app.getSharedPreferences().getInt("user_id", 0)), 0L);
						}
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.longToast(app.getVolleyError(error));
			}
		};
		
		Request<JSONObject> req = new JsonObjectRequest(url, jsonRequest, responseListener, errorListener);
		app.log(this, req.getUrl());
		app.getRequestQueue().add(req);
	}
	
	
	/**
	 * Builds the local row for an outgoing message; the sender carries only the stored own id (0
	 * if none is stored) and the elapsed time is fixed to "just now".
	 */
	MessageItem generateMessageFromMe(String message){
		MessageItem msi = new MessageItem();
		User me = new User();
		me.setId(app.getSharedPreferences().getInt("user_id", 0));
		msi.setSender(me);
		msi.setRecipient(user);
		Message m = new Message();
		m.setElapsedTime("just now");
		m.setRecipiendId(user.getId());
		m.setSenderId(app.getSharedPreferences().getInt("user_id", 0));
		m.setMessage(message);
		msi.setMessage(m);
		return msi;
	}
	
	void sendMessage(final String message){
		etMessage.setText("");
		final MessageItem msi = generateMessageFromMe(message);
		// temporary id, replaced by the server's message once it is confirmed
		final long randomId = System.currentTimeMillis();
		msi.getMessage().setId(randomId);
		// The row is shown before the request is sent, and the list scrolls to this new last row.
		adapter.add(msi);
		lv.smoothScrollToPosition(adapter.getCount() - 1);
		
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("access_token", app.getSharedPreferences().getString("access_token", ""));
			jsonRequest.put("recipient_id", user.getId());
			jsonRequest.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				ResponseParser parser = new ResponseParser(mActivity, response);
				try{
					int meta = parser.getMeta().getInt("code");
					if(meta == API.RESPONSE.SUCCESS){
						// Found by the temporary id, the placeholder's Message is swapped for the
						// server's, so the row then carries the real id and fields.
						MessageItem msc = MessageItem.parse(parser.getDataObject());
						adapter.replace(randomId, msc.getMessage());
					} else {
						// On a failure code the text goes back into the input and the placeholder
						// row is removed so the user can send again.
						etMessage.setText(message);
						adapter.remove(msi);
						app.shortToast(response.toString());
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				etMessage.setText(message);
				adapter.remove(msi);
				app.longToast(app.getVolleyError(error));
				
			}
		};
		
		String url = app.getBaseUrl() + API.MESSAGE_SEND_POST;
		
		Request<JSONObject> req = new JsonObjectRequest(url, jsonRequest, responseListener, errorListener);
		app.log(this, req.getUrl());
		app.getRequestQueue().add(req);
	}
	
	void getConversationFromSDCard(){
		// The cache name combines the stored email, the partner id and the app version, so each
		// account, partner and version gets its own file; getConversation writes to the same name.
		String fileName = "." + app.getSharedPreferences().getString("email", "") + "_conversation_" + user.getId() + "_" + app.APP_VERSION + ".txt";
		String content = app.readText(fileName);
		// A null read means there is no cache, and nothing is shown until the server answers.
		if(content != null){
			try {
				JSONObject json = new JSONObject(content);
				ResponseParser parser = new ResponseParser(mActivity, json);
				populateData(parser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Requests the next page of the conversation. On the first call the adapter is empty, so the
	 * cache is shown and currentPage is reset to 0, and the increment below then asks for page 1.
	 * Later, with currentPage 1 and numPages 3, loadMore leads here and page 2 is requested.
	 */
	void getConversation(){
		
		if(adapter.isEmpty()){
			getConversationFromSDCard();
			hasLoadFromSDCard = true;
			// The reset discards the paging values that populateData read from the cached page, so
			// server paging always restarts at page 1.
			currentPage = numPages = 0;
		}
		
		isLoading = true;
		
		if(currentPage > 0){
			adapter.getCount();
		}
		tvLoadMore.setText("Loading earlier messages ...");
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ResponseParser parser = new ResponseParser(mActivity, response);
				try {
					boolean isSuccess = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
					if(isSuccess){
						// A success code without a data object shows the data string as a toast
						// instead of rows.
						if(response.optJSONObject("data") != null){
							if(hasLoadFromSDCard){
								hasLoadFromSDCard = false;
								adapter.clear();
							}
							// Only page 1 is written to the cache, and it is the page the next
							// opening shows from the cache before the server replies.
							if(parser.getCurrentPage() == 1){
								String fileName = "." + app.getSharedPreferences().getString("email", "") + "_conversation_" + user.getId() + "_" + app.APP_VERSION + ".txt";
								app.copyToFilesDir(fileName, response.toString());
							}
							populateData(parser);
						} else {
							app.shortToast(parser.getDataString());
						}
					}
				} catch (JSONException  e) {
					e.printStackTrace();
				}
				
				// Cleared whatever the response code, so a failed parse does not block further
				// load-more clicks.
				isLoading = false;
				lv.smoothScrollToPosition(adapter.getCount() - 1);
			}
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				isLoading = false;
				tvLoadMore.setText("Click to load earlier messages");
				if(currentPage < numPages)
					tvLoadMore.setVisibility(View.VISIBLE);
				else
					tvLoadMore.setVisibility(View.GONE);
				// Undoes the increment made before the request. On a timeout getConversation
				// increments it again, so the same page is retried with no limit.
				currentPage--;
				if(error instanceof TimeoutError){
					getConversation();
				} else
					app.longToast(app.getVolleyError(error));
				
			}
		};
		currentPage++;
		String url  = app.getBaseUrl() + API.MESSAGE_CONVERSATION_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&sender_id=" + user.getId()
				+ "&per_page=" + app.PER_PAGE + "&page=" + currentPage;
		Request<JSONObject> req = new JsonObjectRequest(url, null, responseListener, errorListener);
		app.log(this, app.getBaseUrl() + API.MESSAGE_CONVERSATION_GET + " page " + currentPage);
		app.getRequestQueue().add(req);
	}
	
	/**
	 * Inserts the page's items at positions 0, 1, 2 and so on, so a page sits above the existing
	 * rows in server order. For example, page 2 with 20 items moves the 20 rows already shown to
	 * positions 20–39. Items that fail to parse are skipped.
	 */
	void populateData(ResponseParser parser){
		currentPage = parser.getCurrentPage();
		numPages = parser.getNumPages();
		for(int i = 0; i < parser.getDataDataArray().length(); i++){
			try {
				MessageItem msi = MessageItem.parse(parser.getDataDataArray().getJSONObject(i));
				adapter.insert(msi, i);
			} catch (JSONException e) {
				continue;
			}
		}
		tvLoadMore.setText("Click to load earlier messages");
		// Scrolls to the newest row only for the first page, when it is the only page or more
		// pages remain. Earlier pages keep the current scroll position.
		if(currentPage == numPages && currentPage == 1)
			lv.smoothScrollToPosition(adapter.getCount() - 1);
		// The load-more label stays visible only while pages remain.
		if(currentPage < numPages){
			tvLoadMore.setVisibility(View.VISIBLE);
			if(currentPage == 1){
				lv.smoothScrollToPosition(adapter.getCount() - 1);
			}
		} else
			tvLoadMore.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messaging_btnSend:
			String message = etMessage.getText().toString();
			// An empty input is ignored; text made only of spaces is still sent.
			if(message.length() > 0)
				sendMessage(message);
			break;
			
		case R.id.messaging_tvLoadMore:
			loadMore();
			break;

		default:
			break;
		}
	}
	
	void loadMore(){
		// A click is ignored while a page is loading or when the last page has already been
		// loaded.
		if(!isLoading && currentPage < numPages){
			app.log(this, "LOADING PAGE / CURRENT " + currentPage);
			getConversation();
		}
	}
	
	/**
	 * Caches the views of one row; ivAvatar is set only for rows from the other user.
	 */
	class Holder{
		ImageView ivAvatar;
		MocoTextView tvMessage, tvTime;
	}
	
	/**
	 * Shows two row types, chosen by comparing the sender id with the stored own user_id. Own
	 * messages use the conversation_adapter_to layout, which has no avatar.
	 */
	class MessageAdapter extends ArrayAdapter<MessageItem>{
		
		/**
		 * One holder field is shared across getView calls and reloaded from each row's tag before
		 * use.
		 */
		Holder holder;
		int TYPE_FROM_ME = 0;
		int TYPE_FROM_FRIEND = 1;

		public MessageAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public int getItemViewType(int position) {
			if(getItem(position).getSender().getId() == app.getSharedPreferences().getInt("user_id", 0))
				return TYPE_FROM_ME;
			else
				return TYPE_FROM_FRIEND;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * Searches linearly for the first row whose message id matches and swaps its Message. The
		 * list is refreshed even when no row matches.
		 */
		public void replace(long id, Message msi){
			for(int i = 0; i < getCount(); i++){
				MessageItem m = getItem(i);
				if(m.getMessage().getId() == id){
					m.setMessage(msi);
					break;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageItem msi = getItem(position);
			int type = getItemViewType(position);
			app.log(this, "POST " + position + " / " + type);
			app.log(this, msi.getMessage().getSenderId() + " / " + app.getActiveUser().getId());
			if(convertView == null){
				holder = new Holder();
				switch (type) {
				case 0:
					convertView = LayoutInflater.from(mActivity).inflate(R.layout.conversation_adapter_to, null);
					break;
					
				case 1:
					convertView = LayoutInflater.from(mActivity).inflate(R.layout.conversation_adapter_from, null);
					holder.ivAvatar = (ImageView) convertView.findViewById(R.id.conversation_adapter_ivAvatar);
					break;

				default:
					break;
				}
				
				holder.tvMessage = (MocoTextView) convertView.findViewById(R.id.conversation_adapter_tvMessage);
				holder.tvTime = (MocoTextView) convertView.findViewById(R.id.conversation_adapter_tvTime);
				convertView.setTag(holder);
			}
			
			// Reading the tag again makes a recycled row use its own holder rather than the last
			// one created.
			holder = (Holder) convertView.getTag();
			
			String url = msi.getSender().getAvatar();
			if(holder.ivAvatar != null){
				app.getUniversalImageLoader().displayImage(url, holder.ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
			}
			
			String message = msi.getMessage().getMessage();
			// The two-character sequence backslash-n in the text becomes an HTML break, because
			// the text is rendered through Html.fromHtml, where plain line breaks would collapse.
			if(message.contains("\\n")){
				message = message.replace("\\n", "<br/>");
			}
			
			holder.tvMessage.setText(Html.fromHtml(message));
			// The time label comes from the created timestamp, not from the "just now" elapsed
			// time set on local rows.
			holder.tvTime.setText(app.getInterval(msi.getMessage().getCreated()));
			
			return convertView;
		}
		
		/**
		 * Appends at the bottom and returns the new row count.
		 */
		int addMessageItem(MessageItem item){
			add(item);
			return getCount();
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		app.log(this, firstVisibleItem + " ; " + visibleItemCount + " : " + totalItemCount);
	}
	
	/**
	 * Cancels the timer if one has been assigned; onDestroy calls it.
	 */
	void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	Timer timer;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records the screen view each time the activity returns to the foreground.
		app.reportScreen("User.Messaging");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Called by the Wi-Fi dialog listener and opens the landing page.
	 */
	@Override
	public void onClose() {
		app.showLandingPage(mActivity);
	}
	
	/**
	 * Connects the event stream on a new cached thread pool, so the network connect stays off the
	 * UI thread. The base URL comes from the messaging.url system property, with a localhost
	 * default. The events parameter is recipient-sender, so partner 42 and own id 7 give
	 * ?events=42-7. eventSource is assigned from that thread.
	 */
	void subscribeMessage(){
		ExecutorService ex = Executors.newCachedThreadPool();
		ex.execute(new Runnable() {
			
			@Override
			public void run() {
				int sender = app.getSharedPreferences().getInt("user_id", 0);
				int recipient = user.getId();
				URI uri;
				try {
					uri = new URI(
							System.getProperty("messaging.url", "http://localhost:7777/subscribe") + "?events=" + recipient + "-" +  sender);
					app.log(this, uri.toString());
					eventSource = new EventSource(uri, MessagingActivity.this);
					eventSource.connect();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
		// eventSource may still be null if the background connect has not assigned it yet or if
		// the URI failed to parse.
		if(eventSource != null)
			eventSource.close();
	}

	@Override
	public void onConnect() throws Exception {
		app.log(this, "CONNECT");
	}

	@Override
	public void onMessage(String eventName, final MessageEvent event) throws Exception {
		EventSourceParser esp = new EventSourceParser(event.data);
		String message = esp.getDefaultMessage();
		final MessageItem msi = new MessageItem();
		msi.setSender(user);
		User you = new User();
		you.setId(app.getSharedPreferences().getInt("user_id", 0));
		msi.setRecipient(you);
		Message m = new Message();
		m.setElapsedTime("just now");
		m.setSenderId(user.getId());
		m.setRecipiendId(app.getSharedPreferences().getInt("user_id", 0));
		m.setMessage(message);
		msi.setMessage(m);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.addMessageItem(msi);
				// Scrolls using the list's count rather than the adapter's, so the newly appended
				// row is brought into view.
				lv.smoothScrollToPosition(lv.getCount() - 1);
			}
		});
	}

	@Override
	public void onError(Throwable error) {
		app.log(this, error.toString());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 1: keyboard is shown
		if(newConfig.keyboardHidden == 1){
			// When the keyboard appears, the list scrolls so the newest message stays visible
			// above it; the null check covers changes that arrive before initView.
			if(adapter != null)
				lv.smoothScrollToPosition(adapter.getCount() - 1);
		}
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
	}
	
}
