/*
 * Shows one book, audio or video title and lets the user rate, share, donate, borrow, buy, rent,
 * queue, download, read or play it. onCreate takes the book id from saved state, extras or a link.
 * detailBook then loads details into bookItem while isThisMyBook sets bookStatus. getBook branches
 * on bookStatus and, for library books, on the membership chain isMember, isExpired, signUpMember
 * or extendsMembership, ending in addToCollection or queueBook; dialogs answer through the
 * listener methods implemented here. Download progress arrives as broadcasts while the screen is
 * resumed, and downloaded mp3 files play in a MediaPlayer whose seek bar a Handler refreshes every
 * 100 ms.
 */
package mam.reader.ilibrary.bookdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.donation.DonationAct;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.DiscountPromotionDialog;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Item;
import mam.reader.ilibrary.model.book.Publisher;
import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.service.CheckAccountValidityService;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * menampilkan detail buku
 */
public class BookDetail extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener,
        ReviewFragment.ReviewFragmentListener, AlertDialogFragment.AlertDialogFragmentListener, UserActionFragment.UserActionListener, RateDialog.RateDialogListener,
        BookAdapter.BookAdapterListener, UserAdapter.UserAdapterListener, AdapterView.OnItemClickListener,
        ConfirmBorrow.ConfirmBorrowListener, PasswordDialog.PasswordDialogListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener, VerificationDialog.VerificationDialogListener,
        QueueOrChooseLibDialog.QueueOrChooseLibDialogListener, WifiBroadcastReceiver.WifiReceiverListener, WifiDetectDialog.WifiDetectDialogListener, AksaramayaApp.OnTaskCompletedListener {

    /**
     * Several constants here share the value 1: REQUEST_CHOOSE_LIBRARY, ACTION_SIGNUP_MEMBER,
     * STATUS_COLLECTION, FROM_SHELF_PAGE_CURRENT_TAB and ADD_TO_COLLECTION_BORROW. Each is only
     * compared with values of its own kind: request codes in onActivityResult, dialog actions in
     * the listener callbacks, bookStatus in getBook, whichWay in addToCollection. A changed value
     * must stay distinct from the others it is compared with.
     */
    static int REQUEST_CHOOSE_LIBRARY = 1;
    public static final int ACTION_SIGNUP_MEMBER = 1;
    /**
     * Passed to PasswordDialog as its action; onConfirm uses it to tell the extend-membership
     * password apart from the sign-up password (ACTION_SIGNUP_MEMBER).
     */
    static int ACTION_EXTEND_MEMBERSHIP = 13;
    /**
     * Sent as the ConfirmDialogFragment action by queueBook; onConfirmDialogOk only starts goQueue
     * when this value comes back.
     */
    public static int ACTION_QUEUE = 1234;
    /**
     * The two values bookStatus takes. bookStatus starts at 0, which matches neither, so getBook
     * does nothing for a logged-in user until setBookStatus or isThisMyBook has set it.
     */
    static int STATUS_COLLECTION = 1;
    static int STATUS_NOT_COLLECTION = 2;
    /**
     * Origins read from the BUNDLE_PARAM_FROM_WHERE extra. setBookStatus branches on them, and
     * initView selects the comments tab for FROM_REVIEW. Any value not listed in setBookStatus
     * produces the "Unknown from where" toast.
     */
    public static int FROM_SEARCH_PAGE = 2;
    public static int FROM_LIBRARY_PAGE = 3;
    public static int FROM_SHELF_PAGE_WANT_TAB = 4;
    public static int FROM_SHELF_PAGE_HISTORY_TAB = 5;
    public static int FROM_NOTIFICATIONS = 6;
    public static int FROM_REVIEW = 7;
    public static int FROM_SHELF_PAGE = 86;
    public static int FROM_SHELF_PAGE_CURRENT_TAB = 1;
    /**
     * Values for addToCollection's whichWay. Each one selects the endpoint URL, the extra request
     * fields, the progress caption and the analytics event name.
     */
    public static int ADD_TO_COLLECTION_BORROW = 1;
    public static int ADD_TO_COLLECTION_BUY = 2;
    public static int ADD_TO_COLLECTION_RENT = 3;
    public static int ADD_TO_COLLECTION_DOWNLOAD = 4;
    /**
     * Keys used both for intent extras and for the saved instance state, so initBook reads either
     * source through the same names.
     */
    public static String BUNDLE_PARAM_LIBRARY_ID = "libraryId";
    public static String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "fromCurrentTab";
    public static String BUNDLE_PARAM_FROM_WHERE = "fromWhere";
    public static String BUNDLE_PARAM_IS_EPUSTAKA_BOOK = "isEpustakaBook";
    VerticalScrollview scroll;
    AksaramayaApp app;
    FragmentActivity mContext;
    LinearLayout layout;
    View toolbar, panelInfo, panelButton, panelButton2, panelTabs, panelExpired;
    int toolbarHeight, panelInfoHeight, panelButtonHeight, panelButtonHeight2, tabHeight;
    /**
     * Four parallel arrays indexed by tab position 0 to 3 (want, reading, has read, comments).
     * app.setActiveTab receives all four, so they must keep the same order and length.
     */
    int[] activeIndicatorIds = new int[]{R.id.book_detail_tab_want_this_active_indicator, R.id.book_detail_tab_is_reading_active_indicator, R.id.book_detail_tab_has_read_active_indicator, R.id.book_detail_tab_comments_active_indicator};
    int[] tabValueIds = new int[]{R.id.book_detail_tab_want_this_tvValue, R.id.book_detail_tab_is_reading_tvValue, R.id.book_detail_tab_has_read_tvValue, R.id.book_detail_tab_comments_tvValue};
    int[] tabCaptionIds = new int[]{R.id.book_detail_tab_want_this_tvCaption, R.id.book_detail_tab_is_reading_tvCaption, R.id.book_detail_tab_has_read_tvCaption, R.id.book_detail_tab_comments_tvCaption};
    int[] inactiveIndicatorIds = new int[]{R.id.book_detail_tab_want_this_inactive_indicator, R.id.book_detail_tab_is_reading_inactive_indicator, R.id.book_detail_tab_has_read_inactive_indicator, R.id.book_detail_tab_comments_inactive_indicator};
    View tabWantThis, tabIsReading, tabHasRead, tabComments;
    MocoTextView tvTitle, tvAuthor, tvSize, tvPublisher, tvDate, tvPages, tvISBN, tvSynopsis;
    MocoTextView tvTotalWant, tvTotalReading, tvTotalHasRead, tvTotalComments;
    ImageView ivCover, ivFree;
    MocoTextView tvGetBook, tvDonate, tvRecBooks;
    View vGetBook, vDonate, vDonators, vPoint;
    MocoTextView tvTtalWant, tvTotalReads, tvTotalReviews, tvAvailableCopy, tvExpired, tvTotalCopy;
    View btnTotalWant, btnTotalReads, btnTotalReviews;
    HListView hlvRecommended;
    RatingBar ratingBar;
    /**
     * Password typed in the dialog from showInputPassword. addToCollection sends it while it is
     * non-null, and a successful add clears it to null.
     */
    String passwordBuy;
    /**
     * Set by onConfirmBorrow and never reset here, so every later borrow request from this screen
     * carries confirm=1.
     */
    boolean confirmBorrow;

    int libraryId, fromWhere;// dari shelf, library, search.
    /**
     * Cached answers from the membership endpoints, also restored from extras for library books.
     * isMember(), isExpired(), signUpMember and extendsMembership update them, and getBook reads
     * them. libraryId selects the copy count in getAvailableCopy, and fromWhere stays 0 when the
     * book is opened from the current tab.
     */
    boolean isEpustakaBook, isMember, isOpenFromCurrentTab, isExpired;
    int bookStatus; //koleksi, beli, sedang kita hover
    private MediaPlayer mediaPlayer;
    ELibrary elibrary;
    /**
     * Holds every value shown on the screen. detailBook replaces the whole object with the parsed
     * server response, and isThisMyBook attaches the Item that carries the file location and pass.
     */
    BookItem bookItem;
    BookAdapter recBookAdapter;
    /**
     * Request code used by getBook and donate when opening the login screen; loginFirst uses
     * AksaramayaApp.LOGIN_REQUEST_CODE instead. onActivityResult acts only on
     * REQUEST_CHOOSE_LIBRARY.
     */
    int LOGIN_REQUEST_CODE = 123;
    ProgressBar progressBar;
    /**
     * False until the first onStart. That lets onStart skip the details reload that onCreate has
     * just made and reload on every later start.
     */
    boolean accessOnStart;


    /**
     * Playback position and duration in milliseconds, kept as doubles and cast to int or long for
     * the seek bar, time labels and seekTo.
     */
    private double startTime = 0;
    private double finalTime = 0;

    /**
     * Runs updateSeekBarTime on the main thread; the runnable re-posts itself every 100 ms until
     * its callbacks are removed.
     */
    private Handler durationHandler = new Handler();

    private SeekBar seekbar;
    View vAudio, vBuku, vBlackAudio, vFooter, vMediaPlayer, vToolBar;
    MocoTextView tvPlayAudio, tvTitleAudio, tvTimePlay, tvDuration, tvTitleToolbar;
    ImageButton ibPlay, ibPause, ibFastForward, ibFastRewind;

    /**
     * Skip distance in milliseconds for forward and rewind: 5000 ms, five seconds per tap.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;

    @Override
    public void onClose() {
        // Dialog close callback; sends the user to the landing page through the application
        // object.
        app.showLandingPage(mContext);
    }

    /**
     * mp3 results play here; an mp4 is handed to VideoDetail, which plays it in its page.
     */
    @Override
    public void onTaskCompleted(String result) {
        app.log(this, "Path : " + result);
        // The extension is checked with endsWith, so both "mp3" and ".mp3" match. Any other
        // extension leaves this callback with no effect beyond the log line.
        if (bookItem.getBook().getExtension().endsWith("mp3")) {
            playAudio(result);
        } else if (bookItem.getBook().getExtension().endsWith("mp4")) {
            startActivity(new Intent(this, VideoDetail.class).putExtra("bookId", bookItem.getBook().getId()).putExtra("extension", "mp4").putExtra(BUNDLE_PARAM_FROM_WHERE, FROM_LIBRARY_PAGE));
            // Finishing here means that backing out of the video page does not come back to this
            // screen.
            finish();
        }
    }

    @Override
    public void onChooseResend() {
        // Body for the verification e-mail request. A JSONException is ignored, so the request
        // still goes out with whatever fields were put before the failure.
        JSONObject json = new JSONObject();

        try {
            json.put("pass_code", API.VERIFICATION_PASS_CODE);
            json.put("client_id", API.VERIFICATION_CLIENT_ID);
            json.put("username", app.getActiveUser().getUsername());
            json.put("confirm", API.VERIFICATION_CONFIRM);
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject metaJSONObject = response.getJSONObject(API.RESPONSE.META);
                    // Both outcomes finish this screen and pass the server's message to the
                    // caller: the confirmation text with RESULT_OK, or the error text with
                    // RESULT_CANCELED.
                    if (metaJSONObject.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        Intent intent = new Intent();
                        intent.putExtra("message", metaJSONObject.getString(API.RESPONSE.CONFIRM));
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("message", metaJSONObject.getString(API.RESPONSE.ERROR_MESSAGE));
                        setResult(RESULT_CANCELED, intent);
                        finish();

                    }
                } catch (JSONException e) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The action value 1 equals ACTION_SIGNUP_MEMBER, which onAlertDialogAction maps
                // to the sign-up password dialog.
                app.showAlertDialog(mContext, BookDetail.this, 1, "Failed!", app.getVolleyError(error), getString(R.string.try_again));
            }
        };
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.VERIFICATION_EMAIL_POST, json, listener, errorListener);
        app.getRequestQueue().add(jsonRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // app and mContext must be set before anything else, since initView, setBookStatus and
        // every request go through them. The receiver is created here so that onResume can
        // register it.
        app = (AksaramayaApp) getApplication();
        mContext = this;
        setContentView(R.layout.book_detail);
        receiver = new UpdateBookStatusReceiver();

        // initBook must run before initView because initView reads fromWhere to choose the
        // starting tab. Both must run before the branch below, which reads bookItem and the
        // toolbar views.
        initBook(savedInstanceState);
        initView();


        // A link opened with ACTION_VIEW may have fewer than three path segments; missing ones are
        // logged as empty. The book id is the first all-digit segment, or 0 when there is none.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri data = getIntent().getData();
            List<String> params = data.getPathSegments();

            app.log(this, "host : " + data.getHost());

            final String param = params.size() > 0 ? params.get(0) : "";


            String id = params.size() > 1 ? params.get(1) : "";
            String name = params.size() > 2 ? params.get(2) : "";

            app.log(this, "param 1 : " + param);
            app.log(this, "param 2 : " + id);
            app.log(this, "param 3 : " + name);

            // This replaces the bookItem that initBook built from the last path segment; here the
            // first all-digit segment wins. Example: segments book, 123, title give id 123, and a
            // path with no digit segment gives id 0. The toolbar title and audio panels are not
            // set in this branch.
            bookItem = new BookItem();
            Book book = new Book();
            int paramInt = 0;
            for (String paramTemp : params) {
                if (TextUtils.isDigitsOnly(paramTemp)) {
                    paramInt = Integer.parseInt(paramTemp);
                    break;
                }
            }
            book.setId(paramInt);

            bookItem.setBook(book);
        } else if (bookItem.getBook().getExtension().endsWith("mp3")) {
            tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_audio));
            vBuku.setVisibility(View.VISIBLE);
            vAudio.setVisibility(View.VISIBLE);
            tvTitleAudio.setVisibility(View.VISIBLE);
            vBlackAudio.setVisibility(View.VISIBLE);
        }else{
            tvTitleToolbar.setText(getResources().getString(R.string.title_toolbar_book));
            vAudio.setVisibility(View.GONE);
            vBuku.setVisibility(View.VISIBLE);
        }

        // A player must exist before onPause, back or onBackPressed call isPlaying on it;
        // playAudio later swaps in a new instance for the actual file.
        mediaPlayer = new MediaPlayer();
        // setBookStatus may fire isThisMyBook while detailBook fires its own request. Their
        // responses can arrive in either order, and finalUpdateLayout uses whatever bookStatus
        // holds when the details arrive.
        setBookStatus();
        detailBook();
        hlvRecommended.setFocusable(false);


        getRecommendedBooks();
        // Starts the page scrolled to the top, since layout of the recommended list can otherwise
        // move the scroll position.
        scroll.smoothScrollTo(0, 0);

        // Starts CheckAccountValidityService each time this screen is created.
        checkAccountValidityService();
    }

    private void checkAccountValidityService() {
        startService(new Intent(this, CheckAccountValidityService.class));
    }


    @Override
    public void onLastItem(int lastItem) {

    }

    void setBookStatus() {
        app.log(this, "From Shelf : " + fromWhere);

        // A book opened from the current tab is taken as already owned without asking the server,
        // so bookItem gets no Item from isThisMyBook on this path.
        if (isOpenFromCurrentTab) {
            bookStatus = STATUS_COLLECTION;
        } else {

            // For these origins, bookStatus stays at its previous value (0 on first load) when the
            // user is not logged in. It changes only once isThisMyBook answers.
            if (fromWhere == FROM_LIBRARY_PAGE || fromWhere == FROM_SEARCH_PAGE || fromWhere == FROM_REVIEW || fromWhere == FROM_NOTIFICATIONS) {
                if (app.isLoggedIn()) {
                    isThisMyBook(false);
                }
            } else if (fromWhere == FROM_SHELF_PAGE_WANT_TAB || fromWhere == FROM_SHELF_PAGE_HISTORY_TAB || fromWhere == FROM_SHELF_PAGE) {

                // Shelf origins start as not owned so the button works at once; a later
                // isThisMyBook answer can switch the book to STATUS_COLLECTION.
                bookStatus = STATUS_NOT_COLLECTION;
                if (app.isLoggedIn()) {
                    isThisMyBook(false);
                }

            } else {
                app.shortToast("Unknown from where");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written with the same keys that initBook reads back. elibrary, isMember and isExpired
        // are saved only for library books, matching the condition in initBook.
        outState.putBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isOpenFromCurrentTab);
        outState.putInt(BUNDLE_PARAM_FROM_WHERE, fromWhere);
        if (isEpustakaBook) {
            outState.putParcelable("elibrary", elibrary);
            outState.putBoolean("isMember", isMember);
            outState.putBoolean("isExpired", isExpired);
        }

        // Only book, store, statistic, publisher and item parts are saved. Authors, libraries and
        // pricing come back when onCreate calls detailBook again.
        outState.putParcelable(BookItem.BOOK, bookItem.getBook());
        if (bookItem.getStore() != null) {
            outState.putParcelable(BookItem.STORE, bookItem.getStore());
        }

        if (bookItem.getStatistic() != null) {
            outState.putParcelable(BookItem.STATISTIC, bookItem.getStatistic());
        }

        if (bookItem.getPublisher() != null) {
            outState.putParcelable(BookItem.PUBLISHER, bookItem.getPublisher());
        }

        if (bookItem.getItem() != null) {
            outState.putParcelable(BookItem.ITEM, bookItem.getItem());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private UpdateBookStatusReceiver receiver;

    /**
     * Reacts to download broadcasts for the book on screen. Each branch compares the broadcast's
     * long book id with bookItem, so broadcasts for other books are ignored.
     */
    class UpdateBookStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            app.log(this, "GET BROADCAST " + intent.getAction());

            if (intent.getAction().equals(AksaramayaApp.ACTION_UPDATE_BOOK_STATUS)) {
                long bookId = intent.getExtras().getLong("bookId");

                if (bookItem.getBook().getId() == bookId) {
                    updateBookAfterDownload();
                }
            } else if (intent.getAction().equals(AksaramayaApp.ACTION_DOWNLOAD_PROGRESS)) {
                long bookId = intent.getExtras().getLong("bookId");

                if (bookItem.getBook().getId() == bookId) {
                    float fileSize = intent.getExtras().getFloat("progress");
                    updateBookProgressDownload(fileSize);
                }

            } else if (intent.getAction().equals(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START) || intent.getAction().equals(AksaramayaApp.ACTION_DOWNLOAD_FAILED)) {

                // Re-enables the get-book button that downloadBook disabled, so the user can try
                // again after a failed or refused download.
                vGetBook.setEnabled(true);
                vGetBook.setClickable(true);
                String message = intent.getExtras().getString("message");
                app.showDialog(mContext, getResources().getString(R.string.error_when_download_book), message);

            }
        }
    }

    /**
     * The four actions are registered here and unregistered in onPause, so broadcasts arriving
     * while the screen is paused are missed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(AksaramayaApp.ACTION_UPDATE_BOOK_STATUS);
        IntentFilter filter2 = new IntentFilter(AksaramayaApp.ACTION_DOWNLOAD_PROGRESS);
        IntentFilter filter3 = new IntentFilter(AksaramayaApp.ACTION_DOWNLOAD_CANNOT_START);
        registerReceiver(receiver, filter);
        registerReceiver(receiver, filter2);
        registerReceiver(receiver, filter3);
        registerReceiver(receiver, new IntentFilter(AksaramayaApp.ACTION_DOWNLOAD_FAILED));

        // Reports the screen under a name built from the book title, which before the details
        // arrive is whatever initBook or the saved state put in.
        app.reportScreen("Book.LookInside." + bookItem.getBook().getTitle());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scrolls to the top on every start, including returns from other screens.
        scroll.fullScroll(View.FOCUS_UP);
        // The first start follows onCreate, which already requested details. Later starts reload
        // them so that counts and ownership changed on other screens show up.
        if (accessOnStart) {
            detailBook();
        } else {
            accessOnStart = true;
        }
    }

    /**
     * Playback pauses when the screen leaves the foreground, but the seek-bar updates keep running
     * until back is pressed or the screen is destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer.isPlaying()) {
            pause(null);
        }
        // One unregisterReceiver call removes the receiver from all four filters registered in
        // onResume.
        unregisterReceiver(receiver);

    }

    @Override
    protected void onDestroy() {
        // Stops the seek-bar updates, which would otherwise keep posting themselves after the
        // screen is gone.
        durationHandler.removeCallbacks(updateSeekBarTime);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            app.log(this, requestCode + " ; " + resultCode + " ; " + data.toString());
        } else {
            app.log(this, requestCode + " ; " + resultCode + " ; ");
        }

        // Only a successful library choice is handled. data is read without a null check on this
        // path, so ChooseLibrary must return an intent with library_id and elibrary.
        if (requestCode == REQUEST_CHOOSE_LIBRARY && resultCode == RESULT_OK) {
            isEpustakaBook = true;
            libraryId = data.getExtras().getInt("library_id");
            elibrary = data.getExtras().getParcelable("elibrary");
            // Starts the membership chain in sign-up mode: a non-member gets the join prompt, and
            // a member goes on to the expiry check and then to borrow or queue.
            isMember(true);

            app.log(this, "Charge " + elibrary.getConfig().getMembershipCharge());
        }
    }

    /**
     * untuk cek id book, apakah datang dari shelf/personal library atau dari epustaka library
     *
     * @param savedInstanceState
     */
    void initBook(Bundle savedInstanceState) {
        Bundle extras;
        // Saved state takes priority over the intent. A link (ACTION_VIEW) gets fixed defaults
        // instead of extras: not a library book, not from the current tab, origin
        // FROM_LIBRARY_PAGE.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                extras = new Bundle();
                extras.putBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
                extras.putBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
                extras.putInt(BUNDLE_PARAM_FROM_WHERE, FROM_LIBRARY_PAGE);
            } else {
                extras = getIntent().getExtras();
            }
        }

        isEpustakaBook = extras.getBoolean(BUNDLE_PARAM_IS_EPUSTAKA_BOOK); //cek epustaka atau bukan
        // A library book must come with an elibrary parcel, because libraryId is taken from it
        // here; without one this line fails.
        if (isEpustakaBook == true) {
            elibrary = extras.getParcelable("elibrary");
            isMember = extras.getBoolean("isMember"); //cek member
            isExpired = extras.getBoolean("isExpired");
            libraryId = elibrary.getLibrary().getId();
        }

        isOpenFromCurrentTab = extras.getBoolean(BUNDLE_PARAM_IS_FROM_CURRENT_TAB); //cek dari current tab/tidak
        // fromWhere is read only for books not opened from the current tab, so in that case it
        // keeps its default of 0.
        if (isOpenFromCurrentTab == false) {
            fromWhere = extras.getInt(BUNDLE_PARAM_FROM_WHERE); //FROM_SEARCH_PAGE, FROM_LIBRARY_PAGE, FROM_SHELF_PAGE_WANT_TAB, FROM_SHELF_PAGE_HISTORY_TAB;
        }

        // Rebuilds bookItem from the parts onSaveInstanceState wrote. Parts that were null when
        // saved are absent and stay unset here.
        if (savedInstanceState != null) {
            bookItem = new BookItem();
            bookItem.setBook((Book) extras.getParcelable(BookItem.BOOK));
            if (extras.containsKey(BookItem.STATISTIC)) {
                bookItem.setStatistic((Statistic) extras.getParcelable(BookItem.STATISTIC));
            }
            if (extras.containsKey(BookItem.STORE)) {
                bookItem.setStore((Store) extras.getParcelable(BookItem.STORE));
            }
            if (extras.containsKey(BookItem.PUBLISHER)) {
                bookItem.setPublisher((Publisher) extras.getParcelable(BookItem.PUBLISHER));
            }
            if (extras.containsKey(BookItem.ITEM)) {
                bookItem.setItem((Item) extras.getParcelable(BookItem.ITEM));
            }
        } else {

            // For a link, the book id is the last path segment parsed as an integer. A segment
            // that is not a number leaves the id at 0: "/book/123" gives 123, while
            // "/book/123/title" gives 0 here, and onCreate then sets it again.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                int bookId = 0;

                String data = getIntent().getData().getLastPathSegment();

                if (data.contains("/")) data.replace("/", "");

                try {
                    bookId = Integer.parseInt(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);
            } else {
                // Intent extras carry the id as a long. The extension defaults to "" so that later
                // endsWith checks find no match instead of meeting a missing value.
                bookItem = new BookItem();
                Book book = new Book();
                book.setId(extras.getLong("bookId"));
                book.setExtension(extras.getString("extension", ""));
                bookItem.setBook(book);
            }
        }

    }

    /**
     * Fills the detail views from bookItem; detailBook calls it after finalUpdateLayout once the
     * server data has been parsed.
     */
    void setContent() {
        if (bookItem != null) {
            // Statistic fields are shown only when the response carried them. The tab values and
            // the new-layout buttons show the same queue and review totals, while the reads button
            // shows the borrow total.
            if (bookItem.getStatistic() != null) {
                ratingBar.setRating(bookItem.getStatistic().getRating());
                tvTotalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                tvTotalReading.setText(String.valueOf(bookItem.getStatistic().getTotalReading()));
                tvTotalHasRead.setText(String.valueOf(bookItem.getStatistic().getTotalHasRead()));
                tvTotalComments.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));

                tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));
                tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));
            }

            tvTitle.setText(bookItem.getBook().getTitle());

            tvTitleAudio.setText(bookItem.getBook().getTitle());

            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] authorArray = new String[bookItem.getAuthors().size()];
                int i = 0;
                for (Author ath : bookItem.getAuthors()) {
                    authorArray[i] = ath.getName();
                    i++;
                }

                // Arrays.toString wraps the names in brackets and joins them with ", ", so cutting
                // the first and last character turns "[Ann, Bo]" into "Ann, Bo".
                String authors = Arrays.toString(authorArray);
                tvAuthor.setText(authors.substring(1, authors.length() - 1));
                tvAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else if (bookItem.getBook().getAuthors() != null) {
                tvAuthor.setText(bookItem.getBook().getAuthors());
            } else {
                tvAuthor.setText("-");
            }

            tvSize.setText(bookItem.getBook().getSize());
            tvPages.setText(String.valueOf(bookItem.getBook().getPages()));

            app.log(this, bookItem.getBook().getPublishedDate() + " -> " + String.valueOf(bookItem.getBook().getPublishedDate().indexOf("-")));

            // Only the part before the first dash is shown, so "2015-06-01" is shown as "2015". A
            // date with no dash is shown whole.
            if (bookItem.getBook().getPublishedDate().indexOf("-") != -1) {
                tvDate.setText(bookItem.getBook().getPublishedDate() == null || bookItem.getBook().getPublishedDate().length() == 0 ? "-" :
                        bookItem.getBook().getPublishedDate().substring(0, bookItem.getBook().getPublishedDate().indexOf("-")));
            } else {
                tvDate.setText(bookItem.getBook().getPublishedDate());
            }

            app.log(this, bookItem.getBook().getIsbn());

            tvISBN.setText(bookItem.getBook().getIsbn());

            if (bookItem.getPublisher() != null) {
                tvPublisher.setText(bookItem.getPublisher().getName());
            } else {
                tvPublisher.setText(bookItem.getBook().getPublisherName());
            }

            if (bookItem.getItem() != null) {
                // The expiry panel appears only when the owned item carries a non-empty
                // elapsed-time text; otherwise it is hidden.
                if (bookItem.getItem().getElapsedTime() != null && bookItem.getItem().getElapsedTime().length() > 0) {
                    panelExpired.setVisibility(View.VISIBLE);
                    tvExpired.setText(bookItem.getItem().getElapsedTime());

                } else {
                    panelExpired.setVisibility(View.GONE);
                }
            } else {
                panelExpired.setVisibility(View.GONE);
            }

            // The description is parsed as HTML so that its markup is rendered rather than shown
            // as text.
            if (bookItem.getBook().getDescription() != null) {
                tvSynopsis.setText(Html.fromHtml(bookItem.getBook().getDescription()));
            } else {
                tvSynopsis.setText(getResources().getString(R.string.no_description));
            }

            //cover
            ivFree.setVisibility(View.GONE);
            // Shows the copy count from getAvailableCopy, which for a library book is that
            // library's count; e.g. 3 gives "3 COPY".
            tvAvailableCopy.setText(String.valueOf(getAvailableCopy()) + " COPY");
            String avatarURL = "";
            // The original cover image is preferred, and the regular cover URL is the fallback.
            if (bookItem.getBook().getCoverOrigin() != null) {
                avatarURL = bookItem.getBook().getCoverOrigin();
            } else {
                avatarURL = bookItem.getBook().getCover();
            }

            app.log(this, "COVER " + avatarURL);
            app.getUniversalImageLoader().displayImage(avatarURL, ivCover, app.getSimpleDisplayOption(AksaramayaApp.BOOK_COVER), app.getFirstAnimationDisplay());

            app.log(this, "Harga : " + bookItem.getBook().getPrice());

            // A price of 0 greys out and disables the donate button; any other price enables it
            // with the green style.
            if (bookItem.getBook().getPrice() == 0) {
                vDonate.setEnabled(false);
                vDonate.setClickable(false);
                vDonate.setBackgroundResource(R.drawable.grey_button);
            } else {
                vDonate.setEnabled(true);
                vDonate.setClickable(true);
                vDonate.setBackgroundResource(R.drawable.selector_green_roundbutton);
            }

        }

    }

    void initView() {
        toolbar = findViewById(R.id.book_detail_toolbar);
        scroll = (VerticalScrollview) findViewById(R.id.book_detail_scroll);
        layout = (LinearLayout) findViewById(R.id.layout);
        panelInfo = findViewById(R.id.book_detail_panelInfo);
        panelButton = findViewById(R.id.book_detail_panelButton);
        panelButton2 = findViewById(R.id.book_detail_panelButton2);
        panelTabs = findViewById(R.id.library_fragment_tabs);
        ivCover = (ImageView) findViewById(R.id.book_detail_ivCover);
        ivFree = (ImageView) findViewById(R.id.book_detail_ivFreeBookBadge);
        progressBar = (ProgressBar) findViewById(R.id.book_detail_progress_bar);
        ratingBar = (RatingBar) findViewById(R.id.book_detail_rating);
        // Tints the layer at index 2 of the bar's progress drawable. The drawable must be a
        // LayerDrawable with at least three layers, or the cast or lookup fails.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);

        tvTitle = (MocoTextView) findViewById(R.id.book_detail_tvTitle);
        tvAuthor = (MocoTextView) findViewById(R.id.book_detail_tvAuthor);
        tvSize = (MocoTextView) findViewById(R.id.book_detail_tvSize);
        tvPages = (MocoTextView) findViewById(R.id.book_detail_tvPages);
        tvPublisher = (MocoTextView) findViewById(R.id.book_detail_tvPublisher);
        tvISBN = (MocoTextView) findViewById(R.id.book_detail_tvISBN);
        tvDate = (MocoTextView) findViewById(R.id.book_detail_tvPublicationDate);
        tvSynopsis = (MocoTextView) findViewById(R.id.book_detail_tvSynopsis);

        tabWantThis = findViewById(R.id.book_detail_tab_want_this);
        tabIsReading = findViewById(R.id.book_detail_tab_is_reading);
        tabHasRead = findViewById(R.id.book_detail_tab_has_read);
        tabComments = findViewById(R.id.book_detail_tab_comments);
        tvTotalWant = (MocoTextView) findViewById(R.id.book_detail_tab_want_this_tvValue);
        tvTotalReading = (MocoTextView) findViewById(R.id.book_detail_tab_is_reading_tvValue);
        tvTotalHasRead = (MocoTextView) findViewById(R.id.book_detail_tab_has_read_tvValue);
        tvTotalComments = (MocoTextView) findViewById(R.id.book_detail_tab_comments_tvValue);

        btnTotalWant = findViewById(R.id.book_detail_new_btnTotalWant);
        btnTotalReads = findViewById(R.id.book_detail_new_btnTotalReads);
        btnTotalReviews = findViewById(R.id.book_detail_new_btnTotalReviews);

        tvTtalWant = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalWant);
        tvTotalReads = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalReads);
        tvTotalReviews = (MocoTextView) findViewById(R.id.book_detail_new_tvTotalReviews);

        vGetBook = findViewById(R.id.book_detail_vGetBook);
        tvGetBook = (MocoTextView) findViewById(R.id.book_detail_tvGetBook);
        vDonate = findViewById(R.id.book_detail_vDonate);
        tvDonate = (MocoTextView) findViewById(R.id.book_detail_tvDonate);
        panelExpired = findViewById(R.id.book_detail_panelExpired);
        tvExpired = (MocoTextView) findViewById(R.id.book_detail_tvExpiredIn);

        vPoint = findViewById(R.id.book_detail_vPoint);
        tvAvailableCopy = (MocoTextView) findViewById(R.id.book_detail_tvPoint);
        tvTotalCopy = (MocoTextView) findViewById(R.id.book_detail_tvTotalCopy);
        // numberFormat(1000000) formats as "1.000.000" (9 characters) and shortens it to "1.000
        // k".
        tvTotalCopy.setText(numberFormat(1000000));
        vDonators = findViewById(R.id.book_detail_vDonators);
        // getDimensions needs toolbar, panelInfo, panelButton, panelButton2 and panelTabs already
        // looked up, so it must stay after those lookups.
        getDimensions();

        ratingBar.setOnTouchListener(this);
        tvRecBooks = (MocoTextView) findViewById(R.id.book_detail_new_recBooks);

        btnTotalWant.setOnClickListener(this);
        btnTotalReads.setOnClickListener(this);
        btnTotalReviews.setOnClickListener(this);

        // fromWhere was set by initBook: FROM_REVIEW opens on tab 3 (comments), and any other
        // origin opens on tab 0.
        if (fromWhere == FROM_REVIEW) {
            app.setActiveTab(this, 3, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        } else {
            app.setActiveTab(this, 0, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        }

        hlvRecommended = (HListView) findViewById(R.id.book_detail_new_hlistRecommendedBooks);
        hlvRecommended.setFocusable(false);
        // The recommended list starts empty; getRecommendedBooks adds items to this adapter when
        // its response arrives.
        recBookAdapter = new BookAdapter(mContext, R.layout.book_item_xlarge_no_title, BookFragment.RECOMMENDED_BOOKS, 3);
        recBookAdapter.setRescale(false);
        hlvRecommended.setAdapter(recBookAdapter);
        hlvRecommended.setOnItemClickListener(this);

        vAudio = findViewById(R.id.book_detail_vAudio);
        vBuku = findViewById(R.id.book_detail_vBuku);
        seekbar = (SeekBar) findViewById(R.id.book_detail_seekBar);
        vMediaPlayer = findViewById(R.id.book_detail_vMediaPlayer);

        tvPlayAudio = (MocoTextView) findViewById(R.id.book_detail_tvPlayAudio);
        tvTitleAudio = (MocoTextView) findViewById(R.id.book_detail_tvTitleAudio);
        ibPlay = (ImageButton) findViewById(R.id.book_detail_ibPlay);
        ibPause = (ImageButton) findViewById(R.id.book_detail_ibPause);
        ibFastForward = (ImageButton) findViewById(R.id.book_detail_ibFastForward);
        ibFastRewind = (ImageButton) findViewById(R.id.book_detail_ibFastRewind);
        tvTimePlay = (MocoTextView) findViewById(R.id.book_detail_tvTimePlay);
        tvDuration = (MocoTextView) findViewById(R.id.book_detail_tvDuration);
        vToolBar = findViewById(R.id.book_detail_toolbar);
        vFooter = findViewById(R.id.book_detail_footer);
        vBlackAudio = findViewById(R.id.book_detail_vBlackAudio);
        tvTitleToolbar = (MocoTextView) findViewById(R.id.book_detail_tvTitleToolbar);

    }

    @Override
    public void onClick(View view) {
        // The reads and want lists need a logged-in user and otherwise open the login screen; the
        // reviews list opens without login. Each list gets the book id under "key" or "bookid"
        // inside a "data" bundle.
        switch (view.getId()) {
            case R.id.book_detail_new_btnTotalReads:
                if (app.isLoggedIn()) {
                    Intent intent = new Intent(mContext, UserActionActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_BORROW_THIS);
                    bundle.putLong("key", bookItem.getBook().getId());

                    intent.putExtra("data", bundle);
                    startActivity(intent);
                } else {
                    loginFirst();
                }
                break;
            case R.id.book_detail_new_btnTotalReviews:
                Intent intent11 = new Intent(mContext, ReviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("bookid", bookItem.getBook().getId());

                intent11.putExtra("data", bundle);
                startActivity(intent11);
                break;
            case R.id.book_detail_new_btnTotalWant:
                if (app.isLoggedIn()) {
                    Intent intent1 = new Intent(mContext, UserActionActivity.class);

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
                    bundle1.putLong("key", bookItem.getBook().getId());

                    intent1.putExtra("data", bundle1);
                    startActivity(intent1);
                } else {
                    loginFirst();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        app.setActiveTab(this, position, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void back(View view) {

        // Playback is stopped before leaving. A screen opened from a link goes to home instead of
        // just finishing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            app.goHome(this);
        } else {
            finish();
        }
        // Clearing the progress and removing the pending runnable stops the 100 ms updates, which
        // keep running after playback stops.
        seekbar.setProgress(0);
        durationHandler.removeCallbacks(updateSeekBarTime);
    }

    @Override
    public void onBackPressed() {
        // The seek-bar updates are stopped before the system back handling finishes the screen,
        // and any playing audio is stopped afterwards.
        seekbar.setProgress(0);
        durationHandler.removeCallbacks(updateSeekBarTime);
        super.onBackPressed();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void share(View view) {
        // Logs a share event, then hands the book's profile URL and title to the app's share
        // helper.
        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0);
        app.shareLinkOrText(this, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
    }

    public void recommendBook(View view) {
        Intent intent = new Intent(mContext, SendThingToFriends.class);
        intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
        // Passes the whole bookItem as an extra to the recommendation screen.
        intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
        startActivity(intent);
    }

    public void showRateDialog(View view) {
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "rate");
    }

    @Override
    public void doRate(int starRating) {
        // RateDialog's callback; the chosen star count goes straight to rateBook.
        rateBook(starRating);
    }

    public void rateBook(int starRating) {
        // On success the server text is toasted and getRate refreshes the average. On failure an
        // alert appears unless the screen is finishing, because a dialog cannot be shown from a
        // finishing screen.
        Listener<JSONObject> listener = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mContext, response);
                try {
                    boolean metaOK = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (metaOK) {
                        app.shortToast(parser.getDataString());
                        getRate();
                    } else if (!isFinishing()) {
                        app.showAlertDialog(mContext, BookDetail.this, 3, getResources().getString(R.string.failed), parser.getErrorMessageString(), "OK");
                    }
                } catch (JSONException e) {
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());
                app.longToast("Problem adding rate, " + app.getVolleyError(error));

            }
        };

        // A JSONException while building the body is ignored, so the request is still sent with
        // whatever fields were put.
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", app.getToken());
            json.put("type", "Book");
            json.put("key", bookItem.getBook().getId());
            json.put("star_rating", starRating);
            json.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.RATE_ADD_POST, json, listener, errorListener);
        // The "rate" tag lets pending rate requests be found in the shared request queue.
        jsonRequest.setTag("rate");
        app.log(this, jsonRequest.getUrl());
        app.getRequestQueue().add(jsonRequest);
    }

    private void getRate() {
        // On success the bar's step size is set to 0.1 so that a fractional average such as 3.7
        // shows as partial stars rather than being rounded to whole or half stars.
        Listener<JSONObject> listener = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject metaJSONObject = response.getJSONObject("meta");
                    int code = metaJSONObject.getInt("code");

                    if (code == API.RESPONSE.SUCCESS) {
                        double rate = response.getDouble("data");
                        ratingBar.setStepSize((float) 0.1);
                        ratingBar.setRating((float) rate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // A GET request with the token, book id and type in the query string; failures are ignored
        // and the old rating stays.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(app.getBaseUrl() + API.RATE_GET_GET + "?access_token=" + app.getToken() + "&key=" + bookItem.getBook().getId() + "&type=book", null, listener, errorListener);
        app.getRequestQueue().add(jsonRequest);
    }

    /**
     * Lifting a touch on the rating bar opens the rate dialog, or the login screen when logged out.
     * Returning false lets the bar handle the touch as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.book_detail_rating) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (app.isLoggedIn()) {
                    showRateDialog(v);
                } else {
                    loginFirst();
                }
            }
            return false;
        }
        // Touches on other views are only logged; returning false leaves them to normal handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_SCROLL:
                app.log(this, "SCROLL");
                break;
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                event.getY();
                break;
            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                event.getY();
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
    public void onScrollUpReview() {

    }

    @Override
    public void onScrollDownReview() {

    }

    @Override
    public void onRefreshComments(int total) {

    }


    public void showSynopsis(View view) {
        // Passes the book's id, extension, title, description, cover, author list and author names
        // to the synopsis screen.
        Intent intent = new Intent(this, SynopsisActivity.class);
        intent.putExtra("bookId", bookItem.getBook().getId());
        intent.putExtra("extension", bookItem.getBook().getExtension());
        intent.putExtra("title", bookItem.getBook().getTitle());
        intent.putExtra("desc", bookItem.getBook().getDescription());
        intent.putExtra("coverUrl", bookItem.getBook().getCover());
        intent.putExtra("authors", bookItem.getAuthors());
        intent.putExtra("authorNames", bookItem.getBook().getAuthors());
        app.reportEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), 0);
        startActivity(intent);
    }

    public void addToCollection(final int whichWay) {
        String whichWayString = "";
        // The borrow caption depends on media type: video for mp4, audio for mp3, book otherwise.
        if (whichWay == ADD_TO_COLLECTION_BORROW) {
            if (bookItem.getBook().getExtension().endsWith("mp4")) {
                whichWayString = getResources().getString(R.string.borrow_video);
            } else if (bookItem.getBook().getExtension().endsWith("mp3")) {
                whichWayString = getResources().getString(R.string.borrow_audio);
            } else {
                whichWayString = getResources().getString(R.string.borrow_books);
            }

        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
            whichWayString = "Buy book";
        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
            whichWayString = "Rent book";
        } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {
            whichWayString = getResources().getString(R.string.download);
        }

        // The progress dialog is shown before the body is built and is dismissed in both the
        // response and the error listener.
        final ProgressFragment progress = ProgressFragment.newInstance(whichWayString);
        progress.show(getSupportFragmentManager(), "add-book");
        String url = "";

        JSONObject jsonObject = new JSONObject();

        try {
            // The token comes from shared preferences, with an empty default when none is stored.
            jsonObject.put(Constant.ACCESS_TOKEN, app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            jsonObject.put("book_id", bookItem.getBook().getId());

            // Buy and download add no extra fields, rent adds the price id, and borrow adds the
            // library id plus confirm=1 once the user has accepted ConfirmBorrow. whichWay must be
            // one of the four ADD_TO_COLLECTION values.
            if (whichWay == ADD_TO_COLLECTION_BUY) {

            } else if (whichWay == ADD_TO_COLLECTION_RENT) {
                jsonObject.put("price_id", bookItem.getPricing().getId());
            } else if (whichWay == ADD_TO_COLLECTION_BORROW) {
                jsonObject.put("library_id", elibrary.getLibrary().getId());

                if (confirmBorrow == true) {
                    jsonObject.put("confirm", 1);
                }
            } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {

            } else {
                return;
            }

            // A password from showInputPassword is sent with any kind of request while it is set.
            if (passwordBuy != null) {
                jsonObject.put("password", passwordBuy);
            }

            jsonObject.put("language", getString(R.string.language_param));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                progress.dismiss();
                try {
                    JSONObject metaJSONObject = response.getJSONObject(API.RESPONSE.META);
                    // On success the stored password is cleared, a media-specific success dialog
                    // is shown, the caller gets RESULT_OK, and the event is logged under the
                    // matching name.
                    if (metaJSONObject.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        passwordBuy = null;
                        SucceedDialogFragment dialogFragment = new SucceedDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                        if (bookItem.getBook().getExtension().endsWith("mp4")) {
                            bundle.putString("message", getResources().getString(R.string.this_video_will_be_stored));
                        } else if (bookItem.getBook().getExtension().endsWith("mp3")) {
                            bundle.putString("message", getResources().getString(R.string.this_audio_will_be_stored));
                        } else {
                            bundle.putString("message", getResources().getString(R.string.this_book_will_be_stored));
                        }

                        dialogFragment.setArguments(bundle);

                        dialogFragment.show(getSupportFragmentManager(), "Berhasil");
                        setResult(RESULT_OK);

                        if (whichWay == ADD_TO_COLLECTION_BORROW) {
                            app.reportEvent("Book", "Borrow", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
                            app.reportEvent("Book", "Buy", bookItem.getBook().getTitle(), 0);
                        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
                            app.reportEvent("Book", "Rent", bookItem.getBook().getTitle(), 0);
                        } else { //download gratis E-pustaka
                            app.reportEvent("Book", "Download Free", bookItem.getBook().getTitle(), 0);
                        }

                        if (whichWay == ADD_TO_COLLECTION_BUY || whichWay == ADD_TO_COLLECTION_RENT) {
                            app.reportScreen("Book.Paid." + bookItem.getBook().getTitle());
                        }

                        tvGetBook.setText(getResources().getString(R.string.download));
                        // Asks the server again with download=true, so the new Item with its file
                        // location is attached and downloadBook starts once ownership is
                        // confirmed.
                        isThisMyBook(true);

                    } else if (metaJSONObject.getInt(API.RESPONSE.CODE) == API.RESPONSE.BAD_REQUEST) {
                        app.log(this, response.toString());
                        if (whichWay == ADD_TO_COLLECTION_BUY || whichWay == ADD_TO_COLLECTION_RENT) {

                            if (metaJSONObject.has("error_code")) {
                                String errorCode = metaJSONObject.getString("error_code");

                                if (errorCode.equalsIgnoreCase("request_password") || errorCode.equalsIgnoreCase("invalid_password")) {
                                    showInputPassword(whichWay);
                                } else {
                                    app.shortToast(metaJSONObject.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            } else {
                                app.shortToast(metaJSONObject.getString(API.RESPONSE.ERROR_MESSAGE));
                            }
                        } else {
                            // For borrow and download, request_confirm opens ConfirmBorrow, whose
                            // confirmation resends the borrow with confirm=1, and unverified opens
                            // the e-mail verification dialog.
                            if (metaJSONObject.has("error_code")) {
                                String errorCode = metaJSONObject.getString("error_code");

                                if (errorCode.equalsIgnoreCase("request_confirm")) {
                                    new ConfirmBorrow().show(getSupportFragmentManager(), "confirm-borrow");
                                } else if (errorCode.equalsIgnoreCase("unverified")) {
                                    verification(metaJSONObject.getString(API.RESPONSE.ERROR_MESSAGE));
                                }

                            } else {
                                // error_message can arrive as an array, of which only the first
                                // entry is shown, or as a single string shown in a warning dialog
                                // when the code is 400.
                                if (metaJSONObject.optJSONArray(API.RESPONSE.ERROR_MESSAGE) != null) {
                                    app.shortToast(metaJSONObject.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
                                } else {
                                    int mon = metaJSONObject.getInt("code");
                                    if (mon == 400) {
                                        alertDialog(metaJSONObject.getString(API.RESPONSE.ERROR_MESSAGE));

                                    }
                                }
                            }
                        }
                    } else if (metaJSONObject.getInt(API.RESPONSE.CODE) == 500) {
                        // A server error code of 500 shows its error_message text as a toast.
                        app.shortToast(metaJSONObject.getString("error_message"));
                    } else {
                        app.shortToast(metaJSONObject.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network failure the shown counters are adjusted: the borrow count drops by
                // one and, when the statistic has a queue, the queue count rises by one. The
                // statistic must be non-null here.
                bookItem.getStatistic().setTotalBorrow(bookItem.getStatistic().getTotalBorrow() - 1);
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));

                if (bookItem.getStatistic().isHasQueue()) {
                    bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
                    tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                }

                progress.dismiss();
                error.printStackTrace();
                app.longToast(getResources().getString(R.string.problem_adding_book_to_collection) + app.getVolleyError(error));
            }
        };

        // Maps whichWay to its endpoint: borrow, buy, rent or free download.
        if (whichWay == ADD_TO_COLLECTION_BORROW) {
            url = app.getBaseUrl() + API.BOOK_BORROW_BOOK_POST;
        } else if (whichWay == ADD_TO_COLLECTION_BUY) {
            url = app.getBaseUrl() + API.BOOK_BUY_POST;
        } else if (whichWay == ADD_TO_COLLECTION_RENT) {
            url = app.getBaseUrl() + API.BOOK_RENT_POST;
        } else if (whichWay == ADD_TO_COLLECTION_DOWNLOAD) {
            url = app.getBaseUrl() + API.BOOK_DOWNLOAD_FREE_POST;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener, errorListener);
        // The request waits up to 120 seconds and is sent once, with no retries; the 2.0 backoff
        // multiplier has no effect with zero retries.
        int socketTimeout = 120000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 2.0F);
        jsonObjectRequest.setRetryPolicy(policy);
        jsonObjectRequest.setTag("add-book");
        app.log(this, jsonObjectRequest.getUrl());
        app.getRequestQueue().add(jsonObjectRequest);

    }

    /**
     * Shows the message in a DialogWarning fragment; used for 400 errors that carry a single
     * message string.
     */
    private void alertDialog(String messages) {

        Bundle bundle = new Bundle();
        bundle.putString("message", messages);

        DialogWarning dialogWarning = new DialogWarning();
        dialogWarning.setArguments(bundle);
        dialogWarning.show(getSupportFragmentManager(), "Alert-dialog-warning");
    }

    /**
     * Shows the verification prompt with the server's message; its resend choice comes back to
     * onChooseResend.
     */
    private void verification(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(VerificationDialog.MESSAGE, message);

        VerificationDialog verificationDialog = new VerificationDialog();
        verificationDialog.setArguments(bundle);
        verificationDialog.show(getSupportFragmentManager(), "verification-dialog");
    }

    /**
     * The entered text is stored in passwordBuy and the same task is tried again. Cancel closes
     * the dialog and leaves passwordBuy unchanged.
     */
    private void showInputPassword(final int task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_input_text, null);
        final EditText etPassword = (EditText) view.findViewById(R.id.simple_input_text_input);
        builder.setTitle(getResources().getString(R.string.input_your_password));
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.continues), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordBuy = etPassword.getText().toString();
                addToCollection(task);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    public void isThisMyBook(final boolean download) {
        // Asks the server whether the user owns the book. If so, it stores the file location and
        // pass in a new Item, sets STATUS_COLLECTION and updates the layout for downloaded or
        // not-yet-downloaded files; if not, it sets STATUS_NOT_COLLECTION.
        Listener<JSONObject> listener = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject metaJSONObject = response.getJSONObject(API.RESPONSE.META);
                    if (metaJSONObject.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {

                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);

                        boolean exist;
                        // getString turns a boolean true into "true", so has_book counts as owned
                        // whether it is sent as the string "true" or as a boolean.
                        if (data.getString("has_book").equalsIgnoreCase("true") || data.getBoolean("has_book")) {
                            exist = true;
                        } else {
                            exist = false;
                        }
                        if (exist == true) {
                            String out = data.getString("out");
                            String pass = data.getString("pass");
                            Item item = new Item();
                            item.setOut(out);
                            item.setPass(pass);

                            bookItem.setItem(item);
                            bookStatus = STATUS_COLLECTION;

                            app.log(this, item.getOut());
                            // A downloaded mp3 switches to the player view, hides the get button
                            // and opens the file through app.openBook. Other downloaded types only
                            // change the button to read.
                            if (app.isAlreadyDownloaded(item.getOut())) {
                                app.log(this, "Extension : " + bookItem.getBook().getExtension());
                                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.VISIBLE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    vGetBook.setVisibility(View.GONE);
                                    app.openBook(BookDetail.this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                                } else {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                    tvGetBook.setText(getResources().getString(R.string.read));
                                }
                                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
                            } else {
                                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.VISIBLE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.VISIBLE);
                                } else {
                                    vBuku.setVisibility(View.VISIBLE);
                                    vAudio.setVisibility(View.GONE);
                                    vMediaPlayer.setVisibility(View.GONE);
                                    tvPlayAudio.setVisibility(View.GONE);
                                }
                                tvGetBook.setText(getResources().getString(R.string.download));

                            }

                        } else {
                            bookStatus = STATUS_NOT_COLLECTION;
                        }

                        // With download=true, as after a successful addToCollection, downloadBook
                        // runs once the status and Item are set.
                        if (download) {
                            downloadBook();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only timeouts are retried, by sending the same request again, with no limit on
                // attempts; other errors are ignored.
                if (error instanceof TimeoutError) {
                    isThisMyBook(download);
                }
            }
        };
        // R.string.language is appended right after the book id with no separator of its own.
        String url = app.getBaseUrl() + API.BOOKS_HAS_BOOK_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&book_id=" + bookItem.getBook().getId() +

                getResources().getString(R.string.language);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, listener, errorListener);
        jsonRequest.setTag("is-this-my-book");
        app.getRequestQueue().add(jsonRequest);

    }

    private void downloadBook() {
        // Only runs when the file is not already on the device. It needs bookItem's Item, which
        // isThisMyBook or the saved state provides.
        if (!app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
            // Only links ending in ".zip" are handed to DownloadService; any other value shows a
            // toast asking to report it.
            if (bookItem.getItem().getOut().endsWith(".zip")) {

                // The button stays disabled until UpdateBookStatusReceiver re-enables it on
                // completion, failure or refusal.
                vGetBook.setEnabled(false);
                vGetBook.setClickable(false);
                Intent intent = new Intent(mContext, DownloadService.class);
                intent.putExtra("title", bookItem.getBook().getTitle());
                intent.putExtra("out", bookItem.getItem().getOut());
                intent.putExtra("bookId", bookItem.getBook().getId());
                app.log(this, "download " + bookItem.getItem().getOut());
                startService(intent);


            } else {
                app.shortToast("Link is not valid, please report it to " + getResources().getString(R.string.app_name) + " Customer Service");
            }
        }

    }

    public void getBook(View view) {
        if (app.isLoggedIn()) {
            if (bookStatus == STATUS_COLLECTION) {
                // An owned audio or video file that is already downloaded only hides the button,
                // and an owned one that is not yet downloaded is downloaded. Other owned types
                // open in the reader once downloaded.
                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                        vGetBook.setVisibility(View.GONE);
                    } else {
                        downloadBook();
                    }
                } else {
                    if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                        app.openBook(this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                    } else {
                        downloadBook();
                    }
                }

            } else if (bookStatus == STATUS_NOT_COLLECTION) {
                // Library books go through membership: non-members get the join prompt, expired
                // members the extend dialog, and active members borrow when a copy is free. With
                // no copy left this path ends in the queue confirmation via queueBook.
                if (isEpustakaBook) {
                    if (isMember == false) {
                        showNotMemberAlert();
                    } else if (isMember == true && isExpired == true) {
                        onExtendsMembership();
                    } else if (isMember == true && isExpired == false) {
                        if (getAvailableCopy() > 0) {
                            addToCollection(ADD_TO_COLLECTION_BORROW);
                        } else {
                            if (getAvailableCopy() > 0) {
                                new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                queueBook(libraryId, bookItem.getBook().getId());
                            }
                        }
                    }

                } else {
                    // Books not tied to a library open the library chooser, whose result returns
                    // through onActivityResult.
                    showLibraryChoice();
                }
            }

        } else {
            // A logged-out user is sent to login first.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    void onExtendsMembership() {
        // The password entered here comes back to onConfirm with ACTION_EXTEND_MEMBERSHIP, which
        // calls extendsMembership.
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.extend_your_membership));
        bundle.putInt(PasswordDialog.ACTION, ACTION_EXTEND_MEMBERSHIP);

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }

    void extendsMembership(final String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_token", app.getToken());
            jsonObject.put("password", password);
            jsonObject.put("library_id", elibrary.getLibrary().getId());
            jsonObject.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(BookDetail.this, response);
                // On success the membership flags are set locally and the borrow or queue
                // continues at once. This branch uses the book-level copy count, while the first
                // check uses getAvailableCopy.
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    isMember = true;
                    isExpired = false;
                    if (getAvailableCopy() > 0) {
                        addToCollection(ADD_TO_COLLECTION_BORROW);
                    } else {
                        if (bookItem.getBook().getAvailableCopy() > 0) {
                            new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                        } else {
                            queueBook(libraryId, bookItem.getBook().getId());
                        }
                    }
                } else {
                    // Failure shows the parsed error message with a try-again button.
                    app.showAlertDialog(BookDetail.this, BookDetail.this, 0, getResources().getString(R.string.failed), parser.getErrorMessageString(), getResources().getString(R.string.try_again));
                }
            }
        };

        Response.ErrorListener e = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.STUDENT_EXTEND_MEMBERSHIP_POST, jsonObject, l, e);
        app.getRequestQueue().add(jsonRequest);

        app.log(this, jsonRequest.toString());
    }

    void showNotMemberAlert() {
        // The alert carries ACTION_SIGNUP_MEMBER, which onAlertDialogAction turns into the join
        // password dialog.
        app.reportEvent("Book", "AddToCollection_NonMember", bookItem.getBook().getTitle(), 0);
        app.showAlertDialog(BookDetail.this, BookDetail.this, ACTION_SIGNUP_MEMBER, getResources().getString(R.string.yet_a_member), getResources().getString(R.string.please_input_password), getResources().getString(R.string.register_now));
    }

    public void updateBookAfterDownload() {
        // Runs when a download-complete broadcast names this book. Audio and video open straight
        // away through app.openBook and the button is hidden; other types switch the button to
        // read. In every case the button is re-enabled.
        if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
            if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                app.openBook(this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(), bookItem.getBook().getExtension(), bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass(), bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvPlayAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.VISIBLE);
                }
                vGetBook.setVisibility(View.GONE);
                tvGetBook.setText(getResources().getString(R.string.play));

            } else {
                tvGetBook.setText(getResources().getString(R.string.read));
            }

            vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            vGetBook.setClickable(true);
            vGetBook.setEnabled(true);
            vGetBook.invalidate();
        }


    }

    void updateBookProgressDownload(float progress) {
        // The progress value is multiplied by 100 and rounded, so 0.456 shows as the wait text
        // followed by "46 %".
        tvGetBook.setText(getResources().getString(R.string.wait) + " " + Math.round(progress * 100) + " %");
        vGetBook.invalidate();
    }

    void showLibraryChoice() {
        // Opens ChooseLibrary with the libraries offering this book; with none, a toast says no
        // library provides it.
        if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
            Intent intent = new Intent(mContext, ChooseLibrary.class);
            intent.putParcelableArrayListExtra("elibraries", bookItem.getLibraries());
            startActivityForResult(intent, REQUEST_CHOOSE_LIBRARY);
        } else {
            app.shortToast(getResources().getString(R.string.no_epustaka_providing));
        }

    }

    void detailBook() {
        // The spinner is hidden in both listeners, including after a JSON or null-pointer failure,
        // because the hide call follows the catch blocks.
        progressBar.setVisibility(View.VISIBLE);
        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject metaJSONObject = response.getJSONObject(API.RESPONSE.META);
                    if (metaJSONObject.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {

                        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
                        // The parsed response replaces bookItem as a whole, so fields set on the
                        // old object survive only if the response carries them.
                        bookItem = BookItem.parse(data);
                        // finalUpdateLayout sets the get-button text from bookStatus before
                        // setContent fills the remaining views.
                        finalUpdateLayout();


                        try{
                            // A discount dialog appears only when the promotion has a non-empty
                            // value; a NumberFormatException while reading it is caught so the
                            // content still loads.
                            if (bookItem.getDiscountPromotion() != null && bookItem.getDiscountPromotion().getValue().length() > 0) {
                                DiscountPromotionDialog discountPromotionDialog = new DiscountPromotionDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("value", bookItem.getDiscountPromotion().getValue());
                                bundle.putString("background", bookItem.getDiscountPromotion().getBackground());
                                bundle.putString("end", bookItem.getDiscountPromotion().getEnd());
                                discountPromotionDialog.setArguments(bundle);
                                discountPromotionDialog.show(BookDetail.this.getSupportFragmentManager(), "promo");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        setContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener e = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Only timeouts are reported to the user; other errors just hide the spinner.
                if (error instanceof TimeoutError) {
                    app.shortToast(getResources().getString(R.string.error_when_load_book_detail) + app.getVolleyError(error));
                }
            }
        };

        // A GET request with token, client id and book id in the query, followed directly by the
        // language string resource.
        String url = app.getBaseUrl() + API.BOOKS_DETAIL_GET + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&book_id=" + bookItem.getBook().getId() + getResources().getString(R.string.language);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, l, e);
        jsonRequest.setTag("book-detail");
        app.getRequestQueue().add(jsonRequest);
    }


    @Override
    public void onRefreshReviews(int total) {

        // Callback from the reviews list that keeps the comment count in step with the loaded
        // total.
        tvTotalComments.setText(String.valueOf(total));

    }

    @Override
    public void onAlertDialogAction(int action) {
        // Only ACTION_SIGNUP_MEMBER is acted on, by opening the join password dialog.
        if (action == ACTION_SIGNUP_MEMBER) {
            onSignupRegular();
        }
    }

    void isMember(final boolean signUpMember) {
        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // Reset to false before parsing, so a failed or non-success answer leaves the user
                // treated as a non-member.
                isMember = false;
                try {
                    JSONObject metaJSONObject = jsonObject.getJSONObject("meta");
                    int code = metaJSONObject.getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {
                        isMember = jsonObject.getBoolean("data");
                        // signUpMember=true (after choosing a library) prompts a non-member to
                        // join; false only greys the get button. A member goes on to isExpired
                        // either way.
                        if (signUpMember) {
                            if (isMember == false) {
                                showNotMemberAlert();
                            } else {
                                isExpired();
                            }
                        } else {
                            if (isMember == false) {
                                vGetBook.setBackgroundResource(R.color.deactive);
                            } else {
                                isExpired();
                            }

                        }

                    } else {
                        app.shortToast(metaJSONObject.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener e = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts retry the same check without limit; other errors are toasted.
                if (error instanceof TimeoutError) {
                    isMember(signUpMember);
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };

        String url = app.getBaseUrl() + API.STUDENT_IS_MEMBER_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId + getResources().getString(R.string.language);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, l, e);
        app.getRequestQueue().add(jsonRequest);
    }

    void isExpired() {
        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // Reset to false first, so a bad answer leaves the membership treated as not
                // expired.
                isExpired = false;
                try {
                    JSONObject metaJSONObject = jsonObject.getJSONObject("meta");
                    int code = metaJSONObject.getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {
                        isExpired = jsonObject.getBoolean("data");
                        // An active membership borrows when a copy is free and otherwise ends in
                        // the queue confirmation; an expired one opens the extend dialog.
                        if (isExpired == false) {
                            if (getAvailableCopy() > 0) {
                                addToCollection(ADD_TO_COLLECTION_BORROW);
                            } else {
                                if (getAvailableCopy() > 0) {
                                    new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                                } else {
                                    queueBook(libraryId, bookItem.getBook().getId());
                                }
                            }
                        } else {
                            onExtendsMembership();
                        }

                    } else {
                        app.shortToast(metaJSONObject.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // Errors are ignored, so a failed expiry check simply stops the chain.
        Response.ErrorListener e = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        String url = app.getBaseUrl() + API.STUDENT_IS_EXPIRED_GET + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId + getResources().getString(R.string.language);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, l, e);
        app.getRequestQueue().add(jsonRequest);
    }

    void signUpMember(final String uniqueCode, final String password) {
        final ProgressFragment progress = ProgressFragment.newInstance(getResources().getString(R.string.register_epustaka));
        progress.show(getSupportFragmentManager(), "sign-up");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("access_token", app.getSharedPreferences().getString("access_token", ""));

            // A unique code takes precedence; without one, the password and the chosen libraryId
            // are sent.
            if (uniqueCode != null) {
                jsonObject.put("unique_code", uniqueCode);
            } else {
                jsonObject.put("password", password);
                jsonObject.put("library_id", libraryId);
            }
            jsonObject.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e2) {
            return;
        }

        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    JSONObject metaJSONObject = response.getJSONObject("meta");
                    if (metaJSONObject.getInt("code") == API.RESPONSE.SUCCESS) {
                        // A password join is logged with value 0, and a code join with the
                        // library's membership charge.
                        if (uniqueCode == null) {
                            app.reportEvent("Library", "Joined", elibrary.getLibrary().getName(), 0);
                        } else {
                            app.reportEvent("Library", "Joined", elibrary.getLibrary().getName(), elibrary.getConfig().getMembershipCharge());
                        }

                        // After joining, the user is treated as an active member and the borrow or
                        // queue continues at once.
                        isMember = true;
                        isExpired = false;
                        if (getAvailableCopy() > 0) {
                            addToCollection(ADD_TO_COLLECTION_BORROW);
                        } else {
                            if (getAvailableCopy() > 0) {
                                new QueueOrChooseLibDialog().show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                queueBook(libraryId, bookItem.getBook().getId());
                            }

                        }
                    } else {
                        // The action value 1 equals ACTION_SIGNUP_MEMBER, which
                        // onAlertDialogAction maps back to the join password dialog.
                        app.showAlertDialog(mContext, BookDetail.this, 1, getResources().getString(R.string.failed), metaJSONObject.getString("error_message"), getResources().getString(R.string.try_again));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener e = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // A timeout sends the same sign-up again with the same code or password, showing a
                // new progress dialog.
                if (error instanceof TimeoutError) {
                    signUpMember(uniqueCode, password);
                } else {
                    app.longToast(getResources().getString(R.string.wrong_message) + app.getVolleyError(error));
                }
            }
        };

        String url = app.getBaseUrl() + API.STUDENT_SIGN_UP_POST;
        // Volley's constructor without a method sends a POST when a body is given.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject, l, e);

        app.log(this, jsonRequest.getUrl());
        app.getRequestQueue().add(jsonRequest);
    }

    public void showAuthors(View view) {
        // One author opens directly; several open a chooser listing their names, and the picked
        // index selects the author.
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() != 0) {
            if (bookItem.getAuthors().size() == 1) {
                Author author = bookItem.getAuthors().get(0);
                app.openAuthorDetail(mContext, author);
            } else if (bookItem.getAuthors().size() > 1) {
                String[] authorsName = new String[bookItem.getAuthors().size()];
                for (int i = 0; i < bookItem.getAuthors().size(); i++) {
                    authorsName[i] = bookItem.getAuthors().get(i).getName();
                    app.log(this, "ADD   " + authorsName[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Choose Author");
                builder.setItems(authorsName, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.log(this, "" + bookItem.getAuthors().get(which).getName());
                        app.openAuthorDetail(mContext, bookItem.getAuthors().get(which));
                    }
                });
                builder.create().show();
            }
        }
    }

    public void onSignupRegular() {

        // The password comes back to onConfirm with ACTION_SIGNUP_MEMBER, which calls signUpMember
        // with no unique code.
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.join_epustaka));
        bundle.putInt(PasswordDialog.ACTION, ACTION_SIGNUP_MEMBER);

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "signup");
    }


    @Override
    public void onDoneLoadingUser(int total, int startTask) {
        // Updates the matching total for the user list that finished loading; the reading list is
        // not handled here.
        if (startTask == UserActionFragment.LOAD_USER_WANT_THIS) {
            tvTotalWant.setText(String.valueOf(total));
        } else if (startTask == UserActionFragment.LOAD_USER_BORROW_THIS) {
            tvTotalReads.setText(String.valueOf(total));
        } else if (startTask == UserActionFragment.LOAD_USER_HAS_READ_THIS) {
            tvTotalHasRead.setText(String.valueOf(total));
        }
        //Skip yang reading this
    }

    void finalUpdateLayout() {

        // Resets the button to the base style first; the branches below may switch it to green.
        vGetBook.setClickable(true);
        vGetBook.setBackgroundResource(R.drawable.selector_base_button);

        tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
        tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));
        tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));

        // An owned title reads play for audio or video and read for other types once downloaded,
        // and download before that. A title not owned reads borrow when getAvailableCopy is above
        // 0 and queue when it is 0.
        if (bookStatus == STATUS_COLLECTION) {
            //Kalau sudah bisa open -> read, kalau belum download.
            if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {

                if (bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")) {
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    tvGetBook.setText(getResources().getString(R.string.read));
                }
                vGetBook.setBackgroundResource(R.drawable.selector_green_button);
            } else {
                tvGetBook.setText(getResources().getString(R.string.download));
            }
        } else {
            // The mp3 branches set the play text first, but the setText after each branch replaces
            // it, so the button ends up reading borrow or queue.
            if (getAvailableCopy() > 0) { //Kalau masih ada stock, set button menjadi 'Borrow'
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }
                tvGetBook.setText(getResources().getString(R.string.borrow));
            } else { //Kalau tidak ada stock, set button menjadi 'Queue'
                if (bookItem.getBook().getExtension().endsWith("mp3")) {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.VISIBLE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.VISIBLE);
                    tvGetBook.setText(getResources().getString(R.string.play));
                } else {
                    vBuku.setVisibility(View.VISIBLE);
                    vAudio.setVisibility(View.GONE);
                    vMediaPlayer.setVisibility(View.GONE);
                    tvPlayAudio.setVisibility(View.GONE);
                }
                tvGetBook.setText(getResources().getString(R.string.queue));

            }
        }


        // With an author list, the names are joined as in setContent and shown in blue to mark
        // them as tappable; otherwise the text is black.
        if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
            String[] authorArray = new String[bookItem.getAuthors().size()];
            int i = 0;
            for (Author ath : bookItem.getAuthors()) {
                authorArray[i] = ath.getName();
                i++;
            }

            String authors = Arrays.toString(authorArray);
            tvAuthor.setText(authors.substring(1, authors.length() - 1));
            tvAuthor.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tvAuthor.setTextColor(getResources().getColor(R.color.black));
        }

    }

    @Override
    public void onLoadMore() {

    }

    void getDimensions() {
        // The display size is read into size here.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Each listener stores a panel height at the first layout pass and then removes itself.
        // The removal method depends on the Android version: JELLY_BEAN and later use
        // removeOnGlobalLayoutListener, older ones removeGlobalOnLayoutListener.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                panelInfoHeight = panelInfo.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    panelInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        panelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                panelButtonHeight = panelButton.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    panelButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelButton2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                panelButtonHeight2 = panelButton2.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    panelButton2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelButton2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        panelTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                tabHeight = panelTabs.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    panelTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelTabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });

    }

    void getRecommendedBooks() {
        // Fetches similar books and appends them to recBookAdapter. The heading is shown on any
        // success, even when no Book array comes back, and errors are ignored.
        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(mContext, response);
                try {
                    boolean metaOK = parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS;
                    if (metaOK) {
                        tvRecBooks.setVisibility(View.VISIBLE);
                        if (parser.getDataObject().has("Book")) {
                            JSONArray jsBookList = parser.getDataObject().getJSONArray("Book");

                            if (jsBookList != null && jsBookList.length() > 0) {
                                for (int i = 0; i < jsBookList.length(); i++) {
                                    // This local bookItem only shadows the field inside the loop;
                                    // each holds just a parsed Book for the adapter.
                                    BookItem bookItem = new BookItem();
                                    bookItem.setBook(Book.parse(jsBookList.getJSONObject(i)));
                                    recBookAdapter.add(bookItem);
                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        ErrorListener error = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };

        // The page size comes from app.PER_PAGE, and the similarity is keyed on this book's id.
        String url = app.getBaseUrl() + API.BOOKS_RECOMMENDED_SIMILAR + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID + "&per_page=" + app.PER_PAGE + "&book_id=" + bookItem.getBook().getId();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, l, error);
        app.getRequestQueue().add(jsonRequest);
    }

    @Override
    public void onNetworkConnectionChanged(boolean mFlag) {
    }

    @Override
    public void onUserAdapterAdd(int total) {

    }

    @Override
    public void onUserAdapterRemoved(int total) {

    }

    /**
     * share or recommend buku
     *
     * @param view
     */
    public void shareOrRecommend(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        // The menu resource depends on whether the connection is reachable.
        if (app.isConnReachable()) {
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popupMenu.getMenu());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_item_menu_recommend:
                        // Recommending needs login; sharing does not.
                        if (app.isLoggedIn()) {
                            Intent intent = new Intent(mContext, SendThingToFriends.class);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                            intent.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
                            startActivity(intent);
                        } else {
                            loginFirst();
                        }
                        break;
                    case R.id.book_item_menu_share:
                        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), 0);
                        app.shareLinkOrText(mContext, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }


    void loginFirst() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Opens login for a result with the app-wide request code.
        startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Opens the tapped recommended book as if from the library page, passing its id and
        // extension.
        app.openBookDetail(mContext, recBookAdapter.getItem(position).getBook().getId(), recBookAdapter.getItem(position).getBook().getExtension(), false, FROM_LIBRARY_PAGE);
    }

    public void queueBook(int libraryId, long bookId) {
        // Asks for confirmation first. The book id travels in the dialog bundle and returns to
        // onConfirmDialogOk as its extra, which starts goQueue.
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ConfirmDialogFragment.ACTION, ACTION_QUEUE);
        bundle.putString(ConfirmDialogFragment.TITLE, getResources().getString(R.string.out_of_stock));
        bundle.putString(ConfirmDialogFragment.MESSAGE, getResources().getString(R.string.queue_confirmation));
        bundle.putString(ConfirmDialogFragment.BTN_TEXT, getResources().getString(R.string.queue));
        bundle.putLong(ConfirmDialogFragment.ID, bookId);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "confirm-queue");
    }

    public void goQueue(long bookId) {
        // Adds the book to the user's queue. The queue count is raised before the request is sent,
        // so the response or error listener can always undo it with a decrement.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_id", bookId);
            jsonObject.put("access_token", app.getToken());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Listener<JSONObject> l = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mContext, response);
                // A non-success answer toasts the error and takes back the optimistic increment.
                // On success a dialog confirms and the caller gets RESULT_OK.
                if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                    app.shortToast(parser.getErrorMessageString());
                    bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                    tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                    return;
                }
                SucceedDialogFragment dialogFragment = new SucceedDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                bundle.putString(SucceedDialogFragment.MESSAGE, getResources().getString(R.string.this_book_has_been_added_in_queue));
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), "succeed");
                setResult(RESULT_OK);
            }
        };

        ErrorListener e = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));

                error.printStackTrace();

                //ubah menjadi dalam wishlist kembali dan total wish
                bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.QUEUE_ADD, jsonObject, l, e);
        // Optimistic increment; it is undone above when the request fails.
        bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
        tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));

        app.log(this, jsonRequest.getUrl());
        app.getRequestQueue().add(jsonRequest);
    }

    @Override
    public void onChooseCancel() {

    }

    @Override
    public void onConfirmBorrow() {
        // Remembers the confirmation so that the repeated borrow, and any later one, sends
        // confirm=1.
        confirmBorrow = true;
        addToCollection(ADD_TO_COLLECTION_BORROW);
    }

    @Override
    public void onConfirm(int action, String value) {
        // The action identifies which password dialog answered: join sends a sign-up by password,
        // and extend renews the membership.
        if (action == ACTION_SIGNUP_MEMBER) {
            signUpMember(null, value);
        } else if (action == ACTION_EXTEND_MEMBERSHIP) {
            extendsMembership(value);
        }
    }

    @Override
    public void onConfirmDialogOk(int action, long extra, int no) {
        if (action == ACTION_QUEUE) {
            goQueue(extra);
        }
    }

    @Override
    public void onConfirmDialogCancel() {

    }

    public void donate(View view) {

        // Logged-in users reach the donation screen with the whole bookItem; others go to login.
        if (app.isLoggedIn()) {
            Intent I = new Intent(this, DonationAct.class);
            I.putExtra("bookItem", bookItem);
            startActivity(I);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }

    }

    int getAvailableCopy() {
        // For a library book, the copy count is taken from the library whose id matches libraryId.
        // With no match, or for other books, it falls back to the book-level count.
        if (isEpustakaBook) {
            for (ELibrary eLibrary : bookItem.getLibraries()) {
                if (eLibrary.getLibrary().getId() == libraryId) {
                    return eLibrary.getLibrary().getAvailableCopy();
                }
            }
        }
        return bookItem.getBook().getAvailableCopy();
    }

    @Override
    public void onChooseQueue() {
        queueBook(libraryId, bookItem.getBook().getId());
    }

    @Override
    public void onChooseAnotherLibrary() {
        showLibraryChoice();
    }

    String numberFormat(double value) {
        String output = "";
        // The German locale groups thousands with dots. Outputs of 9, 10 or 11 characters lose
        // their last four (a dot and three digits) and gain " k": "12.345.678" becomes "12.345 k".
        // Shorter and longer outputs are returned as formatted.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMANY);
        output = numberFormat.format(value);
        if (output.length() < 8) {

        } else if (output.length() == 9) {
            output = output.substring(0, 5) + " k";
        } else if (output.length() == 10) {
            output = output.substring(0, 6) + " k";
        } else if (output.length() == 11) {
            output = output.substring(0, 7) + " k";
        }
        return output;
    }

    /**
     * Prepares the downloaded audio file for playback
     *
     * @param audioUrl - download url of the audio file
     */
    public void playAudio(String audioUrl) {

        // getDir creates its directory inside the app's data directory, so cutting its path at the
        // last slash and adding "/files" gives the app's files directory. The file there is named
        // by the last segment of audioUrl.
        File root = this.getDir("", this.MODE_PRIVATE);
        File dir = new File(root.toString().substring(0, root.toString().lastIndexOf("/")) + "/files", audioUrl.substring(audioUrl.lastIndexOf("/") + 1));
        // Readable by its owner only; the media framework opens a file URI in the app's own process.
        dir.setReadable(true, true);
        String url = dir.getPath();

        Uri myUri = Uri.fromFile(new File(url));
        // The retriever reads the duration only for the log; the seek bar takes the length from
        // the player in play.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        app.log(this, "Durasi : " + duration);

        try {

            // A new player replaces the one made in onCreate. prepare() is synchronous, so the
            // file is ready when it returns; an IOException is only printed.
            mediaPlayer = new MediaPlayer();
            seekbar.setClickable(false);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplicationContext(), myUri);
            mediaPlayer.prepare();

            // When the track ends, the buttons return to showing play.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    ibPause.setVisibility(View.GONE);
                    ibPlay.setVisibility(View.VISIBLE);

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Play
     *
     * @param view
     */
    public void play(View view) {

        // The buttons switch to pause even when this call stops a playing track.
        ibPlay.setVisibility(View.GONE);
        ibPause.setVisibility(View.VISIBLE);

        // Shows whole minutes and the leftover seconds without zero padding, so 125000 ms reads "2
        // : 5". Before the first start, finalTime is 0 and this reads "0 : 0".
        tvDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
        );
        // A tap while playing stops the track and prepares it again instead of pausing it.
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Starting reads the duration and position, sets the seek bar's range in milliseconds,
            // and begins the repeating progress updates.
            mediaPlayer.start();
            finalTime = mediaPlayer.getDuration();
            startTime = mediaPlayer.getCurrentPosition();

            tvDuration.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
            );

            seekbar.setMax((int) finalTime);
            seekbar.setProgress((int) startTime);

            // This starts the repeating update. Each run re-posts itself, and only back,
            // onBackPressed and onDestroy remove it.
            durationHandler.postDelayed(updateSeekBarTime, 100);
        }
    }

    /**
     * Pause audio
     *
     * @param view
     */
    public void pause(View view) {
        // Pauses and swaps the buttons; onPause calls it with a null view.
        ibPlay.setVisibility(View.VISIBLE);
        ibPause.setVisibility(View.GONE);
        mediaPlayer.pause(); //playing not continue
    }

    /**
     * Udpdate time to seekbar
     */
    private Runnable updateSeekBarTime = new Runnable() {
        // Reads the position, moves the seek bar and writes the elapsed time in the same "m : s"
        // format.
        public void run() {
            //get current position
            startTime = mediaPlayer.getCurrentPosition();
            //set seekbar progress
            seekbar.setProgress((int) startTime);

            tvTimePlay.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
            );

            // The doubles are compared exactly, so the buttons change here only when the position
            // equals the duration; the completion listener also resets them.
            if (startTime == finalTime) {
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }

            //repeat yourself that again in 100 miliseconds
            durationHandler.postDelayed(this, 100);
        }
    };

    /**
     * Forward
     *
     * @param view
     */
    public void forward(View view) {
        app.log(this, "Forward : " + startTime + " - " + forwardTime + " - " + finalTime);
        // Skips only when the full 5000 ms fits: at 58000 of 60000 ms, 63000 exceeds the length
        // and nothing happens.
        if ((int) startTime + forwardTime <= finalTime) {
            startTime += forwardTime;
            mediaPlayer.seekTo((int) startTime);

        }
    }

    /**
     * Rewind
     *
     * @param view
     */
    public void rewind(View view) {
        // Rewinds only when the result stays above 0: at 5000 ms or less nothing happens, and at
        // 7000 ms it seeks to 2000.
        if ((int) startTime - backwardTime > 0) {
            startTime -= backwardTime;
            mediaPlayer.seekTo((int) startTime);

        }
    }

}
