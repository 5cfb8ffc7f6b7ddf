/*
 * Shows the signed-in user's notifications in a pull-to-refresh list that is fed one page at a
 * time by Volley requests. A call to getNotification first shows any cached first page from a file
 * if the list is empty, then asks for the next page. A successful response replaces the cached
 * rows, saves page 1 back to the file and appends the parsed items through populateData. When the
 * adapter renders the last row, it calls loadMore to fetch further pages. Tapping a row sends a
 * mark-read request and hands the item to the host's NotificationListener, and vertical swipes ask
 * the host to show or hide its toolbar.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import eu.erikw.PullToRefreshListView;

import java.util.Arrays;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its list's item-click, pull-to-refresh and touch listener. The fields below carry paging
 * and loading state between the request callbacks and the adapter.
 */
public class NotificationFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, View.OnTouchListener {
    
    /**
     * Set only through setListener and used without a null check, so it must be set before the
     * user touches or taps the list.
     */
    NotificationListener listener;
    AksaramayaApp app;
    View layout;
    /**
     * The last page asked for or parsed. getNotification pre-increments it to build the page
     * query, and the error callback steps it back.
     */
    int currentPage;
    /**
     * The server's total count from the last parsed page. loadMore stops once the adapter holds
     * this many items.
     */
    int totalResult;

    Activity mActivity;
    ProgressBar progress;
    MocoTextView tvLoadMore;
    MocoTextView tvEmpty;
    /**
     * True from the moment a page request is sent until either callback runs. It keeps loadMore
     * from stacking a second request.
     */
    boolean isLoading;
    /**
     * Set by reload so a pull-to-refresh keeps the central progress bar hidden, since the list
     * shows its own refresh indicator.
     */
    boolean isRefresh;
    NotificationAdapter adapter;
    /**
     * True while the rows on screen come from the cached file. The first successful response
     * clears them before adding fresh data.
     */
    boolean hasLoadFromSDCard;

    PullToRefreshListView lv;

    /**
     * Called when the user pulls the list down; it drops all rows and fetches from page 1 again.
     */
    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Y positions of the last press and release, in view pixels, compared on release to find the
     * swipe direction.
     */
    float yStart;
    float yEnd;

    /**
     * Only ACTION_DOWN and ACTION_UP change state; the other logged cases do nothing. For example,
     * with yStart 500 and yEnd 300 the 200-pixel upward swipe calls onScrollUpFromNotif only if it
     * exceeds app.showHideToolbarInterval.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_SCROLL:
                app.log(this, "SCROLL");
                break;

            case MotionEvent.ACTION_CANCEL:
                app.log(this, "CANCEL");

                break;

            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                yEnd = event.getY();
                // a vertical swipe longer than the interval shows or hides the toolbar
                if (yEnd < yStart) {
                    if (yStart - yEnd > app.showHideToolbarInterval)
                        listener.onScrollUpFromNotif();
                } else if (yEnd > yStart) {
                    if ((yEnd - yStart) > app.showHideToolbarInterval)
                        listener.onScrollDownFromNotif();
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the list still scrolls and handles
        // clicks and pull-to-refresh.
        return false;
    }

    /**
     * Renders NotificationItem rows, filling the sender's photo and name, the message, the
     * relative time and a read or unread background.
     */
    class NotificationAdapter extends ArrayAdapter<NotificationItem> {
        /**
         * Scratch values rewritten for each row in getView from whichever sender type the item
         * has.
         */
        String senderPhoto;
        String senderName;

        /**
         * View-type ids returned by getItemViewType. They match the 0 to 3 cases of the layout
         * switch in getView.
         */
        int TYPE_DEFAULT = 0;
        int TYPE_BOOK = 1;
        int TYPE_MESSAGE = 2;
        int TYPE_LIBRARY = 3;
        View.OnClickListener onClickListener;
        
        Context context;

        public NotificationAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        Holder holder;

