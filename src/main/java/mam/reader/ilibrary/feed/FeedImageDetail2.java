/*
 * Shows one image post from a feed with its author, description, like count and a paged comment
 * list, and lets the user like or unlike the post, post comments, and like, report or delete
 * single comments. Intent extras supply the post, its author and its counters; the author and
 * image block sits as a non-selectable header of the comment ListView, and a result Intent with
 * the current like and comment counters is set as the activity result. Comment pages are appended
 * to CommentAdapter, and scrolling or binding the last row calls loadMore, which isLoading and
 * totalResult gate. Comment likes, reports and deletes change the row at once and are rolled back
 * from snapshot maps when the server refuses or the request fails, while the post like changes
 * state only after a success code. Vertical swipes on the list hide or show the author info block.
 */
package mam.reader.ilibrary.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.Like;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click, key, touch, dialog and comment-fragment listener, so the same
 * instance is handed to the views; onClick tells its sources apart by comparing view references.
 */
public class FeedImageDetail2 extends FragmentActivity implements View.OnClickListener, View.OnKeyListener,
        AlertDialogFragment.AlertDialogFragmentListener, CommentFragment.CommentFragmentListener, View.OnTouchListener {

    /**
     * Source of the image loader, the request queue, base URL, token and logging; every request in
     * this class goes through its queue.
     */
    AksaramayaApp app;

    /**
     * Only its status text is read, to fill the description in initView.
     */
    StatusItem statItem;
    /**
     * Result Intent passed to setResult in initView; the post-like handlers keep writing into this
     * same object afterwards.
     */
    Intent data;
    ImageView ivImage;

    MocoTextView tvDesc;
    MocoTextView tvDate;
    MocoTextView tvLike;
    MocoTextView tvSenderName;

    FragmentActivity mActivity;
    CommentAdapter adapter;

    CommentItem newComment;

    View vInfo;
    ImageView ivSenderPhoto;
    String type;
    long key;
    String imageUri;
    User sender;

    ImageView ivLike;
    View btnLike;
    /**
     * 1 when the current user has liked the post; onClick and changeStat treat any other value as
     * not liked.
     */
    int hasLike;
    /**
     * Post-level like count, changed by one only after the server confirms addLike or removeLike.
     */
    int totalLike;
    int totalComments;
    /**
     * Index handed in by the caller and returned unchanged in the result, so the caller can find
     * the post it opened.
     */
    int position;

    /**
     * likeType codes for the comment actions; they match cases 1 and 2 of the switches in
     * updateLike and rollbackLike.
     */
    static int LIKE = 1;
    static int REPORT = 2;
    /**
     * Written when a comment like is cancelled from a row.
     */
    int tempStatus;


    MocoTextView tvLoadMore;
    ListView lv;
    EditText etComment;
    MocoButton btnSend;

    ProgressBar progress;

    /**
     * Page number of the last comment request; the URL pre-increments it, so 0 means nothing has
     * been asked yet, and a successful response overwrites it with the page the server reports.
     */
    int currentPage = 0;
    /**
     * Total comment count from the server, moved up or down by one as local comments are added or
     * dropped; loadMore compares the adapter size against it.
     */
    int totalResult = 0;
    /**
     * Finger y positions at touch down and up, used by onTouch to measure a vertical swipe.
     */
    float yStart, yEnd;
    /**
     * True while a comment page request is outstanding; loadMore returns early while it is set, so
     * scrolling does not start parallel page requests.
     */
    boolean isLoading = false;
    /**
     * Its id is the key of every post-level like, comment and who-liked request.
     */
    Feed feed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing int extras default to 0, but feed, statusItem and sender are dereferenced in
        // initView and the requests, so the caller must supply them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_image_detail_2);
        app = (AksaramayaApp) this.getApplication();
        app = (AksaramayaApp) this.getApplication();
        mActivity = this;
        feed = getIntent().getParcelableExtra("feed");
        statItem = getIntent().getParcelableExtra("statusItem");
        sender = getIntent().getParcelableExtra("sender");
        imageUri = getIntent().getStringExtra("imageUrl");
        hasLike = getIntent().getIntExtra("hasLike", 0);
        totalLike = getIntent().getIntExtra("totalLikes", 0);
        totalComments = getIntent().getIntExtra("totalComments", 0);
        position = getIntent().getIntExtra("position", 0);

        // initView must come first: changeStat uses ivLike and tvLike, which initView looks up in
        // the header.
        initView();
        changeStat();
    }

    void initView() {
        lv = (ListView) findViewById(R.id.comment_fragment_list2);
        // Inflated with the list as parent only for its layout params; the false keeps it detached
        // until addHeaderView attaches it below.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.feed_detail_header, lv, false);
        vInfo = header.findViewById(R.id.feed_image_detail_2_info);
        ivSenderPhoto = (ImageView) header.findViewById(R.id.feed_image_detail_2_ivSenderPhoto);
        tvSenderName = (MocoTextView) header.findViewById(R.id.feed_image_detail_2_tvSenderName);
        tvDate = (MocoTextView) header.findViewById(R.id.feed_image_detail_2_tvDate);
        tvDesc = (MocoTextView) header.findViewById(R.id.feed_image_detail_2_tvDesc);
        ivImage = (ImageView) header.findViewById(R.id.feeds_image_detail_2_ivImage);

        btnLike = header.findViewById(R.id.feeds_image_detail_2_btnLike);
        ivLike = (ImageView) header.findViewById(R.id.feeds_image_detail_2_ivLike);
        ivLike.setOnClickListener(this);
        tvLike = (MocoTextView) header.findViewById(R.id.feeds_image_detail_2_tvTotalLike);

        app.getUniversalImageLoader().displayImage(sender.getAvatar(), ivSenderPhoto, app.getRoundDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
        // Null data with false makes the header unselectable; it shifts ListView positions by one
        // but not the adapter positions used in getView.
        lv.addHeaderView(header, null, false);

        tvSenderName.setText(sender.getName());
        // A missing status, or text equal to "none" in any letter case, shows the fixed
        // placeholder; otherwise the text is parsed as HTML.
        if (statItem.getStatusFeed() == null || statItem.getStatusFeed().getText().equalsIgnoreCase("none")) {
            tvDesc.setText("Tidak ada deskripsi");
        } else {
            tvDesc.setText(Html.fromHtml(statItem.getStatusFeed().getText()));
        }

        progress = (ProgressBar) findViewById(R.id.comment_fragment_progress);
        etComment = (EditText) findViewById(R.id.comment_fragment_etComment);
        btnSend = (MocoButton) findViewById(R.id.comment_fragment_btnPost);
        btnSend.setOnClickListener(this);
        app.log(this, "image uri "+imageUri);
        // The post image uses the cover display option with the URL from the intent.
        app.getUniversalImageLoader().displayImage(imageUri, ivImage, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());

        // adapter and tvLoadMore are still unassigned here; the first call does not touch them
        // because currentPage is 0, and its listeners use them only when the queued response is
        // delivered later.
        getComments();

        adapter = new CommentAdapter(app, R.layout.comment_item);
        lv.setAdapter(adapter);
        tvLoadMore = (MocoTextView) findViewById(R.id.comment_fragment_tvLoadMore);
        lv.setOnTouchListener(this);
        // onScroll fires many times during scrolling and layout; each call goes to loadMore, which
        // returns at once while a page is loading or everything is loaded.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                loadMore();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        // The counters go back under the names hasLike, totalLikes, position and totalcomment; the
        // comment count name differs from the totalComments extra read in onCreate.
        data = new Intent().putExtra("hasLike", hasLike).putExtra("totalLikes", totalLike)
                .putExtra("position", position).putExtra("totalcomment", totalComments);
        setResult(RESULT_OK, data);
    }

    /**
     * Picks the active or plain like icon from hasLike; the count text is set only when positive,
     * so with 0 likes the layout's own text stays, and with 3 it reads "3 Orang menyukai ini".
     */
    void changeStat(){
        if (hasLike == 1) {
            ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like_active));
        } else {
            ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like));
        }

        if (totalLike > 0) {
            tvLike.setText(totalLike + " Orang menyukai ini");
        }
    }



    /**
     * Called from the layout. It closes the screen.
     */
    public void back(View v) {
        finish();
    }



    @Override
    public void onAlertDialogAction(int respondCode) {

    }

    /**
     * Shows the author info block again after a long downward swipe detected in onTouch.
     */
    @Override
    public void onScrollDownComment() {
        vInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the author info block after an upward swipe, leaving more room for comments.
     */
    @Override
    public void onScrollUpComment() {
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onDoneLoadingComments(int totalCount) {

    }

    /**
     * Opens the user list in who-liked-this-feed mode, keyed by the feed id.
     */
    public void showWhoLikeThis(View v) {

        Intent i = new Intent(this, UserListActivity.class);
        i.putExtra(UserListActivity.PARAMS_MODE, UserListActivity.LOAD_USER_WHO_LIKE_FEED);
        i.putExtra(UserListActivity.PARAMS_KEY, feed.getId());
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        if (v == ivLike) {
            // A liked post sends a cancel; any other hasLike value sends a new like.
            if (hasLike == 1) {
                //not like this
                removeLike(0);
            } else {

                addLike();
                // like
            }
        }

        if (v == btnSend) {

            // Only a logged-in user can post; otherwise the login screen opens for a result and
            // the typed text stays in the field.
            if (app.isLoggedIn()) {
                addComment(etComment);
            } else {
                startActivityForResult(new Intent(getBaseContext(), LoginActivity.class), AksaramayaApp.LOGIN_REQUEST_CODE);
            }
        }
    }

    /**
     * Likes the post with a JSON POST of token, type Feed and feed id; nothing changes locally
     * until the server answers with a success code, and on a network error the failure is only
     * logged, so icon and count stay as they were.
     */
    public void addLike() {
        JSONObject requestParamJson = new JSONObject();

        try {
            requestParamJson.put("access_token", app.getToken());
            requestParamJson.put("type", "Feed");
            requestParamJson.put("key", feed.getId());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());
                ResponseParser pr = new ResponseParser(FeedImageDetail2.this, response);

                if (pr.getStatusCode() == API.RESPONSE.SUCCESS) {

                    // Example: hasLike 0 and totalLike 4 become 1 and 5, changeStat switches the
                    // icon, and the result extras are refreshed so the caller's list can show the
                    // new state.
                    hasLike = 1;
                    totalLike++;
                    changeStat();
                    data.putExtra("hasLike", hasLike);
                    data.putExtra("totalLikes", totalLike);
                    data.putExtra("position", position);
                    data.putExtra("totalcomment", totalComments);

                    if ( totalLike > 0) {
                        // This text replaces the one changeStat just set, so after 5 likes the
                        // label reads "5 " plus the people_like_this string.
                        tvLike.setText(totalLike+" "+getResources().getString(R.string.people_like_this));
                    } else {
                        tvLike.setText(getResources().getString(R.string.like_this_activity));
                    }
                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());
            }
        };

        // Sent as POST with the JSON body; the getHeaders override sets the JSON content type on
        // the request.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.LIKE_ADD_POST,
                requestParamJson, successListener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.log(this, jsObjRequest.getUrl());
        app.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels the post like with the same body as addLike; again the state changes only after a
     * success code.
     */
    public void removeLike(int likeStatus) {

        JSONObject requestParamJson = new JSONObject();

        try {
            requestParamJson.put("access_token", app.getToken());
            requestParamJson.put("type", "Feed");
            requestParamJson.put("key", feed.getId());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());
                ResponseParser pr = new ResponseParser(FeedImageDetail2.this, response);

                if (pr.getStatusCode() == API.RESPONSE.SUCCESS) {
                    // Example: hasLike 1 and totalLike 1 become 0 and 0, and since changeStat
                    // leaves the text alone at 0, the else branch below puts the
                    // like_this_activity prompt there.
                    hasLike = 0;
                    totalLike--;
                    changeStat();
                    // Only hasLike and totalLikes are rewritten; position and totalcomment keep
                    // the values already stored in data.
                    data.putExtra("hasLike", hasLike);
                    data.putExtra("totalLikes", totalLike);
                    if (totalLike > 0) {
                        tvLike.setText(totalLike+" "+getResources().getString(R.string.people_like_this));
                    } else {
                        tvLike.setText(getResources().getString(R.string.like_this_activity));
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                app.log(this, error.toString());
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.LIKE_CANCEL_POST, requestParamJson, successListener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.log(this, jsObjRequest.getUrl());
        app.getRequestQueue().add(jsObjRequest);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        app.log(this, "on touch");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                yEnd = event.getY();
                if (yEnd < yStart) {

                    // Upward and downward swipes use different pixel thresholds; for example, down
                    // at y 800 and up at 600 is an upward move of 200, above 150, so the info
                    // block hides, while a downward move of 200 does nothing because it needs more
                    // than 300.
                    if ((yStart - yEnd) > 150) {
                        onScrollUpComment();
                    }
                } else if (yEnd > yStart) {

                    if ((yEnd - yStart) > 300) {
                        onScrollDownComment();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_MOVE:
                break;
        }
        return false;
    }

    /**
     * Requests the next comment page; isLoading is set before sending and cleared in both
     * listeners, which is what keeps loadMore from overlapping requests.
     */
    void getComments() {
        progress.setVisibility(View.VISIBLE);
        isLoading = true;
        // The load-more label appears only when the stored page is above 1 and rows already exist,
        // so the request right after the first page does not show it.
        if (currentPage > 1) {
            if (adapter.getCount() > 0) tvLoadMore.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                isLoading = false;
                ResponseParser parser = new ResponseParser(FeedImageDetail2.this, response);
                try {
                    // Success is read from the meta code; with any other code nothing is appended
                    // and currentPage keeps the number that was just requested.
                    boolean isSuccess = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (isSuccess) {
                        // Server page and total replace the local values, so the next request asks
                        // for the page after the one the server reports.
                        currentPage = parser.getCurrentPage();
                        totalResult = parser.getTotalResult();
                        // Rows are appended at the end in server order, after any local comments
                        // that addComment inserted at the top.
                        for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                            adapter.add(CommentItem.Parse(parser.getDataDataArray()
                                    .getJSONObject(i)));
                        }
                        onDoneLoadingComments(parser.getTotalResult());
                    }
                } catch (JSONException e) {
                }

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                isLoading = false;
                // Only a timeout is retried. The decrement undoes the pre-increment in the URL, so
                // the retry asks for the same page again instead of skipping one. After other
                // errors the next scroll asks for the same page again.
                currentPage--;
                if (volleyError instanceof TimeoutError) {
                    getComments();
                }
            }
        };

        // The page number is pre-incremented as the URL is built; from currentPage 0 the request
        // asks for page=1 and currentPage is already 1 before any reply.
        String url = app.getBaseUrl() + API.COMMENTS_INDEX_GET + "?access_token="
                + app.getToken() + "&type=Feed" + "&key="
                + feed.getId() + "&per_page=" + app.PER_PAGE + "&page=" + (++currentPage);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, listener, error);
        app.log(this, jsonRequest.getUrl());
        app.getRequestQueue().add(jsonRequest);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (view.getId()) {

            case R.id.comment_fragment_etComment:

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    addComment(etComment);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Posts a comment optimistically: a pending row appears at the top at once, and the server
     * reply either swaps in the stored comment or removes the row and puts the text back in the
     * field.
     */
    void addComment(final EditText et) {
        final String msg = et.getText().toString();
        // The time in milliseconds serves as a temporary id; replace and remove later find the
        // pending row by it.
        final long randomId = System.currentTimeMillis();
        newComment = new CommentItem();

        Comment cmt = new Comment();
        cmt.setId(randomId);
        cmt.setComment(msg);
        cmt.setElapsedTime("just now");
        cmt.setType(type);
        cmt.setKey(key);
        // Status 2 marks the row as pending, which makes getView hide its action panel until the
        // server copy replaces it.
        cmt.setStatus(2);
        cmt.setUserId(app.getActiveUser().getId());

        newComment.setComment(cmt);
        newComment.setLike(new Like());

        newComment.setUser(app.getActiveUser());

        adapter.insert(newComment, 0);
        lv.smoothScrollToPosition(0);
        // The adapter gains one row and totalResult one count, so the gap loadMore checks stays
        // the same and a local row does not start a page load.
        totalResult++;

        et.setText("");

        JSONObject params = new JSONObject();

        try {
            // The token here comes from shared preferences under access_token, with an empty
            // string when absent.
            params.put("access_token", app.getSharedPreferences().getString(
                    "access_token", ""));
            params.put("key", feed.getId());
            params.put("type", "Feed");
            params.put("comment", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(FeedImageDetail2.this, response);

                if (parser.check()) {
                    try {
                        Comment comment = Comment.parse(parser.getDataObject().getJSONObject(
                                "comment"));
                        // The server's Comment replaces the pending one in the same row, with its
                        // real id and status, so the action panel shows again on the next bind.
                        adapter.replace(randomId, comment);
                        onDoneLoadingComments(adapter.getCount());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a refused post the typed text returns to the field, the count goes back
                    // down and the pending row is dropped before the alert appears.
                    et.setText(msg);
                    totalResult--;
                    adapter.remove(randomId);

                    app.showAlertDialog(FeedImageDetail2.this, FeedImageDetail2.this, 4,
                            getResources().getString(R.string.failed),
                            getResources().getString(R.string.your_comment_has_not_been_send), getResources().getString(R.string.try_again));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());

                // A network failure undoes the pending row the same way but reports with a toast
                // instead of an alert.
                et.setText(msg);
                totalResult--;

                adapter.remove(randomId);

                app.longToast(app.getVolleyError(error));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(app.getBaseUrl()
                + API.COMMEND_ADD_POST, params,
                listener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.log(this, "URL : " + jsonRequest.getUrl());
        app.log(this, "Param : " + params.toString());
        app.getRequestQueue().add(jsonRequest);
    }

    /**
     * Stores the row's current state in the snapshot maps, then applies the action at once; for
     * example, a liked comment with 5 likes that is reported keeps snapshots hasReport 0 and like
     * 1, and becomes 4 likes, not liked, reported.
     */
    void updateLike(int likeType, String type, long key, int position) {
        CommentItem comm = adapter.getItem(position);
        if (likeType == LIKE) {
            commentStatuses.put(key,
                    comm.getLike().getHasLlike());
        } else if (likeType == REPORT) {
            commentStatuses.put(key,
                    comm.getLike().getHasReport());
            reportLikeStatuses.put(key, comm.getLike().getHasLlike());
        }
        switch (likeType) {

            // Case 0 is reached only with likeType 0, for which the snapshot branch above stores
            // nothing.
            case 0: // dislike
                comm.getLike().setHasLlike(Like.STATUS_HAS_DISLIKE);
                comm.getLike().setTotalDislikes(comm.getLike().getTotalDislikes() + 1);
                break;

            case 1: // like
                comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() + 1);
                // Liking also clears the report flag, so a row is never shown liked and reported
                // together.
                comm.getLike().setHasLlike(1);
                comm.getLike().setHasReport(0);
                break;

            case 2: // report
                // Reporting a liked comment withdraws that like from the count before the flags
                // flip.
                if (comm.getLike().getHasLlike() == 1) {
                    comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() - 1);
                }
                comm.getLike().setHasLlike(0);
                comm.getLike().setHasReport(1);
                break;

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Restores a row from the snapshots updateLike stored under the same comment id, so it needs
     * updateLike to have run first for that key; likeTypes other than LIKE and REPORT return
     * without any change.
     */
    void rollbackLike(int likeType, String type, long key, int position) {
        CommentItem comm = adapter.getItem(position);
        if (likeType == LIKE) {
            comm.getLike().setHasLlike(
                    commentStatuses.get(key));
        } else if (likeType == REPORT) {
            comm.getLike().setHasReport(
                    commentStatuses.get(key));
        } else {
            return;
        }
        switch (likeType) {

            case 0: // dislike
                comm.getLike().setTotalDislikes(comm.getLike().getTotalDislikes() - 1);
                break;

            case 1: // like


                // Continuing the like example: a row raised from 5 to 6 likes is set back to its
                // snapshot like flag and to 5.
                comm.getLike().setHasLlike(commentStatuses.get(key));
                comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() - 1);
                break;

            case 2: // report
                comm.getLike().setHasReport(
                        commentStatuses.get(key));
                // The report snapshot of the like flag decides whether the like taken away by the
                // report is added back; in the example above, 4 likes return to 5 and the row is
                // liked again.
                if (reportLikeStatuses.get(key) == 1) {
                    comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() + 1);
                }
                comm.getLike().setHasLlike(reportLikeStatuses.get(key));
                break;

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Snapshots the like flag for both types, then clears it and lowers the matching total by one.
     */
    void updateCancelLike(int likeType, String type, long key, int position) {
        CommentItem comm = adapter.getItem(position);
        commentStatuses.put(key,
                comm.getLike().getHasLlike());
        switch (likeType) {

            case 0: // dislike
                comm.getLike().setHasLlike(Like.STATUS_NONE);
                comm.getLike().setTotalDislikes(comm.getLike().getTotalDislikes() - 1);
                break;

            case 1: // like
                comm.getLike().setHasLlike(Like.STATUS_NONE);
                comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() - 1);
                break;

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts back the flag saved by updateCancelLike and restores the total it lowered.
     */
    void rollbackCancelLike(int likeType, String type, long key, int position) {
        CommentItem comm = adapter.getItem(position);
        comm.getLike().setHasLlike(
                commentStatuses.get(key));
        switch (likeType) {

            case 0: // dislike
                comm.getLike().setTotalDislikes(comm.getLike().getTotalDislikes() + 1);
                break;

            case 1: // like
                comm.getLike().setTotalLikes(comm.getLike().getTotalLikes() + 1);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Likes or reports a comment: the row changes through updateLike before the request is sent,
     * and rollbackLike undoes it when the reply carries a failure code or the request fails.
     */
    void addLike(final int likeType, final String type, final long key, final int position) {
        String typeLiked = "";
        String activity = "";

        if (likeType == LIKE) {
            activity = getResources().getString(R.string.like);
        } else {
            activity = getResources().getString(R.string.report);
        }

        if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
            typeLiked = " review";
        } else {
            typeLiked = " komentar";
        }
        final String s = activity + typeLiked;
        updateLike(likeType, type, key, position);

        JSONObject params = new JSONObject();

        try {
            params.put("access_token", app.getSharedPreferences().getString(
                    "access_token", ""));
            params.put("type", type);
            params.put("key", key);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    boolean success = meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS;
                    // A failure code rolls the row back and shows the first entry of the error
                    // message array from meta.
                    if (!success) {
                        rollbackLike(likeType, type, key, position);
                        Toast.makeText(
                                FeedImageDetail2.this,
                                meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                rollbackLike(likeType, type, key, position);
                app.showDialog(FeedImageDetail2.this, getResources().getString(R.string.error_occured),
                        app.getVolleyError(error));
            }
        };

        String url = "";

        // LIKE goes to the like endpoint and REPORT to the report endpoint; any other likeType
        // returns without sending a request.
        if (likeType == LIKE) {
            url = app.getBaseUrl()
                    + API.LIKE_ADD_POST;
        } else if (likeType == REPORT) {
            url = app.getBaseUrl()
                    + API.LIKE_REPORT_POST;
        } else {
            return;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, params, listener,
                errorListener);
        app.log(this, jsonRequest.getUrl());
        app.log(this, params.toString());
        app.getRequestQueue().add(jsonRequest);
    }

    /**
     * Snapshots keyed by comment id: commentStatuses holds the like or report flag before the last
     * action and reportLikeStatuses the like flag before a report; a second action on the same
     * comment overwrites the entry before the first reply returns.
     */
    Map<Long, Integer> commentStatuses = new HashMap<Long, Integer>();
    Map<Long, Integer> reportLikeStatuses = new HashMap<Long, Integer>();

    /**
     * Deletes a comment optimistically: the row at once shows the deleted text with status 3, and
     * a failure code or network error restores status 1 and the saved text.
     */
    void delete(final String type, final long id, final int position) {
        String typeString = "";

        if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
            typeString = "Deleting review";
        } else {
            typeString = "Deleting comment";
        }

        final String deleting = typeString;

        CommentItem comm = adapter.getItem(position);
        // The original text is kept by id so a failed delete can put it back.
        tmpCommentMsg.put(id, comm.getComment().getComment());

        // Status 3 makes getView hide the delete button and its separator for this row.
        adapter.getItem(position).getComment().setStatus(3);
        adapter.getItem(position).getComment()
                .setComment(getResources().getString(R.string.this_comment_has_been_deleted));
        adapter.notifyDataSetChanged();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("access_token", app.getSharedPreferences().getString(
                    "access_token", ""));
            // Reviews are sent as review_id and comments as comment_id; any other type sends only
            // the token.
            if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                jsonObject.put("review_id", id);
            } else {
                if (type.equalsIgnoreCase(API.OBJECT_COMMENT)) {
                    jsonObject.put("comment_id", id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    boolean success = meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS;
                    if (!success) {
                        // A refused delete restores status 1 and the saved text and shows the
                        // error message from meta.
                        adapter.getItem(position).getComment().setStatus(1);
                        adapter.getItem(position).getComment().setComment(tmpCommentMsg.get(id));
                        adapter.notifyDataSetChanged();
                        Toast.makeText(FeedImageDetail2.this, meta.getString(API.RESPONSE.ERROR_MESSAGE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                adapter.getItem(position).getComment().setStatus(1);
                adapter.getItem(position).getComment().setComment(tmpCommentMsg.get(id));
                adapter.notifyDataSetChanged();
                app.showDialog(FeedImageDetail2.this, "Problem " + deleting,
                        app.getVolleyError(error));
            }
        };

        String url = "";

        // The endpoint follows the type the same way the body key does: reviews to the review
        // endpoint, everything else to the comment endpoint.
        if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
            url = app.getBaseUrl()
                    + API.REVIEW_DELETE_POST;
        } else {
            url = app.getBaseUrl()
                    + API.COMMENT_DELETE_POST;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                listener, errorListener);
        app.getRequestQueue().add(jsonRequest);
    }

    /**
     * Original text of comments being deleted, keyed by comment id, read back when a delete fails.
     */
    Map<Long, String> tmpCommentMsg = new HashMap<Long, String>();

    /**
     * Cancels a like or dislike on a comment: updateCancelLike changes the row before sending, and
     * the row is rolled back if the reply is not a success or the request fails.
     */
    void cancelLike(final int likeType, final String type, final long key,
                    final int position) {
        updateCancelLike(likeType, type, key, position);
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getSharedPreferences().getString(
                    "access_token", ""));
            params.put("type", type);
            params.put("key", key);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    boolean success = meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS;
                    // A failure code rolls back without any message; only the network error path
                    // shows a dialog.
                    if (!success) {
                        rollbackCancelLike(likeType, type, key, position);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                rollbackCancelLike(likeType, type, key, position);
                app.showDialog(FeedImageDetail2.this, getString(R.string.error_occured),
                        app.getVolleyError(error));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()
                + API.LIKE_CANCEL_POST, params,
                listener, errorListener);

        app.getRequestQueue().add(jsonRequest);
    }

    /**
     * Asks for another page only when no request is pending and fewer rows are held than the
     * server total; with 20 rows of 45 it calls getComments, with 45 of 45 it does nothing.
     */
    void loadMore() {
        app.log(this, "is Loading " + (isLoading ? "ES" : "NOT"));
        app.log(this, adapter.getCount() + " / " + totalResult);
        if (isLoading) {
            return;
        }
        if (adapter.getCount() < totalResult) {
            getComments();
        }
    }

    /**
     * ArrayAdapter of comment rows that adds lookup by comment id for the optimistic posting flow,
     * and whose row click listener calls back into the activity for likes, reports, deletes and
     * user details.
     */
    class CommentAdapter extends ArrayAdapter<CommentItem> {

        /**
         * Inside the adapter this field shadows the activity's static LIKE; both are 1, so rows
         * send the same code updateLike expects.
         */
        public int LIKE = 1;

        /**
         * thumbUp holds the plain like image and thumbUpInactive the active one, which getView
         * shows for liked rows; both report images are the same flag, so report state shows only
         * through the tvHasReport text.
         */
        Drawable thumbUp, thumbUpInactive, thumbDown, thumbDownInactive;

        public CommentAdapter(Context context, int resource) {
            super(context, resource);

            thumbUp = getResources().getDrawable(R.drawable.like);
            thumbUpInactive = getResources().getDrawable(R.drawable.like_active);
            thumbDown = getResources().getDrawable(R.drawable.flag);
            thumbDownInactive = getResources().getDrawable(R.drawable.flag);

            getResources().getDimension(R.dimen.distance_short);
            getResources().getDimension(R.dimen.distance_medium);
        }

        /**
         * Swaps only the Comment of the first row whose comment id matches, keeping its user and
         * Like objects; with no match nothing changes but the list is still refreshed.
         */
        public void replace(long randomId, Comment newComment) {

            for (int i = 0; i < getCount(); i++) {
                CommentItem item = getItem(i);
                if (item.getComment().getId() == randomId) {
                    item.setComment(newComment);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Overloads ArrayAdapter.remove; the inner call passes a CommentItem, so it resolves to
         * the inherited remove, and only the first row with a matching id is dropped.
         */
        public void remove(long randomId) {
            for (int i = 0; i < getCount(); i++) {
                CommentItem item = getItem(i);
                if (item.getComment().getId() == randomId) {
                    remove(item);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Uses the view-holder pattern; commentItemHolder is an adapter field rather than a local,
         * and it is reassigned from the view tag on every call before use.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(app).inflate(R.layout.comment_item, null);
                commentItemHolder = new CommentItemHolder();
                commentItemHolder.ivAvatar = (ImageView) convertView
                        .findViewById(R.id.comment_item_ivAvatar);
                commentItemHolder.tvComment = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvComment);
                commentItemHolder.tvUsername = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvUser);
                commentItemHolder.tvDate = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvDate);
                commentItemHolder.panelAction = convertView
                        .findViewById(R.id.comment_item_panel_action);
                commentItemHolder.ibLike = (ImageButton) convertView
                        .findViewById(R.id.comment_item_ibLike);
                commentItemHolder.ibDislike = (ImageButton) convertView
                        .findViewById(R.id.comment_item_ibDislike);
                commentItemHolder.btnDelete = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_ibDelete);
                commentItemHolder.tvTotalLike = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvTotalLike);
                commentItemHolder.tvHasReport = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvHasReport);
                commentItemHolder.tvStripBeforeDelete = (MocoTextView) convertView
                        .findViewById(R.id.comment_item_tvStripBeforeDelete);

                convertView.setTag(commentItemHolder);
            }
            commentItemHolder = (CommentItemHolder) convertView.getTag();

            final CommentItem comment = getItem(position);

            // Shown as "-" when the comment or its text or creation time is missing; the date is
            // turned into an elapsed interval by the app.
            String cmt = "-";
            String timestamp = "-";

            String avatarUrl = null;
            Comment comm = comment.getComment();

            if (comm != null) {
                if (comment.getComment().getComment() != null) {
                    cmt = comment.getComment().getComment();
                }
                if (comment.getComment().getCreated() != null) {
                    timestamp = app.getInterval(comment.getComment().getCreated());

                }

            }

            // A fixed placeholder name is shown when the row has no user or the user has no name.
            String username = "Moco User";
            if (comment.getUser() != null) {
                if (comment.getUser().getName() != null) {
                    username = comment.getUser().getName();
                }
            }

            commentItemHolder.tvComment.setText(cmt);
            commentItemHolder.tvUsername.setText(username);

            commentItemHolder.tvDate.setText(timestamp);
            if (comment.getUser() != null) {
                avatarUrl = comment.getUser().getAvatar();

                app.getUniversalImageLoader().displayImage(avatarUrl,
                        commentItemHolder.ivAvatar,
                        app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR),
                        app.getFirstAnimationDisplay());
            }
            if (comment.getComment().getStatus() == 2) {
                // pending comment that has not been confirmed by the server yet
                commentItemHolder.panelAction.setVisibility(View.GONE);
            } else {
                commentItemHolder.panelAction.setVisibility(View.VISIBLE);
            }

            if (comment.getLike() != null) {

                // The like and report images, the report label and the total all come from the
                // Like object; rows without one keep whatever the recycled view showed before.
                commentItemHolder.ibLike
                        .setImageDrawable(comment.getLike().getHasLlike() == Like.STATUS_HAS_LIKE ? thumbUpInactive
                                : thumbUp);
                commentItemHolder.ibDislike
                        .setImageDrawable(comment.getLike().getHasReport() == 1 ? thumbDownInactive
                                : thumbDown);
                commentItemHolder.tvTotalLike.setText(String.valueOf(comment
                        .getLike().getTotalLikes()));
                commentItemHolder.tvHasReport
                        .setText(comment.getLike().getHasReport() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));

                // The total is hidden at 0 likes and shown from 1 upward.
                commentItemHolder.tvTotalLike.setVisibility(comment.getLike().getTotalLikes() > 0 ? View.VISIBLE : View.GONE);
            }

            if (comment.getUser() != null) {
                {
                    // Delete and its separator show only on the user's own comments, by comparing
                    // with the user_id stored in preferences (0 when absent), and disappear once
                    // the comment is marked deleted.
                    commentItemHolder.tvStripBeforeDelete
                            .setVisibility(comment.getUser().getId() == app.getSharedPreferences()
                                    .getInt("user_id", 0) && comment.getComment().getStatus() != 3 ? View.VISIBLE
                                    : View.GONE);
                    commentItemHolder.btnDelete
                            .setVisibility(comment.getUser().getId() == app.getSharedPreferences()
                                    .getInt("user_id", 0) && comment.getComment().getStatus() != 3 ? View.VISIBLE
                                    : View.GONE);
                }
            }

            // A new listener is made on every bind so it captures this row's item and adapter
            // position; the same listener serves five views and dispatches on the view id.
            onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.comment_item_ibLike:
                            if (comment.getLike() != null)
                                if (comment.getLike().getHasLlike() != Like.STATUS_HAS_LIKE) {
                                    // The adapter position is passed on so updateLike and the
                                    // rollbacks change the same row later.
                                    addLike(LIKE, API.OBJECT_COMMENT, comment.getComment().getId(), position);
                                } else {
                                    tempStatus = comment.getLike().getHasLlike();
                                    cancelLike(LIKE, API.OBJECT_COMMENT, comment.getComment().getId(), position);
                                }
                            break;

                        case R.id.comment_item_ibDislike:
                            if (comment != null && comment.getLike() != null) {
                                // Reporting is offered only when the comment is not yet reported;
                                // no row action withdraws a report.
                                if (comment.getLike().getHasReport() == 0)
                                    addLike(REPORT, API.OBJECT_COMMENT, comment.getComment().getId(), position);
                            }
                            break;

                        case R.id.comment_item_ibDelete:
                            delete(API.OBJECT_COMMENT, comment.getComment().getId(), position);
                            break;

                        case R.id.comment_item_tvUser:
                            openUserDetail(comment.getUser());
                            break;

                        case R.id.comment_item_ivAvatar:
                            openUserDetail(comment.getUser());
                            break;
                    }
                }

            };

            commentItemHolder.ivAvatar.setOnClickListener(onClickListener);
            commentItemHolder.tvUsername.setOnClickListener(onClickListener);

            commentItemHolder.ibLike.setOnClickListener(onClickListener);
            commentItemHolder.ibDislike.setOnClickListener(onClickListener);

            commentItemHolder.btnDelete.setOnClickListener(onClickListener);

            // Binding the last row triggers loadMore, but only when at least a full page is held;
            // fewer rows than PER_PAGE means the first page already held everything.
            if (position == getCount() - 1) {
                if (getCount() >= app.PER_PAGE) {
                    loadMore();
                }
            }
            return convertView;
        }

        CommentItemHolder commentItemHolder;
        View.OnClickListener onClickListener;

        /**
         * Holds the views of one comment row, stored as the row's tag so getView looks them up
         * once per inflated view.
         */
        class CommentItemHolder {
            ImageView ivAvatar;
            View panelAction;
            MocoTextView tvComment;
            MocoTextView tvUsername;
            MocoTextView tvDate;
            ImageButton ibLike;
            ImageButton ibDislike;
            MocoTextView btnDelete;
            MocoTextView tvTotalLike;
            MocoTextView tvHasReport;
            MocoTextView tvStripBeforeDelete;
        }
    }

    /**
     * Used by both the avatar and the user name click in a row; the app opens the user detail
     * screen.
     */
    void openUserDetail(User user) {
        app.openUserDetail(this, user);
    }
}
