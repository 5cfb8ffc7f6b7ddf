/*
 * Shows an activity feed in a pull-to-refresh list. When the list is empty it first fills from a
 * cached copy of page 1, then loads pages from the feeds endpoint, and it puts items pushed over
 * an event stream (opened when the fragment attaches) at the top. getFeeds pre-increments
 * currentPage for each request, and populateData then overwrites currentPage and totalResult from
 * the response; loadMore compares totalResult with the adapter count, and getView calls loadMore
 * when it binds the last row. The inner adapter picks one of eight row layouts from each item's
 * action type and binds the sender, object, like and follow views. Like taps freeze the item until
 * the server answers, and follow taps flip the model first and undo the flip on failure. The host
 * activity must implement FeedsListener.
 */
package mam.reader.ilibrary.landingpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import eu.erikw.PullToRefreshListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.eventsource.client.EventSource;
import mam.reader.ilibrary.eventsource.client.EventSourceHandler;
import mam.reader.ilibrary.eventsource.client.MessageEvent;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.feed.FeedImageDetail2;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.author.AuthorItem;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.FeedItem;
import mam.reader.ilibrary.model.feed.PictureFeed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.EventSourceParser;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own list-click, pull-to-refresh, touch and event-stream handler, so all these
 * callbacks share the fields below.
 */