        /**
         * Must cover every value getItemViewType can return (0 to 3), or the list's recycler would
         * be handed an out-of-range type.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Maps the object type case-insensitively: "Book" gives 1, "Message", "Comment" or
         * "Review" give 2, "Library" gives 3 and anything else gives 0. A null object type would
         * throw here.
         */
        @Override
        public int getItemViewType(int position) {
            NotificationItem obj = getItem(position);
            String obj_type = obj.getNotification().getObjectType();
            if (obj_type.equalsIgnoreCase("Book")) {
                return TYPE_BOOK;
            } else if (obj_type.equalsIgnoreCase("Message") || obj_type.equalsIgnoreCase("Comment") || obj_type.equalsIgnoreCase("Review")) {
                return TYPE_MESSAGE;
            } else if (obj_type.equalsIgnoreCase("Library")) {
                return TYPE_LIBRARY;
            } else {
                return TYPE_DEFAULT;
            }
        }

        /**
         * Reuses the Holder stored in a recycled view's tag, or inflates a row and builds one. It
         * then binds the sender, text, time and background, and near the end of the list triggers
         * the next page.
         */
        @Override
        public View getView(final int position, View cv, ViewGroup parent) {

            final NotificationItem item = getItem(position);
            String action_type = item.getNotification().getActionType();
            final String sender_type = item.getNotification().getSenderType();
            final String obj_type = item.getNotification().getObjectType();


            int type = TYPE_DEFAULT;
            if (cv == null) {

                holder = new Holder();

                switch (type) {
                    case 0:
                        cv = LayoutInflater.from(context).inflate(R.layout.notif_adapter, null);
                        break;
                    case 1:
                        cv = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_book, null);
                        holder.ivCover = (ImageView) cv.findViewById(R.id.notif_adapter_ivBookCover);
                        holder.tvBookTitle = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvBookTitle);
                        holder.tvBookAuthor = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvBookAuthor);
                        break;
                    case 2:
                        cv = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_message, null);
                        holder.tvMessageContent = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvMessageCntent);
                        break;
                    case 3:
                        cv = LayoutInflater.from(context).inflate(R.layout.notif_adapter_object_library, null);
                        holder.ivEpustakaLogo = (ImageView) cv.findViewById(R.id.notif_adapter_ivEpustakaLogo);
                        holder.tvEpustakaName = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvEpustakaName);
                        holder.tvEpustakaBOoks = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvEpustakaBooks);
                        break;
                }

                // These views are looked up for every layout, so every row layout must contain
                // these ids.
                holder.ivHasRead = (ImageView) cv.findViewById(R.id.notif_adapter_ivHasRead);
                holder.ivPhoto = (ImageView) cv.findViewById(R.id.notif_adapter_ivSenderPhoto);

                holder.tvSenderName = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvSenderName);
                holder.tvTimeAgo = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvTime);
                holder.tvMessage = (MocoTextView) cv.findViewById(R.id.notif_adapter_tvMessage);

                // Storing the holder on the view lets a recycled row skip the findViewById calls.
                cv.setTag(holder);

            } else {
                holder = (Holder) cv.getTag();
            }

            senderPhoto = null;
            senderName = null;
            // The sender object is cast by sender type, so "User" must hold a Profile, "Library"
            // an ELibrary and "Store" a Store. Any other type leaves the name and photo null.
            if (sender_type.equalsIgnoreCase("User")) {
                Profile user = (Profile) item.getSender();
                senderPhoto = user.getUser().getAvatar();
                senderName = user.getUser().getName();
            } else if (sender_type.equalsIgnoreCase("Library")) {
                ELibrary e = (ELibrary) item.getSender();
                senderPhoto = e.getLibrary().getLogo();
                senderName = e.getLibrary().getName();
            } else if (sender_type.equalsIgnoreCase("Store")) {
                Store e = (Store) item.getSender();
                senderPhoto = e.getLogo();
                senderName = e.getName();
            }

            // Rows are recycled, so a row with no photo URL has its image cleared. senderPhoto and
            // senderName are reset for each row before the sender branches.
            if (senderPhoto != null && senderPhoto.length() > 0) {
                if (sender_type.equalsIgnoreCase("Store"))
                    app.getUniversalImageLoader().displayImage(senderPhoto, holder.ivPhoto, app.getSimpleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
                else
                    app.getUniversalImageLoader().displayImage(senderPhoto, holder.ivPhoto, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
            } else {
                app.getUniversalImageLoader().cancelDisplayTask(holder.ivPhoto);
                holder.ivPhoto.setImageDrawable(null);
            }

            holder.tvSenderName.setText(senderName);
            holder.tvMessage.setText(item.getNotification().getMessage());
            holder.tvTimeAgo.setText(app.getInterval(item.getNotification().getCreated()));

            // getResources needs the fragment attached to an activity, so the background is left
            // as it was when it is not. Read rows get the background color and unread ones white.
            if (isAdded())
                if (item.getNotification().isRead()) {
                    cv.setBackgroundColor(getResources().getColor(R.color.background));
                } else {
                    cv.setBackgroundColor(getResources().getColor(R.color.white));
                }

            // A new listener is built for each bound row so it captures that row's item and sender
            // type. It opens a user or library detail from the photo or name, and a book detail
            // from the cover or title.
            onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.notif_adapter_ivSenderPhoto:
                            if (sender_type.equalsIgnoreCase("User")) {
                                app.openUserDetail(mActivity, ((Profile) item.getSender()).getUser());
                            } else if (sender_type.equalsIgnoreCase("Library")) {
                                app.openEpustakaDetail(mActivity, (ELibrary) item.getSender());
                            } else if (sender_type.equalsIgnoreCase("Author")) {

                            }
                            break;
                        case R.id.notif_adapter_ivBookCover:
                            app.openBookDetail(mActivity, ((BookItem) item.getObject()).getBook().getId(), ((BookItem) item.getObject()).getBook().getExtension(), false, BookDetail.FROM_NOTIFICATIONS);
                            break;
                        case R.id.notif_adapter_tvBookTitle:
                            app.openBookDetail(mActivity, ((BookItem) item.getObject()).getBook().getId(), ((BookItem) item.getObject()).getBook().getExtension(), false, BookDetail.FROM_NOTIFICATIONS);
                            break;
                        case R.id.notif_adapter_tvSenderName:
                            if (sender_type.equalsIgnoreCase("User")) {
                                app.openUserDetail(mActivity, ((Profile) item.getSender()).getUser());
                            } else if (sender_type.equalsIgnoreCase("Library")) {
                                app.openEpustakaDetail(mActivity, (ELibrary) item.getSender());
                            } else if (sender_type.equalsIgnoreCase("Author")) {

                            }
                            break;
                    }
                }
            };

            holder.ivPhoto.setOnClickListener(onClickListener);
            holder.tvSenderName.setOnClickListener(onClickListener);

            // Rendering the last row asks for another page only when at least PER_PAGE items are
            // shown. For example, with PER_PAGE 10 and 10 rows, drawing row index 9 calls
            // loadMore, which also checks isLoading and totalResult.
            if (position + 1 == getCount()) {
                if (getCount() >= app.PER_PAGE) {
                    loadMore();
                }
            }
            return cv;
        }
    }

    public NotificationFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object supplies the request queue, image loader, token and helpers used
        // throughout.
        app = (AksaramayaApp) activity.getApplication();
        mActivity = activity;
    }

    public interface NotificationListener {
        void onScrollUpFromNotif();

        void onScrollDownFromNotif();

        void onOpenObject(NotificationItem object);
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list, adapter and status views. getNotification must not run before this,
        // since it uses adapter, progress and tvLoadMore.
        layout = inflater.inflate(R.layout.notification_fragment, null);
        progress = (ProgressBar) layout.findViewById(R.id.notification_fragment_progress);
        lv = (PullToRefreshListView) layout.findViewById(R.id.notification_fragment_list);
        lv.setOnRefreshListener(this);

        // Rows are inflated in getView, so this layout id is only the base ArrayAdapter's default.
        adapter = new NotificationAdapter(getActivity(), R.layout.notif_adapter_object_book);
        lv.setAdapter(adapter);
        lv.setOnTouchListener(this);
        lv.setOnItemClickListener(this);

        tvEmpty = (MocoTextView) layout.findViewById(R.id.notification_fragment_tvEmpty);
        tvLoadMore = (MocoTextView) layout.findViewById(R.id.notification_fragment_tvLoadMore);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resets the paging state each time the view is recreated, so the next getNotification
        // starts from page 1.
        isLoading = false;
        currentPage = 0;

    }

    /**
     * Reads the cached first-page JSON from a file named per account email and APP_VERSION, the
     * same name the success callback writes to. A missing file leaves the list untouched, and bad
     * JSON is only printed.
     */
    void getNotifFromSDCard() {
        String previousJson = app.readText("." + app.getSharedPreferences().getString("email", "") + "_notifications_" + app.APP_VERSION + ".txt");

        if (previousJson != null) {
            try {
                JSONObject object = new JSONObject(previousJson);
                ResponseParser parser = new ResponseParser(mActivity, object);
                populateData(parser);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty adapter is first filled from the cache. The next page is then requested, and the
     * two callbacks clear the loading state and finish the pull-to-refresh.
     */
    void getNotification() {
        if (adapter.isEmpty()) {
            getNotifFromSDCard();
            hasLoadFromSDCard = true;
            // populateData above copies the cached page and total, so both are reset here so the
            // request below asks for page 1.
            totalResult = 0;
            currentPage = 0;
        }

        isLoading = true;
        // A later page shows the small "load more" label. A first page shows the central progress
        // bar unless a pull-to-refresh is already showing its own indicator.
        if (currentPage > 0 && adapter.getCount() > 0)
            tvLoadMore.setVisibility(View.VISIBLE);
        else {
            if (isRefresh)
                progress.setVisibility(View.GONE);
            else
                progress.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                isRefresh = false;
                isLoading = false;

                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);

                final ResponseParser parser = new ResponseParser(mActivity, object);
                try {
                    // Success means the response meta code equals API.RESPONSE.SUCCESS. A missing
                    // meta code raises JSONException and skips to the catch.
                    boolean status = (parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS);
                    if (status) {
                        // Drops the cached rows once before fresh data is appended, so cached and
                        // live items are never shown together.
                        if (hasLoadFromSDCard) {
                            hasLoadFromSDCard = false;
                            adapter.clear();
                        }
                        lv.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);

                        // Only page 1 is written to the cache, matching what getNotifFromSDCard
                        // restores.
                        if (parser.getCurrentPage() == 1) {
                            app.copyToFilesDir("." + app.getSharedPreferences().getString("email", "") + "_notifications_" + app.APP_VERSION + ".txt", object.toString());
                        }
                        populateData(parser);
                    } else if (currentPage == 1 && adapter.getCount() == 0) {
                        clear();
                        lv.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both the success and failure paths so the pull-to-refresh indicator
                // always stops.
                lv.onRefreshComplete();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                lv.onRefreshComplete();
                // Any error steps the page back, so the next load asks for the same page again.
                currentPage--;
            }
        };

        // ++currentPage advances the page before it goes into the query. For example, after a
        // reset to 0 this requests page=1, and after page 1 is parsed the next call requests
        // page=2.
        JsonObjectRequest esRequest = new JsonObjectRequest(app.getBaseUrl() + API.NOTIFICATION_INDEX_GET + "?access_token="+app.getToken()+"&per_page=" + app.PER_PAGE + "&page=" + (++currentPage)+getResources().getString(R.string.language),
                null, responseListener, errorListener);

        // the request url carries the access token, so only the endpoint is logged
        app.log(this, app.getBaseUrl() + API.NOTIFICATION_INDEX_GET);
        app.getRequestQueue().add(esRequest);

    }


    /**
     * Takes the page number and total from the response and appends each parsed item to the
     * adapter. The adapter notifies the list on each add.
     */
    void populateData(ResponseParser parser) {
        currentPage = parser.getCurrentPage();
        totalResult = parser.getTotalResult();

        for (int i = 0; i < parser.getDataDataArray().length(); i++) {
            try {
                NotificationItem object = NotificationItem.parse(parser.getDataDataArray().getJSONObject(i));
                adapter.add(object);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Guarded so scrolling over the last row cannot start a second request while one is pending,
     * or once every item is loaded.
     */
    void loadMore() {
        if (!isLoading)
            if (adapter.getCount() < totalResult)
                getNotification();
    }

    /**
     * The list wraps the adapter in a HeaderViewListAdapter, so the wrapped NotificationAdapter is
     * unwrapped to get the item at index i.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        NotificationAdapter adapter = (NotificationAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter();
        // This same index is later used by markRead.
        NotificationItem item = adapter.getItem(i);

        // Only unread items send a mark-read request; the host is told to open the item either
        // way.
        if (!item.getNotification().isRead()){
            long[] id = new long[]{item.getNotification().getId()};
            int[] pos = new int[]{i};
            markRead(id, pos);
        }
        if (item != null) {
            listener.onOpenObject(item);
        }
    }

    /**
     * Posts the given ids to the mark-read endpoint. On success it flags every adapter item whose
     * id matches as read and redraws, so those rows switch to the read background.
     */
    void markRead(final long[] id, final int[] pos) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("access_token", app.getToken());
            // The ids go as one string in bracket form, such as "[42]" for a single id or "[42,
            // 43]" for two.
            profile.put("notification_ids", Arrays.toString(id));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(mActivity, response);
                // Flags are changed only when parser.check() accepts the response; otherwise the
                // rows stay unread.
                if (parser.check()) {
                    // Items are matched by id when the response arrives, so a list reloaded or
                    // shortened in the meantime is handled safely.
                    for (int p = 0; p < adapter.getCount(); p++) {
                        for (long n : id) {
                            if (adapter.getItem(p).getNotification().getId() == n)
                                adapter.getItem(p).getNotification().setRead(true);
                        }
                    }
                    // Redraws the rows so the changed read flags reach their backgrounds in
                    // getView.
                    adapter.notifyDataSetChanged();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        JsonObjectRequest esRequest = new JsonObjectRequest(app.getBaseUrl() + API.NOTIFICATION_MARK_READ_POST, profile, responseListener, errorListener);

        app.log(this, esRequest.getUrl());
        // the body carries the access token, so only the ids are logged
        app.log(this, Arrays.toString(id));
        app.getRequestQueue().add(esRequest);
    }

    /**
     * Does nothing before onCreateView has built the adapter. Otherwise it empties the list and
     * loads page 1 in refresh mode.
     */
    public void reload() {
        if (adapter != null) {
            clear();
            isRefresh = true;
            getNotification();
        }
    }

    /**
     * Resets both paging counters to 0 along with the rows, so the next getNotification starts at
     * page 1 with no known total.
     */
    void clear() {
        currentPage = totalResult = 0;
        adapter.clear();
    }

    /**
     * Caches a row's child views. Fields for a layout the row does not use stay null.
     */
    class Holder {
        ImageView ivPhoto;
        ImageView ivHasRead;
        ImageView ivCover;
        ImageView ivEpustakaLogo;

        MocoTextView tvSenderName;
        MocoTextView tvTimeAgo;
        MocoTextView tvMessage;

        MocoTextView tvMessageContent;

        MocoTextView tvBookTitle;
        MocoTextView tvBookAuthor;

        MocoTextView tvEpustakaName;
        MocoTextView tvEpustakaBOoks;
    }


}
