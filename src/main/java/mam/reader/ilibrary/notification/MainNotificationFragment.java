/*
 * Hosts a two-page pager, with NotificationFragment at index 0 and InboxFragment at index 1, plus
 * two tab views that switch pages. Selecting a page recolors the tab labels, reports a screen name
 * and starts that child's first load once, tracked in activated. Scroll events from both children
 * are forwarded to the hosting activity, which has to implement MainNotificationListener. Inbox
 * taps open a chat, and opened notifications are routed by feed id, action type or object type,
 * with a feed fetched first when an id is present.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentActivity;
import mam.reader.ilibrary.bookdetail.SynopsisActivity;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.ReviewItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.FeedItem;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.notification.Notification;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SmartViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainNotificationFragment extends Fragment implements 
InboxFragment.InboxListener, NotificationFragment.NotificationListener,
ViewPager.OnPageChangeListener, View.OnClickListener{

	SmartViewPager pager;
	View v;
	MocoPagerAdapter pagerAdapter;
	ArrayList<Fragment> fragments;
	NotificationFragment notifFragment;
	InboxFragment inboxFragment;
	AksaramayaApp app;
	String[] titles;
	View tabInbox, tabNotif;
	/**
	 * Label ids in pager order: notification at 0, inbox at 1.
	 */
	int[] textIds = {
			R.id.main_notification_fragment_tab_notif_text,
			R.id.main_notification_fragment_tab_inbox_text,
	};
	/**
	 * Whether each page's first load has already been started.
	 */
	boolean[] activated = {
			false,
			false,
	};
	MainNotificationListener listener;
	public interface MainNotificationListener{
		void onScrollUpFromMainNotif();
		void onScrollDownFromMainNotif();
	}

	/**
	 * The activity is cast to MainNotificationListener, so an activity that does not implement it
	 * fails here with ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		listener = (MainNotificationListener) activity;
	}

	/**
	 * New child fragments are built on each view creation. The order they are added to fragments
	 * fixes their pager indices.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = LayoutInflater.from(getActivity()).inflate(R.layout.main_notification_fragment, null);
		pager = (SmartViewPager) v.findViewById(R.id.main_notification_fragment_pager);
		notifFragment = new NotificationFragment();
		notifFragment.setListener(this);
		inboxFragment = new InboxFragment();
		inboxFragment.setListener(this);
		fragments = new ArrayList<>();
		fragments.add(notifFragment);
		fragments.add(inboxFragment);
		titles = new String[]{
				getString(R.string.notification),
				getString(R.string.inbox),
		};
		pagerAdapter = new MocoPagerAdapter(getChildFragmentManager(), fragments, titles);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(this);

		tabInbox = v.findViewById(R.id.main_notification_fragment_showInbox);
		tabNotif = v.findViewById(R.id.main_notification_fragment_showNotification);
		tabInbox.setOnClickListener(this);
		tabNotif.setOnClickListener(this);

		return v;
	}

	/**
	 * position must index textIds, so only 0 or 1. For example, selecting inbox the first time
	 * calls getInbox, while later selections only recolor and report.
	 */
	public void setActive( int position ){
		for( int i=0; i<textIds.length; i++ ){
			MocoTextView matching = (MocoTextView) v.findViewById(textIds[i]);
			matching.setTextColor(getResources().getColor(R.color.deactive));
		}
		MocoTextView selected = (MocoTextView) v.findViewById(textIds[position]);
		selected.setTextColor(getResources().getColor(R.color.base_color));
		
		reportTabScreen(position);
		
		if( !activated[position] ){
			if( position == 0 )
				notifFragment.getNotification();
			else
				inboxFragment.getInbox();
		}
		activated[position] = true;
	}
	
	/**
	 * Positions outside 0 to 2 report a null screen name.
	 */
	void reportTabScreen(int position){
		String screen = null;
		switch (position) {
		case 0:
			screen = "User.NotificationPage";
			break;
		case 1:
			screen = "User.InboxList";
			break;
		case 2:
			screen = "User.UnverifiedNotification";
			break;
		default:
			break;
		}
		app.reportScreen(screen);
	}

	public void showNotification(){
		pager.setCurrentItem(0);
	}

	public void showInbox(){
		pager.setCurrentItem(1);
	}

	public void showUnverifiedDonation(){
		pager.setCurrentItem(2);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setActive(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Opens MessagingActivity with the chosen user as the "user" extra.
	 */
	@Override
	public void onOpenChate(User user) {
		Intent intent = new Intent(getActivity(), MessagingActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	@Override
	public void onScrollUpFromInbox() {
		listener.onScrollUpFromMainNotif();
	}

	@Override
	public void onScrollDownFromInbox() {
		listener.onScrollDownFromMainNotif();
	}

	/**
	 * A nonzero feed id wins over everything. Otherwise a null object does nothing, RECOMMEND
	 * treats the object as a BookItem, and the remaining types are chosen by instanceof. Profile
	 * and message notifications open the sender rather than the object.
	 */
	@Override
	public void onOpenObject(NotificationItem notification) {

		Object object = notification.getObject();
		if( notification.getNotification().getFeedId() != 0 ){
			feedDetail(notification.getNotification().getFeedId());
		}
		else if( object != null ){
			if( notification.getNotification().getActionType().equals("RECOMMEND")){
				BookItem book = (BookItem) object;
				ArrayList<User> recipients = notification.getOtherRecipients();
				showBookSynopsis(notification.getNotification().getMessage(), book, recipients);
			}
			else{
				if( object instanceof ELibrary)
					showLibrary((ELibrary)object);
				else if( object instanceof BookItem )
					showBook((BookItem)object);
				else if( object instanceof Profile ){
					Profile profile = (Profile) notification.getSender();
					showUser(profile);
				}
				else if( object instanceof MessageItem ){
					Profile profile = (Profile) notification.getSender();
					showMessage(profile.getUser());
				}
				else if( object instanceof ReviewItem ){
					showReview(((ReviewItem)object).getReview().getId());
				}
				else if( object instanceof CommentItem ){
					showReview(((CommentItem)object).getComment().getKey());
				}
			}
		}
	}

	void showLibrary(ELibrary library){
		Intent intent = new Intent(getActivity(), EpustakaActivity.class);
		intent.putExtra("elibrary", library);
		startActivity(intent);
	}

	/**
	 * Opens book detail marked as coming from a review, outside any e-library, with library id 0.
	 */
	void showBook(BookItem book){
		Intent intent = new Intent(getActivity(), BookDetail.class);
		intent.putExtra("bookId", book.getBook().getId());
		intent.putExtra("extension", book.getBook().getExtension());
		intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_REVIEW);
		intent.putExtra(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
		intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
		intent.putExtra(BookDetail.BUNDLE_PARAM_LIBRARY_ID, 0);
		startActivity(intent);
	}

	/**
	 * The id is narrowed to int for the extra, so values beyond int range lose their high bits.
	 */
	void showReview(long reviewId){
		startActivity(new Intent(getActivity(), CommentActivity.class).putExtra("review_id", (int) reviewId));
	}

	void showUser(Profile profile){
		app.openUserDetail(getActivity(), profile.getUser());
	}

	void showMessage(User user){
		Intent intent = new Intent(getActivity(), MessagingActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	@Override
	public void onScrollUpFromNotif() {
		listener.onScrollUpFromMainNotif();
	}

	@Override
	public void onScrollDownFromNotif() {
		listener.onScrollDownFromMainNotif();
	}

	/**
	 * Any clicked view other than the two tabs goes to showUnverifiedDonation.
	 */
	@Override
	public void onClick(View v) {
		if( v == tabInbox){
			showInbox();
		}
		else if( v == tabNotif ){
			showNotification();
		}
		else{
			showUnverifiedDonation();
		}
	}
	
	/**
	 * Restarts both children from their first page. The inbox does nothing if its view has not
	 * been created yet.
	 */
	public void reloadAll(){
		inboxFragment.reload();
		notifFragment.reload();
	}
	
	/**
	 * Fetches the feed and opens its detail screen only on code 200 while this fragment is still
	 * attached. Status feeds pass a StatusItem, and every other type passes a BookItem. Failures
	 * are only logged.
	 */
	void feedDetail(int feedId){
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// isAdded is checked because the response can arrive after this fragment has
					// been detached.
					if( isAdded() && response.getJSONObject("meta").getInt("code") == API.RESPONSE.SUCCESS ){
						FeedItem feed = FeedItem.parse(response.getJSONObject("data"));
						Intent intent = new Intent(getActivity(), FeedDetailActivityActivity.class);
						intent.putExtra("feed", feed.getFeed());
						if( feed.getFeed().getActionType().equals(Feed.ACTION_STATUS) )
							intent.putExtra("statusItem", (StatusItem)feed.getObject());
						else
							intent.putExtra("bookItem", (BookItem)feed.getObject());
						// Like counts are added only when the feed carries statistics.
						if( feed.getStatistic() != null ){
							intent.putExtra("hasLike", feed.getStatistic().getHasLike());
							intent.putExtra("totalLikes", feed.getStatistic().getTotalLikes());
						}
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.log(this, error.toString());
			}};

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				app.getBaseUrl() + API.FEED_DETAIL
				+ "?access_token=" + app.getToken() 
				+ "&client_id=" + API.ANDROID_CLIENT_ID
				+ "&feed_id=" + feedId, null, listener, errorListener);
		// Log the endpoint only, the full URL carries the access token
		app.log(this, app.getBaseUrl() + API.FEED_DETAIL + "?feed_id=" + feedId);
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Book fields are passed one by one as extras, alongside the recommending message and the
	 * other recipients.
	 */
	void showBookSynopsis(String message, BookItem book, ArrayList<User>recipients){
		Intent intent = new Intent(getActivity(), SynopsisActivity.class);
		intent.putExtra("actionType", Notification.TYPE_RECOMMEND);
		intent.putExtra("message", message);
		intent.putExtra("bookId", book.getBook().getId());
		intent.putExtra("extension", book.getBook().getExtension());
		intent.putExtra("title", book.getBook().getTitle());
		intent.putExtra("desc", book.getBook().getDescription());
		intent.putExtra("coverUrl", book.getBook().getCover());
		intent.putExtra("authors", book.getAuthors());
		intent.putExtra("authorNames", book.getBook().getAuthors());
		intent.putExtra("recipients", recipients);
		getActivity().startActivity(intent);
	}
}
