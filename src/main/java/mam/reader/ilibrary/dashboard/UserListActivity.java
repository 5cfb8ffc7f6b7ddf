/*
 * Shows a paged list of followers, of followed users, libraries and authors, or of users who liked
 * a feed item, depending on the mode passed in the launching intent. onCreate reads the mode and
 * key, builds the views, then calls getUserFollowing, which may first fill the adapter from a
 * cached page-1 response and then queues a Volley request. The response listener and populateData
 * turn the JSON into MObject rows. The adapter's onLoadMore callback asks for the next page
 * through loadMore. currentPage, totalResult and isLoading are shared by the request, its
 * callbacks and loadMore.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends AppCompatActivity implements MObjectAdapter.MObjectAdapterListener {

    MocoTextView tvLoadMore;
    ProgressBar progressBar;
    ListView mListView;
    Activity mContext;
    MObjectAdapter mAdapter;
    /**
     * currentPage is the last page requested or received; mode is one of the LOAD_ constants and
     * decides the endpoint, the title and how rows are parsed.
     */
    int currentPage, mode;
    /**
     * Sent as the key query parameter, and only in like-feed mode.
     */
    int key;
    /**
     * isLoading blocks loadMore while a request is in flight; hasLoadFromSDCard marks that the
     * adapter holds cached rows that the first successful response must replace.
     */
    boolean isLoading, hasLoadFromSDCard;
    public static int LOAD_FOLLOWERS = 1;
    public static int LOAD_FOLLOWING = 2;
    public static int LOAD_USER_WHO_LIKE_FEED = 3;
    public static String PARAMS_KEY = "key";
    public static String PARAMS_MODE = "load_what";
    /**
     * Total row count reported by the server; loadMore stops once the adapter holds this many
     * rows.
     */
    int totalResult;
    AksaramayaApp app;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_following);
        app = (AksaramayaApp) this.getApplication();
        mContext = this;

        // The activity closes only when both extras are absent. With just userId present, getInt
        // returns 0 for the missing mode, which matches none of the LOAD_ constants.
        if (!getIntent().hasExtra(PARAMS_MODE) && !getIntent().hasExtra("userId")) {
            this.finish();
            return;
        }

        mode = getIntent().getExtras().getInt(PARAMS_MODE);
        key = getIntent().getExtras().getInt(PARAMS_KEY);

        initView();
        getUserFollowing(mode);
    }

    @Override protected void onResume() {
        super.onResume();
        app.reportScreen("User.FriendList");
    }

    void initView() {
        // For any mode outside the three constants, the title keeps the layout's text.
        TextView tvTitle = (MocoTextView) findViewById(R.id.user_following_title);
        if (mode == LOAD_FOLLOWERS) {
            tvTitle.setText("Followers");
        } else if (mode == LOAD_FOLLOWING) {
            tvTitle.setText("Following");
        } else if (mode == LOAD_USER_WHO_LIKE_FEED) {
            tvTitle.setText(getResources().getString(R.string.like_this_activity));
        }

        progressBar = (ProgressBar) findViewById(R.id.user_following_progress);
        mListView = (ListView) findViewById(R.id.user_following_list);
        mAdapter = new MObjectAdapter(mContext, R.layout.mobject_adapter);
        mAdapter.setListener(this);
        // Rows in following mode are all marked as added by populateData, so the adapter's button
        // is hidden for them.
        if (mode == LOAD_FOLLOWING) {
            mAdapter.hideButton();
        }
        mListView.setAdapter(mAdapter);
        tvLoadMore= (MocoTextView) findViewById(R.id.user_following_tvLoadMore);
    }

    /**
     * The cache file name joins the stored email, this argument and APP_VERSION. The caller passes
     * the mode, which matches the name written in onResponse. A null read leaves the adapter
     * untouched; bad JSON is only printed.
     */
    void getUserFollowingFromSDCard(int page) {
        String result = app.readText("." + app.getSharedPreferences()
                .getString("email", "")+"_user_following_" + page + "_" + app.APP_VERSION+".txt");

        if(result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                ResponseParser parser = new ResponseParser(mContext, jsonObject);
                populateData(parser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void getUserFollowing(final int mode) {
        // The cache is read only on the first load, while the list is empty, and never for likes.
        // Counters reset afterwards because populateData sets currentPage from the cache. For
        // example, a cached page 1 leaves currentPage at 1; resetting it to 0 lets the request
        // below ask for page 1 again.
        if (mAdapter.isEmpty() && mode != LOAD_USER_WHO_LIKE_FEED) {
            getUserFollowingFromSDCard(mode);
            hasLoadFromSDCard = true;
            totalResult = 0;
            currentPage = 0;
        }

        isLoading = true;
        // When appending to rows already shown, only the load-more footer appears; otherwise the
        // full progress bar shows.
        if (currentPage > 0 && mAdapter.getCount() > 0) {
            tvLoadMore.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        String endPoint = "";
        if (mode != LOAD_USER_WHO_LIKE_FEED) {
            if (mode == LOAD_FOLLOWERS) {
                endPoint = app.getBaseUrl() + API.USER_FOLLOWERS_GET;
            } else {
                endPoint = app.getBaseUrl() + API.USER_FOLLOWING_GET;
            }
        } else {
            endPoint = app.getBaseUrl() + API.LIKE_USERS;
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {

            @Override public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);

                ResponseParser parser = new ResponseParser(mContext, response);
                try {

                    boolean success = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;

                    if (success) {
                        // Cached rows are cleared once, just before the first fresh rows, so they
                        // are not listed twice.
                        if (hasLoadFromSDCard) {
                            mAdapter.clear();
                            hasLoadFromSDCard = false;
                        }

                        // Only a page-1 response is written to the cache, and never in like-feed
                        // mode, so the cache always holds the first page.
                        if (parser.getCurrentPage() == 1) {
                            if (mode != LOAD_USER_WHO_LIKE_FEED) {
                                app.copyToFilesDir("."+app.getSharedPreferences().getString("email", "")+"_user_following_" + mode + "_" + app.APP_VERSION+".txt",
                                        response.toString());
                            }
                        }

                        populateData(parser);
                    } else {
                        // A non-success code empties the list and resets paging. loadMore then
                        // sees totalResult 0 and loads nothing more.
                        totalResult = 0;
                        currentPage = 0;
                        mAdapter.clear();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override public void onErrorResponse(VolleyError error) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.GONE);
                // Any failure steps currentPage back by one because the request URL pre-increments
                // it. The next load or a timeout's retry then asks for the same page; the retry
                // repeats without limit for as long as timeouts continue.
                currentPage--;
                if (error instanceof TimeoutError) {
                    // retry the same page
                    getUserFollowing(mode);
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };

        // The page parameter pre-increments currentPage at build time. For example, after pages 1
        // and 2 have loaded, currentPage is 2 and this request asks for page 3.
        JsonObjectRequest request = null;
        if (mode != LOAD_USER_WHO_LIKE_FEED) {
            // user_id falls back to 0 when no id is stored in preferences.
            request = new JsonObjectRequest(endPoint
                    + "?access_token=" + app.getToken()
                    + "&client_id=" + API.ANDROID_CLIENT_ID
                    + "&user_id=" + app.getSharedPreferences().getInt("user_id", 0)
                    + "&page=" + (++currentPage) + "&per_page=" + app.PER_PAGE, null, listener,
                    errorListener);
        } else {
            request = new JsonObjectRequest(endPoint
                    + "?access_token=" + app.getToken()
                    + "&client_id=" + API.ANDROID_CLIENT_ID
                    + "&type=Feed"
                    + "&key=" + key
                    + "&page=" + (++currentPage) + "&per_page=" + app.PER_PAGE, null, listener,
                    errorListener);
        }

        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    void populateData (ResponseParser parser) {
        try {
            // The server's page and total overwrite the local counters, so the next request
            // continues from the page actually received.
            currentPage = parser.getCurrentPage();
            totalResult = parser.getTotalResult();

            MObject m;
            String objectType;

            // The two response shapes differ. Followers and following carry a data array, while
            // likes carry a users array inside the data object.
            if (mode != LOAD_USER_WHO_LIKE_FEED) {
                for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                    app.log(this, parser.getDataDataArray().getJSONObject(i).toString());

                    JSONArray array = parser.getDataDataArray();
                    // The following list mixes users, libraries and authors by their type field,
                    // while every follower row is parsed as a user.
                    if (mode == LOAD_FOLLOWING) {
                        objectType = array.getJSONObject(i).getString("type");
                    } else {
                        objectType = "User";
                    }

                    m = new MObject();
                    m.setType(objectType);

                    // A type other than these three still adds a row that has only its type set.
                    if (objectType.equals("User")) {
                        User user = User.parse(array.getJSONObject(i));
                        if (mode == LOAD_FOLLOWING) {
                            m.setAdded(true);
                        } else {
                            m.setAdded(user.isFollowed());
                        }

                        m.setDescription(user.getBadgeName());
                        m.setName(user.getName());
                        m.setImage(user.getAvatar());
                        m.setKey(user.getId());

                    } else if (objectType.equals("Library")) {
                        Library library = Library.parse(array.getJSONObject(i));
                        if (mode == LOAD_FOLLOWING) {
                            m.setAdded(true);
                        } else {
                            m.setAdded(library.isFollowed());
                        }
                        m.setName(library.getName());
                        m.setDescription(library.getAddress());
                        m.setImage(library.getLogo());
                        m.setKey(library.getId());
                        // Library rows also carry an ELibrary wrapper around the parsed library.
                        m.setELibrary(new ELibrary(library, 0, null));

                    } else if (objectType.equals("Author")) {
                        Author author = Author.parse(array.getJSONObject(i));
                        if (mode == LOAD_FOLLOWING) {
                            m.setAdded(true);
                        } else {
                            m.setAdded(author.isFollowed());
                        }

                        m.setName(author.getName());
                        m.setDescription(author.getAddress());
                        m.setImage(author.getAvatar());
                        m.setKey(author.getId());
                    }

                    mAdapter.add(m);
                }
            } else {
                // A missing or malformed users array is ignored silently and adds no rows, though
                // currentPage and totalResult were already updated.
                try {
                    JSONArray dataArray = parser.getDataObject().getJSONArray("users");
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            m = new MObject();
                            User user = User.parse(dataArray.getJSONObject(i));
                            if (mode == LOAD_FOLLOWING) {
                                m.setAdded(true);
                            } else {
                                m.setAdded(user.isFollowed());
                            }

                            m.setDescription(user.getBadgeName());
                            m.setName(user.getName());
                            m.setImage(user.getAvatar());
                            m.setKey(user.getId());
                            m.setType("User");
                            mAdapter.add(m);
                        }
                    }
                } catch (JSONException e) {
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the next page only when no request is running and fewer rows are shown than the server
     * total. For example, with a total of 25 and 20 rows it loads; at 25 rows it stops.
     */
    void loadMore() {
        if (!isLoading) {
            if (mAdapter.getCount() < totalResult) {
                getUserFollowing(mode);
            }
        }
    }

    public void back(View view) {
        this.finish();
    }

    /**
     * Routing the adapter's callback through loadMore applies the in-flight and total-count
     * guards.
     */
    @Override public void onLoadMore() {
        loadMore();
    }
}