public class FeedsFragment extends Fragment implements
		AdapterView.OnItemClickListener ,EventSourceHandler,
		PullToRefreshListView.OnRefreshListener,View.OnTouchListener{

	FeedsAdapter adapter;
	AksaramayaApp app;
	Activity mActivity;
	View layout;
	View panelContent,panelEmpty;
	MocoTextView tvEmpty;
	PullToRefreshListView lv;
	ProgressBar progress;
	MocoTextView tvLoadMore;
	
	/**
	 * Cast from the host activity in onAttach; a host that does not implement FeedsListener fails
	 * there with ClassCastException.
	 */
	FeedsListener listener;
	
	/**
	 * Assigned on a pool thread in subscribeFeed, so it can still be null when onDetach runs;
	 * onDetach then skips the close.
	 */
	EventSource eventSource;
	
	/**
	 * pulledToRefresh hides the centre spinner and makes afterLoad end the pull animation.
	 * hasLoadFromSDCard marks that the adapter holds cached rows for the next server success to
	 * replace. isLoading blocks loadMore while a page request is in flight.
	 */
	boolean pulledToRefresh, hasLoadFromSDCard, isLoading;
	/**
	 * currentPage is the last page requested or received, 1-based, with 0 meaning none yet.
	 * totalResult is the server's total item count. currentPos and currentPosId record the row
	 * whose click listener fired last.
	 */
	int currentPage,currentPos,currentPosId,totalResult;
	/**
	 * Request code passed to startActivityForResult in showFeedDetail and matched again in
	 * onActivityResult.
	 */
	int REQUEST_FEED_DETAIL = 1;
	
	/**
	 * Y positions of ACTION_DOWN and ACTION_UP in onTouch; their difference decides whether the
	 * host hides or shows its toolbar.
	 */
	float yStart,yEnd;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		app = (AksaramayaApp)activity.getApplication();
		mActivity = activity;
		listener = (FeedsListener)mActivity;
		
		// Opening the stream on attach, not in onCreateView, ties its lifetime to attach and
		// detach rather than to the view.
		subscribeFeed();
	}
	
	/**
	 * Reads the user id (0 when none is stored) and connects the event stream on a background
	 * thread from a new cached pool, so the network handshake never blocks the UI thread. A
	 * malformed URI only prints a stack trace and leaves eventSource null, so no live items
	 * arrive.
	 */
	void subscribeFeed(){
		final int myId = app.getSharedPreferences().getInt("user_id", 0);
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {		
					// The base comes from the system property feed.events.url, with a built-in
					// fallback; for user id 42 the query becomes "?events=feed-42".
					final URI feedUri = new URI(System.getProperty("feed.events.url", "http://localhost:8080/events/feed")+"?events=feed-"+myId);
					eventSource = new EventSource(feedUri, FeedsFragment.this);
					eventSource.connect();
	            } catch (URISyntaxException e) {
	                e.printStackTrace();
	            }
			}
		});
	}
	
	@Override
	public void onDetach() {
		// Closing the stream stops further onMessage calls, which post to mActivity, once the
		// fragment is gone.
		super.onDetach();
		if(eventSource!=null)
			eventSource.close();
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle b) {
		// Inflated with no parent, so layout params on the root of feeds_fragment are not resolved
		// against the container.
		layout = inf.inflate(R.layout.feeds_fragment, null);
		panelContent = layout.findViewById(R.id.feeds_fragment_panelContent);
		panelEmpty = layout.findViewById(R.id.feeds_fragment_panelEmpty);
		// getResources needs an attached fragment and throws IllegalStateException otherwise,
		// hence the isAdded guard.
		if(isAdded()){
			// Two strings joined by a space and closed with a full stop, e.g. "<from_epustaka_on>
			// <app_name>.".
			String emptyText = getResources().getString(R.string.from_epustaka_on) + " " +  getResources().getString(R.string.app_name) + ".";
			MocoTextView tvEmptyLibrary = (MocoTextView)layout.findViewById(R.id.feeds_fragment_tvEmptyLibrary);
			tvEmptyLibrary.setText(emptyText);
		}
		progress = (ProgressBar)layout.findViewById(R.id.feeds_fragment_progress);
		lv = (PullToRefreshListView)layout.findViewById(R.id.feeds_fragment_list);
		lv.setOnRefreshListener(this);
		// Receives raw touch events for swipe detection; onTouch returns false, so the list still
		// scrolls and handles the pull gesture.
		lv.setOnTouchListener(this);
		// The layout id is never used for rows, because getView is overridden and inflates its own
		// layout per view type.
		adapter = new FeedsAdapter(mActivity, R.layout.feeds_adapter_object_book);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		tvLoadMore = (MocoTextView)layout.findViewById(R.id.feeds_fragment_tvLoadMore);
		tvEmpty = (MocoTextView) layout.findViewById(R.id.feeds_fragment_tvEmpty);
		// The list swaps itself for tvEmpty whenever the adapter has no rows.
		lv.setEmptyView(tvEmpty);
		
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Resetting to 0 makes the next getFeeds request page 1, since it pre-increments the
		// counter.
		currentPage = 0;
	}
	
	/**
	 * Reads the cache file that getFeeds writes for page 1, named "<email>_feeds_2_<app
	 * version>.txt", and feeds it through populateData, which also sets currentPage and
	 * totalResult from the cached response. A missing file (null) or unparseable JSON leaves the
	 * adapter unchanged.
	 */
	void getFeedsFromSDCard(){
		String json = app.readText(app.getSharedPreferences().getString("email", "")+"_feeds_" + 2 + "_" + app.APP_VERSION + ".txt");
		
		if(json!=null){
			try {
				final JSONObject jo = new JSONObject(json);
				ResponseParser response = new ResponseParser(mActivity, jo);
				populateData(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requests the next page from the feeds endpoint. Success and error both arrive through the
	 * Volley listeners below, and both call afterLoad so isLoading is cleared.
	 */
	void getFeeds(){
		
		// With an empty list the cached page 1 is shown at once. Both counters are then reset to 0
		// because populateData just copied them from the cache; without the reset the request
		// below would ask for page 2.
		if(adapter.isEmpty()){
			getFeedsFromSDCard();
			hasLoadFromSDCard = true;
			totalResult = 0;
			currentPage = 0;
		}
		
		// beforeLoad runs before currentPage is incremented, so it sees the last loaded page: 0 on
		// a first load shows the spinner, and a later load shows the load-more footer.
		beforeLoad();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject jo) {
				// Runs before any parsing, so the spinner, footer and isLoading are cleared
				// whatever the response holds.
				afterLoad();
				
				final ResponseParser response = new ResponseParser(mActivity, jo);
				
				try {
					// A meta object without "code" throws JSONException, which the catch below
					// only logs; the list and panels then stay as they are.
					final boolean success = response.getMeta().getInt("code")==API.RESPONSE.SUCCESS;
					if(success){
						tvEmpty.setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
						
						panelContent.setVisibility(View.VISIBLE);
						panelEmpty.setVisibility(View.GONE);
						// Cached rows are cleared here, not when the request starts, so they stay
						// visible until server data replaces them.
						if(hasLoadFromSDCard){
							hasLoadFromSDCard = false;
							adapter.clear();
						}
						
						// Only page 1 is written, and it overwrites the previous cache, so a cold
						// start shows just the newest page.
						if(response.getCurrentPage()==1)
							app.copyToFilesDir(app.getSharedPreferences().getString("email", "")+"_feeds_" + 2 + "_" + app.APP_VERSION + ".txt", jo.toString());
						
						populateData(response);
					} else {
						// The empty panel appears only when page 1 fails with nothing listed; a
						// failed later page keeps the rows already shown.
						if(currentPage==1&&adapter.getCount()==0){
							panelContent.setVisibility(View.GONE);
							panelEmpty.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				afterLoad();
				// The page asked for is stepped back after any failure, so the next load asks
				// for it again; a timeout retries it while this fragment is attached.
				currentPage--;
				if(err instanceof TimeoutError && isAdded())
					getFeeds();
			}
		};
		// currentPage is pre-incremented inside the URL, so while the request is in flight the
		// field already holds the requested page. For example, after page 2 has loaded this asks
		// for page=3 and leaves currentPage at 3. The language resource string is appended as it
		// stands after the page number.
		String url = app.getBaseUrl()+API.FEED_INDEX_GET + 
			"?access_token="+app.getToken()+ 
			"&per_page="+app.PER_PAGE+
			"&page=" + ++currentPage +
			getResources().getString(R.string.language);
		
		final Request<JSONObject> request = new JsonObjectRequest(url, null, success, error);
		// the full URL carries the access token, so only the endpoint is logged
		app.log(this, app.getBaseUrl()+API.FEED_INDEX_GET);
		app.getRequestQueue().add(request);
	}
	
	/**
	 * currentPage and totalResult are taken from the response, not from the request, so the next
	 * getFeeds continues from the page the server reports. Rows are appended in array order, and a
	 * row that FeedItem.parse rejects with JSONException is silently skipped. A null data array
	 * adds nothing but still updates both counters.
	 */
	void populateData(final ResponseParser response){
		currentPage = response.getCurrentPage();
		totalResult = response.getTotalResult();
		if(response.getDataDataArray()!=null){
			for(int i=0;i<response.getDataDataArray().length();i++){
				try {
					adapter.add(FeedItem.parse(response.getDataDataArray().getJSONObject(i)));
				} catch (JSONException e) {}
			}
		}
	}
	
	/**
	 * No request starts while another is running, and none starts once the list holds totalResult
	 * rows. For example, with totalResult 45 and 40 rows one more page is requested; with 45 rows
	 * nothing happens.
	 */
	void loadMore(){
		if(!isLoading&&adapter.getCount()<totalResult)
			getFeeds();
	}
	
	/**
	 * Sets isLoading, which only afterLoad clears. It chooses the footer when a page has loaded
	 * and rows exist, and the spinner otherwise unless a pull started the load. It also shows the
	 * empty panel while a first load runs on an empty list.
	 */
	void beforeLoad(){
		isLoading = true;
		
		if(currentPage>0&&adapter.getCount()>0){
			tvLoadMore.setVisibility(View.VISIBLE);
		} else {
			if(!pulledToRefresh)
				progress.setVisibility(View.VISIBLE);
		}
		
		if(adapter.getCount()>0){
			panelContent.setVisibility(View.VISIBLE);
			panelEmpty.setVisibility(View.GONE);
		} else {
			panelContent.setVisibility(View.GONE);
			panelEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * onRefreshComplete is called only for pull-started loads; it ends the list's refresh header.
	 */
	void afterLoad(){
		isLoading = false;
		
		tvLoadMore.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		
		if(pulledToRefresh)
			lv.onRefreshComplete();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FeedItem feedItem = adapter.getItem(position);
		listener.onFeedSelected(feedItem);
	}
	
	/**
	 * Caches one inflated row's child views, kept on the row with setTag. Fields for views that a
	 * layout does not contain stay null, because findViewById returns null for missing ids.
	 */
	class Holder {
		ImageView ivSenderPhoto, ivObjectPhoto, ivFollow, ivLike, ivBookCover;
		MocoTextView tvSenderName, tvSenderDesc, tvMessage, tvTime,tvTotalLikeComments;
		MocoTextView tvBookTitle,tvBookAuthors,tvObjectDesc,tvObjectName,tvFollowThis;
		MocoTextView tvBadge;
		View btnLike,btnComment;
		View vBookCoverFrame;
	}
	
	class FeedsAdapter extends ArrayAdapter<FeedItem> {
		
		public FeedsAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		/**
		 * Values 0 to 7 double as the switch cases in getView and must stay below
		 * getViewTypeCount, because ListView requires view types from 0 to count minus 1.
		 */
		int ACTION_TYPE_DEFAULT = 0;
		int ACTION_TYPE_CHANGE_BADGE = 1;
		int ACTION_TYPE_REVIEW = 2;
		int ACTION_TYPE_FOLLOW = 3; 
		int ACTION_TYPE_RECOMMEND_RELEASE = 4;
		int ACTION_TYPE_ADD = 5;
		int ACTION_TYPE_JOIN = 6;
		int ACTION_TYPE_STATUS = 7;
		
        /**
         * Scratch fields that getView fills for the row being bound and then copies into the
         * holder's views.
         */
        String bookTitle, bookAuthors, bookCover, message,time,senderName, senderDesc, senderPhoto,badgeName;
        
	    @Override
	        public int getViewTypeCount() {
	            return 8;
	        }
	    
		/**
		 * Maps the action type to a layout type, ignoring case, and falls back to 0 when the item,
		 * its feed or its object type is null. For example, ACTION_ADD_DONATIONS shares layout 5
		 * with ACTION_ADD, and ACTION_ADD_COLLECTION shares layout 4 with recommend and release.
		 */
		@Override
		public int getItemViewType(int position) {
			// 1. Change Badge
			// 2. Review Book
			if(getItem(position)!=null&&getItem(position).getFeed()!=null&&getItem(position).getFeed().getObjectType()!=null){
				final String action = getItem(position).getFeed().getActionType();
				if(action.equalsIgnoreCase(Feed.ACTION_ADD) || action.equalsIgnoreCase(Feed.ACTION_ADD_DONATIONS))
					return ACTION_TYPE_ADD;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_FOLLOW_AUTHOR) || action.equalsIgnoreCase(Feed.ACTION_FOLLOW_USER) || action.equalsIgnoreCase(Feed.ACTION_FOLLOW_EPUSTAKA))
					return ACTION_TYPE_FOLLOW;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_NEW_BADGE))
					return ACTION_TYPE_CHANGE_BADGE;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_REVIEW))
					return ACTION_TYPE_REVIEW;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_RECOMMEND) || action.equalsIgnoreCase(Feed.ACTION_ADD_COLLECTION) || action.equalsIgnoreCase(Feed.ACTION_RELEASE))
					return ACTION_TYPE_RECOMMEND_RELEASE;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_JOIN))
					return ACTION_TYPE_JOIN;
				
				else if(action.equalsIgnoreCase(Feed.ACTION_STATUS))
					return ACTION_TYPE_STATUS;
				
				else
					return ACTION_TYPE_DEFAULT;
			} else
			return ACTION_TYPE_DEFAULT;
		}
		
		/**
		 * Reassigned on every getView call; the listeners created there capture position and item,
		 * not this field.
		 */
		Holder holder;
		
		/**
		 * Inflates the layout for the row's type only when no recycled view is given, and caches
		 * its children in a Holder. It then binds the sender block by sender type, the object
		 * block by action type, the like state and counters, and the click listeners. Last, it
		 * triggers paging when the last row of a full page is bound.
		 */
		@Override
		public View getView(final int position, View v, ViewGroup vg) {

			final FeedItem item = getItem(position);
			final int itemViewType = getItemViewType(position);
			final String senderType = item.getFeed().getSenderType();
			final String actionType = item.getFeed().getActionType();
			
			if(v==null){
				
				holder = new Holder();
				
				switch (itemViewType) {
				case 0:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter, null);
					break;
				case 1:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_object_badge, null);
					holder.tvBadge = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBadgeName);
					break;
				case 2:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_object_review_new, null);
					holder.tvBookTitle = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookTitle);
					holder.tvBookAuthors = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookAuthors);
					holder.ivBookCover = (ImageView)v.findViewById(R.id.feeds_adapter_ivBookCover);
					holder.tvObjectDesc = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvReview);
					holder.vBookCoverFrame = v.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
					break;
				case 3:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_follow, null);
					holder.tvFollowThis = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvFollowThis);
					holder.ivObjectPhoto = (ImageView)v.findViewById(R.id.feeds_adapter_ivObjectPhoto);
					holder.tvObjectName = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvObjectName);
					holder.tvObjectDesc = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvObjectDesc);
					holder.ivFollow = (ImageView)v.findViewById(R.id.feeds_adapter_ivFollow);
					// A focusable child inside a ListView row stops the row from receiving
					// onItemClick, so the follow icon is made non-focusable.
					holder.ivFollow.setFocusable(false);
					holder.ivFollow.setFocusableInTouchMode(false);
					holder.ivFollow.setOnClickListener(onClickListener);
					break;
				case 4:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_object_book_recommended, null);
					holder.tvBookTitle = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookTitle);
					holder.tvBookAuthors = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookAuthors);
					holder.ivBookCover = (ImageView)v.findViewById(R.id.feeds_adapter_ivBookCover);
					holder.vBookCoverFrame = v.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
					break;
				case 5:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_object_book_new, null);
					holder.tvBookTitle = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookTitle);
					holder.tvBookAuthors = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvBookAuthors);
					holder.ivBookCover = (ImageView)v.findViewById(R.id.feeds_adapter_ivBookCover);
					holder.vBookCoverFrame = v.findViewById(R.id.feeds_adapter_ivBookCoverFrame);
					break;
				case 6:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_join, null);
					holder.ivObjectPhoto = (ImageView)v.findViewById(R.id.feeds_adapter_ivObjectPhoto);
					holder.tvObjectName = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvObjectName);
					holder.tvObjectDesc = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvObjectDesc);
					break;
				case 7:
					v = LayoutInflater.from(mActivity).inflate(R.layout.feeds_adapter_object_status, null);
					holder.ivBookCover = (ImageView)v.findViewById(R.id.feeds_adapter_ivBookCover);
					holder.tvObjectDesc = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvReview);
					break;

				default:
					break;
				}
				holder.ivSenderPhoto = (ImageView)v.findViewById(R.id.feeds_adapter_ivSenderPhoto);
				holder.tvSenderName = (MocoTextView)v.findViewById(R.id.feeds_adaper_tvSenderName);
				holder.tvSenderDesc = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvSenderDesc);
				holder.tvMessage = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvMessage);
				holder.tvTime = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvDate);	
				
				holder.btnLike = v.findViewById(R.id.feeds_adapter_new_btnLike);
				holder.ivLike = (ImageView)v.findViewById(R.id.feeds_adapter_ivLike);
				holder.btnComment = v.findViewById(R.id.feeds_adapter_new_btnComment);
				holder.tvTotalLikeComments = (MocoTextView)v.findViewById(R.id.feeds_adapter_tvTotalLikeComments);
				
				// Stores the holder so a recycled row skips the findViewById calls in the else
				// branch.
				v.setTag(holder);
			} else {
				holder = (Holder)v.getTag();
			}
			
			// Casts rely on FeedItem.parse building the sender class that matches the sender type.
			// User, author and library are compared case-sensitively and store ignoring case. A
			// user without a badge gets the generic badge label.
			if(senderType.equals(Feed.SENDER_USER)){
				final Profile senderItem = (Profile)item.getSender();
				senderPhoto = senderItem.getUser().getAvatar();
				senderName = senderItem.getUser().getName();
				if(senderItem.getBadge()!=null){
					senderDesc = senderItem.getBadge().getName();
				} else {
					if(isAdded())
						senderDesc = getResources().getString(R.string.badge);
				}
				
			} else if(senderType.equals(Feed.SENDER_AUTHOR)){
				final AuthorItem senderItem = ((AuthorItem) item.getSender());
				senderPhoto = senderItem.getUser().getAvatar();
				senderName = senderItem.getAuthor().getName();
				if(isAdded())
					senderDesc = getResources().getString(R.string.author);
			} else if(senderType.equals(Feed.SENDER_LIBRARY)){
				final ELibrary senderItem = (ELibrary)item.getSender();
				senderPhoto = senderItem.getLibrary().getLogo();
				senderName = senderItem.getLibrary().getName();
				if(isAdded())
					senderDesc =  getResources().getString(R.string.epustka);
			} 
			else if (senderType.equalsIgnoreCase(Feed.SENDER_STORE)){
				final Store store = (Store)item.getSender();
				senderPhoto = store.getLogo();
				senderName = store.getName();
				if (isAdded())
					senderDesc = getResources().getString(R.string.moco_aksaramaya);
			}
			message = item.getFeed().getMessage();
			// Creation time formatted for display by app.getInterval.
			time = app.getInterval(item.getFeed().getCreated());
			
			// Library and store logos use the EPUSTAKA_LOGO display option, while users and
			// authors use USER_AVATAR. A null photo skips loading.
			if(senderPhoto!=null){
				if(senderType.equalsIgnoreCase(Feed.SENDER_LIBRARY) || senderType.equalsIgnoreCase(Feed.SENDER_STORE)){
					app.getUniversalImageLoader().displayImage(senderPhoto, holder.ivSenderPhoto, app.getCircleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
				} else {
					app.getUniversalImageLoader().displayImage(senderPhoto, holder.ivSenderPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
				}
			}
			
			holder.tvSenderName.setText(senderName);
			holder.tvSenderDesc.setText(senderDesc);
			holder.tvTime.setText(time);
			
			// Each action branch fills only views that its layout from getItemViewType holds; for
			// example, follow-user rows use layout 3, which has ivFollow and tvFollowThis.
			if(actionType.equals(Feed.ACTION_FOLLOW_USER)){
				final Profile objectItem = (Profile)item.getObject();
				if(isAdded())
					holder.tvMessage.setText(item.getFeed().getMessage());
				
				app.getUniversalImageLoader().displayImage(objectItem.getUser().getAvatar(), holder.ivObjectPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
				if(objectItem.getBadge()!=null)
					holder.tvObjectDesc.setText(objectItem.getBadge().getName());
				else if(isAdded())
					holder.tvObjectDesc.setText(getResources().getString(R.string.badge));
				holder.tvObjectName.setText(objectItem.getUser().getName());
				if(isAdded()){
					// Label and icon follow isFollowed, which follow() flips before its request
					// goes out, so the row redraws at once.
					if(objectItem.getUser().isFollowed()){
						holder.tvFollowThis.setText(getResources().getString(R.string.unfollow_this_user));
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.check));
					} else {
						holder.tvFollowThis.setText(getResources().getString(R.string.follow_this_user));
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
					}
				}
			} else if(actionType.equals(Feed.ACTION_FOLLOW_AUTHOR)){
				holder.tvMessage.setText(item.getFeed().getMessage());
				final AuthorItem objectItem = (AuthorItem)item.getObject();
				if(objectItem.getUser()!=null)
					app.getUniversalImageLoader().displayImage(objectItem.getUser().getAvatar(), holder.ivObjectPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
				holder.tvObjectDesc.setText(objectItem.getAuthor().getAddress());
				holder.tvObjectName.setText(objectItem.getAuthor().getName());
				
				if(isAdded()){
					if(objectItem.getAuthor().isFollowed()){
						holder.tvFollowThis.setText(getResources().getString(R.string.unfollow_this_user));
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.check));
					} else {
						holder.tvFollowThis.setText(getResources().getString(R.string.follow_this_user));
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
					}
				}
				
			} else if(actionType.equals(Feed.ACTION_FOLLOW_EPUSTAKA)){
				
				if(isAdded()){
					holder.tvMessage.setText(item.getFeed().getMessage());
					final ELibrary objectItem = (ELibrary)item.getObject();
					app.getUniversalImageLoader().displayImage(objectItem.getLibrary().getLogo(), holder.ivObjectPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
					// Book count text, e.g. 12 total books gives "12 <books>".
					holder.tvObjectDesc.setText(objectItem.getStatistic().getTotalBooks() + " " + getResources().getString(R.string.books));
					holder.tvObjectName.setText(objectItem.getLibrary().getName());
					if(objectItem.getLibrary().isFollowed()){
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.check));
						holder.tvFollowThis.setText(getResources().getString(R.string.unfollow_this_epustaka));
					} else{
						holder.ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
						holder.tvFollowThis.setText(getResources().getString(R.string.follow_this_epustaka));
					}
				}
			} else if(actionType.equals(Feed.ACTION_JOIN)){
				
				if(isAdded()){
					holder.tvMessage.setText(item.getFeed().getMessage());
					final ELibrary objectItem = (ELibrary)item.getObject();
					app.getUniversalImageLoader().displayImage(objectItem.getLibrary().getLogo(), holder.ivObjectPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
					// Statistic can be null for join rows; the generic e-pustaka label is then
					// shown instead of a count.
					if(objectItem.getStatistic()!=null){
						holder.tvObjectDesc.setText(objectItem.getStatistic().getTotalBooks() + " " + getResources().getString(R.string.books));
					} else {
						holder.tvObjectDesc.setText(getResources().getString(R.string.epustka));
					}
					holder.tvObjectName.setText(objectItem.getLibrary().getName());
				}
				
			} else if(actionType.equals(Feed.ACTION_ADD) || actionType.equals(Feed.ACTION_REVIEW) || 
				actionType.equals(Feed.ACTION_RECOMMEND) || actionType.equalsIgnoreCase(Feed.ACTION_RELEASE) || 
				actionType.equals(Feed.ACTION_ADD_COLLECTION) || actionType.equals(Feed.ACTION_ADD_DONATIONS)){
				
				// Review rows show a fixed header and the feed message in quotes as the review
				// body, e.g. Great read becomes "\"Great read\"". Recommend rows show a fixed
				// string, and add, release, collection and donation rows show the feed message.
				if(isAdded()){
					if(actionType.equals(Feed.ACTION_ADD))
						holder.tvMessage.setText(item.getFeed().getMessage());
					
					if(actionType.equals(Feed.ACTION_REVIEW)){
						holder.tvMessage.setText(getResources().getString(R.string.give_review_on_book));
						holder.tvObjectDesc.setText("\"" + item.getFeed().getMessage() + "\"");
					}
					
					if(actionType.equals(Feed.ACTION_RECOMMEND))
						holder.tvMessage.setText(getResources().getString(R.string.recomendation_book));
				
					if(actionType.equals(Feed.ACTION_RELEASE))
						holder.tvMessage.setText(item.getFeed().getMessage());
					
					if(actionType.equals(Feed.ACTION_ADD_COLLECTION))
						holder.tvMessage.setText(item.getFeed().getMessage());
					
					if(actionType.equals(Feed.ACTION_ADD_DONATIONS))
						holder.tvMessage.setText(item.getFeed().getMessage());
					
					final BookItem bookItem = (BookItem) item.getObject();
					
					bookTitle = bookItem.getBook().getTitle();
					final ArrayList<Author> authors = bookItem.getAuthors();
					bookCover = bookItem.getBook().getCover();
					
					holder.tvBookTitle.setText(bookTitle);
					
					// One author is shown as is. Several names are joined by stripping the
					// brackets from Arrays.toString, e.g. [Ana, Budi] becomes "Ana, Budi". An
					// empty list gives "[]", which becomes "".
					if(authors!=null){
						
						if(authors.size()==1){
							bookAuthors = authors.get(0).getName();
						} else {
							String[] authorNames = new String[authors.size()];
							int authorIdx = 0;
							for(final Author a:authors){
								authorNames[authorIdx] = a.getName();
								authorIdx++;
							}
							final String arrayToString = Arrays.toString(authorNames);
							bookAuthors = arrayToString.substring(1, arrayToString.length()-1);
						} 
						
						holder.tvBookAuthors.setText(bookAuthors);
						holder.tvBookAuthors.setVisibility(View.VISIBLE);
					} else {
						holder.tvBookAuthors.setVisibility(View.GONE);
					}
					
					if(bookCover!=null){
						app.log(this, "DI OBJECT BOOK");
						app.getUniversalImageLoader().displayImage(bookCover, holder.ivBookCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
					}
				}
			} else if(actionType.equals(Feed.ACTION_NEW_BADGE)){
				if(isAdded()){
					holder.tvMessage.setText(item.getFeed().getMessage());
					
					app.log(this, "DI OBJECT BADGE");
					final Badge b = (Badge)item.getObject();
					badgeName = b.getName();
					// Rendered as the being_a string, a space and the badge name in single quotes.
					holder.tvBadge.setText(getResources().getString(R.string.being_a) + " \'" + badgeName + "\'");
				} 
			} else if(actionType.equals(Feed.ACTION_STATUS)){
				if(isAdded()){
					holder.tvMessage.setText(item.getFeed().getMessage());
					final StatusItem statusItem = (StatusItem)item.getObject();
					// Only the first picture of a status is shown, in the ivBookCover slot; with
					// no pictures the slot is hidden.
					if(statusItem.getPics()!=null && statusItem.getPics().size() > 0){
						app.getUniversalImageLoader().displayImage(statusItem.getPics().get(0).getMedia(), holder.ivBookCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
						holder.ivBookCover.setVisibility(View.VISIBLE);
					} else {
						holder.ivBookCover.setVisibility(View.GONE);
					}
					
					// Status text is parsed as HTML. Every lowercase "rgb" is upper-cased first,
					// e.g. "color:rgb(0,0,0)" becomes "color:RGB(0,0,0)". Empty or missing text
					// hides the view.
					if(statusItem.getStatusFeed()!=null && statusItem.getStatusFeed().getText().length() > 0){
						holder.tvObjectDesc.setVisibility(View.VISIBLE);
						String statusText = statusItem.getStatusFeed().getText();
						if(statusText.contains("rgb")){
							statusText = statusText.replace("rgb", "RGB");
						}
						holder.tvObjectDesc.setText(Html.fromHtml(statusText));
					} else {
						holder.tvObjectDesc.setVisibility(View.GONE);
					}
				} 
			} else {
				// Action types with no branch above show the plain feed message.
				holder.tvMessage.setText(message);
			}
			
			// A hasLike of 0 shows the outline icon, and any other value shows the active one.
			if(holder.ivLike!=null&&item.getStatistic()!=null&&isAdded()){
				if(item.getStatistic().getHasLike()==0){
					holder.ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like));
				} else {
					holder.ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like_active));
				}
			}
			
			// Rebound on every bind because recycled rows move between positions; the listener
			// captures this row's position.
			if(holder.ivFollow!=null){
				holder.ivFollow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						follow(position);
					}
				});
			}
			
			// The cover frame opens the book detail only when the object type is book or review.
			if(holder.vBookCoverFrame!=null){
				holder.vBookCoverFrame.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(item.getFeed().getObjectType().equals(Feed.OBJECT_BOOK) || item.getFeed().getObjectType().equals(Feed.OBJECT_REVIEW)){
							app.openBookDetail(mActivity, ((BookItem)item.getObject()).getBook().getId(), ((BookItem)item.getObject()).getBook().getExtension(), false, BookDetail.FROM_LIBRARY_PAGE);
						}
					}
				});
			}
			
			// Tapping a status picture acts like a row tap and hands the item to the host.
			if(holder.ivBookCover!=null && item.getObject() instanceof StatusItem){
				holder.ivBookCover.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listener.onFeedSelected(item);
					}
				});
			}
			
			// Rebuilt on every bind and shared by the sender photo, name, counter and like and
			// comment buttons; it dispatches on the clicked view's id. A like tap adds when
			// hasLike is 0 and removes when it is 1, and both are ignored while the item is frozen
			// by a pending request. Any other id opens the sender's profile and reports an
			// analytics event; store senders fall through with no action.
			onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentPos = position;
					currentPosId = item.getFeed().getId();
					
					if(v.getId()==R.id.feeds_adapter_new_btnLike){
						if(getItem(position).getStatistic()!=null){
							if(getItem(position).getStatistic().getHasLike()==0&&!getItem(position).isFreeze()){
								addLike(position);
							} else if(getItem(position).getStatistic().getHasLike()==1&&!getItem(position).isFreeze()){
								removeLike(position);
							}
						}
					} else if(v.getId()==R.id.feeds_adapter_new_btnComment){
						if(getItem(position).getStatistic()!=null){
							showFeedDetail(item, position);
						}
					} else if(v.getId()==R.id.feeds_adapter_tvTotalLikeComments){
						if(getItem(position).getStatistic()!=null){
							showFeedDetail(item, position);
						}
					} else {
						if(senderType.equalsIgnoreCase(Feed.SENDER_USER)){
							app.reportEvent("Feeds", "Click", "USER_" + ((Profile)item.getSender()).getUser().getName(), 0L);
							app.openUserDetail(mActivity, ((Profile)item.getSender()).getUser());
						}
							
						else if(senderType.equalsIgnoreCase(Feed.SENDER_LIBRARY)){
							app.reportEvent("Feeds", "Click", "LIBRARY_" + ((ELibrary)item.getSender()).getLibrary().getName(), 0L);
							app.openEpustakaDetail(mActivity, (ELibrary)item.getSender());
						}
						else if(senderType.equalsIgnoreCase(Feed.SENDER_AUTHOR)){
							app.reportEvent("Feeds", "Click", "AUTHOR_" + ((AuthorItem)item.getSender()).getAuthor().getName(), 0L);
							app.openAuthorDetail(mActivity, ((AuthorItem)item.getSender()).getAuthor());
						}
					} 
				}
			};
			// For example, 3 likes and 2 comments give "3 <like>. 2 <comment>"; with 0 likes and 0
			// comments the counter is hidden.
			if(holder.tvTotalLikeComments!=null&&item.getStatistic()!=null){
				if(item.getStatistic().getTotalLikes()>0&&item.getStatistic().getTotalComments()>0){
					holder.tvTotalLikeComments.setVisibility(View.VISIBLE);
					holder.tvTotalLikeComments.setText(item.getStatistic().getTotalLikes() + " " + getResources().getString(R.string.like) + ". " +item.getStatistic().getTotalComments() + " " + getResources().getString(R.string.comment));
				} else if(item.getStatistic().getTotalLikes()>0&&item.getStatistic().getTotalComments()==0){
					holder.tvTotalLikeComments.setVisibility(View.VISIBLE);
					holder.tvTotalLikeComments.setText(item.getStatistic().getTotalLikes() + " " + getResources().getString(R.string.like));
				} else if(item.getStatistic().getTotalLikes()==0&&item.getStatistic().getTotalComments()>0){
					holder.tvTotalLikeComments.setVisibility(View.VISIBLE);
					holder.tvTotalLikeComments.setText(item.getStatistic().getTotalComments() + " " + getResources().getString(R.string.comment));
				} else if(item.getStatistic().getTotalLikes()==0&&item.getStatistic().getTotalComments()==0){
					holder.tvTotalLikeComments.setVisibility(View.GONE);
				}
			}
			
			holder.ivSenderPhoto.setOnClickListener(onClickListener);
			holder.tvSenderName.setOnClickListener(onClickListener);
			if(holder.tvTotalLikeComments!=null)
				holder.tvTotalLikeComments.setOnClickListener(onClickListener);
			if(holder.btnLike!=null)
				holder.btnLike.setOnClickListener(onClickListener);
			if(holder.btnComment!=null)
				holder.btnComment.setOnClickListener(onClickListener);
			
			// Binding the last row calls loadMore only when the list holds at least one full page.
			// For example, with PER_PAGE 10 and 10 rows, binding position 9 asks for the next
			// page; a shorter list means page 1 was short.
			if(position + 1 == getCount()&&getCount()>=app.PER_PAGE){
				loadMore();
			}
			return v;
		}
		
		View.OnClickListener onClickListener;
		
	}
	
	/**
	 * Freezes the item so further like taps are ignored until the reply, and redraws. It then
	 * posts the access token, type "Feed" and the feed id as JSON. Only a success code adds 1 to
	 * totalLikes and sets hasLike to 1; any other code or a network error just unfreezes it.
	 */
	public void addLike(final int position){
		adapter.getItem(position).setFreeze(true);
		adapter.notifyDataSetChanged();
		
		final JSONObject joPost = new JSONObject();
		try {
			joPost.put("access_token", app.getToken());
			joPost.put("type", "Feed");
			joPost.put("key", adapter.getItem(position).getFeed().getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jo) {
				app.log(this, jo.toString());
				adapter.getItem(position).setFreeze(false);
				ResponseParser response = new ResponseParser(mActivity, jo);
				
				if(response.getStatusCode()==API.RESPONSE.SUCCESS){
					adapter.getItem(position).getStatistic().setTotalLikes(adapter.getItem(position).getStatistic().getTotalLikes()+1);
					adapter.getItem(position).getStatistic().setHasLike(1);
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError e) {
				adapter.getItem(position).setFreeze(false);
				adapter.notifyDataSetChanged();
				app.log(this, e.toString());
			}
		};
		
		// Overriding getHeaders replaces the request's header map with only the JSON content type.
		final Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()+API.LIKE_ADD_POST, joPost, success, error){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Same freeze, post and unfreeze sequence as addLike, against the cancel endpoint. A success
	 * code subtracts 1 from totalLikes and sets hasLike to 0.
	 */
	public void removeLike(final int position){
		adapter.getItem(position).setFreeze(true);
		adapter.notifyDataSetChanged();;
		
		final JSONObject jo = new JSONObject();
		try {
			jo.put("access_token", app.getToken());
			jo.put("type", "Feed");
			jo.put("key", adapter.getItem(position).getFeed().getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				adapter.getItem(position).setFreeze(false);
				ResponseParser rp = new ResponseParser(mActivity, response);
				final int code = rp.getStatusCode();
				if(code==API.RESPONSE.SUCCESS){
					adapter.getItem(position).getStatistic().setTotalLikes(adapter.getItem(position).getStatistic().getTotalLikes()-1);
					adapter.getItem(position).getStatistic().setHasLike(0);
				}
				adapter.notifyDataSetChanged();;
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError e) {
				app.log(this, e.toString());
				adapter.getItem(position).setFreeze(false);
				adapter.notifyDataSetChanged();
			}
		};
		
		String url = app.getBaseUrl()+API.LIKE_CANCEL_POST;
		final Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, jo, success, error){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	public void follow(final int position){
		// Takes the recipient type string and id from the row's object according to its action
		// type, and passes the current followed state. Rows with other action types do nothing.
		FeedItem item = adapter.getItem(position);
		final String actionType = item.getFeed().getActionType();
		if(actionType.equals(Feed.ACTION_FOLLOW_AUTHOR)){
			Author author = ((AuthorItem)item.getObject()).getAuthor();
			follow(position, "Author", author.getId(), author.isFollowed());
		} else if(actionType.equals(Feed.ACTION_FOLLOW_EPUSTAKA)){
			Library epustaka = ((ELibrary)item.getObject()).getLibrary();
			follow(position, "Library", epustaka.getId(), epustaka.isFollowed());
		} else if(actionType.equals(Feed.ACTION_FOLLOW_USER)){
			User user = ((Profile)item.getObject()).getUser();
			follow(position, "User", user.getId(), user.isFollowed());
		} 
	}
	
	/**
	 * Flips the followed flag on the row's model and redraws before sending, so the UI changes at
	 * once. The previous state chooses the follow or unfollow endpoint. If check() fails on the
	 * response, or the request errors, the flag is set back to isFollowing. For example, with
	 * isFollowing false the flag becomes true and the follow endpoint is called; a failure makes
	 * it false again. Any type other than "Author" or "Library" is treated as "User".
	 */
	public void follow(final int position, final String type, final long recepientKey, final boolean isFollowing){
		
		if(type.equals("Author")){
			((AuthorItem)adapter.getItem(position).getObject()).getAuthor().setFollowed(!isFollowing);
		} else if(type.equals("Library")){
			((ELibrary)adapter.getItem(position).getObject()).getLibrary().setFollowed(!isFollowing);
		} else {
			((Profile)adapter.getItem(position).getObject()).getUser().setFollowed(!isFollowing);
		}
		
		adapter.notifyDataSetChanged();
		
		String url = app.getBaseUrl()+API.USER_FOLLOWING_FOLLOW_POST;
		
		if(isFollowing)
			url = app.getBaseUrl()+API.USER_FOLLOWING_UNFOLLOW_POST;
		
		final JSONObject joPost = new JSONObject();
		try {
			joPost.put("access_token", app.getSharedPreferences().getString("access_token", ""));
			joPost.put("recipient_type", type);
			joPost.put("recipient_key", recepientKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jo) {
				final ResponseParser response = new ResponseParser(mActivity, jo);
				
				app.log(this, jo.toString());
				
				if(!response.check()){
					if(type.equals("Author")){
						((AuthorItem)adapter.getItem(position).getObject()).getAuthor().setFollowed(isFollowing);
					} else if(type.equals("Library")){
						((ELibrary)adapter.getItem(position).getObject()).getLibrary().setFollowed(isFollowing);
					} else {
						((Profile)adapter.getItem(position).getObject()).getUser().setFollowed(isFollowing);
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				app.log(this, e.toString());
				if(type.equals("Author")){
					((AuthorItem)adapter.getItem(position).getObject()).getAuthor().setFollowed(isFollowing);
				} else if(type.equals("Library")){
					((ELibrary)adapter.getItem(position).getObject()).getLibrary().setFollowed(isFollowing);
				} else {
					((Profile)adapter.getItem(position).getObject()).getUser().setFollowed(isFollowing);
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		// With a non-null JSON body and no explicit method, Volley's JsonObjectRequest sends a
		// POST.
		final Request<JSONObject> request = new JsonObjectRequest(url, joPost, success, error);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
		
	}
	
	/**
	 * Opens the detail screen for a row and expects a result back in onActivityResult. Status
	 * feeds open the image detail with the sender's user (the sender is cast to Profile) and, when
	 * present, the first picture's URL. Other feeds open the feed detail activity with the object
	 * cast to BookItem. The feed, the row position and the like and comment counts go along as
	 * extras.
	 */
	public void showFeedDetail(final FeedItem item, final int position){
		Intent intent;
		
		app.log(this, item.getFeed()==null ? "FEED NULL" : "FEED NOT NULL");
		
		final Feed feed = item.getFeed();
		
		app.log(this, feed.getActionType() + " / " + feed.getObjectType() + " / " + feed.getCreated() + " / " + feed.getCreatorCode() + " / " + feed.getElapsedTime() + " / " +
				feed.getMessage() + " / " + feed.getModified() + " / " + feed.getSenderType() + " / " + feed.getId() + " / " + feed.getObjectKey() + " / " + feed.getSenderKey());
		
		if(item.getFeed().getActionType().equalsIgnoreCase(Feed.ACTION_STATUS)){ //if feed adalah status feed maka buka image detail
			
			final StatusItem statusItem = (StatusItem)item.getObject();
			
			// Three cases: pictures only, text only, and text with pictures. A status with neither
			// returns without opening anything.
			if(statusItem.getStatusFeed()==null && statusItem.getPics()!=null && statusItem.getPics().size() > 0){
				
				final PictureFeed pictureFeed = statusItem.getPics().get(0);
				
				intent = new Intent(getActivity(), FeedImageDetail2.class);
				intent.putExtra("sender", ((Profile)item.getSender()).getUser());
				intent.putExtra("imageUrl", pictureFeed.getMedia());
			} else if(statusItem.getStatusFeed()!=null && (statusItem.getPics()==null || statusItem.getPics().size()==0)){
				
				intent = new Intent(getActivity(), FeedImageDetail2.class);
				intent.putExtra("sender", ((Profile)item.getSender()).getUser());
			} else if(statusItem.getStatusFeed()!=null && statusItem.getPics()!=null && statusItem.getPics().size() > 0){
				
				intent = new Intent(getActivity(), FeedImageDetail2.class);
				intent.putExtra("sender", ((Profile)item.getSender()).getUser());
				intent.putExtra("imageUrl", ((StatusItem)item.getObject()).getPics().get(0).getMedia());
			} else {
				return;
			}
			
			intent.putExtra("statusItem", statusItem);
			
		} else {
			
			intent = new Intent(getActivity(), FeedDetailActivityActivity.class);
			intent.putExtra("bookItem", (BookItem)item.getObject());
		}
		
		intent.putExtra("feed", item.getFeed());
		intent.putExtra("position", position);
		if(item.getStatistic()!=null){
			intent.putExtra("hasLike", item.getStatistic().getHasLike());
			intent.putExtra("totalLikes", item.getStatistic().getTotalLikes());
			intent.putExtra("totalComments", item.getStatistic().getTotalComments());
		}
		
		// The position extra travels to the detail screen so its result can be matched back to
		// this row.
		startActivityForResult(intent, REQUEST_FEED_DETAIL);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_FEED_DETAIL && resultCode==Activity.RESULT_OK){
			final int position = data.getIntExtra("position", 0);
			final int totalLikes = data.getIntExtra("totalLikes", 0);
			final int totalComment = data.getIntExtra("totalcomment", 0);
			final int hasLike = data.getIntExtra("hasLike", 0);
			
			adapter.getItem(position).getStatistic().setTotalComments(totalComment);
			adapter.getItem(position).getStatistic().setHasLike(hasLike);
			adapter.getItem(position).getStatistic().setTotalLikes(totalLikes);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Host callback: onFeedSelected receives tapped rows, and the two scroll methods are driven by
	 * the swipe test in onTouch.
	 */
	public interface FeedsListener {
		void onFeedSelected(FeedItem feedItem);
		void onScrollUpFromFeeds();
		void onScrollDownFromFeeds();
	}
	
	/**
	 * clear empties the adapter first, so getFeeds shows the cache again before asking the server
	 * for page 1.
	 */
	void reload(){
		clear();
		getFeeds();
	}
	
	/**
	 * Resets paging so the next request is page 1 and loadMore starts from zero rows.
	 */
	void clear(){
		totalResult = 0;
		currentPage = 0;
		adapter.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Set before reload so beforeLoad keeps the centre spinner hidden and afterLoad closes the
		// pull header.
		pulledToRefresh = true;
		reload();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				app.log(this, "SCROLL");
				break;
			case MotionEvent.ACTION_DOWN:
				app.log(this, "DOWN");
				yStart = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				app.log(this, "UP");
				yEnd = ev.getY();
				if(yEnd<yStart){
					if((yStart-yEnd)>app.showHideToolbarInterval){
						listener.onScrollUpFromFeeds();
					}
				} else if(yEnd>yStart){
					if((yEnd-yStart)>app.showHideToolbarInterval){
						listener.onScrollDownFromFeeds();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				app.log(this, "CANCEL");
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onConnect() throws Exception {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onMessage(String event, MessageEvent message) throws Exception {
		final EventSourceParser parser = new EventSourceParser(message.data);
		
		final String data = parser.getDefaultMessage();
		
		final JSONObject jo = new JSONObject(data);
		final FeedItem feedItem = FeedItem.parse(jo);
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.insert(feedItem, 0);
			}
		});
	}

	@Override
	public void onError(Throwable t) {
	}
}
