/*
 * Shows a book's reviews, each with up to three inline comments, in an expandable list, and lets
 * the signed-in user post, like, report and delete reviews and comments. Each change is applied to
 * the local model first. The previous state is saved in id-keyed maps, then a Volley POST is
 * queued, and a server failure code or a network error runs the matching rollback. Paging runs in
 * a loop: getReviews pre-increments currentPage, populateReviews overwrites it with the server's
 * page and total, and binding the last group calls loadMore until the server total is reached. The
 * host activity must implement ReviewFragmentListener. It receives review and comment counts and
 * swipe gestures from onTouch.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.Like;
import mam.reader.ilibrary.model.comment.Review;
import mam.reader.ilibrary.model.comment.ReviewItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the review list, the input box for a new review and the post button. It is
 * its own click listener (post button) and touch listener (list swipes). The listener for its
 * alert dialogs does nothing.
 */
public class ReviewFragment extends Fragment
        implements AlertDialogFragment.AlertDialogFragmentListener,
        View.OnClickListener, View.OnTouchListener {
    /**
     * Action code for a like. updateLike, updateCancelLike and both rollbacks treat it as case 1,
     * with 0 as a dislike and REPORT (2) as a report.
     */
    static int LIKE = 1;

    /**
     * Created in onViewCreated, so it is null before the view exists. Every optimistic change and
     * rollback reads groups and children from it by position.
     */
    CommentAdapterWithChilds adapter;

    private AksaramayaApp app;
    private Activity ownerAct;
    private View layout;
    private ExpandableListView lvComments;
    private EditText etComment;
    private LinearLayout progressPanel;
    private ImageView ivDefaultIcon;
    private long bookId;
    /**
     * Earlier value of the main flag touched by the latest optimistic change to each review id.
     * For like, dislike and cancel it is the like state; for a report it is the report flag. A
     * newer action on the same id overwrites the entry.
     */
    Map<Long, Integer> reviewStatuses = new HashMap<>();
    /**
     * Comment counterpart of reviewStatuses, keyed by comment id and read by the same rollbacks.
     */
    Map<Long, Integer> commentStatuses = new HashMap<>();
    /**
     * The other flag cleared by the latest optimistic change (the report flag for a like, the
     * like state for a report), keyed by id, so the rollback can put it back.
     */
    Map<Long, Integer> reviewOtherStatuses = new HashMap<>();
    /**
     * Comment counterpart of reviewOtherStatuses. updateLike writes it for both comment likes and
     * comment reports, and rollbackLike reads it in both of those cases.
     */
    Map<Long, Integer> commentOtherStatuses = new HashMap<>();
    /**
     * Comment items taken out of the list by delete, keyed by comment id, so a failed delete can
     * insert the same object again.
     */
    Map<Long, CommentItem> tmpCommentItems = new HashMap<>();
    /**
     * Holds the review text (not a status) from before delete overwrote it, keyed by review id, so
     * a failed delete can put the text back.
     */
    Map<Long, String> tmpReviewStatuses = new HashMap<>();
    private MocoButton btnPost;
    private MocoTextView tvLoadMore;
    static int REPORT = 2;
    /**
     * Total number of reviews reported by the server. loadMore compares it with the group count,
     * and add raises it for a new review and lowers it again on failure.
     */
    int totalResult;
    /**
     * Page most recently asked for or received; 0 means nothing is loaded. getReviews
     * pre-increments it when it builds the URL, and populateReviews replaces it with the page the
     * server returns.
     */
    int currentPage;
    /**
     * True while a page request is in flight. loadMore checks it so that binding the last row
     * again does not send a second request for the same page.
     */
    boolean isLoading;
    /**
     * The host activity, cast in onAttach. It receives review and comment counts and swipe
     * notifications.
     */
    ReviewFragmentListener listener;

    /**
     * Y positions of the last touch down and touch up on the list. onTouch compares them to tell a
     * swipe up from a swipe down.
     */
    float yStart;
    float yEnd;

    public ReviewFragment() {
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        this.ownerAct = act;
        app = (AksaramayaApp) ownerAct.getApplication();

        // Throws ClassCastException at attach time if the host activity does not implement
        // ReviewFragmentListener.
        listener = (ReviewFragmentListener) ownerAct;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, bookId, the counters and the status maps survive a
        // configuration change. The views and the adapter are still rebuilt in onCreateView and
        // onViewCreated.
        setRetainInstance(true);

        // The fragment needs a long argument under "bookid"; without an arguments bundle this line
        // throws a NullPointerException.
        bookId = getArguments().getLong("bookid");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.review_frag, container, false);
        progressPanel = layout.findViewById(R.id.review_frag_progress);
        lvComments = layout.findViewById(R.id.review_frag_lvReviews);
        ivDefaultIcon = layout.findViewById(R.id.review_frag_ivDefaultIcon);
        etComment = layout.findViewById(R.id.review_fragment_etReview);
        etComment.setFocusableInTouchMode(true);
        etComment.setFocusable(true);
        tvLoadMore = layout.findViewById(R.id.review_frag_tvLoadMore);
        btnPost = layout.findViewById(R.id.review_fragment_btnPost);
        // Lets onTouch watch swipe gestures on the list. Because onTouch returns false, the list
        // still scrolls normally.
        lvComments.setOnTouchListener(this);

        return layout;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new, empty adapter is made each time the view is created, so items from an earlier
        // view are not carried over.
        adapter = new CommentAdapterWithChilds();
        lvComments.setAdapter(adapter);
        // The default icon replaces the list whenever the adapter has no groups.
        lvComments.setEmptyView(ivDefaultIcon);
        btnPost.setOnClickListener(this);

        // The adapter was just created, so its group count is 0 and the first page is always
        // requested here. Because onDestroyView cleared currentPage, the request asks for page 1.
        if(adapter.getGroupCount() == 0) getReviews();
    }

    /**
     * Requests the next page of reviews for bookId. On the first page the whole list is hidden
     * behind the progress panel; on later pages only the load-more footer shows. For example, with
     * currentPage 0 the URL asks for page 1 and currentPage becomes 1 before any response arrives.
     */
    public void getReviews() {
        isLoading = true;
        if (currentPage == 0) { // first page
            progressPanel.setVisibility(View.VISIBLE);
            lvComments.setVisibility(View.GONE);
        } else if ((currentPage > 0) && (adapter.getGroupCount() > 0)) {
            tvLoadMore.setVisibility(View.VISIBLE);
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading state and panels are reset before the activity check, so a late
                // response still clears isLoading and a later loadMore is not blocked.
                isLoading = false;
                progressPanel.setVisibility(View.GONE);
                lvComments.setVisibility(View.VISIBLE);
                tvLoadMore.setVisibility(View.GONE);

                // If the fragment is detached or its activity is finishing, the data is dropped
                // instead of parsed into the adapter.
                if (getActivity() == null) return;
                if (getActivity().isFinishing()) return;

                populateReviews(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                progressPanel.setVisibility(View.GONE);
                lvComments.setVisibility(View.VISIBLE);
                tvLoadMore.setVisibility(View.GONE);

                // Every error undoes the pre-increment, so the failed page is asked for again. A
                // timeout retries the same page at once, because getReviews() applies the
                // pre-increment again. Any other error is dropped without a message.
                currentPage--;
                if (error instanceof TimeoutError) {
                    getReviews();
                }
            }
        };

        // ++currentPage inside the string advances the counter as the request is built, which is
        // why the error listener has to step it back. The token, book key and object type go in
        // the query string, and per_page comes from the app.
        Request request = new JsonObjectRequest(app.getBaseUrl() + API.REVIEWS_INDEX_GET +
                "?access_token=" + app.getToken()
                + "&key=" + bookId + "&type=" + API.OBJECT_BOOK + "&page=" + ++currentPage +
                "&per_page=" + app.PER_PAGE, null, listener, errorListener);

        // The tag lets the request queue cancel pending review-page requests as a group.
        request.setTag("get-reviews");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Undoes the user's like (what 1) or dislike (what 0) on a review or comment. It changes the
     * local model through updateCancelLike, then posts to the cancel endpoint. A failure code or a
     * network error runs rollbackCancelLike with the same arguments. For any other what value the
     * local model is left as it is, but the request is still sent.
     */
    void cancelLike(final int what, String type_, long key_, int parentPosition, int position) {
        // Final copies so the anonymous listeners below can capture them.
        final long key = key_;
        final String type = type_;

        updateCancelLike(what, type, key, parentPosition, position);

        JSONObject json = new JSONObject();
        try {
            // The token is read from shared preferences under "access_token", with an empty string
            // when none is stored.
            json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            json.put("type", type);
            json.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");

                    // The server reports failure inside meta rather than through HTTP status. A
                    // non-success code undoes the local change and shows the first entry of the
                    // error message array. A JSONException, such as a missing meta, is only
                    // printed and leaves the local change in place.
                    if (meta.getInt(API.RESPONSE.CODE)
                            != API.RESPONSE.SUCCESS) {
                        rollbackCancelLike(what, type, key, parentPosition, position);
                        app.shortToast(meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error also undoes the local change and opens a failure dialog
                // with the message built by the app from the Volley error.
                error.printStackTrace();
                rollbackCancelLike(what, type, key, parentPosition, position);
                app.showDialog(ownerAct, "Gagal", app.getVolleyError(error));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.LIKE_CANCEL_POST, json, listener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Resets paging so that the next getReviews asks for page 1, and empties the list.
     */
    void clear() {
        currentPage = 0;
        totalResult = 0;
        adapter.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and counters are cleared with the view. A retained instance therefore
        // reloads from the first page when its next view is created.
        clear();
    }

    /**
     * Full refresh: the list is dropped and page 1 is requested again.
     */
    void reloadComments() {
        clear();
        getReviews();
    }

    /**
     * Parses one page of the response into the adapter and passes counts to the host. The review
     * count is the server total. The comment count covers only the reviews in this response, not
     * all pages: a page whose two reviews carry 2 and 5 comments reports 7.
     */
    private void populateReviews(JSONObject json) {
        if (json == null) return;
        app.log(this, json.toString());
        ResponseParser parser = new ResponseParser(getActivity(), json);
        try {
            boolean isSucceed = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
            // The page is taken only when meta reports success and a data object is present;
            // otherwise the adapter, the counters and the listener are all left untouched.
            if (isSucceed && json.optJSONObject("data") != null) {
                // Server values replace the local page counter, so paging follows what the server
                // actually returned rather than the pre-incremented value.
                currentPage = parser.getCurrentPage();
                totalResult = parser.getTotalResult();

                int totalComment = 0;
                for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                    ReviewItem reviewItem = ReviewItem.parse(parser.getDataDataArray().getJSONObject(i));
                    totalComment += reviewItem.getComments().size();
                    // addReview resets the expand flags and the adapter is notified after each
                    // item, so the list redraws once per review parsed.
                    adapter.addReview(reviewItem);
                    adapter.notifyDataSetChanged();
                }

                listener.onRefreshReviews(totalResult);
                listener.onRefreshComments(totalComment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the text of et as a review of the book (type book) or as a comment on the review at
     * parentPosition (type review). The input is cleared and a placeholder item is shown at once,
     * then the request is queued. On success the placeholder's content is swapped for the server's
     * copy, found by the temporary id. On failure the placeholder is removed, the text goes back
     * into the field and totalResult is decremented.
     */
    public void add(final String type, final EditText et, final long key, final int parentPosition) {
        final String comment = et.getText().toString();

        if ((comment != null) && (comment.length() > 0)) {
            // A temporary id taken from the clock. replaceReview, replaceComment and the two
            // remove methods find the placeholder by this value when the response comes back.
            final long randomId = System.currentTimeMillis();
            et.setText("");

            // Text used only in the network error toast below.
            String message = type == API.OBJECT_BOOK ? "adding review" : "adding comment";

            if (type.equalsIgnoreCase(API.OBJECT_BOOK)) {
                // Counts the new review at once, so loadMore's comparison of group count against
                // total still holds while the review is pending.
                totalResult++;
                ReviewItem newReviewItem = new ReviewItem();
                Review review = new Review();
                review.setId(randomId);
                review.setKey(bookId);
                // Status 2 marks a pending placeholder. getGroupView and getChildView hide the
                // action panel for it, so it cannot be liked, reported or deleted before it has a
                // server id.
                review.setStatus(2);
                review.setType("Book");
                review.setContent(comment);
                review.setElapsedTime("just now");
                review.setUserId(app.getActiveUser().getId());

                newReviewItem.setReview(review);
                newReviewItem.setComments(new ArrayList<CommentItem>());
                newReviewItem.setLike(new Like());
                newReviewItem.setUser(app.getActiveUser());

                // New reviews go to the top of the list, and the list scrolls there to show them.
                adapter.insertReview(0, newReviewItem);
                lvComments.smoothScrollToPosition(0);
            } else {
                CommentItem commentItem = new CommentItem();
                Comment comment_ = new Comment();
                comment_.setId(randomId);
                comment_.setComment(comment);
                comment_.setElapsedTime("just now");
                comment_.setType("Review");
                // The comment's key is the id of the review at parentPosition, so that position
                // must still point to the same review.
                comment_.setKey(adapter.getGroup(parentPosition).getReview().getId());
                comment_.setStatus(2);
                comment_.setUserId(app.getActiveUser().getId());

                commentItem.setComment(comment_);
                commentItem.setLike(new Like());
                commentItem.setUser(app.getActiveUser());

                // Inserted at index 0 and the group is marked expanded. Because getChildrenCount
                // shows only the first three comments, the new one is always among those shown.
                adapter.insertComment(parentPosition, 0, commentItem);
            }

            JSONObject json = new JSONObject();
            try {
                json.put("access_token", app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
                json.put("type", type);
                json.put("key", key);
                // The text field is named "content" for a review and "comment" for a comment,
                // which matches the two endpoints chosen below.
                if (type.equalsIgnoreCase(API.OBJECT_BOOK)) json.put("content", comment);
                else if (type == API.OBJECT_REVIEW) json.put("comment", comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE);
                        if ((code == API.RESPONSE.SUCCESS)) {
                            if (type.equalsIgnoreCase(API.OBJECT_BOOK)) {
                                // The server returns the full review under data. Only its Review
                                // part replaces the placeholder's, so the user and like objects
                                // set locally stay on the item.
                                ReviewItem serverRes = ReviewItem.parse(response.getJSONObject(API.RESPONSE.DATA));
                                adapter.replaceReview(randomId, serverRes.getReview());
                                // The host receives the current group count here, not the server
                                // total that populateReviews sends.
                                listener.onRefreshReviews(adapter.getGroupCount());
                            } else {
                                CommentItem new_ = new CommentItem();
                                // For a comment the saved object sits one level deeper, under
                                // data.comment.
                                new_.setComment(Comment.parse(response.getJSONObject(API.RESPONSE.DATA).getJSONObject("comment")));
                                adapter.replaceComment(parentPosition, randomId, new_.getComment());
                            }
                        } else {
                            // A failure code undoes the post: the text returns to the input so the
                            // user can send it again, and the placeholder is removed by its
                            // temporary id.
                            et.setText(comment);
                            totalResult--;
                            if (type.equals(API.OBJECT_BOOK)) adapter.removeReviewItem(randomId);
                            else adapter.removeCommentItem(parentPosition, randomId);

                            // getResources throws once the fragment is detached, so the dialog is
                            // shown only while it is still added.
                            if (isAdded()) {
                                // Request code 1 comes back through onAlertDialogAction, which
                                // does nothing with it.
                                app.showAlertDialog(getActivity(),
                                        ReviewFragment.this,
                                        1,
                                        getResources().getString(R.string.failed),
                                        getResources().getString(R.string.your_comment_has_not_been_send),
                                        getResources().getString(R.string.try_again));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error undoes the post in the same way as a failure code, but
                    // reports it with a long toast instead of a dialog.
                    et.setText(comment);
                    totalResult--;
                    if (type.equals(API.OBJECT_BOOK)) adapter.removeReviewItem(randomId);
                    else adapter.removeCommentItem(parentPosition, randomId);
                    app.longToast("Problem " + message + " , " + app.getVolleyError(error));

                }
            };

            // Reviews and comments go to different add endpoints, chosen by type.
            String url = null;
            if (type.equalsIgnoreCase(API.OBJECT_BOOK)) url = app.getBaseUrl() + API.REVIEW_ADD_POST;
            else url = app.getBaseUrl() + API.COMMEND_ADD_POST;

            Request request = new JsonObjectRequest(Request.Method.POST, url, json, successListener, errorListener);
            request.setTag("add");
            app.log(this, request.getUrl());
            app.log(this, json.toString());
            app.getRequestQueue().add(request);
        } else {
            // Nothing is sent for an empty input.
            app.shortToast("Empty field");
        }
    }

    /**
     * Requests the next page only when no page request is running and fewer groups are shown than
     * the server total. For example, 20 shown of 45 loads another page, while 45 of 45 does
     * nothing.
     */
    void loadMore() {
        if (!isLoading) {
            if (adapter.getGroupCount() < totalResult) {
                getReviews();
            }
        }
    }

    /**
     * Applies a like (1), dislike (0) or report (2) to the local model before the request is sent,
     * saving earlier flags for rollbackLike. For reviews parentPosition picks the group and
     * position is -1; for comments both are used. Like counts and dislike counts are changed by
     * exactly one here, and the rollback reverses the same arithmetic.
     */
    void updateLike(int what, String type, long key, int parentPosition, int position) {
        switch (what) {
            case 1:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    // For a review like only the earlier like state is saved, so rollbackLike case
                    // 1 can put back just that flag.
                    reviewStatuses.put(key, reviewItem.getLike().getHasLlike());
                    reviewItem.getLike().setHasLlike(1);
                    reviewItem.getLike().setHasReport(0);
                    reviewItem.getLike().setTotalLikes(reviewItem.getLike().getTotalLikes() + 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentStatuses.put(key, commentItem.getLike().getHasLlike());
                    // For a comment like the report flag is saved as well, because the next lines
                    // clear it and rollbackLike restores it.
                    commentOtherStatuses.put(key, commentItem.getLike().getHasReport());
                    commentItem.getLike().setHasLlike(1);
                    commentItem.getLike().setHasReport(0);
                    commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() + 1);
                }
                break;
            case 0:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewStatuses.put(key, reviewItem.getLike().getHasLlike());
                    reviewItem.getLike().setHasLlike(Like.STATUS_HAS_DISLIKE);
                    reviewItem.getLike().setTotalDislikes(reviewItem.getLike().getTotalDislikes() + 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentStatuses.put(key, commentItem.getLike().getHasLlike());
                    commentItem.getLike().setHasLlike(Like.STATUS_HAS_DISLIKE);
                    commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() + 1);
                }
                break;
            case 2:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    // For a report the main map holds the report flag and the other map holds the
                    // like state, which is the order rollbackLike case 2 reads them in.
                    reviewStatuses.put(key, reviewItem.getLike().getHasReport());
                    reviewOtherStatuses.put(key, reviewItem.getLike().getHasLlike());
                    // A report withdraws an existing like. For example, a review liked by the user
                    // with 5 likes ends with 4 likes, a like state of 0 and a report flag of 1.
                    if (reviewItem.getLike().getHasLlike() == 1)
                        reviewItem.getLike().setTotalLikes(reviewItem.getLike().getTotalLikes() - 1);
                    reviewItem.getLike().setHasReport(1);
                    reviewItem.getLike().setHasLlike(0);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentStatuses.put(key, commentItem.getLike().getHasReport());
                    commentOtherStatuses.put(key, commentItem.getLike().getHasLlike());
                    if (commentItem.getLike().getHasLlike() == 1)
                        commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);
                    commentItem.getLike().setHasReport(1);
                    commentItem.getLike().setHasLlike(0);
                }
                break;
        }

        // A single redraw after the switch. An unknown what value changes nothing but still
        // triggers it.
        adapter.notifyDataSetChanged();
    }

    /**
     * Local half of cancelLike. It saves the current like state, sets it to STATUS_NONE and takes
     * one off the like count (what 1) or the dislike count (what 0). There is no report case.
     */
    void updateCancelLike(int what, String type, long key, int parentPosition, int position) {
        switch (what) {
            case 1:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewStatuses.put(key, reviewItem.getLike().getHasLlike());
                    reviewItem.getLike().setHasLlike(Like.STATUS_NONE);
                    reviewItem.getLike().setTotalLikes(reviewItem.getLike().getTotalLikes() - 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentStatuses.put(key, commentItem.getLike().getHasLlike());
                    commentItem.getLike().setHasLlike(Like.STATUS_NONE);
                    commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);
                }
                break;
            case 0:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewStatuses.put(key, reviewItem.getLike().getHasLlike());
                    reviewItem.getLike().setHasLlike(Like.STATUS_NONE);
                    reviewItem.getLike().setTotalDislikes(reviewItem.getLike().getTotalDislikes() - 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentStatuses.put(key, commentItem.getLike().getHasLlike());
                    commentItem.getLike().setHasLlike(Like.STATUS_NONE);
                    commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() - 1);
                }
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Reverses updateLike with the same arguments after the server refuses or the request fails.
     * Flags come back from the maps, and counts are reversed by arithmetic rather than restored.
     * It must follow updateLike for the same what and key, because each saved Integer is unboxed
     * and a missing entry would throw.
     */
    void rollbackLike(int what, String type, long key, int parentPosition, int position) {
        switch (what) {
            case 1:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    // Puts back the saved like state and takes away the like that updateLike
                    // added.
                    adapter.getGroup(parentPosition).getLike().setHasLlike(reviewStatuses.get(key));
                    adapter.getGroup(parentPosition).getLike().setTotalLikes(adapter.getGroup(parentPosition).getLike().getTotalLikes() - 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentItem.getLike().setHasLlike(commentStatuses.get(key));
                    commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);
                    // The report flag that the like cleared is put back.
                    commentItem.getLike().setHasReport(commentOtherStatuses.get(key));
                }
                break;
            case 0:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewItem.getLike().setHasLlike(reviewStatuses.get(key));
                    // Takes away the dislike that updateLike added after putting back the earlier
                    // like state.
                    reviewItem.getLike().setTotalDislikes(reviewItem.getLike().getTotalDislikes() - 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentItem.getLike().setHasLlike(commentStatuses.get(key));
                    commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() - 1);
                }
                break;

            case 2:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    // The saved value for a report is the earlier report flag. The earlier like
                    // state is restored too, with the like count the report took away.
                    reviewItem.getLike().setHasReport(reviewStatuses.get(key));
                    reviewItem.getLike().setHasLlike(reviewOtherStatuses.get(key));
                    if (reviewOtherStatuses.get(key) == 1)
                        reviewItem.getLike().setTotalLikes(reviewItem.getLike().getTotalLikes() + 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    // Mirror of the review branch above: the report flag comes from the main map,
                    // the like state from the other map, and a like that was withdrawn is counted
                    // again.
                    commentItem.getLike().setHasReport(commentStatuses.get(key));
                    commentItem.getLike().setHasLlike(commentOtherStatuses.get(key));
                    if (commentOtherStatuses.get(key) == 1)
                        commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() + 1);
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reverses updateCancelLike: the saved like state comes back and the like or dislike that was
     * removed is added again. As with rollbackLike, an entry must exist in the map for the key.
     */
    void rollbackCancelLike(int what, String type, long key, int parentPosition, int position) {
        switch (what) {
            case 1:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewItem.getLike().setHasLlike(reviewStatuses.get(key));
                    reviewItem.getLike().setTotalLikes(reviewItem.getLike().getTotalLikes() + 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentItem.getLike().setHasLlike(commentStatuses.get(key));
                    commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() + 1);
                }
                break;
            case 0:
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    ReviewItem reviewItem = adapter.getGroup(parentPosition);
                    reviewItem.getLike().setHasLlike(reviewStatuses.get(key));
                    reviewItem.getLike().setTotalDislikes(reviewItem.getLike().getTotalDislikes() + 1);
                } else {
                    CommentItem commentItem = adapter.getChild(parentPosition, position);
                    commentItem.getLike().setHasLlike(commentStatuses.get(key));
                    commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() + 1);
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends a like (what LIKE) or a report (what REPORT) for a review or comment after applying it
     * locally through updateLike. A failure code or network error runs rollbackLike with the same
     * arguments. Any other what value is applied locally, then the method returns before a request
     * is built, so no rollback follows.
     */
    void addLike(final int what, String type_, final long key, final int parentPosition, final int position) {
        String response = "";
        if (what == LIKE) response = getResources().getString(R.string.like);
        else response = getResources().getString(R.string.report);
        response += type_.equalsIgnoreCase(API.OBJECT_REVIEW) ? " review" : " komentar";
        final String type = type_;
        // The local change is made before the request so the icon and count update at once.
        updateLike(what, type, key, parentPosition, position);

        JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            json.put("type", type);
            json.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    // Same meta check as cancelLike: a non-success code rolls back and toasts the
                    // first error message. A parse error leaves the local change in place.
                    if (meta.getInt(API.RESPONSE.CODE)
                            != API.RESPONSE.SUCCESS) {
                        rollbackLike(what, type, key, parentPosition, position);
                        Toast.makeText(ownerAct, meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0), Toast.LENGTH_SHORT).show();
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
                rollbackLike(what, type, key, parentPosition, position);
                // The failure dialog reads resources, so it is skipped once the fragment is
                // detached; the rollback still runs.
                if (isAdded()) {
                    app.showDialog(ownerAct, getResources().getString(R.string.failed), app.getVolleyError(error));
                }
            }
        };

        Request request;
        // The endpoint is chosen by what; both send the same token, type and key body.
        if (what == LIKE) {
            request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.LIKE_ADD_POST, json, listener, errorListener);
        } else if (what == REPORT) {
            request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.LIKE_REPORT_POST, json, listener, errorListener);
        } else return;

        app.log(this, request.getUrl());
        app.log(this, json.toString());
        app.getRequestQueue().add(request);
    }

    /**
     * Expandable list adapter whose groups are the loaded ReviewItems and whose children are each
     * review's comments, at most three per group. Row views are recycled through holder objects
     * stored in each view's tag. Each bind creates click listeners that capture the item and its
     * positions and call back into the fragment's like, report, delete and add methods.
     */
    class CommentAdapterWithChilds extends BaseExpandableListAdapter {
        /**
         * Request code used when CommentActivity is opened for a review.
         */
        int SHOW_COMMENTS = 1;
        /**
         * Shadows the fragment's LIKE within the adapter with the same value, 1, so the cancelLike
         * and addLike calls in the listeners still pass the like code.
         */
        public int LIKE = 1;
        View.OnClickListener onClickListener;
        ArrayList<ReviewItem> reviewItems = new ArrayList<>();
        /**
         * Shared holder fields. Each bind reassigns them from the view's tag before use, so they
         * only ever refer to the row being bound.
         */
        ReviewItemHolder reviewItemHolder;
        CommentItemHolder commentItemHolder;
        /**
         * Per-group flag that shows the reply field in getGroupView. It starts with length 0
         * because the list is empty when the field is set; resetExpand resizes it.
         */
        boolean[] expand = new boolean[reviewItems.size()];

        Drawable thumbUp;
        Drawable thumbUpInactive;
        Drawable thumbDown;
        Drawable thumbDownInactive;

        /**
         * Icons are loaded once per adapter. This needs the fragment attached, which holds because
         * the adapter is made in onViewCreated.
         */
        public CommentAdapterWithChilds() {
            thumbUp = getResources().getDrawable(R.drawable.like);
            // Shown when the user has liked the item; the plain like icon is shown otherwise.
            thumbUpInactive = getResources().getDrawable(R.drawable.like_active);

            thumbDown = getResources().getDrawable(R.drawable.flag);
            thumbDownInactive = getResources().getDrawable(R.drawable.flag);
        }

        /**
         * Sets every reply field to hidden and sizes the array to the current group count.
         * addReview and insertReview call it so that getGroupView can index the array by group
         * position after they add a group.
         */
        void resetExpand() {
            expand = new boolean[reviewItems.size()];
            notifyDataSetChanged();
        }

        public void addReview(ReviewItem review) {
            reviewItems.add(review);
            resetExpand();
        }

        public void insertReview(int position, ReviewItem reviewItem) {
            reviewItems.add(position, reviewItem);
            resetExpand();
        }

        /**
         * An out-of-range group position is ignored. Setting the item's expand flag makes
         * getGroupView expand that group on the next bind.
         */
        public void insertComment(int groupPosition, int position, CommentItem commentItem) {
            if (groupPosition < getGroupCount()) {
                reviewItems.get(groupPosition).getComments().add(position, commentItem);
                reviewItems.get(groupPosition).setExpand(true);
                notifyDataSetChanged();
            }
        }

        @Override
        public CommentItem getChild(int groupPosition, int childPosition) {
            // childPosition indexes the full comment list. Only indexes 0 to 2 are shown, because
            // getChildrenCount caps the count.
            return reviewItems.get(groupPosition).getComments().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are not stable (see hasStableIds), so every child and group reports 0.
            return 0;
        }

        @Override
        public View getChildView(final int reviewPosition, final int position, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; its holder is stored in
            // the tag for later binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(ownerAct).inflate(R.layout.comment_item, null);
                commentItemHolder = new CommentItemHolder();
                commentItemHolder.ivAvatar = convertView.findViewById(R.id.comment_item_ivAvatar);
                commentItemHolder.tvComment = convertView.findViewById(R.id.comment_item_tvComment);
                commentItemHolder.tvUsername = convertView.findViewById(R.id.comment_item_tvUser);
                commentItemHolder.tvDate = convertView.findViewById(R.id.comment_item_tvDate);
                commentItemHolder.panelAction = convertView.findViewById(R.id.comment_item_panel_action);
                commentItemHolder.ibLike = convertView.findViewById(R.id.comment_item_ibLike);
                commentItemHolder.ibDislike = convertView.findViewById(R.id.comment_item_ibDislike);
                commentItemHolder.btnDelete = convertView.findViewById(R.id.comment_item_ibDelete);
                commentItemHolder.tvTotalLike = convertView.findViewById(R.id.comment_item_tvTotalLike);
                commentItemHolder.tvHasReport = convertView.findViewById(R.id.comment_item_tvHasReport);
                commentItemHolder.tvStripBeforeDelete = convertView.findViewById(R.id.comment_item_tvStripBeforeDelete);

                convertView.setTag(commentItemHolder);
            }

            commentItemHolder = (CommentItemHolder) convertView.getTag();
            final CommentItem comment = getChild(reviewPosition, position);

            String content = "-";
            String elapsedTime = "-";
            // Fallback author name, made from the app name and the word for user, when the comment
            // has no user or the user has no name.
            String name = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.user);

            if (comment.getComment() != null) {
                content = comment.getComment().getComment() != null ? comment.getComment().getComment() : "-";
                // The date shown comes from the created timestamp through app.getInterval, or "-"
                // when there is no timestamp.
                elapsedTime = comment.getComment().getCreated() != null ? app.getInterval(comment.getComment().getCreated()) : "-";
            }

            if (comment.getUser() != null && comment.getUser().getName() != null) {
                name = comment.getUser().getName();
            }

            if (comment.getUser() != null) {
                String avatar = comment.getUser().getAvatar();
                if (avatar != null) {
                    app.getUniversalImageLoader().displayImage(avatar, commentItemHolder.ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
                }
            }

            // Status 2 marks a comment still being posted by add, so its like, report and delete
            // controls stay hidden until the server copy replaces it.
            if(comment.getComment().getStatus() == 2) {
                commentItemHolder.panelAction.setVisibility(View.GONE);
            } else {
                commentItemHolder.panelAction.setVisibility(View.VISIBLE);
            }

            commentItemHolder.tvComment.setText(content);
            commentItemHolder.tvUsername.setText(name);
            commentItemHolder.tvDate.setText(elapsedTime);

            if (comment.getLike() != null) {
                commentItemHolder.ibLike.setImageDrawable(comment.getLike().getHasLlike() == 1 ? thumbUpInactive : thumbUp);
                // The report icon and the "reported" label both follow the comment's report flag.
                commentItemHolder.ibDislike.setImageDrawable(comment.getLike().getHasReport() == 1 ? thumbDownInactive : thumbDown);
                commentItemHolder.tvTotalLike.setText(String.valueOf(comment.getLike().getTotalLikes()));
                commentItemHolder.tvHasReport.setText(comment.getLike().getHasReport() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
                // The like count is hidden when it is zero.
                commentItemHolder.tvTotalLike.setVisibility(comment.getLike().getTotalLikes() > 0 ? View.VISIBLE : View.GONE);
            }

            if (comment.getUser() != null) {
                app.log("COMMENT USER", "" + comment.getUser().getId());
                // The delete button and its separator show only when the comment's author id
                // equals the "user_id" stored in preferences, which defaults to 0.
                commentItemHolder.tvStripBeforeDelete.setVisibility(comment.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) ? View.VISIBLE : View.GONE);
                commentItemHolder.btnDelete.setVisibility(comment.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) ? View.VISIBLE : View.GONE);
            } else {
                app.log(this, "user null");
                // A comment without a user is only logged, together with its review's text; the
                // delete controls keep whatever visibility the recycled view had.
                ReviewItem reviewItem = getGroup(reviewPosition);
                app.log(this, reviewItem.getReview().getContent());
            }

            // A new listener is built on each bind so that it captures this row's comment and
            // positions; the shared field is overwritten every time.
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.comment_item_ivAvatar:
                            openUserDetail(comment.getUser());
                            break;

                        case R.id.comment_item_ibDislike:
                            if (app.isLoggedIn()) {
                                // A report is sent only while the comment is not yet reported;
                                // there is no control here to withdraw one.
                                if (comment.getLike() != null && comment.getLike().getHasReport() == 0) {
                                    addLike(REPORT, API.OBJECT_COMMENT, comment.getComment().getId(), reviewPosition, position);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.comment_item_ibDelete:
                            if (app.isLoggedIn()) {
                                delete(API.OBJECT_COMMENT, comment.getComment().getId(), reviewPosition, position);
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.comment_item_ibLike:
                            if (app.isLoggedIn()) {
                                if (comment.getLike() != null) {
                                    // The like button toggles: an existing like is cancelled,
                                    // otherwise a like is added.
                                    if (comment.getLike().getHasLlike() == Like.STATUS_HAS_LIKE)
                                        cancelLike(LIKE, API.OBJECT_COMMENT, comment.getComment().getId(), reviewPosition, position);
                                    else
                                        addLike(LIKE, API.OBJECT_COMMENT, comment.getComment().getId(), reviewPosition, position);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.comment_item_tvUser:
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
            // The larger left padding indents comment rows under their review.
            convertView.setPadding((int) getResources().getDimension(R.dimen.distance_very_long),
                    (int) getResources().getDimension(R.dimen.distance_medium),
                    (int) getResources().getDimension(R.dimen.distance_medium),
                    (int) getResources().getDimension(R.dimen.distance_medium));

            return convertView;
        }

        /**
         * Shows at most three comments per review. For example, 5 comments give 3 children; the
         * rest are reached through the previous-comments button.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;

            if (reviewItems.get(groupPosition).getComments().size() > 3) {
                result = 3;
            } else {
                result = reviewItems.get(groupPosition).getComments().size();
            }

            return result;
        }

        @Override
        public ReviewItem getGroup(int groupPosition) {
            return reviewItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return reviewItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Swaps the Review inside the first item whose id matches oldId, used to replace a
         * placeholder with the server's copy. Nothing is redrawn when the list is empty.
         */
        public void replaceReview(long oldId, Review review) {
            if (reviewItems != null && reviewItems.size() > 0) {
                for (ReviewItem reviewItem : reviewItems) {
                    if (reviewItem.getReview().getId() == oldId) {
                        reviewItem.setReview(review);
                        break;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the Comment of the first item in group position whose id matches oldId. The
         * group must still exist at that position.
         */
        public void replaceComment(int position, long oldId, Comment newComment) {

            ArrayList<CommentItem> commentItems = getGroup(position).getComments();

            if (commentItems != null) {
                for (CommentItem commentItem : commentItems) {
                    if (commentItem.getComment().getId() == oldId) {
                        commentItem.setComment(newComment);
                        break;
                    }
                }
            }

            notifyDataSetChanged();
        }

        public void removeReviewItem(long id) {
            // The loop stops right after removing, because continuing a for-each over a list that
            // was just changed would throw ConcurrentModificationException.
            for (ReviewItem reviewItem : reviewItems) {
                if (reviewItem.getReview().getId() == id) {
                    reviewItems.remove(reviewItem);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Removes the first comment in group position whose id matches, with the same
         * break-after-remove rule as removeReviewItem.
         */
        public void removeCommentItem(int position, long id) {
            ArrayList<CommentItem> commentItems = getGroup(position).getComments();

            if (commentItems != null) {
                for (CommentItem commentItem : commentItems) {
                    if (commentItem.getComment().getId() == id) {
                        commentItems.remove(commentItem);
                        break;
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public View getGroupView(final int position, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ownerAct).inflate(R.layout.review_item, null);
                reviewItemHolder = new ReviewItemHolder();
                reviewItemHolder.ivAvatar = convertView.findViewById(R.id.review_item_ivAvatar);
                reviewItemHolder.tvComment = convertView.findViewById(R.id.review_item_tvComment);
                reviewItemHolder.tvUsername = convertView.findViewById(R.id.review_item_tvUser);
                reviewItemHolder.tvDate = convertView.findViewById(R.id.review_item_tvDate);
                reviewItemHolder.panelReviewAction = convertView.findViewById(R.id.review_item_panel_action);
                reviewItemHolder.ibLike = convertView.findViewById(R.id.review_item_ibLike);
                reviewItemHolder.ibDislike = convertView.findViewById(R.id.review_item_ibDislike);
                reviewItemHolder.btnComment = convertView.findViewById(R.id.review_item_ibComment);
                reviewItemHolder.btnDelete = convertView.findViewById(R.id.review_item_ibDelete);
                reviewItemHolder.tvTotalLike = convertView.findViewById(R.id.review_item_tvTotalLike);
                reviewItemHolder.tvHasReported = convertView.findViewById(R.id.review_item_tvHasReport);
                reviewItemHolder.tvStripBeforeDelete = convertView.findViewById(R.id.review_item_tvStripBeforeDelete);
                reviewItemHolder.etReply = convertView.findViewById(R.id.review_item_etReply);
                reviewItemHolder.btnPreviousComments = convertView.findViewById(R.id.review_item_btnPreviousComment);

                convertView.setTag(reviewItemHolder);
            }

            reviewItemHolder = (ReviewItemHolder) convertView.getTag();
            final ReviewItem review = getGroup(position);

            String content = "-";
            String elapsedTime = "-";
            if (review.getReview() != null) {
                if (review.getReview().getContent() != null) content = review.getReview().getContent();
                if (review.getReview().getElapsedTime() != null) elapsedTime = review.getReview().getElapsedTime();
            }

            // Fallback author name when the review has no user or the user has no name.
            String name = "Moco User";
            if (review.getUser() != null && review.getUser().getName() != null)
                name = review.getUser().getName();

            if (review.getUser() != null) {
                String avatar = review.getUser().getAvatar();
                if (avatar != null) {
                    app.getUniversalImageLoader().displayImage(avatar, reviewItemHolder.ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
                }
            }

            // As for comments, status 2 hides the action panel of a review still being posted.
            if(review.getReview().getStatus() == 2) {
                reviewItemHolder.panelReviewAction.setVisibility(View.GONE);
            } else {
                reviewItemHolder.panelReviewAction.setVisibility(View.VISIBLE);
            }

            reviewItemHolder.tvComment.setText(content);
            reviewItemHolder.tvUsername.setText(name);
            // The date shown is computed from the created timestamp; the elapsedTime string built
            // above is not displayed.
            reviewItemHolder.tvDate.setText(app.getInterval(review.getReview().getCreated()));
            // The comment count on the button uses the full list size, not the three shown.
            reviewItemHolder.btnComment.setText(review.getComments().size() + " " + getResources().getString(R.string.comment_low));
            reviewItemHolder.ibLike.setImageDrawable(review.getLike().getHasLlike() == Like.STATUS_HAS_LIKE ? thumbUpInactive : thumbUp);
            // For reviews, the flag icon follows a like state of STATUS_HAS_DISLIKE, while the
            // text label next to it follows the report flag.
            reviewItemHolder.ibDislike.setImageDrawable(review.getLike().getHasLlike() == Like.STATUS_HAS_DISLIKE ? thumbDownInactive : thumbDown);
            reviewItemHolder.tvHasReported.setText(review.getLike().getHasReport() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
            reviewItemHolder.tvTotalLike.setText(String.valueOf(review.getLike().getTotalLikes()));
            reviewItemHolder.tvTotalLike.setVisibility(review.getLike().getTotalLikes() > 0 ? View.VISIBLE : View.GONE);
            // The delete button and separator show for the user's own review, unless the review
            // has status 3, which delete sets while a deletion is pending.
            reviewItemHolder.tvStripBeforeDelete.setVisibility(review.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) && review.getReview().getStatus() != 3 ? View.VISIBLE : View.GONE);
            reviewItemHolder.btnDelete.setVisibility(review.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) && review.getReview().getStatus() != 3 ? View.VISIBLE : View.GONE);

            // One to three comments are all shown, so the button is hidden; four or more show it
            // with the hidden count. For example, 7 comments give "see 4 previous comments".
            if(review.getComments() != null && review.getComments().size() > 0) {
                if (review.getComments().size() < 4) {
                    reviewItemHolder.btnPreviousComments.setVisibility(View.GONE);
                } else {
                    reviewItemHolder.btnPreviousComments.setVisibility(View.VISIBLE);
                    reviewItemHolder.btnPreviousComments.setText(getResources().getString(R.string.see) + " " + (review.getComments().size() - 3) + " " + getResources().getString(R.string.previous_comments));
                }
            } else {
                reviewItemHolder.btnPreviousComments.setVisibility(View.GONE);
            }


            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.review_item_btnPreviousComment:
                            if (app.isLoggedIn()) {
                                goToComments(review.getReview().getId());
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.review_item_ivAvatar:
                            openUserDetail(review.getUser());
                            break;

                        case R.id.review_item_ibDelete:
                            if (app.isLoggedIn()) {
                                delete(API.OBJECT_REVIEW, review.getReview().getId(), position, -1);
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.review_item_ibDislike:
                            if (app.isLoggedIn()) {
                                if (review.getLike().getHasReport() == 0)
                                    addLike(REPORT, API.OBJECT_REVIEW, review.getReview().getId(), position, -1);
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.review_item_ibComment:
                            if (app.isLoggedIn()) {
                                goToComments(review.getReview().getId());
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.review_item_ibLike:
                            if (app.isLoggedIn()) {
                                if (review.getLike().getHasLlike() == Like.STATUS_HAS_LIKE)
                                    cancelLike(LIKE, API.OBJECT_REVIEW, review.getReview().getId(), position, -1);
                                else addLike(LIKE, API.OBJECT_REVIEW, review.getReview().getId(), position, -1);
                            } else {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;

                        case R.id.review_item_tvUser:
                            openUserDetail(review.getUser());
                            break;
                    }
                }
            };

            reviewItemHolder.ivAvatar.setOnClickListener(onClickListener);
            reviewItemHolder.tvUsername.setOnClickListener(onClickListener);
            reviewItemHolder.tvDate.setOnClickListener(onClickListener);
            reviewItemHolder.tvComment.setOnClickListener(onClickListener);
            // The reply field shows when the expand entry for this group is set. The position must
            // be below the array length, which resetExpand keeps equal to the group count after
            // reviews are added.
            reviewItemHolder.etReply.setVisibility(expand[position] ? View.VISIBLE : View.GONE);
            reviewItemHolder.ibLike.setOnClickListener(onClickListener);
            reviewItemHolder.ibDislike.setOnClickListener(onClickListener);
            reviewItemHolder.btnComment.setOnClickListener(onClickListener);
            reviewItemHolder.btnDelete.setOnClickListener(onClickListener);
            reviewItemHolder.btnPreviousComments.setOnClickListener(onClickListener);
            // Pressing Enter in the reply field posts its text as a comment on this review.
            // Returning true consumes the key so no newline is typed.
            reviewItemHolder.etReply.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        EditText et = (EditText) v;
                        String comment = et.getText().toString();

                        add(API.OBJECT_REVIEW, et, review.getReview().getId(), position);
                        return true;
                    }

                    return false;
                }
            });

            // The list's expanded state is set from the model on every bind, so a group marked by
            // insertComment opens once it is redrawn.
            if (review.isExpand()) {
                ((ExpandableListView) parent).expandGroup(position);
                reviewItemHolder.etReply.setFocusable(true);
                reviewItemHolder.etReply.setFocusableInTouchMode(true);
            } else {
                ((ExpandableListView) parent).collapseGroup(position);
            }

            // Binding the last group, when at least one full page is shown, asks for the next
            // page. loadMore then decides whether a request is actually sent.
            if ((position + 1 == getGroupCount()) && (getGroupCount() >= app.PER_PAGE))
                loadMore();

            return convertView;
        }

        /**
         * Opens CommentActivity for the review, passing its id as an int under "review_id". The
         * host activity starts it, so the result goes to the activity, not this fragment.
         */
        public void goToComments(long reviewId) {
            Intent intent = new Intent(getActivity(), CommentActivity.class);
            intent.putExtra("review_id", (int) reviewId);
            getActivity().startActivityForResult(intent, SHOW_COMMENTS);

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Views of one review row, kept in the row's tag so recycled rows skip findViewById.
         */
        class ReviewItemHolder {
            ImageView ivAvatar;
            MocoTextView tvUsername;
            MocoTextView tvComment;
            MocoTextView tvDate;
            ImageButton ibLike;
            ImageButton ibDislike;
            MocoTextView btnComment;
            MocoTextView btnDelete;
            View panelReviewAction;
            MocoTextView tvTotalLike;
            MocoTextView tvHasReported;
            MocoTextView tvStripBeforeDelete;
            MocoButton btnPreviousComments;
            EditText etReply;
        }

        /**
         * Views of one comment row, kept in the row's tag for the same reason.
         */
        class CommentItemHolder {
            ImageView ivAvatar;
            MocoTextView tvUsername;
            MocoTextView tvComment;
            MocoTextView tvDate;
            ImageButton ibLike;
            ImageButton ibDislike;
            MocoTextView btnDelete;
            MocoTextView tvTotalLike;
            MocoTextView tvHasReport;
            View panelAction;
            MocoTextView tvStripBeforeDelete;
        }

        /**
         * Empties the list without resizing expand; the next addReview or insertReview resizes it.
         */
        public void clear() {
            reviewItems.clear();
            notifyDataSetChanged();
        }
    }

    Map<Long, ReviewItem> tmpReviewItems = new HashMap<>();

    /**
     * Deletes a review or comment, updating the screen first. A review stays in the list with its
     * text replaced and status 3, while a comment is removed from its group; the earlier text or
     * item is saved for rollback. For reviews commentPosition is -1. A failure code or network
     * error puts the review text back or reinserts the comment at its old position.
     */
    void delete(final String type, final long id, final int reviewPosition, final int commentPosition) {
        if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
            ReviewItem temp = adapter.getGroup(reviewPosition);
            // The review's text is saved by id, so a failed delete can restore it.
            tmpReviewStatuses.put(id, temp.getReview().getContent());

            adapter.getGroup(reviewPosition).getReview().setContent("This review has been deleted");
            // Status 3 hides the review's delete button and separator in getGroupView.
            adapter.getGroup(reviewPosition).getReview().setStatus(3);
            adapter.notifyDataSetChanged();

        } else {
            CommentItem commentItem = adapter.getChild(reviewPosition, commentPosition);
            // The removed item itself is saved so it can be inserted again at commentPosition.
            tmpCommentItems.put(id, commentItem);
            adapter.removeCommentItem(reviewPosition, id);
        }

        adapter.notifyDataSetChanged();

        final JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            // The id goes under a type-specific field name: "review_id" or "comment_id".
            if (type.equalsIgnoreCase(API.OBJECT_REVIEW))
                json.put("review_id", id);
            else if (type.equalsIgnoreCase(API.OBJECT_COMMENT))
                json.put("comment_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt(API.RESPONSE.CODE)
                            != API.RESPONSE.SUCCESS) {
                        if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                            adapter.getGroup(reviewPosition).getReview().setContent(tmpReviewStatuses.get(id));
                            // A failed delete always sets the review's status to 1 when it puts
                            // the text back.
                            adapter.getGroup(reviewPosition).getReview().setStatus(1);
                            adapter.notifyDataSetChanged();
                        }
                        else adapter.insertComment(reviewPosition, commentPosition, tmpCommentItems.get(id));
                        Toast.makeText(ownerAct, meta.getString(API.RESPONSE.ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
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
                if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                    adapter.getGroup(reviewPosition).getReview().setContent(tmpReviewStatuses.get(id));
                    adapter.getGroup(reviewPosition).getReview().setStatus(1);
                    adapter.notifyDataSetChanged();
                }
                else adapter.insertComment(reviewPosition, commentPosition, tmpCommentItems.get(id));
                // A network error also undoes the local delete, then shows a dialog with the
                // Volley error text.
                app.showDialog(ownerAct, getString(R.string.error_occured), app.getVolleyError(error));
            }
        };

        String url = null;
        // Reviews and comments use different delete endpoints.
        if (type.equalsIgnoreCase(API.OBJECT_REVIEW))
            url = app.getBaseUrl() + API.REVIEW_DELETE_POST;
        else url = app.getBaseUrl() + API.COMMENT_DELETE_POST;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, listener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Called for the dialog opened by add (request code 1); no action follows.
     */
    @Override
    public void onAlertDialogAction(int what) {
    }

    /**
     * Opens the user's profile for a signed-in user; otherwise sends the user to the login screen,
     * with the result going to the host activity.
     */
    void openUserDetail(User user) {
        if (app.isLoggedIn()) {
            app.openUserDetail(ownerAct, user);
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Only the post button uses this listener. A signed-in user's text in etComment is posted as a
     * review of bookId; anyone else is sent to login.
     */
    @Override
    public void onClick(View v) {
        if (app.isLoggedIn()) {
            add(API.OBJECT_BOOK, etComment, bookId, -1);
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Callbacks the host activity must provide: swipe direction changes from onTouch, and review
     * and comment counts from populateReviews and add.
     */
    public interface ReviewFragmentListener {
        void onScrollUpReview();

        void onScrollDownReview();

        void onRefreshReviews(int totalreviews);

        void onRefreshComments(int totalComments);
    }

    /**
     * Reports swipes on the list by comparing where a touch started and ended. A move up of more
     * than 150 px calls onScrollUpReview, and a move down of more than 300 px calls
     * onScrollDownReview. For example, down at y 800 and up at y 600 gives a delta of 200, which
     * counts as a swipe up. Returning false leaves the event to the list, so it still scrolls.
     */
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
                if (yEnd < yStart) {
                    float delta = yStart - yEnd;
                    if (delta > 150) {
                        listener.onScrollUpReview();
                    }
                } else if (yEnd > yStart) {
                    float delta = yEnd - yStart;
                    if (delta > 300) {
                        listener.onScrollDownReview();
                    }
                }

                break;
        }
        return false;
    }
}
