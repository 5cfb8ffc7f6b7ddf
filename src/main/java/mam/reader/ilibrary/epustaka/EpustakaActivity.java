/*
 * Shows one library's detail screen: a header with logo, name, follower count and follow button,
 * above a three-page pager of collection, about and comment fragments. The library comes either as
 * a parcelable extra or, when opened from a VIEW link, only as an id parsed from the link path,
 * and detailEpustaka then fetches the full record and setContent fills the header. The first time
 * each tab is shown it triggers its fragment's load. Follow changes are applied to the screen
 * before the server answers and undone if the request fails. The fragments call back into this
 * activity to page results, report membership and hide or show the info panel while scrolling.
 */
package mam.reader.ilibrary.epustaka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentFragment;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.service.CheckAccountValidityService;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SoftKeyboardHandledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its three pager fragments, the pager itself, the soft-keyboard layout
 * and several dialogs, so most of its public methods are callbacks driven from those objects, not
 * from its own code.
 */
public class EpustakaActivity extends FragmentActivity
        implements BookAdapter.BookAdapterListener, ViewPager.OnPageChangeListener, UserFollowingFragment.UserFollowingFragmentListener,
        CommentFragment.CommentFragmentListener, EpustakaCollection.EpustakaCollectionListener, AlertDialogFragment.AlertDialogFragmentListener, View.OnTouchListener, EpustakaAbout.EpustakaAboutListener, SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener, WifiDetectDialog.WifiDetectDialogListener, WifiBroadcastReceiver.WifiReceiverListener {
    /**
     * Not read in this class; onActivityResult matches the category result against BookFragment's
     * constant instead.
     */
    public static int REQUEST_CHOOSE_CATEGORY = 2;
    /**
     * Request code used only when openBookDetail sends a signed-out user to login; loginFirst and
     * follow use AksaramayaApp.LOGIN_REQUEST_CODE.
     */
    public static int LOGIN_REQUEST_CODE = 888;
    /**
     * Current library record; it is replaced whenever a detail response parses successfully, and
     * its library id keys every request this screen sends.
     */
    ELibrary eLibrary;

    ImageView ivCover;
    MocoTextView tvTitle;
    MocoButton tvTotalFollowers, btnFollow;
    ViewPager mPager;
    ImageButton btnShare;
    /**
     * One flag per pager page, in page order 0 collections, 1 about, 2 comments; setActiveTab sets
     * a flag after the page's first activation so each first-view load runs at most once per
     * activity instance.
     */
    boolean[] activated = new boolean[]{false, false, false};
    /**
     * Indexed by pager position, so the order must match the fragment order built in initView.
     */
    int[] activeIndicatorIds = new int[]{
            R.id.epustaka_detail_tab_collection_active_indicator,
            R.id.epustaka_detail_tab_about_active_indicator,
            R.id.epustaka_detail_tab_review_active_indicator
    };
    int[] tabCaptionIds = new int[]{
            R.id.epustaka_detail_tab_collection_tvCaption,
            R.id.epustaka_detail_tab_about_tvCaption,
            R.id.epustaka_detail_tab_review_tvCaption
    };
    /**
     * hasFollow mirrors the server's follow state, flipped early by changeFollowingStatus;
     * isMember and isExpired are cached from the about fragment's callbacks and forwarded to book
     * detail and search.
     */
    boolean hasFollow, isMember, isExpired;
    Activity mContext;
    AksaramayaApp app;
    private EpustakaCollection collections;
    private EpustakaAbout aboutFragment;
    private CommentFragment commentFragment;

    View toolbar, panelTabs, vInfo;
    SoftKeyboardHandledLinearLayout container;
    /**
     * Pixel heights filled by getDimensions: screenHeight at once, the three view heights after
     * their first layout pass, so they read 0 until then.
     */
    int toolbarHeight, panelButtonHeight, tabHeight, screenHeight, mPagerHeight;
    /**
     * Vertical touch positions of the last down and up events, compared in onTouch to measure a
     * swipe.
     */
    float yStart, yEnd;

    @Override
    public void onAlertDialogAction(int id) {

    }

    @Override
    public void onClose() {
        // Leaving this screen through this dialog callback always goes to the landing page, even
        // when the activity was started from inside the app.
        app.showLandingPage(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.epustaka_detail);
        container = (SoftKeyboardHandledLinearLayout) findViewById(R.id.epustaka_detail_container);
        container.setOnSoftKeyboardVisibilityChangeListener(this);

        app = (AksaramayaApp) getApplication();
        mContext = this;
        // A VIEW intent carries no parcelable, so only the library id is known here and the header
        // stays unbuilt until the detail request answers.
        if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            eLibrary = new ELibrary();
            //EPUSTAKA
            Library library = new Library();
            List<String> params = getIntent().getData().getPathSegments();
            int epustakaId = 0;
            // Takes the first path segment made only of digits as the library id; if no segment
            // qualifies the id stays 0 and the detail request is sent with library_id=0.
            for(String param : params){

                if(TextUtils.isDigitsOnly(param)){
                    epustakaId = Integer.parseInt(param);
                    break;
                }
            }
            library.setId(epustakaId);
            eLibrary.setLibrary(library);
            detailEpustaka();

        } else {
            // The non-VIEW path requires an "elibrary" extra; the detail request is still sent so
            // the header is refreshed with server data.
            this.eLibrary = getIntent().getExtras().getParcelable("elibrary");
            detailEpustaka();
        }

        // For the parcelable path the views are built now from the passed record; detailEpustaka's
        // response then arrives later on the main thread and calls setContent again over the
        // already built views.
        if (getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            initView();
            setContent();
            setActiveTab(1);
            if (app.isLoggedIn()) {
                hasFollow();
            }
        }

        // Starts the account check on every creation, whichever way the screen was opened.
        checkAccountValidityService();
    }
    private void checkAccountValidityService(){
        Intent intent = new Intent(this, CheckAccountValidityService.class);
        startService(intent);
    }

    void getDimensions(){
        // Screen height is read synchronously, while view heights are 0 before layout, so each is
        // captured by a global layout listener that removes itself after its first call.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        ViewTreeObserver toolbarVTO = toolbar.getViewTreeObserver();
        toolbarVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                // removeOnGlobalLayoutListener exists from API 16; older devices use the earlier,
                // deprecated name for the same removal.
                if(Build.VERSION.SDK_INT >= 16){
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        ViewTreeObserver tabVTO = panelTabs.getViewTreeObserver();
        tabVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tabHeight = panelTabs.getHeight();
                if(Build.VERSION.SDK_INT >= 16){
                    panelTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelTabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        ViewTreeObserver pagerVTO = mPager.getViewTreeObserver();
        pagerVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                mPagerHeight = mPager.getHeight();
                if(Build.VERSION.SDK_INT >= 16){
                    mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    /**
     * Must run before setContent or setActiveTab, which use tvTitle, aboutFragment, collections
     * and the tab views it sets up; getDimensions is called after the views it measures are found.
     */
    void initView() {
        toolbar = findViewById(R.id.epustaka_detail_toolbar);
        vInfo = findViewById(R.id.epustaka_detail_vInfo);
        ivCover = (ImageView) findViewById(R.id.epustaka_detail_ivCover);
        tvTitle = (MocoTextView) findViewById(R.id.epustaka_detail_tvTitle);
        tvTotalFollowers = (MocoButton) findViewById(R.id.epustaka_detail_tab_followers_tvValue);
        btnFollow = (MocoButton) findViewById(R.id.epustaka_detail_btnFollow);
        mPager = (ViewPager) findViewById(R.id.epustaka_detail_pager);
        panelTabs = findViewById(R.id.epustaka_detail_tabs);
        btnShare = (ImageButton) findViewById(R.id.epustaka_detail_btnShare);

        // Share visibility is decided once here from reachability at build time and is not updated
        // on later network changes.
        if(app.isConnReachable()){
            btnShare.setVisibility(View.VISIBLE);
        } else {
            btnShare.setVisibility(View.GONE);
        }

        getDimensions();

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        collections = new EpustakaCollection();
        Bundle collectionData = new Bundle();
        // The collection and about fragments receive the library as it is at build time; a later
        // detail response replaces eLibrary here but not in their arguments, except the config
        // pushed by setContent.
        collectionData.putParcelable("elibrary", eLibrary);
        collections.setArguments(collectionData);
        fragments.add(collections);

        app.log(this, "Sent About");
        aboutFragment = new EpustakaAbout();
        Bundle aboutData = new Bundle();
        aboutData.putParcelable("elibrary", eLibrary);
        aboutFragment.setArguments(aboutData);
        fragments.add(aboutFragment);

        commentFragment = new CommentFragment();
        Bundle data = new Bundle();
        data.putString("type", "Library");
        data.putLong("key", eLibrary.getLibrary().getId());
        // With autoLoad false the comment fragment waits until setActiveTab first activates page 2
        // and calls getComments.
        data.putBoolean("autoLoad", false);
        commentFragment.setArguments(data);
        fragments.add(commentFragment);

        String[] titles = {"Collections", "About", "Comments"};

        MocoPagerAdapter pagerAdapter = new MocoPagerAdapter(getSupportFragmentManager(), fragments, titles);
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(this);
        // A limit of 2 around any page covers all three pages, so no fragment is destroyed while
        // swiping between tabs.
        mPager.setOffscreenPageLimit(2);
    }

    void setContent(){

        // A VIEW start sets up the views once, on the first detail response, logo or not.
        if (tvTitle == null) {
            initView();
            setActiveTab(1);
            if (app.isLoggedIn()) {
                hasFollow();
            }
        }
        // The logo is only loaded when the URL is non-empty; otherwise ivCover keeps whatever the
        // layout shows.
        if (eLibrary.getLibrary().getLogo() != null && eLibrary.getLibrary().getLogo().length() > 0) {

            if(eLibrary.getLibrary().getCategoryName() != null){
                // The "Tokoh" category, matched case-insensitively, gets the circular display
                // option with the background cleared; any other or missing category gets the
                // simple option.
                if(eLibrary.getLibrary().getCategoryName().equalsIgnoreCase("Tokoh")){
                    app.log(this, "Categori Name : " + eLibrary.getLibrary().getCategoryName());
                    app.log(this, "Categori Name : " + eLibrary.getLibrary().getName());

                    ivCover.setBackgroundResource(0);
                    app.getUniversalImageLoader()
                            .displayImage(eLibrary.getLibrary().getLogo(), ivCover, app.getCircleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
                    app.log(this, "Circle...");
                } else {
                    app.getUniversalImageLoader()
                            .displayImage(eLibrary.getLibrary().getLogo(), ivCover, app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
                    app.log(this, "Simple...");
                }

            } else {
                app.getUniversalImageLoader().displayImage(eLibrary.getLibrary().getLogo(), ivCover, app.getSimpleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
            }
        }
        tvTitle.setText(eLibrary.getLibrary().getName());

        // Follower text is only written when statistics are present, so a record without them
        // leaves the previous text in place.
        if (eLibrary.getStatistic() != null) {
            tvTotalFollowers.setText(String.valueOf(eLibrary.getStatistic().getTotalFollowers()) + " " + getResources().getString(R.string.followers));
        }
        if (eLibrary.getConfig() != null) {
            aboutFragment.setConfig(eLibrary.getConfig());
        }
    }

    /**
     * Highlights tab n and dims the others, then runs that tab's first-view action once: page 0
     * loads books, page 1 moves the pager, page 2 loads comments.
     */
    void setActiveTab(int n) {
        // Deactivate all tabs
        for (int i = 0; i < activeIndicatorIds.length; i++) {
            findViewById(activeIndicatorIds[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }
        for (int i = 0; i < tabCaptionIds.length; i++) {
            ((MocoTextView) findViewById(tabCaptionIds[i])).setTextColor(getResources().getColor(R.color.deactive));
        }

        findViewById(activeIndicatorIds[n]).setBackgroundColor(getResources().getColor(R.color.base_color));
        ((MocoTextView) findViewById(tabCaptionIds[n])).setTextColor(getResources().getColor(R.color.base_color));

        // Only indexes 0 to 2 are expected; a larger n fails on the array lookups above before
        // reaching this switch.
        switch (n) {
            case 0:
                if (!activated[n]) {
                    collections.loadBooks();
                }
                break;
            case 1:
                if (!activated[n]) {
                    // Moving the pager can fire onPageSelected, which calls back into this method;
                    // activated[1] is set only after the switch returns.
                    mPager.setCurrentItem(1);
                }
                break;
            case 2:
                if (!activated[n]) {
                    commentFragment.getComments();
                }
                break;
        }

        activated[n] = true;
    }

    /**
     * Builds a GET with the stored access token (empty when none), client id and library id, then
     * appends the language resource string as given.
     */
    void detailEpustaka() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                try {
                    // Only a meta code equal to API.RESPONSE.SUCCESS updates the screen; other
                    // codes are dropped without a message and JSON errors are only printed.
                    if (response.getJSONObject("meta").getInt("code") == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject("data");
                        eLibrary = ELibrary.Parse(data);
                        app.log(this, "ELIBRARY " + eLibrary.getLibrary().getName());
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
                // A timeout re-sends the whole request by calling this method again, with no retry
                // count; any other error is ignored.
                if(error instanceof TimeoutError){
                    detailEpustaka();
                }
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl() + API.LIBRARIES_DETAIL
                        + "?access_token=" + app.getSharedPreferences().getString("access_token", "")
                        + "&client_id=" + API.ANDROID_CLIENT_ID
                        + "&library_id=" + eLibrary.getLibrary().getId()
                        + getResources().getString(R.string.language),
                null, responseListener, errorListener
        );

        app.getRequestQueue().add(request);
    }

    public void back(View v) {
        // A VIEW start has no in-app screen beneath it to return to, so back goes home; otherwise
        // the activity just finishes.
        if(getIntent().getAction()!= null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            app.goHome(this);
        } else {
            finish();
        }
    }

    @Override
    public void onLastItem(int pageNo) {
        // Paging callback: reaching the last listed book asks the collection fragment for the next
        // page; pageNo is not used.
        collections.loadMore();
    }

    public void showCollections(View v) {
        mPager.setCurrentItem(0);
    }

    public void showAbout(View v) {
        mPager.setCurrentItem(1);
    }

    public void showFollowers(View v) {
        // Followers of a library are only shown to signed-in users, keyed by this library's id.
        if (app.isLoggedIn()) {
            Intent intent = new Intent(this, UserFollowingActivity.class);
            intent.putExtra(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT,
                    UserFollowingFragment.LOAD_EPUSTAKA_FOLLOWER);
            intent.putExtra(UserFollowingFragment.BUNDLE_PARAM_KEY, eLibrary.getLibrary().getId());
            startActivity(intent);
        } else {
            loginFirst();
        }
    }

    public void showReviews(View v) {
        mPager.setCurrentItem(2);
    }

    /**
     * Flips the local follow state and shows the count plus one while following. The base count is
     * the cached statistic, not refetched; without one, as in setContent, the count is left as is.
     */
    void changeFollowingStatus() {
        this.hasFollow = !hasFollow;
        // Example: a cached total of 41 shows "42 Followers" after following and "41" plus the
        // localized label after unfollowing.
        if (hasFollow) {
            if (eLibrary.getStatistic() != null)
                tvTotalFollowers.setText(eLibrary.getStatistic().getTotalFollowers() + 1 + " Followers");
            btnFollow.setText("Following");
        } else {
            if (eLibrary.getStatistic() != null)
                tvTotalFollowers.setText(eLibrary.getStatistic().getTotalFollowers() + " " + getResources().getString(R.string.followers));
            btnFollow.setText("+ " + getResources().getString(R.string.follow));
        }
    }

    void loginFirst(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
    }

    /**
     * Signed-in users toggle the follow; others are sent to login with the app-level request code.
     */
    public void follow(View v) {
        if(app.isLoggedIn()){
            String endpoint;
            // The endpoint is chosen from the state before the flip: following now means send
            // unfollow.
            if (hasFollow) {
                endpoint = app.getBaseUrl() + API.USER_FOLLOWING_UNFOLLOW_POST;
            } else {
                endpoint = app.getBaseUrl() + API.USER_FOLLOWING_FOLLOW_POST;
            }

            // The screen is updated before the request is sent; both failure paths below call
            // changeFollowingStatus again to restore the previous state.
            changeFollowingStatus();

            JSONObject params = new JSONObject();
            try {
                params.put("access_token", app.getSharedPreferences().getString("access_token", ""));
                params.put("recipient_type", "Library");
                params.put("recipient_key", eLibrary.getLibrary().getId());
                params.put("language", getString(R.string.language_param));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    ResponseParser parser = new ResponseParser(mContext, response);
                    // A response the parser rejects undoes the early flip, so the button and count
                    // go back to what they showed before the tap.
                    if (!parser.check()) {
                        changeFollowingStatus();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures also undo the flip and show the Volley error as a long
                    // toast.
                    changeFollowingStatus();
                    app.longToast(app.getVolleyError(error));
                }
            };

            Request<JSONObject> request = new JsonObjectRequest(
                    endpoint,
                    params,
                    responseListener,
                    errorListener
            );
            app.getRequestQueue().add(request);
            app.log(this, request.getUrl());
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
        }

    }

    /**
     * Asks the server whether the signed-in user follows this library and sets both the flag and
     * the button text from the boolean in "data".
     */
    void hasFollow() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(mContext, response);
                if (parser.check()) {
                    try {
                        hasFollow = response.getBoolean("data");
                        if (hasFollow) btnFollow.setText(getResources().getString(R.string.following));
                        else btnFollow.setText("+ " + getResources().getString(R.string.follow));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts re-send the check by recursion with no limit; other errors are shown as
                // a long toast and leave hasFollow unchanged.
                if(error instanceof TimeoutError){
                    hasFollow();
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(
                app.getBaseUrl()
                        + API.USER_FOLLOWING_HAS_FOLLOW_GET
                        + "?access_token=" + app.getSharedPreferences().getString("access_token", "")
                        + "&recipient_key=" + eLibrary.getLibrary().getId()
                        + "&recipient_type=Library"
                        + getString(R.string.language),
                null, responseListener, errorListener
        );
        app.getRequestQueue().add(request);
    }

    @Override
    public void onPageSelected(int position) {
        // Each page change runs setActiveTab, which triggers the page's first load when it is
        // viewed for the first time.
        setActiveTab(position);
    }

    @Override
    public void onPageScrolled(int pos, float offset, int scrolledOffset) {
    }

    @Override
    public void onPageScrollStateChanged(int i){
    }

    @Override
    public void onDoneLoadingUser(int size, int type) {
        // Replaces the follower label with the bare count reported by the following fragment,
        // without the "followers" text.
        tvTotalFollowers.setText(String.valueOf(size));
    }

    @Override
    public void onDoneLoadingComments(int i){
    }

    @Override
    public void onDoneLoadingEpustaka(int n) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Category choice uses BookFragment's request code; category_id defaults to 0 when the
        // result lacks it.
        if (requestCode == BookFragment.REQUEST_CHOOSE_CATEGORY) {
            if (resultCode== RESULT_OK){
                int categoryId = data.getIntExtra("category_id", 0);
                collections.loadBooksByCategory(categoryId);
            }
        }

        // The book screen's result code is passed up to whoever opened this activity, and a
        // successful return makes the about fragment check membership again.
        if(requestCode == LandingPageActivity.REQUEST_OPEN_BOOK){
            setResult(resultCode);

            if(resultCode == RESULT_OK) {
                aboutFragment.isMember();
            }
        }
    }
    void openBookDetail(BookItem book, boolean isFromSearch, int fromWhere){

        Intent intent;
        if(app.isLoggedIn()){
            // Extensions ending in "mp4" open the video screen and everything else the book
            // screen; both receive the same extras, including the cached isMember and isExpired.
            if (book.getBook().getExtension().endsWith("mp4")) {
                intent = new Intent(mContext, VideoDetail.class);
            } else {
                intent = new Intent(mContext, BookDetail.class);
            }
            intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isFromSearch);
            intent.putExtra(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, true);
            intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, fromWhere);
            intent.putExtra("bookId", book.getBook().getId());
            intent.putExtra("extension", book.getBook().getExtension());
            intent.putExtra("elibrary", eLibrary);
            intent.putExtra("library_id", eLibrary.getLibrary().getId());
            intent.putExtra("isMember", isMember);
            app.log(this, "EXPIRED " + isExpired);
            intent.putExtra("isExpired", isExpired);

            startActivityForResult(intent, LandingPageActivity.REQUEST_OPEN_BOOK);
        } else {
            // Signed-out users go to login instead, using this class's own request code.
            intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }



    }

    @Override
    public void onOpenEpustakaCollection(BookItem book) {
        openBookDetail(book, false, BookDetail.FROM_LIBRARY_PAGE);
    }

    public void share(View v) {
        // Shares the library's profile URL with its name as text.
        app.shareLinkOrText(mContext, eLibrary.getLibrary().getUrlProfile(), eLibrary.getLibrary().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the same screen name on every resume, whichever tab is showing.
        app.reportScreen("Library.AboutMe");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records where a touch starts and ends; it returns false, so the touch still reaches the
        // view underneath.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN :
                app.log(this, "DOWN");
                yStart = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                app.log(this, "CANCEL");
                break;
            case MotionEvent.ACTION_SCROLL:
                app.log(this, "SCROLL");
                break;
            case MotionEvent.ACTION_UP :
                app.log(this, "UP");
                yEnd = event.getY();
                // Example: a finger down at y 500 and up at 400 is a 100 px upward swipe, over the
                // 80 px threshold, so the pager is resized; a 60 px swipe changes nothing.
                if(yEnd < yStart){

                    if((yStart - yEnd) > 80.0f){
                        // The new height is the screen minus toolbar, panel button and tab
                        // heights; e.g. 1920 - 168 - 0 - 144 gives a 1608 px pager.
                        mPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - toolbarHeight - panelButtonHeight - tabHeight));
                    }
                } else if(yEnd > yStart) {
                    if((yEnd - yStart) > 80.0f) {
                    }
                }
                break;
        }

        return false;
    }

    public void showSynopsis(View v) {
        Intent i = new Intent(this, EpustakaDescriptionActivity.class);
        i.putExtra("library", eLibrary.getLibrary());
        startActivity(i);
    }

    @Override
    public void setIsMember(boolean isMember) {
        // Set by the about fragment; read only when a book detail or search screen is opened.
        this.isMember = isMember;
    }

    @Override
    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    @Override
    public void onScrollDownComment() {
        // The three fragments' scroll callbacks all follow one rule: scrolling down shows the info
        // panel and scrolling up hides it.
        vInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollUpComment() {
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDownEpustaka() {
        vInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollUpEpustaka() {
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDownAbout() {
        vInfo.setVisibility(View.VISIBLE);
        app.log(this, "scroll down");
    }

    @Override
    public void onScrollUpAbout() {
        app.log(this, "scroll up");
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onSoftKeyboardHide() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Shows a short toast naming the hardware keyboard state; other configuration changes only
        // reach the superclass.
        if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
            app.shortToast("keyboard no");
        } else if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES){
            app.shortToast("keyboard yes");
        }
    }

    @Override
    public void onSoftKeyboardShow() {
        // The info panel is hidden while the soft keyboard is up; hiding the keyboard does not
        // bring it back, only a scroll-down callback does.
        vInfo.setVisibility(View.GONE);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }

    public void search(View view){
        // Search receives the library id, the whole record and the cached membership flags, so it
        // can open books with the same access state.
        Intent i = new Intent(this, SearchEpustakaActivity.class);
        i.putExtra("library_id", eLibrary.getLibrary().getId());
        i.putExtra("eLibrary", eLibrary);
        i.putExtra("isMember", isMember);
        i.putExtra("isExpired", isExpired);
        startActivity(i);
    }
}
