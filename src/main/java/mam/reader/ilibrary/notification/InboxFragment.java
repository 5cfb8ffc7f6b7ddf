/*
 * Shows the user's message inbox as a paged pull-to-refresh list, fetched with Volley and seeded
 * from a copy of the first page cached on disk. getInbox asks for the next page. populateData
 * appends the parsed MessageItems and takes the page number and total from the response. When the
 * adapter draws its last row it calls loadMore, which chains the next page while fewer than
 * totalResult rows are held. Tapping a row marks an unread message read through a second request
 * and asks the listener to open a chat with the other party, while long vertical drags are
 * reported so the host can show or hide its toolbar.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import eu.erikw.PullToRefreshListView;

import java.util.Arrays;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment implements
AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, View.OnTouchListener{

	ProgressBar progress;
	PullToRefreshListView lv;
	/**
	 * Last page loaded or requested; getInbox increments it before building the URL, and
	 * populateData overwrites it with the page the server reports.
	 */
	int currentPage;
	MessageAdapter adapter;
	View layout;
	AksaramayaApp app;
	MocoTextView tvLoadMore;
	/**
	 * Total message count reported by the server; loadMore stops requesting once the adapter holds
	 * this many rows.
	 */
	int totalResult;
	/**
	 * True while an inbox request is in flight, so loadMore does not start a second one.
	 */
	boolean isLoading;
	Activity mActivity;
	/**
	 * Set when cached rows were shown, so the first successful response clears them before adding
	 * fresh rows instead of duplicating them.
	 */
	boolean hasLoadFromSDCard;
	InboxListener listener;
	/**
	 * Host callbacks: onOpenChate receives the other party of the tapped conversation, and the
	 * scroll callbacks report drag direction.
	 */
	public interface InboxListener{
		void onOpenChate(User user);
		void onScrollUpFromInbox();
		void onScrollDownFromInbox();
	}

	/**
	 * Pull-to-refresh drops all rows and starts again from page 1.
	 */
	@Override
	public void onRefresh() {
		reload();
	}

	/**
	 * Y positions of the last finger down and up, compared when the finger lifts.
	 */
	float yStart, yEnd;

	/**
	 * With an interval of 50, a finger going down at y=500 and up at y=300 moves 200 > 50, so
	 * scroll-up is reported. Equal positions, or moves within the interval, report nothing.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {

		// When user touchs the screen
		case MotionEvent.ACTION_DOWN: {
			app.log(this, "DOWN");
			yStart = event.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			app.log(this, "UP");
			yEnd = event.getY();
			if( yEnd < yStart) {

				// We notify that we have been scrolled up
				if( yStart - yEnd > app.showHideToolbarInterval )
					listener.onScrollUpFromInbox();
			}
			else if( yEnd > yStart ) {

				// We notify that we have been scrolled down
				if( yEnd - yStart > app.showHideToolbarInterval ) 
					listener.onScrollDownFromInbox();
			}
			break;
		}
		case MotionEvent.ACTION_SCROLL: {
			app.log(this, "SCROLL");
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			app.log(this, "CANCEL");
			break;
		}
		}

		// Return false so that we do not steal the events
		// True would mean we have used the event
		return false;
	}

	/**
	 * Keeps the application and activity, which later create the adapter and every ResponseParser.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp)activity.getApplication();
		mActivity = activity;
	}

	/**
	 * The touch and click handlers call the listener directly, so it has to be set before the list
	 * is used.
	 */
	public void setListener(InboxListener listener){
		this.listener = listener;
	}

	/**
	 * Makes this fragment the refresh, touch and item-click handler. onItemClick expects the list
	 * to wrap the adapter in a HeaderViewListAdapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.inbox_fragment, null);
		progress = (ProgressBar)layout.findViewById(R.id.inbox_fragment_progress);
		lv = (PullToRefreshListView) layout.findViewById(R.id.inbox_fragment_list);
		lv.setOnRefreshListener(this);
		lv.setOnTouchListener(this);
		this.adapter = new MessageAdapter(mActivity, R.layout.inbox_adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		this.tvLoadMore = (MocoTextView) layout.findViewById(R.id.inbox_fragment_tvLoadMore);

		return layout;
	}

	/**
	 * Only resets state; nothing is fetched until getInbox is called, which the host does when the
	 * inbox tab is first selected.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isLoading = false;
		currentPage = 0;
	}

	/**
	 * The file name combines the stored email and APP_VERSION, giving each account and app version
	 * its own cache. A null read shows nothing, and parse errors are printed and ignored.
	 */
	void getInboxFromSDCard(){
		String text = app.readText("." + app.getSharedPreferences().getString("email", "") + "_inboxes_" + app.APP_VERSION + ".txt");
		if( text != null ){
			try {
				JSONObject json = new JSONObject(text);
				ResponseParser parser = new ResponseParser(mActivity, json);
				populateData(parser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only an empty list loads the cache and resets the counters, so a load-more call keeps
	 * existing rows and paging state.
	 */
	void getInbox(){
		if( adapter.isEmpty() ){
			getInboxFromSDCard();
			hasLoadFromSDCard = true;
			this.totalResult = 0;
			this.currentPage = 0;
		}

		isLoading = true;
		// Later pages with rows on screen show the footer indicator; the first page shows the full
		// progress bar.
		if( currentPage > 0 && adapter.getCount() > 0 )
			tvLoadMore.setVisibility(View.VISIBLE);
		else 
			progress.setVisibility(View.VISIBLE);

		// On a success code, cached rows are replaced and page 1 is written back to the cache. Any
		// other code empties the list only when it answered page 1.
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				isLoading = false;
				progress.setVisibility(View.GONE);
				tvLoadMore.setVisibility(View.GONE);
				try {	
					ResponseParser parser = new ResponseParser(mActivity, json);
					if( parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS){ 
						if( hasLoadFromSDCard ){
							hasLoadFromSDCard = false;
							adapter.clear();
						}
						// Only page 1 is cached, matching what getInboxFromSDCard restores.
						if( parser.getCurrentPage() == 1 )
							app.copyToFilesDir("." + app.getSharedPreferences().getString("email", "") + "_inboxes_" + app.APP_VERSION + ".txt", json.toString());
						populateData(parser);
					}
					else{ 
						if ( currentPage == 1 )
							clear();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after the try block, so the refresh spinner stops even when parsing throws.
				lv.onRefreshComplete();
			}};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					isLoading = false;
					progress.setVisibility(View.GONE);
					tvLoadMore.setVisibility(View.GONE);
					lv.onRefreshComplete();
					
					// After any failure the page counter is stepped back, so the ++currentPage
					// in the URL asks for the same page again, on a timeout's retry or the next
					// load.
					currentPage--;
					// A timeout calls getInbox again at once. Other errors end loading until
					// loadMore or a refresh runs again.
					if(error instanceof TimeoutError){
						getInbox();
					}
				}};

				// Pre-increment: after page 2 has loaded, currentPage is 2 and the URL asks for
				// page=3.
				JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.MESSAGE_INDEX_GET + "?" +
						"access_token=" + app.getSharedPreferences().getString("access_token", "") +
						"&per_page=" + app.PER_PAGE +
						"&page=" + ++currentPage, null, successListener, errorListener);
				// Log the endpoint only, the full URL carries the access token
				app.log(this, app.getBaseUrl() + API.MESSAGE_INDEX_GET);
				app.getRequestQueue().add(request);
	}

	/**
	 * The server's page and total override the local counters. A malformed item is skipped on its
	 * own without stopping the loop.
	 */
	void populateData(ResponseParser parser){
		currentPage = parser.getCurrentPage();
		totalResult = parser.getTotalResult();

		for (int i = 0; i < parser.getDataDataArray().length(); i++) {
			try {
				MessageItem message = MessageItem.parse(parser.getDataDataArray().getJSONObject(i));
				adapter.add(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With totalResult 45, holding 40 rows fetches another page, while holding 45 does nothing.
	 */
	void loadMore(){
		if(!isLoading )
			if ( adapter.getCount() < totalResult)
				getInbox();
	}

	/**
	 * Unwraps the header adapter to reach the MessageItem. If the current user (user_id
	 * preference) is the sender, the chat opens with the recipient; otherwise it opens with the
	 * sender.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		MessageItem message = ((MessageAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position);
		User sender = (User) message.getSender();
		User recipient = (User) message.getRecipient();
		if( !message.getMessage().isRead() )
			markRead(new long[]{message.getMessage().getId()}, position);

		if ( sender.getId() == app.getSharedPreferences().getInt("user_id", 0)){
			listener.onOpenChate(recipient);
		}
		else{
			listener.onOpenChate(sender);
		}
	}

	/**
	 * Ids are sent as one string in Arrays.toString form, for example "[12, 15]". If building the
	 * body throws, nothing is sent. On a passing check, the row at the captured position is
	 * flagged read locally and redrawn; on a network error a long toast shows the error.
	 */
	void markRead(long[] messageIds, final int position){
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("access_token", app.getToken());
			json.put("message_ids", Arrays.toString(messageIds));
		} catch (JSONException e) {
			return;
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				app.log(this, json.toString());
				ResponseParser parser = new ResponseParser(mActivity, json);
				if( parser.check() ){
					adapter.getItem(position).getMessage().setRead(true);
					adapter.notifyDataSetChanged();
				}
			}};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					app.longToast(app.getVolleyError(error));
				}};

				JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.MESSAGE_MARK_READ_POST , json, listener, errorListener);
				// The request body carries the access token, so only the ids are logged
				app.log(this, Arrays.toString(messageIds));
				app.log(this, request.getUrl());
				app.getRequestQueue().add(request);
	}

	/**
	 * Row adapter for MessageItems; its getView also drives paging through loadMore.
	 */
	class MessageAdapter extends ArrayAdapter<MessageItem>{

		Context context;
		/**
		 * Shared holder field, reassigned from the row's tag on each getView call.
		 */
		Holder holder;
		View.OnClickListener onClickListener;

		public MessageAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final MessageItem item = getItem(position);
			final User user = item.getSender();
			final User recipient = item.getRecipient();
			// Inflates and caches row views only when there is no recycled view to reuse.
			if( convertView == null ){
				convertView = LayoutInflater.from(context).inflate(R.layout.inbox_adapter, null);
				holder = new Holder();
				holder.ivHasRead = (ImageView) convertView.findViewById(R.id.inbox_adapter_ivHasRead);
				holder.ivAvatar = (ImageView)convertView.findViewById(R.id.inbox_adapter_ivAvatar);
				holder.tvSender = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvName);
				holder.tvMessage = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvMessage);
				holder.tvTimeAgo = (MocoTextView) convertView.findViewById(R.id.inbox_adapter_tvTimeAgo);
				holder.ibDetail = (ImageButton)convertView.findViewById(R.id.inbox_adapter_ibDetail);
				// A focusable button inside a row would take clicks away from the list's
				// onItemClick.
				holder.ibDetail.setFocusable(false);
				convertView.setTag(holder);
			}

			holder = (Holder) convertView.getTag();
			String senderName = user.getName();
			String senderAvatar = user.getAvatar(); 

			// A null or empty avatar URL skips image loading.
			if( senderAvatar != null && senderAvatar.length() > 0){
				app.getUniversalImageLoader().displayImage(senderAvatar, holder.ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
			}
			// Unread messages show the dot and a white background; read ones hide the dot and use
			// the background color. getResources is only called while the fragment is attached.
			holder.ivHasRead.setVisibility(item.getMessage().isRead() ? View.INVISIBLE : View.VISIBLE );
			if( isAdded() ){
				if( item.getMessage().isRead() )
					convertView.setBackgroundColor(getResources().getColor(R.color.background));
				else
					convertView.setBackgroundColor(getResources().getColor(R.color.white));
			}

			holder.tvSender.setText(senderName);
			holder.tvMessage.setText(Html.fromHtml(item.getMessage().getMessage()));
			holder.tvTimeAgo.setText(app.getInterval(item.getMessage().getCreated()));

			// Avatar taps open the other party's profile by the same sender/recipient rule as
			// onItemClick.
			onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.inbox_adapter_ivAvatar) {
						if( item.getSender().getId() == app.getSharedPreferences().getInt("user_id", 0))
							app.openUserDetail(mActivity, item.getRecipient());
						else
							app.openUserDetail(mActivity, item.getSender());
					}
				}
			};
			holder.ivAvatar.setOnClickListener(onClickListener);

			// With PER_PAGE 10 and 10 rows, drawing row index 9 requests more. A first page of 7
			// rows never triggers loadMore.
			if( (position+1) == getCount() && getCount() >= app.PER_PAGE)
				loadMore();
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	class Holder{
		ImageView ivHasRead, ivAvatar;
		MocoTextView tvSender, tvMessage, tvTimeAgo;
		ImageButton ibDetail;
	}

	/**
	 * Resetting currentPage to 0 makes the next getInbox request page 1. The empty adapter also
	 * makes it reload the cache first.
	 */
	void clear(){
		this.adapter.clear();
		currentPage = 0;
		totalResult = 0;
	}

	/**
	 * adapter is null until onCreateView runs, so reloading before the view exists does nothing.
	 */
	public synchronized void reload(){
		if( adapter != null ){
			clear();
			getInbox();
		}
	}
}
