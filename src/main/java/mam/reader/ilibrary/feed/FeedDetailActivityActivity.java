/*
 * Shows one feed entry passed in by the launching screen, with its like and comment counts, and
 * hosts a `CommentFragment` for its comments. One result intent, `data`, is registered in
 * `onCreate` and then changed in place by `onDoneLoadingComments` and by the like and unlike
 * callbacks. The caller therefore gets the current like state and counts along with the row
 * `position`. The like icon toggles between `addLike` and `removeLike`, which POST JSON and update
 * local state and the view only on a success status.
 */
package mam.reader.ilibrary.feed;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.PictureFeed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetailActivityActivity extends FragmentActivity implements CommentFragment.CommentFragmentListener, View.OnClickListener {

	Feed feed;
	AksaramayaApp app;
	CommentFragment frag;
	MocoTextView tvTitle, tvCaption, tvDesc, tvCount;
	ImageView ivLike, ivCover;
	View frameCover;
	int position;
	/**
	 * `hasLike` is 1 when the current user likes the feed, anything else meaning not liked.
	 */
	int hasLike, totalLikes, totalComments;
	Intent data;
	BookItem bookItem;
	StatusItem statItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_detail_activity);
		app = (AksaramayaApp) getApplication();
		feed = getIntent().getParcelableExtra("feed");
		position = getIntent().getIntExtra("position", 0);
		// Status feeds read only `statItem` and other types only `bookItem`, so the other field
		// stays null; later branches test for this.
		if(feed.getActionType().equals(Feed.ACTION_STATUS)) {
			statItem = getIntent().getParcelableExtra("statusItem");
		} else {
			bookItem = getIntent().getParcelableExtra("bookItem");
		}
		hasLike = getIntent().getIntExtra("hasLike", 0);
		totalLikes = getIntent().getIntExtra("totalLikes", 0);
		totalComments = getIntent().getIntExtra("totalComments", 0);
		// The result is set once, here, to this intent object, filled with the row's own position
		// and counts; later putExtra calls change the same instance.
		data = new Intent();
		// Must come after `data` is created because the callback writes the intent's position and
		// counts into it.
		onDoneLoadingComments(totalComments);
		setResult(RESULT_OK, data);
		initView();
	}
	
	void initView() {
		tvTitle = (MocoTextView) findViewById(R.id.feed_detail_tvTitle);
		String fType = feed.getActionType();
		// Unknown action types fall through to the generic detail title.
		String title = fType.equals(Feed.ACTION_RECOMMEND) ? getResources().getString(R.string.title_recomendation_book)
				: fType.equals(Feed.ACTION_RELEASE) ? getResources().getString(R.string.title_release_new_book)
					: fType.equals(Feed.ACTION_REVIEW) ? getResources().getString(R.string.title_review_book)
						: fType.equals(Feed.ACTION_ADD) ? getResources().getString(R.string.title_new_book)
							: fType.equals(Feed.ACTION_STATUS) ? getResources().getString(R.string.title_news) 
									: getResources().getString(R.string.title_detail_feed);
		tvTitle.setText(title);
		frameCover = findViewById(R.id.feed_detail_activity_frameCover);
		frameCover.setOnClickListener(this);
		ivCover = (ImageView) findViewById(R.id.feeds_detail_ivBookCover);
		tvCaption = (MocoTextView) findViewById(R.id.feed_detail_tvCaption);
		tvDesc = (MocoTextView) findViewById(R.id.feed_detail_tvDesc);
		// The caption holds a book title, so status feeds hide it.
		if(!fType.equals(Feed.ACTION_STATUS)) {
			tvCaption.setVisibility(View.VISIBLE);
		} else if(fType.equals(Feed.ACTION_STATUS)) {
			tvCaption.setVisibility(View.GONE);
		}
		ivLike = (ImageView) findViewById(R.id.feeds_detail_ivLike);
		ivLike.setOnClickListener(this);
		tvCount = (MocoTextView) findViewById(R.id.feeds_detail_tvTotalLike);
		// Zero likes shows the invitation text instead of a count; `changeStat` later leaves that
		// text as is.
		if (totalLikes > 0) {
			tvCount.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
		} else {
			tvCount.setText(getResources().getString(R.string.like_this_activity));
		}
		// A status with at least one picture shows its first picture. Otherwise the book cover is
		// shown when there is a book, and a status without pictures leaves the cover unset.
		if(fType.equals(Feed.ACTION_STATUS) && (statItem.getPics() !=null) && (statItem.getPics().size() > 0)) {
			app.getUniversalImageLoader().displayImage(((PictureFeed) statItem.getPics().get(0)).getMedia(), ivCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
		} else if(bookItem != null) {
			app.getUniversalImageLoader().displayImage(bookItem.getBook().getCover(), ivCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());
			tvCaption.setText(bookItem.getBook().getTitle());
		} 
		// Unlike the checks above, these comparisons ignore case.
		if(fType.equalsIgnoreCase(Feed.ACTION_REVIEW)) {
			tvDesc.setVisibility(View.VISIBLE);
			// The message is rendered from HTML and wrapped in double quotes.
			tvDesc.setText("\""+Html.fromHtml(feed.getMessage())+"\"");
		} else if(fType.equalsIgnoreCase(Feed.ACTION_STATUS)) {
			app.log(this, "ACTION : STATUS ");
			app.log(this, (statItem == null) ? " STAT NULL": "STAT NOT NULL");
			app.log(this, (statItem.getStatusFeed() == null) ? " STAT FEED NULL": "STAT FEED NOT NULL");
			if(statItem.getStatusFeed() != null){
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText("\""+Html.fromHtml(statItem.getStatusFeed().getText())+"'");
			} else {
				tvDesc.setVisibility(View.GONE);
			}
		}
		changeStat();
		
		// The fragment loads comments keyed by type "Feed" and this feed's id; `closeAfterComment`
		// false keeps this screen open after posting.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		frag = new CommentFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", "Feed");
		bundle.putLong("key", feed.getId());
		bundle.putBoolean("closeAfterComment", false);
		frag.setArguments(bundle);
		ft.replace(R.id.feed_detail_container, frag);
		ft.commit();
	}
	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onScrollUpComment() {
	}
	
	@Override
	public void onScrollDownComment() {
	}
	
	/**
	 * Called by `CommentFragment` once comments load, and from `onCreate` to fill the result
	 * before any load.
	 */
	@Override
	public void onDoneLoadingComments(int totalComments) {
		this.totalComments = totalComments;
		data.putExtra("hasLike", hasLike);
		data.putExtra("totalLikes", totalLikes);
		data.putExtra("position", position);
		// The result key is "totalcomment", which differs from the incoming "totalComments" extra.
		data.putExtra("totalcomment", totalComments);
	}

	/**
	 * Syncs the like icon with `hasLike` and refreshes the count text only when positive; callers
	 * set the zero-case text themselves.
	 */
	void changeStat() {
		if (hasLike == 1) {
			ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like_active));
		} else {
			ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like));
		}
		if (totalLikes > 0) {
			tvCount.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are routed by comparing view identity with the stored views.
		if(v == frameCover) {
			// Status feeds carry no book to open
			if (bookItem != null) {
				app.openBookDetail(this, bookItem.getBook().getId(), bookItem.getBook().getExtension(), false,BookDetail.FROM_NOTIFICATIONS);
			}
		} else if (v == ivLike) {
			if (hasLike == 1) {
				removeLike(0);
			} else {
				addLike();
			}
		}	
	}
	
	/**
	 * Sends the token, the type "Feed" and the feed id as a JSON body. Errors are only logged, so
	 * a failed like leaves the local state and the icon unchanged.
	 */
	public void addLike() {
		JSONObject post = new JSONObject();
		try {
			post.put("access_token", app.getToken());
			post.put("type", "Feed");
			post.put("key", feed.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jObj) {
				
				app.log(this, jObj.toString());

				ResponseParser res = new ResponseParser(FeedDetailActivityActivity.this, jObj);
				if (res.getStatusCode() == API.RESPONSE.SUCCESS) {
					hasLike = 1;
					// For example, 4 likes become 5, and the icon switches to active.
					totalLikes++;
					changeStat();
					data.putExtra("hasLike", hasLike);
					data.putExtra("totalLikes", totalLikes);
					data.putExtra("position", position);
					data.putExtra("totalcomment", totalComments);
					
					if (totalLikes > 0) {
						tvCount.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
					} else {
						tvCount.setText(getResources().getString(R.string.like_this_activity));
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				app.log(this, err.toString());
			}
		};
		String url =  app.getBaseUrl() + API.LIKE_ADD_POST;
		// The anonymous subclass supplies the JSON Content-Type header with the POST.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}

		};
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Mirror of `addLike` against the cancel endpoint; it does not read its argument.
	 */
	public void removeLike(int pos) {
		JSONObject post = new JSONObject();
		try {
			post.put("access_token", app.getToken());
			post.put("type", "Feed");
			post.put("key", feed.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jObj) {
				
				app.log(this, jObj.toString());

				ResponseParser res = new ResponseParser(FeedDetailActivityActivity.this, jObj);
				if (res.getStatusCode() == API.RESPONSE.SUCCESS) {
					hasLike = 0;
					// For example, 1 like becomes 0, and the text below switches back to the
					// invitation.
					totalLikes--;
					changeStat();
					data.putExtra("hasLike", hasLike);
					data.putExtra("totalLikes", totalLikes);
					
					if (totalLikes > 0) {
						tvCount.setText(totalLikes + " " + getResources().getString(R.string.people_like_this));
					} else {
						tvCount.setText(getResources().getString(R.string.like_this_activity));
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				app.log(this, err.toString());
			}
		};
		
		String url =  app.getBaseUrl() + API.LIKE_CANCEL_POST;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};
		
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}
	
	/**
	 * Lists the users who liked this feed, using the feed id as the key.
	 */
	public void showWhoLikeThis(View v) {
		Intent i = new Intent(this, UserListActivity.class);
		i.putExtra(UserListActivity.PARAMS_MODE, UserListActivity.LOAD_USER_WHO_LIKE_FEED);
		i.putExtra(UserListActivity.PARAMS_KEY, feed.getId());
		startActivity(i);
	}

}
