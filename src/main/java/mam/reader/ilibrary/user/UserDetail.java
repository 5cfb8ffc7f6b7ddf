/*
 * Shows a profile screen for either a reader or an author, picked by the "loadwhat" intent extra,
 * with a header (avatar, name, follower count, follow button) above a three-tab ViewPager.
 * onCreate seeds a model from the parcel passed in, builds the header and tabs, and fills them
 * from that parcel. It then requests full details over Volley; each successful response replaces
 * the model and calls setContent again. The follow button toggles the follow state and count at
 * once and toggles them back if the server refuses. Child fragments report paging and scrolling
 * back here: pages trigger loadMore, and scrolling hides or shows the header.
 */
package mam.reader.ilibrary.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;
import mam.reader.ilibrary.dashboard.EditProfileActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.author.AuthorItem;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.notification.MessagingActivity;
import mam.reader.ilibrary.notification.NotificationActivity;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SoftKeyboardHandledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own tab fragments, the pager, the soft-keyboard layout and the
 * Wi-Fi helpers, so every callback from them lands in this activity.
 */
public class UserDetail extends AppCompatActivity implements ShelfBookFragment.ShelfBookListener, BookAdapter.BookAdapterListener, ViewPager.OnPageChangeListener, UserFollowingFragment.UserFollowingFragmentListener,
        CommentFragment.CommentFragmentListener, UserAbout.UserAboutListener, SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener, View.OnClickListener,
        WifiBroadcastReceiver.WifiReceiverListener, WifiDetectDialog.WifiDetectDialogListener {

    AksaramayaApp app;
    ViewPager pager;
    String[] titles;
    MocoPagerAdapter pagerAdapter;
    ArrayList<Fragment> fragments;
    ShelfBookFragment authorCollectionFragment, shelfBookFragment, readsBookFragment;
    CommentFragment commentFragment;
    UserAbout userAbout;
    View vInfo;
    MocoButton btnFollow;
    MocoTextView tvUsername;
    ImageView ivPhoto;
    /**
     * Request code for the edit-profile screen; onActivityResult reloads the profile only for this
     * code with RESULT_OK.
     */
    static int REQUEST_EDIT_PROFILE = 10;

    /**
     * Parallel arrays indexed by tab position 0..2, in the same order as the fragments list;
     * setActiveTab and the caption loop in initView index them with the pager position.
     */
    int[] activeIndicatorIds = {R.id.user_detail_new_tab_collection_active_indicator, R.id.user_detail_new_tab_about_active_indicator, R.id.user_detail_new_tab_want_active_indicator};
    int[] tabCaptionIds = {R.id.user_detail_new_tab_collection_tvCaption, R.id.user_detail_new_tab_about_tvCaption, R.id.user_detail_new_tab_want_tvCaption};

    MocoButton tvFollowers;
    User user;
    Author aut;
    Profile profile;
    AuthorItem autItem;
    MocoTextView tvTitle;
    SoftKeyboardHandledLinearLayout container;
    View vTabDivider;
    ImageButton ibMessage, ibEdit;
    /**
     * One flag per tab, set by setActiveTab so a tab's first fetch runs only once per activity
     * instance.
     */
    boolean[] activated = {false, false, false};
    /**
     * Request code used when startConversation sends a signed-out viewer to the login screen.
     */
    public static int LOGIN_REQUEST_CODE = 888;

    /**
     * The two values expected in the "loadwhat" extra.
     */
    public static int LOAD_USER = 1;
    public static int LOAD_AUTHOR = 2;

    /**
     * Set once in onCreate; nearly every method branches on it to pick the user or the author
     * model.
     */
    int loadWhat;
    Activity mActivity;
    /**
     * Follow state as currently shown on the button; set from the server by hasFollow and flipped
     * by changeFollowingStatus.
     */
    boolean hasFollow;
    /**
     * type and key name the follow recipient ("User" or "Author" plus its id) for both the
     * has-follow query and the follow or unfollow post.
     */
    String type;
    long key;
    /**
     * True only when the first has-follow answer said the viewer already follows, meaning the
     * server's total already counts the viewer; changeFollowingStatus uses it to pick the
     * displayed count.
     */
    boolean firstHasFollows = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        container = (SoftKeyboardHandledLinearLayout) findViewById(R.id.user_detail_new_container);
        container.setOnSoftKeyboardVisibilityChangeListener(this);
        app = (AksaramayaApp) getApplication();
        mActivity = this;
        // The launching intent must carry extras with "loadwhat" and the matching "user" or
        // "author" parcelable.
        loadWhat = getIntent().getExtras().getInt("loadwhat");
        if (loadWhat == LOAD_USER) {
            // The passed user is wrapped in a fresh Profile so that setContent and detailProfile
            // can read profile.getUser() before any server data arrives.
            profile = new Profile();
            user = getIntent().getExtras().getParcelable("user");
            profile.setUser(user);
            type = "User";
            key = user.getId();
        } else if (loadWhat == LOAD_AUTHOR) {
            autItem = new AuthorItem();
            aut = getIntent().getExtras().getParcelable("author");
            autItem.setAuthor(aut);
            type = "Author";
            key = aut.getId();
        }
        // initView must come first: it creates the userAbout fragment that setContent writes the
        // about text into.
        initView();
        setContent();

        if (loadWhat == LOAD_USER) {
            detailProfile();
            // The follow state is only queried for someone else's profile; for the viewer's own
            // id, initView has already hidden the follow button.
            if (user.getId() != app.getSharedPreferences().getInt("user_id", 0))
                hasFollow();
        } else {
            detailAuthor();
            hasFollow();
        }
    }

    void initView() {
        vInfo = findViewById(R.id.user_detail_new_vInfo);
        ivPhoto = (ImageView) findViewById(R.id.user_detail_new_ivAvatar);
        tvUsername = (MocoTextView) findViewById(R.id.user_detail_new_tvName);
        btnFollow = (MocoButton) findViewById(R.id.user_detail_new_btnFollow);
        vTabDivider = findViewById(R.id.user_detail_new_tab_divider);
        tvTitle = (MocoTextView) findViewById(R.id.user_detail_new_tvTitle);
        ibEdit = (ImageButton) findViewById(R.id.user_detail_new_ibEdit);
        ibMessage = (ImageButton) findViewById(R.id.user_detail_new_ibMessage);
        // Avatar taps go to onClick, which opens the edit screen only on the viewer's own profile.
        ivPhoto.setOnClickListener(this);

        if (loadWhat == LOAD_USER) {
            // Own profile: follow, divider and message controls are hidden and the edit button is
            // shown instead.
            if (user.getId() == app.getSharedPreferences().getInt("user_id", 0)) {
                btnFollow.setVisibility(View.GONE);
                vTabDivider.setVisibility(View.GONE);
                ibMessage.setVisibility(View.GONE);
                ibEdit.setVisibility(View.VISIBLE);
            }
        }

        tvFollowers = (MocoButton) findViewById(R.id.user_detail_new_tab_followers_tvValue);
        pager = (ViewPager) findViewById(R.id.user_detail_new_pager);

        fragments = new ArrayList<>();

        if (loadWhat == LOAD_USER) {
            tvTitle.setText(getResources().getString(R.string.user_profile));
            // User tabs in pager order: history, about, queue (wants).
            titles = new String[]{getResources().getString(R.string.history), getResources().getString(R.string.about), getResources().getString(R.string.queue)};
            readsBookFragment = new ShelfBookFragment();
            Bundle bReads = new Bundle();
            // The history shelf is created with LOAD_USER_HISTORY, which onLastItem routes back to
            // readsBookFragment for paging.
            bReads.putInt(ShelfBookFragment.PARAM_LOAD_WHAT, ShelfBookFragment.LOAD_USER_HISTORY);
            bReads.putLong("userId", this.user.getId());
            readsBookFragment.setArguments(bReads);

            userAbout = new UserAbout();
            Bundle bAbout = new Bundle();
            bAbout.putInt("loadwhat", UserAbout.LOAD_USER);
            bAbout.putParcelable("user", user);
            userAbout.setArguments(bAbout);

            shelfBookFragment = new ShelfBookFragment();
            Bundle bWant = new Bundle();
            bWant.putInt(ShelfBookFragment.PARAM_LOAD_WHAT, ShelfBookFragment.LOAD_USER_WANTS);
            bWant.putLong("userId", this.user.getId());
            shelfBookFragment.setArguments(bWant);

            fragments.add(readsBookFragment);
            fragments.add(userAbout);
            fragments.add(shelfBookFragment);
        } else {
            tvTitle.setText(getResources().getString(R.string.author_profile));
            ibMessage.setVisibility(View.GONE);
            // Author tabs in pager order: collection, about, comments.
            titles = new String[]{getResources().getString(R.string.collection), getResources().getString(R.string.about), getResources().getString(R.string.comment)};
            authorCollectionFragment = new ShelfBookFragment();
            Bundle bAuthorKoleksi = new Bundle();
            bAuthorKoleksi.putInt(ShelfBookFragment.PARAM_LOAD_WHAT, ShelfBookFragment.LOAD_AUTHOR_BOOK);
            bAuthorKoleksi.putLong("authorId", aut.getId());
            authorCollectionFragment.setArguments(bAuthorKoleksi);

            userAbout = new UserAbout();
            Bundle bAuthorAbout = new Bundle();
            bAuthorAbout.putInt("loadwhat", UserAbout.LOAD_AUTHOR);
            bAuthorAbout.putParcelable("author", aut);
            userAbout.setArguments(bAuthorAbout);

            commentFragment = new CommentFragment();
            Bundle bAuthorComment = new Bundle();
            bAuthorComment.putLong("key", aut.getId());
            bAuthorComment.putString("type", "Author");
            commentFragment.setArguments(bAuthorComment);

            fragments.add(authorCollectionFragment);
            fragments.add(userAbout);
            fragments.add(commentFragment);
        }

        // Both branches give titles exactly three entries, matching the three caption ids.
        for (int i = 0; i < tabCaptionIds.length; i++) {
            MocoTextView tvTemp = findViewById(tabCaptionIds[i]);
            tvTemp.setText(titles[i]);
        }

        pagerAdapter = new MocoPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // A limit of 2 with three pages keeps every fragment alive, so content loaded once by
        // setActiveTab stays in place when tabs change.
        pager.setOffscreenPageLimit(2);

        // The screen opens on the About tab; this first call also marks tab 1 as activated.
        setActiveTab(1);
    }

    /**
     * Greys out every indicator and caption, colours the selected one, then fetches that tab's
     * content the first time it is shown. currentActive must be 0, 1 or 2.
     */
    void setActiveTab(int currentActive) {
        for (int i = 0; i < activeIndicatorIds.length; i++) {
            findViewById(activeIndicatorIds[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < tabCaptionIds.length; i++) {
            MocoTextView tvTemp = findViewById(tabCaptionIds[i]);
            tvTemp.setTextColor(getResources().getColor(R.color.deactive));
        }

        findViewById(activeIndicatorIds[currentActive]).setBackgroundColor(getResources().getColor(R.color.base_color));
        MocoTextView selectedTab = findViewById(tabCaptionIds[currentActive]);
        selectedTab.setTextColor(getResources().getColor(R.color.base_color));

        // each tab loads its content only the first time it is shown
        switch (currentActive) {
            case 0:
                if (!activated[currentActive]) {
                    if (loadWhat == LOAD_USER)
                        readsBookFragment.getBooks();
                    else
                        authorCollectionFragment.getBooks();
                }
                break;
            // About fetches nothing itself, since its text comes from setContent; on its first
            // activation this moves the pager to page 1, which is how the initial call from
            // initView shows the About page.
            case 1:
                if (!activated[currentActive]) {
                    pager.setCurrentItem(1);
                }
                break;
            case 2:
                if (!activated[currentActive]) {
                    if (loadWhat == LOAD_USER)
                        shelfBookFragment.getBooks();
                    else
                        commentFragment.getComments();
                }
                break;
        }
        // Marked after the switch, so a later call for the same tab only recolours it.
        activated[currentActive] = true;
    }

    /**
     * Fills the header and about text from whichever model is current; it runs once with parcel
     * data from onCreate and again after each detail response.
     */
    void setContent() {
        String ava = "";
        String name = "";
        int sFollower = 0;
        if (loadWhat == LOAD_USER) {
            ava = user.getAvatar();
            name = user.getName();

            // sFollower stays 0 while no statistic is present, for example before detailProfile's
            // response arrives.
            if (profile.getStatistic() != null) {
                sFollower = profile.getStatistic().getTotalFollowers();
            }

            if (profile != null && profile.getUser() != null) {
                userAbout.setAbout(profile.getUser().getAbout());
            }
        } else {
            // Re-read from autItem because detailAuthor replaces autItem with the parsed response.
            aut = autItem.getAuthor();
            if (aut != null) {
                ava = aut.getAvatar();
                name = aut.getName();
            }

            if (autItem.getuFollowing() != null) {
                sFollower = autItem.getuFollowing().getTotalFollowers();
            }

            if (autItem != null && autItem.getAuthor() != null) {
                userAbout.setAbout(autItem.getAuthor().getAbout());
            }
        }

        app.log(this, ava);
        // A null or empty avatar URL leaves the current image in place.
        if (ava != null && ava.length() > 0)
            app.getUniversalImageLoader().displayImage(ava, ivPhoto,
                    app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());

        tvUsername.setText(name);
        // The header uses the fixed word "Follower", while changeFollowingStatus writes the
        // followers string resource.
        tvFollowers.setText(sFollower + " " + "Follower");
    }

    public void back(View v) {
        finish();
    }

    public void message(View v) {
        finish();
    }

    /**
     * Fetches the full profile. On success it replaces profile (and user, when one is parsed),
     * passes the badge name to the About tab and redraws the header.
     */
    void detailProfile() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject oMeta = response.getJSONObject(API.RESPONSE.META);
                    if (oMeta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject oData = response.getJSONObject(API.RESPONSE.DATA);
                        // profile is replaced wholesale, so later reads in changeFollowingStatus
                        // and follow see the server's userFollowing and statistic.
                        profile = Profile.parse(oData);
                        if (profile.getUser() != null) {
                            user = profile.getUser();
                        }
                        userAbout.setBadges(profile.getBadge().getName());
                        setContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout retries while the screen is open; once it is finishing the retries end.
                if (error instanceof TimeoutError) {
                    if (!isFinishing())
                        detailProfile();
                } else
                    app.longToast("Problem loading user detail, " + app.getVolleyError(error));
            }
        };
        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl() +
                        API.USER_DETAIL_GET + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&user_id=" + profile.getUser().getId() + getResources().getString(R.string.language),
                null, listener, errorListener);
        // Shares the "author-detail" tag with the request built in detailAuthor.
        request.setTag("author-detail");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Flips hasFollow and redraws the count from the server total, not a running tally. Already
     * following with a total of 10: unfollow shows 9, re-follow shows 10. Not following with 10:
     * follow shows 11, unfollow shows 10. Repeated toggles therefore never drift.
     */
    void changeFollowingStatus() {
        int sFollower;
        if (loadWhat == LOAD_USER) {
            // A user's count comes from userFollowing, whereas setContent reads it from the
            // statistic.
            sFollower = profile.getUserFollowing().getTotalFollowers();
        } else {
            app.log(this, "aut item" + (autItem == null ? "null" : "not null"));
            app.log(this, "stat" + (autItem.getuFollowing() != null ? "not null" : "null"));
            sFollower = autItem.getuFollowing().getTotalFollowers();
        }
        // Toggled before the branches, so they render the new state.
        hasFollow = !hasFollow;
        if (firstHasFollows) {
            if (hasFollow) {
                tvFollowers.setText((sFollower) + " " + getResources().getString(R.string.followers));
                btnFollow.setText(getResources().getString(R.string.following));
            } else {
                tvFollowers.setText((sFollower - 1) + " " + getResources().getString(R.string.followers));
                btnFollow.setText("+ " + getResources().getString(R.string.follow));
            }
        } else {
            if (hasFollow) {
                tvFollowers.setText((sFollower + 1) + " " + getResources().getString(R.string.followers));
                btnFollow.setText(getResources().getString(R.string.following));
            } else {
                tvFollowers.setText((sFollower) + " " + getResources().getString(R.string.followers));
                btnFollow.setText("+ " + getResources().getString(R.string.follow));
            }
        }
    }

    public void follow(View v) {
        // Follow only proceeds once the followed user's or author's following statistics exist.
        if (loadWhat == LOAD_AUTHOR ? autItem.getuFollowing() != null : profile != null && profile.getUserFollowing() != null) {
            String url = "";
            // The endpoint is chosen from the state before the optimistic toggle below.
            if (hasFollow) {
                url = app.getBaseUrl() + API.USER_FOLLOWING_UNFOLLOW_POST;
            } else {
                url = app.getBaseUrl() + API.USER_FOLLOWING_FOLLOW_POST;
            }

            // Updates the UI before the request is sent; both callbacks below call this again to
            // undo it on failure.
            changeFollowingStatus();

            JSONObject json = new JSONObject();
            try {
                // Takes the token from shared preferences, whereas the detail requests use
                // app.getToken().
                json.put("access_token", app.getSharedPreferences().getString("access_token", ""));
                json.put("recipient_type", type);
                json.put("recipient_key", key);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    app.log(this, response.toString());
                    ResponseParser model = new ResponseParser(mActivity, response);

                    // A successful check keeps the optimistic state; any other answer toggles it
                    // back.
                    if (model.check()) {
                        pager.getCurrentItem();
                    } else {
                        changeFollowingStatus();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.log(this, error.toString());
                    // A network error likewise undoes the optimistic toggle and shows the Volley
                    // message.
                    changeFollowingStatus();
                    app.longToast(app.getVolleyError(error));
                }
            };

            Request<JSONObject> request = new JsonObjectRequest(url, json, listener, errorListener);
            app.log(this, request.getUrl());
            app.log(this, json.toString());
            app.getRequestQueue().add(request);
        }
    }

    /**
     * Asks whether the viewer follows this recipient. The button stays disabled and unclickable
     * until a successful answer re-enables it; a failed check or a network error leaves it
     * disabled.
     */
    void hasFollow() {
        btnFollow.setEnabled(false);
        btnFollow.setClickable(false);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser model = new ResponseParser(mActivity, response);

                if (model.check()) {
                    btnFollow.setEnabled(true);
                    try {
                        // The answer is a boolean under "data"; a missing or non-boolean value
                        // throws, and hasFollow keeps its previous value.
                        hasFollow = response.getBoolean("data");
                        if (hasFollow) {
                            btnFollow.setEnabled(true);
                            btnFollow.setClickable(true);
                            btnFollow.setText(getResources().getString(R.string.following));
                            // firstHasFollows is only ever set to true, and only here.
                            firstHasFollows = true;
                        } else {
                            btnFollow.setEnabled(true);
                            btnFollow.setClickable(true);
                            btnFollow.setText("+ " + getResources().getString(R.string.follow));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() +
                API.USER_FOLLOWING_HAS_FOLLOW_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "")+"&recipient_key="+key+"&recipient_type="+type, null, listener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }


    @Override
    public void openShelfBookListener(BookItem item, int whereFrom) {
        // Reports an analytics event named after the chosen book before opening its detail screen.
        app.reportEvent("People", "Choose Book", item.getBook().getTitle(), 0l);
        Intent i = new Intent(mActivity, BookDetail.class);
        i.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, whereFrom);
        i.putExtra("bookId", item.getBook().getId());
        i.putExtra("extension", item.getBook().getExtension());
        startActivity(i);
    }

    @Override
    public void onLastItem(int loadWhat) {
        if (loadWhat == ShelfBookFragment.LOAD_USER_READS) {
            readsBookFragment.loadMore();
        } else if (loadWhat == ShelfBookFragment.LOAD_USER_WANTS) {
            shelfBookFragment.loadMore();
        } else if (loadWhat == ShelfBookFragment.LOAD_AUTHOR_BOOK) {
            authorCollectionFragment.loadMore();
        } else if (loadWhat == ShelfBookFragment.LOAD_USER_HISTORY) {
            readsBookFragment.loadMore();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes and tab-button clicks both end here, so tab styling and first-time loading stay
        // in one place.
        setActiveTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Users open the friends screen by user id; authors open the follower list, with the author id
     * passed as an int key.
     */
    public void showFriends(View v) {
        if (loadWhat == LOAD_USER) {
            Intent i = new Intent(this, UserFriendAct.class);
            i.putExtra("userid", user.getId());
            startActivity(i);
        } else if (loadWhat == LOAD_AUTHOR) {
            Intent i = new Intent(this, UserFollowingActivity.class);
            Bundle b = new Bundle();
            b.putInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT, UserFollowingFragment.LOAD_AUTHOR_FOLLOWER);
            b.putInt(UserFollowingFragment.BUNDLE_PARAM_KEY, (int) aut.getId());
            i.putExtras(b);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.reportScreen("People.Main");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDoneLoadingUser(int total, int for_what) {
        // Only follower totals change the label, and they show as a bare number without the
        // "Follower" text.
        if (for_what == UserFollowingFragment.LOAD_USER_FOLLOWER) {
            tvFollowers.setText(String.valueOf(total));
        }
    }

    /**
     * Layout click handlers that map a view to a pager page index.
     */
    public void showWants(View v) {
        pager.setCurrentItem(0);
    }

    public void showReads(View v) {
        pager.setCurrentItem(1);
    }

    public void showFollowers(View v) {
        pager.setCurrentItem(2);
    }

    public void showFollowings(View v) {
        pager.setCurrentItem(3);
    }

    @Override
    public void onDoneLoadingShelfBook(int total) {
    }

    @Override
    public void onDoneLoadingComments(int total) {
    }

    public void showNotification(View v) {
        startActivity(new Intent(this, NotificationActivity.class));
    }

    public void startConversation(View v) {
        // A signed-out viewer is sent to login under LOGIN_REQUEST_CODE instead of the messaging
        // screen.
        if (app.isLoggedIn()) {
            app.reportEvent("People", "Message", user.getName(), 0l);
            Intent i = new Intent(this, MessagingActivity.class);
            i.putExtra("user", user);
            startActivity(i);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
        }
    }


    /**
     * Tab-header click handlers; page 0, 1 and 2 follow the tab order built in initView.
     */
    public void showCollections(View v) {
        pager.setCurrentItem(0);
    }

    public void showAbout(View v) {
        pager.setCurrentItem(1);
    }

    public void showWantList(View v) {
        pager.setCurrentItem(2);
    }

    public void showEditProfilePage(View v) {
        startActivityForResult(new Intent(this, EditProfileActivity.class), REQUEST_EDIT_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from edit profile triggers a reload of the profile data.
        if (requestCode == REQUEST_EDIT_PROFILE) {
            if (resultCode == RESULT_OK) {
                // reload data
                detailProfile();
            }
        }
    }

    /**
     * Author counterpart of detailProfile: it replaces autItem on success, sets a fixed "Author"
     * badge and redraws. A timeout retries until the screen is finishing.
     */
    void detailAuthor() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject oMeta = response.getJSONObject(API.RESPONSE.META);
                    if (oMeta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject oData = response.getJSONObject(API.RESPONSE.DATA);
                        // setContent then refreshes aut from this new autItem.
                        autItem = AuthorItem.parse(oData);
                        app.log(this, "ava " + autItem.getAuthor().getAvatar());
                        userAbout.setBadges("Author");
                        setContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same retry on timeout as detailProfile, ending once the screen is finishing.
                if (error instanceof TimeoutError) {
                    if (!isFinishing())
                        detailAuthor();
                } else
                    app.longToast("Problem loading author detail, " + app.getVolleyError(error));
            }
        };
        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl() +
                        API.AUTHOR_DETAIL_GET + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&author_id=" + autItem.getAuthor().getId(),
                null, listener, errorListener);
        request.setTag("author-detail");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }

    @Override
    public void onScrollDownFromShelf() {
        // A downward scroll in a shelf tab brings the header back, and an upward scroll hides it
        // to give the list more room.
        if (vInfo.getVisibility() != View.VISIBLE) {
            vInfo.setVisibility(View.VISIBLE);
        }
        if (vInfo.getVisibility() != View.VISIBLE)
            vInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollUpFromShelf() {
        if (vInfo.getVisibility() != View.GONE) {
            vInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollDownFromAbout() {
        // The About tab follows the same show-on-down, hide-on-up pattern as the shelf and comment
        // tabs.
        vInfo.setVisibility(View.VISIBLE);
        if (vInfo.getVisibility() != View.VISIBLE)
            app.log(this, "scroll down about");
    }

    @Override
    public void onScrollUpFromAbout() {
        app.log(this, "scroll from about");
        if (vInfo.getVisibility() != View.GONE) {
            vInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollDownComment() {
        if (vInfo.getVisibility() != View.VISIBLE) {
            vInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollUpComment() {
        if (vInfo.getVisibility() != View.GONE) {
            vInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClose() {
        // Closing from a child fragment sends the app to its landing page.
        app.showLandingPage(mActivity);
    }

    @Override
    public void onSoftKeyboardShow() {
        // The header is hidden while the keyboard is up, for example while writing a comment;
        // hiding the keyboard does not restore it, and a downward scroll does.
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onSoftKeyboardHide() {

    }

    @Override
    public void onClick(View v) {
        // The same own-profile check as initView, so only the viewer's own avatar opens edit
        // profile.
        if (loadWhat == LOAD_USER && user.getId() == app.getSharedPreferences().getInt("user_id", 0)) {
            showEditProfilePage(null);
        }
    }
}
