/*
 * Shows the comments for one target, named by the type and key arguments, in a paged list, and
 * lets the user post, like, report and delete comments through Volley requests to the app's
 * server. Pages load through getComments, which the adapter calls again via loadMore when its last
 * row is drawn. The request callbacks and loadMore share currentPage, totalResult and isLoading.
 * Each user action first changes the local CommentItem and redraws the list, then sends its
 * request. If the server reports failure or the request errors, the change is undone using
 * commentStatuses, tmpCommentMsg or the temporary id of a pending comment. The host activity must
 * implement CommentFragmentListener, which receives loaded counts and vertical swipe gestures on
 * the list.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.comment.Comment;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.Like;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own key, click, touch and dialog listener; the click handler is attached only to the
 * send button, the key handler only to the comment box.
 */
public class CommentFragment extends Fragment implements View.OnKeyListener,
        AlertDialogFragment.AlertDialogFragmentListener, View.OnClickListener, View.OnTouchListener {

    EditText etComment;
    MocoButton btnSend;
    CommentAdapter adapter;
    ImageView ivDefaultIcon;
    MocoTextView tvLoadMore;
    AksaramayaApp app;
    ListView lv;
    ProgressBar progress;
    /**
     * Last page received from the server; 0 means nothing is loaded yet, and getComments asks for
     * currentPage + 1.
     */
    int currentPage;
    /**
     * Total comment count reported by the server, raised by one while a posted comment is pending;
     * loadMore stops requesting once the adapter holds this many rows.
     */
    int totalResult;
    String type;
    long key;
    CommentItem newComment;
    Activity mActivity;
    /**
     * When true, a successful post finishes the host activity.
     */
    boolean closeAfterComment;
    /**
     * Positions of the last press and release on the list, compared in onTouch to detect a swipe.
     */
    float yStart, yEnd;
    int tempStatus;
    CommentFragmentListener listener;
    /**
     * Value of the like or report flag before the last optimistic change, keyed by comment id,
     * read back by the rollback methods.
     */
    Map<Long, Integer> commentStatuses = new HashMap<>();
    /**
     * Action codes passed to addLike and the update and rollback methods, where they also select
     * the switch case.
     */
    static int LIKE = 1, REPORT = 2;
    /**
     * Original text of comments being deleted, keyed by comment id, so a failed delete can restore
     * it.
     */
    Map<Long, String> tmpCommentMsg = new HashMap<>();
    /**
     * True while a page request is in flight; keeps loadMore from sending a second request for the
     * same page.
     */
    boolean isLoading;
    /**
     * Layout inflated for the fragment; the resource argument can replace it, but the replacement
     * must contain every view id looked up in onCreateView.
     */
    int layoutRes = R.layout.comment_fragment;
    View layout;
    /**
     * When false, no page is requested until getComments is called from outside.
     */
    boolean autoLoad = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.app = (AksaramayaApp) activity.getApplication();
        mActivity = activity;
        listener = (CommentFragmentListener) activity;
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getString("type");
        key = getArguments().getLong("key");
        if (getArguments().containsKey("resource")) {
            layoutRes = getArguments().getInt("resource");

        }
        if (getArguments().containsKey("closeAfterComment")) {
            closeAfterComment = getArguments().getBoolean("closeAfterComment");
        }
        if (getArguments().containsKey("autoLoad")) {
            autoLoad = getArguments().getBoolean("autoLoad");
        }
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(layoutRes, container, false);
        // Forces the root to fill its parent in both directions regardless of what the layout file
        // declares.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        progress = (ProgressBar) layout.findViewById(R.id.comment_fragment_progress);
        lv = (ListView) layout.findViewById(R.id.comment_fragment_list);
        ivDefaultIcon = (ImageView) layout.findViewById(R.id.comment_fragment_ivDefaultIcon);
        etComment = (EditText) layout.findViewById(R.id.comment_fragment_etComment);
        // Enter in the comment box posts through onKey; the send button posts through onClick.
        etComment.setOnKeyListener(this);

        btnSend = (MocoButton) layout.findViewById(R.id.comment_fragment_btnPost);
        btnSend.setOnClickListener(this);
        adapter = new CommentAdapter(mActivity, R.layout.comment_item);
        lv.setAdapter(adapter);
        tvLoadMore = (MocoTextView) layout.findViewById(R.id.comment_fragment_tvLoadMore);
        // List touches go to onTouch for swipe detection; it returns false, so normal scrolling
        // still happens.
        lv.setOnTouchListener(this);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested only once the views exist, because the response callbacks
        // write to them.
        if (autoLoad) {
            getComments();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clear();
    }

    /**
     * After this the next getComments call asks for page 1, because the URL uses ++currentPage on
     * 0.
     */
    void clear() {
        adapter.clear();
        currentPage = 0;
        totalResult = 0;

    }

    /**
     * Requests the page after currentPage and appends its comments to the adapter. The two
     * visibility checks read currentPage before the URL increments it.
     */
    public void getComments() {
        isLoading = true;
        if (currentPage == 1) progress.setVisibility(View.VISIBLE);
        if (currentPage > 1 && adapter.getCount() > 0) tvLoadMore.setVisibility(View.VISIBLE);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Indicators are hidden and isLoading cleared before parsing, so a parse failure
                // doesn't block later loadMore calls.
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                isLoading = false;
                ResponseParser parser = new ResponseParser(mActivity, response);
                boolean status = false;
                try {
                    // Only a meta code equal to API.RESPONSE.SUCCESS counts; anything else shows
                    // the empty icon and leaves currentPage at the incremented value.
                    status = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (status) {
                        // The server's page number replaces the pre-incremented local one, keeping
                        // paging in step with what was actually returned.
                        currentPage = parser.getCurrentPage();
                        totalResult = parser.getTotalResult();
                        // An empty page shows the empty icon even when earlier pages already
                        // filled the list.
                        if (parser.getDataDataArray().length() > 0) {

                            // Each JSON object becomes a CommentItem appended after the rows
                            // already loaded.
                            for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                                adapter.add(CommentItem.Parse(parser.getDataDataArray().getJSONObject(i)));
                            }
                        } else {
                            ivDefaultIcon.setVisibility(View.VISIBLE);
                        }

                        // Reports the server total, not the adapter count, to the host.
                        CommentFragment.this.listener.onDoneLoadingComments(parser.getTotalResult());
                        if (currentPage == 1) {
                            // After the first page the list scrolls to its last row.
                            lv.smoothScrollToPosition(adapter.getCount() - 1);
                        }
                    } else {
                        ivDefaultIcon.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                }

            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                isLoading = false;
                // Any failure undoes the pre-increment so the next request asks for the same page
                // again; only a timeout retries at once.
                currentPage--;
                if (volleyError instanceof TimeoutError) {
                    getComments();
                }

            }
        };


        // Example: with currentPage 2 the URL asks for page=3, and currentPage is already 3 when
        // the request is queued.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.COMMENTS_INDEX_GET + "?access_token=" + app.getToken() + "&type=" + type + "&key=" + key + "&per_page=" + app.PER_PAGE + "&page=" + ++currentPage, null, listener, errListener);
        // Keep the access token out of the log
        app.log(this, request.getUrl().replace("access_token=" + app.getToken(), "access_token=***"));
        app.getRequestQueue().add(request);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (view.getId() == R.id.comment_fragment_etComment) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        addComment(etComment);

                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Adds the comment to the list at once as a pending item, then posts it. The server reply
     * either swaps in the stored comment or removes the pending item and puts the text back in the
     * box.
     */
    void addComment(EditText et) {

        final String text = et.getText().toString();
        final long randomId = System.currentTimeMillis(); // Temporary randomId to get the real commentId from response and replace the item id

        newComment = new CommentItem();
        Comment comment = new Comment();
        comment.setId(randomId);
        comment.setComment(text);
        comment.setElapsedTime("just now");
        comment.setType(type);
        comment.setKey(key);
        // Status 2 marks the item as pending, which makes getView hide its action panel so it
        // can't be liked, reported or deleted before it has a real id.
        comment.setStatus(2);
        // Needs an active user, since getId is called on it directly.
        comment.setUserId(app.getActiveUser().getId());

        newComment.setComment(comment);
        newComment.setLike(new Like());
        newComment.setUser(app.getActiveUser());
        adapter.add(newComment);
        totalResult++; // Count the pending item
        et.setText("");

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            params.put("key", key);
            params.put("type", type);
            params.put("comment", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                app.log(this, json.toString());
                final ResponseParser response = new ResponseParser(mActivity, json);
                // On success the pending item keeps its place in the list and only its Comment
                // object is replaced.
                if (response.check()) {
                    ivDefaultIcon.setVisibility(View.GONE); // Hide "No comments" image

                    try {
                        Comment c = Comment.parse(response.getDataObject().getJSONObject("comment"));
                        // Finds the pending item by the temporary id and gives it the server's
                        // comment, which carries the real id and status.
                        adapter.replace(randomId, c);

                        // Passes the adapter count, so the host sees the number of rows loaded
                        // rather than the server total.
                        listener.onDoneLoadingComments(adapter.getCount());
                        if (closeAfterComment) {
                            getActivity().finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    et.setText(text); // Add back the text because posting has failed
                    totalResult--; // Update totalResult because posting has failed
                    adapter.remove(randomId); // Remove the pending item from adapter

                    // The dialog reads resources, so it is shown only while the fragment is
                    // attached.
                    if (isAdded()) {
                        app.showAlertDialog(getActivity(), CommentFragment.this, 4, getResources().getString(R.string.failed), getResources().getString(R.string.your_comment_has_not_been_send), getResources().getString(R.string.try_again));
                    }
                }
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error undoes the pending item the same way as a failed
                // check.
                app.log(this, error.toString());
                et.setText(text);
                totalResult--;
                adapter.remove(randomId);
                app.longToast(app.getVolleyError(error));
            }
        };

        // Replaces the default headers with a JSON content type; the token travels in the body.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.COMMEND_ADD_POST, params, successListener, errListener) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> header = new HashMap<String, String>();
                header.put("Content-Type", "application/json");
                return header;
            }
        };

        app.log(this, request.getUrl());


        app.getRequestQueue().add(request);
    }

    @Override
    public void onAlertDialogAction(int i) {

    }

    /**
     * Applies a like or report locally before the server answers. The current flag is saved in
     * commentStatuses first so rollbackLike can restore it. Example: reporting a liked comment
     * with 5 likes leaves 4 likes, like flag 0 and report flag 1.
     */
    void updateLike(int type, String t, long k, int pos) {
        CommentItem commentItem = adapter.getItem(pos);
        if (type == LIKE) {
            commentStatuses.put(k, commentItem.getLike().getHasLlike());
        } else if (type == REPORT) {
            commentStatuses.put(k, commentItem.getLike().getHasReport());
        }

        // Case 0 handles a dislike; updateLike is called only from addLike, which receives LIKE or
        // REPORT from the adapter.
        switch (type) {
            case 0:
                commentItem.getLike().setHasLlike(Like.STATUS_HAS_DISLIKE);
                commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() + 1);

                break;
            case 1:
                commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() + 1);
                commentItem.getLike().setHasLlike(1);
                commentItem.getLike().setHasReport(0);

                break;

            case 2:
                // Reporting withdraws an existing like, so the count drops by one only when the
                // like flag was 1.
                if (commentItem.getLike().getHasLlike() == 1) {
                    commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);
                }

                commentItem.getLike().setHasLlike(0);
                commentItem.getLike().setHasReport(1);
                break;
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Undoes updateLike after a failed request by restoring the flag saved for comment k; any type
     * other than LIKE or REPORT returns unchanged. For a like the count also drops by one; for a
     * report only the report flag is restored.
     */
    void rollbackLike(int type, String t, long k, int pos) {
        CommentItem commentItem = adapter.getItem(pos);
        if (type == LIKE) {
            commentItem.getLike().setHasLlike(commentStatuses.get(k));
        } else if (type == REPORT) {
            commentItem.getLike().setHasReport(commentStatuses.get(k));
        } else {
            return;
        }

        switch (type) {
            case 0:
                commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() - 1);

                break;
            case 1:
                commentItem.getLike().setHasLlike(commentStatuses.get(k));
                commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);

                break;

            case 2:
                commentItem.getLike().setHasReport(commentStatuses.get(k));
                break;
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Withdraws a like locally before the server answers, saving the current flag so
     * rollbackCancelLike can put it back. Example: a liked comment with 5 likes shows 4 and flag
     * STATUS_NONE.
     */
    void updateCancelLike(int type, String t, long k, int pos) {
        CommentItem commentItem = adapter.getItem(pos);
        commentStatuses.put(k, commentItem.getLike().getHasLlike());



        switch (type) {
            case 0:
                commentItem.getLike().setHasLlike(Like.STATUS_NONE);
                commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() - 1);
                break;
            case 1:
                commentItem.getLike().setHasLlike(Like.STATUS_NONE);
                commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() - 1);
                break;
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Reverses updateCancelLike by restoring the saved flag and adding back the one removed from
     * the matching count.
     */
    void rollbackCancelLike(int type, String t, long k, int pos) {
        CommentItem commentItem = adapter.getItem(pos);
        commentItem.getLike().setHasLlike(commentStatuses.get(k));

        switch (type) {
            case 0:

                commentItem.getLike().setTotalDislikes(commentItem.getLike().getTotalDislikes() + 1);

                break;
            case 1:
                commentItem.getLike().setTotalLikes(commentItem.getLike().getTotalLikes() + 1);
                break;

        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Renders CommentItem rows and wires their avatar, name, like, report and delete controls to
     * the fragment's methods; drawing the last row also triggers loadMore.
     */
    class CommentAdapter extends ArrayAdapter<CommentItem> {

        /**
         * Inside getView's click handler, LIKE resolves to this field rather than the fragment's;
         * both hold 1.
         */
        public int LIKE = 1;
        /**
         * The liked state shows thumbUpInactive and the unliked state thumbUp; both report
         * drawables load the same resource, so the report icon looks the same in either state.
         */
        Drawable thumbUp = getResources().getDrawable(R.drawable.like), thumbUpInactive = getResources().getDrawable(R.drawable.like_active),
                thumbDown = getResources().getDrawable(R.drawable.flag),
                thumbDownInactive = getResources().getDrawable(R.drawable.flag);
        View.OnClickListener onClickListener;
        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        CommentItemHolder commentItemHolder;

        float distanceShort = getResources().getDimension(R.dimen.distance_short),
                distanceMedium = getResources().getDimension(R.dimen.distance_medium);



        public CommentAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        class CommentItemHolder {
            ImageView ivAvatar;
            MocoTextView tvUsername, tvDate, tvComment, tvTotalLike, tvHasReport, tvStripBeforeDelete;
            MocoTextView btnDelete;
            View panelAction;
            ImageButton ibLike, ibDislike;
        }

        /**
         * Replaces the Comment of the first item whose id equals tmpId, keeping its user and like
         * data; if nothing matches, the list is only redrawn.
         */
        public void replace(long tmpId, Comment newItem) {
            for (int i = 0; i < getCount(); i++) {
                CommentItem commentItem = getItem(i);
                if (commentItem.getComment().getId() == tmpId) {
                    commentItem.setComment(newItem);
                    break;
                }
            }

            notifyDataSetChanged();
        }
        /**
         * Overloads ArrayAdapter.remove: finds the first item with this id and removes it through
         * the inherited remove(CommentItem); no match leaves the list unchanged.
         */
        public void remove(long tmpId) {
            for (int i = 0; i < getCount(); i++) {
                CommentItem commentItem = getItem(i);
                if (commentItem.getComment().getId() == tmpId) {
                    remove(commentItem);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; its holder sits in the view tag, so each
            // row view looks up its children once.
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.comment_item, null);
                commentItemHolder = new CommentItemHolder();

                commentItemHolder.ivAvatar = (ImageView) view.findViewById(R.id.comment_item_ivAvatar);
                commentItemHolder.tvComment = (MocoTextView) view.findViewById(R.id.comment_item_tvComment);
                commentItemHolder.tvUsername = (MocoTextView) view.findViewById(R.id.comment_item_tvUser);
                commentItemHolder.tvDate = (MocoTextView) view.findViewById(R.id.comment_item_tvDate);
                commentItemHolder.panelAction = view.findViewById(R.id.comment_item_panel_action);
                commentItemHolder.ibLike = (ImageButton) view.findViewById(R.id.comment_item_ibLike);
                commentItemHolder.ibDislike = (ImageButton) view.findViewById(R.id.comment_item_ibDislike);
                commentItemHolder.btnDelete = (MocoTextView) view.findViewById(R.id.comment_item_ibDelete);
                commentItemHolder.tvTotalLike = (MocoTextView) view.findViewById(R.id.comment_item_tvTotalLike);
                commentItemHolder.tvHasReport = (MocoTextView) view.findViewById(R.id.comment_item_tvHasReport);
                commentItemHolder.tvStripBeforeDelete = (MocoTextView) view.findViewById(R.id.comment_item_tvStripBeforeDelete);

                view.setTag(commentItemHolder);

            } else {
                commentItemHolder = (CommentItemHolder) view.getTag();
            }

            final CommentItem item = getItem(position);

            String defaultUsername = null;
            // Resources can only be read while attached; when detached, rows whose user has no
            // name get a null name.
            if (isAdded()) {
                defaultUsername = new StringBuilder().append(getResources().getString(R.string.user)).append(" ").append(getResources().getString(R.string.app_name)).toString();
            }

            String message = "-";
            String elapsedTime = "-";
            // Missing comment text or creation time shows a dash; a present time is turned into an
            // interval by the app.
            if (item.getComment() != null) {
                message = item.getComment().getComment() != null ? item.getComment().getComment() : "-";
                elapsedTime = item.getComment().getCreated() != null ? app.getInterval(item.getComment().getCreated()) : "-";
            }

            String username = item.getUser() != null && item.getUser().getName() != null ? item.getUser().getName() : defaultUsername;
            commentItemHolder.tvComment.setText(message);
            commentItemHolder.tvUsername.setText(username);
            commentItemHolder.tvDate.setText(elapsedTime);

            if (item.getUser() != null) {
                final String avatarUrl = item.getUser().getAvatar();
                app.getUniversalImageLoader().displayImage(avatarUrl, commentItemHolder.ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
            }

            // Status 2 is the pending state set in addComment; the panel stays hidden until the
            // server's comment replaces it.
            if (item.getComment().getStatus() == 2) {
                commentItemHolder.panelAction.setVisibility(View.GONE);
            } else {
                commentItemHolder.panelAction.setVisibility(View.VISIBLE);
            }

            if (item.getLike() != null) {
                // A like flag equal to STATUS_HAS_LIKE picks the liked icon, and a report flag of
                // 1 picks the reported icon and label.
                commentItemHolder.ibLike.setImageDrawable(item.getLike().getHasLlike() == Like.STATUS_HAS_LIKE ? thumbUpInactive : thumbUp);
                commentItemHolder.ibDislike.setImageDrawable(item.getLike().getHasReport() == 1 ? thumbDownInactive : thumbDown);
                commentItemHolder.tvTotalLike.setText(String.valueOf(item.getLike().getTotalLikes()));
                if (isAdded()) {
                    commentItemHolder.tvHasReport.setText(item.getLike().getHasReport() == 1 ? getResources().getString(R.string.reported) : getResources().getString(R.string.report));
                }
                // The like count is hidden while it is zero.
                commentItemHolder.tvTotalLike.setVisibility(item.getLike().getTotalLikes() > 0 ? View.VISIBLE : View.GONE);

            }

            if (item.getUser() != null) {
                // The delete control and its separator show only on the user's own comments,
                // matched against user_id in shared preferences, and disappear once the status is
                // 3, the deleted state set by delete.
                commentItemHolder.tvStripBeforeDelete.setVisibility(item.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) && item.getComment().getStatus() != 3 ? View.VISIBLE : View.GONE);
                commentItemHolder.btnDelete.setVisibility(item.getUser().getId() == app.getSharedPreferences().getInt("user_id", 0) && item.getComment().getStatus() != 3 ? View.VISIBLE : View.GONE);
            }

            // A new listener per bind captures this row's item and position, so a recycled view
            // acts on the comment it currently shows.
            onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    switch (v.getId()) {
                        case R.id.comment_item_ivAvatar:
                            openUserDetail(item.getUser());
                            break;
                        case R.id.comment_item_tvUser:
                            openUserDetail(item.getUser());
                            break;
                        case R.id.comment_item_ibDelete:
                            if (app.isLoggedIn()) {
                                // The position is passed on so the delete callbacks can restore
                                // the same row.
                                delete(API.OBJECT_COMMENT, item.getComment().getId(), position);
                            } else {
                                // User not logged in yet. Prompt to Login
                                Intent i = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(i, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;
                        case R.id.comment_item_ibLike:
                            if (app.isLoggedIn()) {
                                if (item.getLike() != null) {
                                    // An existing like is withdrawn through cancelLike; otherwise
                                    // a like is added.
                                    if (item.getLike().getHasLlike() == Like.STATUS_HAS_LIKE) {
                                        tempStatus = item.getLike().getHasLlike();
                                        cancelLike(LIKE, API.OBJECT_COMMENT, item.getComment().getId(), position);
                                    } else {
                                        addLike(LIKE, API.OBJECT_COMMENT, item.getComment().getId(), position);
                                    }
                                }
                            } else {
                                Intent i = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(i, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }

                            break;
                        case R.id.comment_item_ibDislike: {
                            if (app.isLoggedIn()) {
                                // Reporting goes one way only: a comment already reported ignores
                                // further taps.
                                if (item.getLike() != null && item.getLike().getHasReport() == 0) {
                                    addLike(REPORT, API.OBJECT_COMMENT, item.getComment().getId(), position);
                                }
                            } else {
                                // User not logged in yet. Prompt to Login
                                Intent i = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(i, AksaramayaApp.LOGIN_REQUEST_CODE);
                            }
                            break;
                        }
                    }

                }
            };

            commentItemHolder.ivAvatar.setOnClickListener(onClickListener);
            commentItemHolder.tvUsername.setOnClickListener(onClickListener);
            commentItemHolder.ibLike.setOnClickListener(onClickListener);
            commentItemHolder.ibDislike.setOnClickListener(onClickListener);
            commentItemHolder.btnDelete.setOnClickListener(onClickListener);

            // Drawing the last row asks for the next page, but only once at least PER_PAGE rows
            // are loaded, so a single short page never triggers it.
            if (position == getCount() - 1) {
                // last item on list
                if (getCount() >= app.PER_PAGE) {
                    loadMore();
                }
            }

            return view;
        }
    }

    /**
     * Loads the next page unless a request is already running or every comment counted by the
     * server is loaded. Example: with 20 rows and totalResult 25 it requests the next page; with
     * 25 rows it does nothing.
     */
    void loadMore() {
        app.log(this, new StringBuilder().append("is Loading ").append(isLoading ? "ES" : "NOT").toString());
        app.log(this, adapter.getCount() + " / " + totalResult);
        if (!isLoading && (adapter.getCount() < totalResult)) {
            getComments();
        }
    }

    /**
     * Sends a like or report for comment k after applying it locally; a failure reply or request
     * error calls rollbackLike with the same arguments. t is the object type sent in the request
     * body.
     */
    void addLike(int type, String t, final long k, final int pos) {
        String likeType = type == LIKE ? getResources().getString(R.string.like) : getResources().getString(R.string.report);
        String message = new StringBuilder().append(likeType).append(t.equalsIgnoreCase(API.OBJECT_REVIEW) ? " review" : " komentar").toString();
        final int type_final = type;
        updateLike(type_final, t, k, pos);

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            params.put("type", t);
            params.put("key", k);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String t_final = t;
        final long v_final = k;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                app.log(this, json.toString());
                try {
                    JSONObject meta = json.getJSONObject("meta");
                    // A non-success code rolls back and shows the first entry of the server's
                    // error message array.
                    if (meta.getInt(API.RESPONSE.CODE) != API.RESPONSE.SUCCESS) {
                        rollbackLike(type_final, t_final, v_final, pos);

                        Toast.makeText(mActivity, meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0), Toast.LENGTH_SHORT).show();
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
                rollbackLike(type_final, t_final, v_final, pos);
                app.showDialog(mActivity, getString(R.string.error_occured), app.getVolleyError(error));
            }
        };

        String url = "";
        // LIKE and REPORT post to separate endpoints.
        if (type_final == LIKE) {
            url = app.getBaseUrl() + API.LIKE_ADD_POST;
        } else if (type_final == REPORT) {
            url = app.getBaseUrl() + API.LIKE_REPORT_POST;
        } else {
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);


    }

    /**
     * Marks the comment deleted locally, then asks the server to delete it; on failure the status
     * returns to 1 and the saved text comes back. The type picks both the id parameter name and
     * the endpoint.
     */
    void delete(String type, final long key, final int pos) {
        final String typeTitle = type.equalsIgnoreCase(API.OBJECT_REVIEW) ? "Deleting review" : "Deleting comment";
        final CommentItem item = adapter.getItem(pos);

        tmpCommentMsg.put(key, item.getComment().getComment()); // Store the original comment for rollback
        // Change comment value while deleting
        adapter.getItem(pos).getComment().setStatus(3);
        adapter.getItem(pos).getComment().setComment(getResources().getString(R.string.this_comment_has_been_deleted));
        adapter.notifyDataSetChanged();

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            if (type.equalsIgnoreCase(API.OBJECT_REVIEW)) {
                params.put("review_id", key);
            } else if (type.equalsIgnoreCase(API.OBJECT_COMMENT)) {
                params.put("comment_id", key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                app.log(this, json.toString());

                try {
                    JSONObject meta = json.getJSONObject("meta");
                    if (meta.getInt(API.RESPONSE.CODE) != API.RESPONSE.SUCCESS) {
                        adapter.getItem(pos).getComment().setStatus(1);
                        adapter.getItem(pos).getComment().setComment(tmpCommentMsg.get(key)); // Restore original comment
                        adapter.notifyDataSetChanged();

                        Toast.makeText(mActivity, meta.getString(API.RESPONSE.ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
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
                adapter.getItem(pos).getComment().setStatus(1);
                adapter.getItem(pos).getComment().setComment(tmpCommentMsg.get(key)); // Restore original comment
                adapter.notifyDataSetChanged();
                app.showDialog(mActivity, "Problem " + typeTitle, app.getVolleyError(error));
            }
        };

        // Any type other than a review goes to the comment delete endpoint.
        String url = type.equalsIgnoreCase(API.OBJECT_REVIEW) ? app.getBaseUrl() + API.REVIEW_DELETE_POST : app.getBaseUrl() + API.COMMENT_DELETE_POST;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.getRequestQueue().add(request);

    }


    /**
     * Withdraws a like for comment k after applying the change locally; a failure reply or request
     * error calls rollbackCancelLike. Unlike addLike, a failure reply shows no message.
     */
    void cancelLike(int type, String t, final long k, final int pos) {
        final int type_final = type;
        updateCancelLike(type_final, t, k, pos);

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            params.put("type", t);
            params.put("key", k);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String t_final = t;
        final long v_final = k;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                app.log(this, json.toString());
                try {
                    JSONObject meta = json.getJSONObject("meta");
                    if (meta.getInt(API.RESPONSE.CODE) != API.RESPONSE.SUCCESS) {
                        rollbackCancelLike(type_final, t_final, v_final, pos);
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
                rollbackCancelLike(type_final, t_final, v_final, pos);
                app.showDialog(mActivity, getString(R.string.error_occured), app.getVolleyError(error));
            }
        };

        String url = app.getBaseUrl() + API.LIKE_CANCEL_POST;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Signed-in users see the profile; others go to LoginActivity, whose result returns to the
     * host activity under LOGIN_REQUEST_CODE.
     */
    void openUserDetail(User user) {
        if (app.isLoggedIn()) {
            app.openUserDetail(mActivity, user);

        } else {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(i, AksaramayaApp.LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        if (app.isLoggedIn()) {
            addComment(etComment);

        } else {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(i, AksaramayaApp.LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        app.log(this, "on touch");
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                yEnd = motionEvent.getY();
                if (yEnd < yStart) {
                    if (yStart - yEnd > 150) {
                        listener.onScrollUpComment();
                    }

                } else if (yEnd > yStart) {
                    if (yEnd - yStart > 300) {
                        listener.onScrollDownComment();
                    }
                }
                break;

        }
        return false;
    }


    /**
     * Implemented by the host activity: receives the comment count after each page load or
     * successful post, and the swipe gestures detected on the list.
     */
    public interface CommentFragmentListener {
        void onDoneLoadingComments(int total);

        void onScrollUpComment();

        void onScrollDownComment();
    }

}
