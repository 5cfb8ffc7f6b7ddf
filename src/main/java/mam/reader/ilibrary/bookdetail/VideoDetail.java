/*
 * Shows one library item's details and plays a downloaded video. It also lets the user get the
 * item by borrowing, queueing, joining or extending a library membership, and downloading. On
 * creation it works out the item id from saved state, intent extras or an ACTION_VIEW link. It
 * then binds the views, decides whether the item is already in the user's collection, and requests
 * the item detail and similar recommendations from the server. Getting the item runs as a chain of
 * network callbacks: isMember → isExpired → addToCollection or queueBook, then isThisMyBook(true)
 * → downloadBook. The download service reports back through broadcasts that the inner receiver
 * handles while the activity is resumed. Playback goes from onTaskCompleted → playVideo → play,
 * and a 100 ms runnable keeps the seek bar and time label current. The shared state is bookItem,
 * bookStatus, isMember, isExpired, libraryId and elibrary.
 */
package mam.reader.ilibrary.bookdetail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.Arrays;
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
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;
import twitter4j.media.ImageUpload;

/**
 * Implements many listener interfaces so that dialogs, adapters, the download receiver and the
 * application object can call back into this one activity. Several of these callbacks have empty
 * bodies and do nothing when invoked.
 */
public class VideoDetail extends AppCompatActivity implements View.OnClickListener,ViewPager.OnPageChangeListener,View.OnTouchListener,
        ReviewFragment.ReviewFragmentListener,
        AlertDialogFragment.AlertDialogFragmentListener,
        UserActionFragment.UserActionListener,
        RateDialog.RateDialogListener,
        BookAdapter.BookAdapterListener,
        UserAdapter.UserAdapterListener,it.sephiroth.android.library.widget.AdapterView.OnItemClickListener,
        ConfirmBorrow.ConfirmBorrowListener,
        PasswordDialog.PasswordDialogListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener,
        QueueOrChooseLibDialog.QueueOrChooseLibDialogListener,WifiBroadcastReceiver.WifiReceiverListener,WifiDetectDialog.WifiDetectDialogListener
        ,AksaramayaApp.OnTaskCompletedListener{
    /**
     * Application object, cast in onCreate. Nearly every method goes through it for the request
     * queue, login state, tokens, logging, analytics and dialogs.
     */
    AksaramayaApp app;

    /**
     * Layout containers whose heights are captured once in getDimensions after the first layout
     * pass.
     */
    View toolbar;
    VerticalScrollview scroll;
    LinearLayout layout;
    View panelInfo;
    View panelButton;
    View panelButton2;
    View panelTabs;
    ProgressBar progressBar;

    /**
     * Rating display. Its touch goes through onTouch, which opens the rate dialog on release.
     */
    RatingBar ratingBar;
    /**
     * Two sets of counters live here. The tvTotalWant, tvTotalReading, tvTotalHasRead and
     * tvTotalComments fields are the tab values. tvTtalWant, tvTotalReads and tvTotalReviews sit
     * on the newer count buttons and are what the queue and borrow handlers adjust.
     */
    MocoTextView tvTitle, tvAuthor, tvSize, tvPages, tvPublisher, tvISBN, tvDate, tvSynopsis, tvTotalWant, tvTotalReading,
            tvTotalHasRead, tvTotalComments, tvTtalWant, tvTotalReads, tvTotalReviews,
            tvTotalCopy, tvAvailableCopy, tvGetVideo, tvExpired,tvRecBooks,tvDonate;

    /**
     * Horizontal list of similar items. getRecommendedBooks fills it through recBookAdapter, and a
     * tap opens that item's own detail screen.
     */
    HListView hlvRecommended;
    BookAdapter recBookAdapter;
    /**
     * vGetVideo is the main action button. Its label moves between download, borrow, queue, play
     * and read, depending on bookStatus and whether the file is on the device.
     */
    View vGetVideo,vDonate, panelExpired, vPoint,vDonators;

    View tabWantThis, tabIsReading,tabHasRead,tabComments, btnTotalReads, btnTotalReviews, btnTotalWant;

    /**
     * Custom media controls drawn over the VideoView. The play, pause, forward and rewind buttons
     * call the public play, pause, forward and rewind methods.
     */
    ImageButton ibFullScreen,ibPlay,ibPause,ibFastForward,ibFastRewind;
    View vToolBar,vFooter,vMediaControllerCenter,vMediaControllerBottom,vBlackVideo;
    MocoTextView tvTitleToolbar,tvTitleVideo,tvTimePlay,tvTimeDuration,tvPlay;
    ImageView ivThumbnail;

    /**
     * Player surface. playVideo sets its URI, and play, pause and seek act on it directly.
     */
    VideoView videoView;
    SeekBar seekBar;

    /**
     * The four id arrays are parallel and indexed by tab position 0 to 3: want, is reading, has
     * read, comments. app.setActiveTab receives all four together, so they must keep the same
     * length and order.
     */
    int[] activeIndicatorIds = {
            R.id.video_detail_tab_want_this_active_indicator,
            R.id.video_detail_tab_is_reading_active_indicator,
            R.id.video_detail_tab_has_read_active_indicator,
            R.id.video_detail_tab_comments_active_indicator};
    int[] tabValueIds = {
            R.id.video_detail_tab_want_this_tvValue,
            R.id.video_detail_tab_is_reading_tvValue,
            R.id.video_detail_tab_has_read_tvValue,
            R.id.video_detail_tab_comments_tvValue};
    int[] tabCaptionIds = {
            R.id.video_detail_tab_want_this_tvCaption,
            R.id.video_detail_tab_is_reading_tvCaption,
            R.id.video_detail_tab_has_read_tvCaption,
            R.id.video_detail_tab_comments_tvCaption};
    int[] inactiveIndicatorIds = {
            R.id.video_detail_tab_want_this_inactive_indicator,
            R.id.video_detail_tab_is_reading_inactive_indicator,
            R.id.video_detail_tab_has_read_inactive_indicator,
            R.id.video_detail_tab_comments_inactive_indicator};

    /**
     * Written only by the layout listeners in getDimensions. They stay 0 until the first layout
     * pass has run.
     */
    int toolbarHeight, panelInfoHeight, panelButtonHeight, panelButtonHeight2, tabHeight;
    /**
     * Library that the membership, expiry and borrow requests target. It comes from the saved or
     * passed elibrary in initBook, or from the ChooseLibrary result in onActivityResult.
     */
    int libraryId;

    /**
     * Holds either STATUS_COLLECTION or STATUS_NOT_COLLECTION once set, and getBook and
     * finalUpdateLayout branch on it. Until setBookStatus or isThisMyBook assigns it, it keeps the
     * int default of 0.
     */
    int bookStatus;

    /**
     * Request codes for startActivityForResult. onActivityResult handles only LOGIN_TWITTER, by
     * opening the share dialog after a successful login.
     */
    int LOGIN_TWITTER = 434;
    int LOGIN_REQUEST_CODE = 123;

    /**
     * Library the item is viewed through when isEpustakaBook is true. addToCollection reads its
     * library id for a borrow.
     */
    ELibrary elibrary;
    BookItem bookItem;

    /**
     * Set by onConfirmBorrow so that the next borrow request carries the confirmation flag.
     */
    boolean confirmBorrow;
    boolean isMember;
    /**
     * isExpired mirrors the last answer from the expiry endpoint. getBook uses it together with
     * isMember to choose between the extend-membership dialog and a borrow.
     */
    boolean isExpired;
    /**
     * True when the item is viewed in the context of one library. It switches getAvailableCopy to
     * that library's copy count and getBook to the membership flow.
     */
    boolean isEpustakaBook;
    boolean isOpenFromCurrentTab;
    /**
     * False until the first onStart, so the first start does not repeat the detail request already
     * made in onCreate.
     */
    boolean accessOnStart;

    /**
     * Password typed in showInputPassword. addToCollection adds it to the request body, and a
     * successful response clears it.
     */
    String passwordBuy;
    /**
     * Screen constant that says where the detail was opened from. setBookStatus and the initial
     * active tab depend on it.
     */
    int fromWhere;

    FragmentActivity mContext;

    /**
     * Created in onCreate before any onResume registers it.
     */
    private UpdateBookStatusReceiver receiver;

    /**
     * Playback positions in milliseconds. startTime is refreshed by the seek-bar runnable and
     * moved by forward and rewind, and finalTime is the duration captured in play().
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Main-thread handler that runs the updateSeekBarTimeVideo loop.
     */
    private Handler durationHandler = new Handler();
    /**
     * Both skip steps are 5000 ms, so each forward or rewind tap moves five seconds.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;

    /**
     * Receives the download service's broadcasts while the activity is resumed. Each branch
     * compares the broadcast's bookId with the shown item, so events for other downloads are
     * ignored.
     */
    class UpdateBookStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.log(this, "GET BROADCAST " + intent.getAction());
            if(intent.getAction().equals(app.ACTION_UPDATE_BOOK_STATUS)){
                // getLong returns 0 when the extra is missing, which matches only an item whose id
                // is also 0.
                long bookId = intent.getExtras().getLong("bookId");
                if(bookItem.getBook().getId() == bookId){
                    // The finished download is handled by updateBookAfterDownload, which opens the
                    // file and switches the UI to its playable state.
                    updateBookAfterDownload();
                }
            }else if(intent.getAction().equals(app.ACTION_DOWNLOAD_PROGRESS)){
                long bookId = intent.getExtras().getLong("bookId");
                if(bookItem.getBook().getId() == bookId){
                    // Progress is a fraction. updateBookProgressDownload converts it to a whole
                    // percentage for the button label.
                    float progress = intent.getExtras().getFloat("progress");
                    updateBookProgressDownload(progress);
                }
            }else if(intent.getAction().equals(app.ACTION_DOWNLOAD_CANNOT_START) || intent.getAction().equals(app.ACTION_DOWNLOAD_FAILED)){
                // Re-enables the button that updateBookProgressDownload disabled, so the user can
                // start the download again.
                vGetVideo.setEnabled(true);
                vGetVideo.setClickable(true);
                String message = intent.getExtras().getString("message");
                app.showDialog(mContext, getResources().getString(R.string.error_when_download_book), message);
            }
        }
    }

    /**
     * The order of the calls matters. initBook must set fromWhere and bookItem before initView
     * uses fromWhere for the active tab. initView must bind the media views before setBookStatus
     * hides or shows them. detailBook runs twice here, and the first onStart does not add a third
     * call because accessOnStart is still false then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AksaramayaApp) getApplication();
        mContext = this;

        // Must come before initView, because every findViewById there looks in this layout.
        setContentView(R.layout.video_detail);
        // The receiver must exist before onResume registers it, which happens after onCreate
        // returns.
        receiver = new UpdateBookStatusReceiver();
        initBook(savedInstanceState);
        initView();
        setBookStatus();
        detailBook();
        // Keeps the horizontal list from taking focus, which could otherwise scroll the page away
        // from the top.
        hlvRecommended.setFocusable(false);
        getRecommendedBooks();
        scroll.smoothScrollTo(0, 0);
        detailBook();
        // The service is started on every creation of this screen.
        checkAccountValidityService();

    }


    private void checkAccountValidityService() {
        Intent i = new Intent(VideoDetail.this, CheckAccountValidityService.class);
        startService(i);
    }

    void initView() {
        toolbar = findViewById(R.id.video_detail_toolbar);

        scroll = (VerticalScrollview) findViewById(R.id.video_detail_scroll);
        layout = (LinearLayout) findViewById(R.id.video_detail_layout);
        panelInfo = findViewById(R.id.video_detail_panelInfo);
        panelButton = findViewById(R.id.video_detail_panelButton);
        panelButton2 = findViewById(R.id.video_detail_panelButton2);
        panelTabs = findViewById(R.id.video_detail_library_fragment_tabs);

        progressBar = (ProgressBar) findViewById(R.id.video_detail_progress_bar);

        ratingBar = (RatingBar) findViewById(R.id.video_detail_rating);
        // For a standard RatingBar the progress drawable is a LayerDrawable with background,
        // secondary progress and progress layers. Index 2 is the filled-star layer, and only that
        // layer is tinted.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);

        tvTitle = (MocoTextView) findViewById(R.id.video_detail_tvTitle);
        tvAuthor = (MocoTextView) findViewById(R.id.video_detail_tvAuthor);
        tvSize = (MocoTextView) findViewById(R.id.video_detail_tvSize);
        tvPages = (MocoTextView) findViewById(R.id.video_detail_tvPages);
        tvPublisher = (MocoTextView) findViewById(R.id.video_detail_tvPublisher);
        tvISBN = (MocoTextView) findViewById(R.id.video_detail_tvISBN);
        tvDate = (MocoTextView) findViewById(R.id.video_detail_tvPublicationDate);
        tvSynopsis = (MocoTextView) findViewById(R.id.video_detail_tvSynopsis);

        tabWantThis = findViewById(R.id.video_detail_tab_want_this);
        tabIsReading = findViewById(R.id.video_detail_tab_is_reading);
        tabHasRead = findViewById(R.id.video_detail_tab_has_read);
        tabComments = findViewById(R.id.video_detail_tab_comments);

        tvTotalWant = (MocoTextView) findViewById(R.id.video_detail_tab_want_this_tvValue);
        tvTotalReading = (MocoTextView) findViewById(R.id.video_detail_tab_is_reading_tvValue);
        tvTotalHasRead = (MocoTextView) findViewById(R.id.video_detail_tab_has_read_tvValue);
        tvTotalComments = (MocoTextView) findViewById(R.id.video_detail_tab_comments_tvValue);

        btnTotalWant = findViewById(R.id.video_detail_new_btnTotalWant);
        btnTotalReads = findViewById(R.id.video_detail_new_btnTotalReads);
        btnTotalReviews = findViewById(R.id.video_detail_new_btnTotalReviews);
        tvTtalWant = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalWant);
        tvTotalReads = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalReads);
        tvTotalReviews = (MocoTextView) findViewById(R.id.video_detail_new_tvTotalReviews);

        vGetVideo = findViewById(R.id.video_detail_vGetVideo);
        tvGetVideo = (MocoTextView) findViewById(R.id.video_detail_tvGetVideo);

        vDonate = findViewById(R.id.video_detail_vDonate);
        tvDonate = (MocoTextView) findViewById(R.id.video_detail_tvDonate);

        panelExpired = findViewById(R.id.video_detail_panelExpired);
        tvExpired = (MocoTextView) findViewById(R.id.video_detail_tvExpiredIn);
        vPoint = findViewById(R.id.video_detail_vPoint);
        tvAvailableCopy = (MocoTextView) findViewById(R.id.video_detail_tvPoint);
        tvTotalCopy = (MocoTextView) findViewById(R.id.video_detail_tvTotalCopy);
        vDonators = findViewById(R.id.video_detail_vDonators);
        // Registers the one-shot height listeners now that the measured views are bound.
        getDimensions();

        // Routes rating touches to this activity's onTouch, which opens the rate dialog instead of
        // letting the user set stars directly.
        ratingBar.setOnTouchListener(this);

        tvRecBooks = (MocoTextView) findViewById(R.id.video_detail_new_recBooks);

        btnTotalWant.setOnClickListener(this);
        btnTotalReads.setOnClickListener(this);
        btnTotalReviews.setOnClickListener(this);
        // Opening from a review selects tab 3 (comments). Every other source selects tab 0.
        if(fromWhere != BookDetail.FROM_REVIEW){
            app.setActiveTab(this, 0, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        }else{
            app.setActiveTab(this, 3, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
        }

        hlvRecommended = (HListView) findViewById(R.id.video_detail_new_hlistRecommendedBooks);
        hlvRecommended.setFocusable(false);
        // The adapter is created empty. Items arrive later in getRecommendedBooks through add().
        recBookAdapter = new BookAdapter(mContext, R.layout.book_item_xlarge_no_title, BookFragment.RECOMMENDED_BOOKS, 3);
        hlvRecommended.setAdapter(recBookAdapter);
        hlvRecommended.setOnItemClickListener(this);

        //for video player

        seekBar = (SeekBar) findViewById(R.id.video_detail_seekBar);
        tvPlay = (MocoTextView)findViewById(R.id.video_detail_tvPlay);
        tvTitleVideo = (MocoTextView)findViewById(R.id.video_detail_tvTitleVideo);
        ibPlay = (ImageButton)findViewById(R.id.video_detail_ibPlay);
        ibPause = (ImageButton)findViewById(R.id.video_detail_ibPause);
        ibFastForward = (ImageButton)findViewById(R.id.video_detail_ibFastForward);
        ibFastRewind = (ImageButton)findViewById(R.id.video_detail_ibFastRewind);
        tvTimePlay = (MocoTextView)findViewById(R.id.video_detail_tvTimePlay);
        tvTimeDuration = (MocoTextView)findViewById(R.id.video_detail_tvDuration);
        ivThumbnail = (ImageView)findViewById(R.id.video_detail_ivThumbnail);
        vMediaControllerCenter =  findViewById(R.id.video_detail_vMediaControllerCenter);
        vMediaControllerBottom =  findViewById(R.id.video_detail_vMediaControllerBottom);
        vBlackVideo =  findViewById(R.id.video_detail_vBlackVideo);
        tvTitleToolbar = (MocoTextView)findViewById(R.id.video_detail_tvTitleToolbar);
        vToolBar =  findViewById(R.id.video_detail_toolbar);
        vFooter =  findViewById(R.id.video_detail_footer);
        ibFullScreen =  (ImageButton) findViewById(R.id.video_detail_ibFullScreen);
        ibFullScreen.setOnClickListener(this);


        videoView = (VideoView)findViewById(R.id.video_detail_videoView);
        // A touch on the video shows the title and the controls, then hides them 3000 ms later.
        // Each touch posts its own delayed hide, so a hide from an earlier touch can remove
        // controls that a later touch showed. Returning true consumes the touch.
        videoView.setOnTouchListener(new View.OnTouchListener() {
                                         @Override
                                         public boolean onTouch(View v, MotionEvent event) {
                                             app.log(this,"Click Video...");
                                             tvTitleVideo.setVisibility(View.VISIBLE);
                                             vMediaControllerCenter.setVisibility(View.VISIBLE);
                                             vMediaControllerBottom.setVisibility(View.VISIBLE);

                                             Handler handler = new Handler();
                                             handler.postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     tvTitleVideo.setVisibility(View.GONE);
                                                     vMediaControllerCenter.setVisibility(View.GONE);
                                                     vMediaControllerBottom.setVisibility(View.GONE);
                                                 }
                                             },3000);
                                             return true;
                                         }
                                     });
        // When playback ends, the play button replaces pause so the video can be started again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the same keys that initBook reads when savedInstanceState is not null. The Book is
     * always stored. Store, Statistic, Publisher and Item are stored only when present, which
     * matches the containsKey checks on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, isEpustakaBook);
        outState.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isOpenFromCurrentTab);
        outState.putInt(BookDetail.BUNDLE_PARAM_FROM_WHERE, fromWhere);
        outState.putParcelable(BookItem.BOOK, bookItem.getBook());
        if (bookItem.getStore() != null) outState.putParcelable(BookItem.STORE, bookItem.getStore());
        if (bookItem.getStatistic() != null) outState.putParcelable(BookItem.STATISTIC, bookItem.getStatistic());
        if (bookItem.getPublisher() != null) outState.putParcelable(BookItem.PUBLISHER, bookItem.getPublisher());
        if (bookItem.getItem() != null) outState.putParcelable(BookItem.ITEM, bookItem.getItem());
        // The elibrary and membership flags are saved even when isEpustakaBook is false. initBook
        // reads them back only when that flag is true.
        outState.putParcelable("elibrary", elibrary);
        outState.putBoolean("isMember", isMember);
        outState.putBoolean("isExpired", isExpired);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Four filters are registered on the same receiver. Each registration here must stay
        // paired with the single unregisterReceiver call in onPause.
        IntentFilter intFilt = new IntentFilter(app.ACTION_UPDATE_BOOK_STATUS);
        IntentFilter intFilt2 = new IntentFilter(app.ACTION_DOWNLOAD_PROGRESS);
        IntentFilter intFilt3 = new IntentFilter(app.ACTION_DOWNLOAD_CANNOT_START);
        registerReceiver(receiver, intFilt);
        registerReceiver(receiver, intFilt2);
        registerReceiver(receiver, intFilt3);
        registerReceiver(receiver, new IntentFilter(app.ACTION_DOWNLOAD_FAILED));
        // The screen name is built from the current title, which may still be the partial Book
        // from initBook if the detail response has not arrived.
        app.reportScreen("Book.LookInside." + bookItem.getBook().getTitle());
    }

    /**
     * On the first start only the flag is armed. Later starts, for example on return from the
     * login, donation or review screens, reload the detail so the counts and labels reflect
     * changes made there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        scroll.fullScroll(View.FOCUS_UP);

        if (accessOnStart) {
            detailBook();
        } else {
            accessOnStart = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A single unregister removes the receiver from all the filters it was registered with in
        // onResume.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting seek-bar runnable so it no longer runs against this activity's
        // views after destruction.
        durationHandler.removeCallbacks(updateSeekBarTimeVideo);
        super.onDestroy();
    }

    /**
     * Toolbar back action. When the screen was opened by an ACTION_VIEW link, it goes to the app
     * home screen. Otherwise it stops the seek-bar loop, resets both positions and finishes.
     */
    public void back(View v) {
        if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            app.goHome(this);
        }else {
            durationHandler.removeCallbacks(updateSeekBarTimeVideo);
            startTime = 0;
            finalTime = 0;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The playback loop is stopped after the default back handling, which finishes the
        // activity.
        super.onBackPressed();
        durationHandler.removeCallbacks(updateSeekBarTimeVideo);
        startTime = 0;
        finalTime = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the request code, the result code and, when present, the returned data.
        if(data != null) {
            app.log(this, requestCode + " ; " + resultCode + " ; " + data.toString());
        }else{
            app.log(this, requestCode + " ; " + resultCode + " ; ");
        }
        // ChooseLibrary returns the chosen library id and its ELibrary. The item is then treated
        // as viewed through that library, and isMember(true) starts the membership → expiry →
        // borrow chain. This branch assumes data is not null whenever the result is RESULT_OK.
        if (requestCode == BookDetail.REQUEST_CHOOSE_LIBRARY && resultCode == RESULT_OK) {
            isEpustakaBook = true;
            libraryId = data.getExtras().getInt("library_id");
            elibrary = (ELibrary) data.getExtras().getParcelable("elibrary");
            isMember(true);
            app.log(this,"Charge "+elibrary.getConfig().getMembershipCharge());

        }
        if(requestCode == LOGIN_TWITTER && resultCode == RESULT_OK){
            shareBookToTwitter();
        }
    }

    /**
     * Builds the starting state from one of three sources: saved state after recreation, a
     * synthetic bundle for an ACTION_VIEW link, or the launching intent's extras. bookItem ends up
     * holding at least a Book with an id, which every later request uses.
     */
    void initBook(Bundle savedInstanceState) {
        Bundle extras;
        if(savedInstanceState != null){
            extras = savedInstanceState;
        }else {
            // A link carries no extras, so the flags are filled in as a plain, non-library open
            // from the library page.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                extras = new Bundle();
                extras.putBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
                extras.putBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
                extras.putInt(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE);
            } else {
                extras = getIntent().getExtras();
            }
        }

        // The library fields are read only in library mode, and elibrary must then be present,
        // because its library id is read straight away.
        isEpustakaBook = extras.getBoolean(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK);
        if (isEpustakaBook) {
            elibrary = (ELibrary) extras.getParcelable("elibrary");
            isMember = extras.getBoolean("isMember");
            isExpired = extras.getBoolean("isExpired");
            libraryId = elibrary.getLibrary().getId();
        }

        isOpenFromCurrentTab = extras.getBoolean(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB);
        // When the item is opened from the current tab, fromWhere keeps its default. setBookStatus
        // does not read it in that case.
        if (!isOpenFromCurrentTab) {
            fromWhere = extras.getInt(BookDetail.BUNDLE_PARAM_FROM_WHERE);
        }

        if(savedInstanceState != null){
            // Rebuilds a partial BookItem from the parcelables written in onSaveInstanceState.
            // detailBook later replaces it with the full parsed detail.
            bookItem = new BookItem();
            bookItem.setBook((Book) extras.getParcelable(BookItem.BOOK));
            if(extras.containsKey(BookItem.STATISTIC)){
                bookItem.setStatistic((Statistic) extras.getParcelable(BookItem.STATISTIC));
            }
            if(extras.containsKey(BookItem.STORE)){
                bookItem.setStore((Store) extras.getParcelable(BookItem.STORE));
            }
            if(extras.containsKey(BookItem.PUBLISHER)){
                bookItem.setPublisher((Publisher) extras.getParcelable(BookItem.PUBLISHER));
            }
            if(extras.containsKey(BookItem.ITEM)){
                bookItem.setItem((Item) extras.getParcelable(BookItem.ITEM));
            }
        }else {
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // The item id is the last path segment of the link. For example, a link ending in
                // /1234 gives 1234. A segment that fails Integer.parseInt leaves id 0, and the
                // detail request is then made for book id 0.
                String id = getIntent().getData().getLastPathSegment();
                if (id.contains("/")) {
                    id.replace("/", "");
                }
                int id_int = 0;
                try {
                    id_int = Integer.parseInt(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bookItem = new BookItem();
                Book b = new Book();
                b.setId((long) id_int);
                bookItem.setBook(b);
            } else {
                bookItem = new BookItem();
                Book b = new Book();
                // Launches from inside the app must supply bookId and extension. The extension is
                // read later to choose labels such as play or read.
                b.setId(extras.getLong("bookId"));
                b.setExtension(extras.getString("extension"));
                bookItem.setBook(b);
            }
        }
    }

    @Override
    public void onAlertDialogAction(int action) {
        switch (action) {
            case BookDetail.ACTION_SIGNUP_MEMBER:
                onSignupRegular();
                break;
        }
    }

    @Override
    public void onConfirmBorrow() {
        confirmBorrow = true;
        addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
    }

    @Override
    public void onConfirmDialogOk(int action, long id, int position) {
        if (action == BookDetail.ACTION_QUEUE) {
            goQueue(id);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        app.openBookDetail(mContext, recBookAdapter.getItem(i).getBook().getId()
                , recBookAdapter.getItem(i).getBook().getExtension(),false, BookDetail.FROM_LIBRARY_PAGE);
    }

    @Override
    public void onPageSelected(int position) {
        app.setActiveTab(this, position, activeIndicatorIds, tabValueIds, tabCaptionIds, inactiveIndicatorIds);
    }

    @Override
    public void onTaskCompleted(String outputFile) {
        app.log(this,"Path : "+outputFile);
        playVideo(outputFile);
    }

    /**
     * The password dialog joins the e-library or extends the membership, by its action; on
     * success the expiry check goes on to borrow or queue.
     */
    @Override
    public void onConfirm(int action, String value) {
        // The request body carries the token, the password typed in the dialog and the target
        // library. A JSONException while building it is only printed.
        JSONObject body = new JSONObject();
        try {
            body.put("access_token", app.getToken()).put("password", value).put("library_id", libraryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The action chooses the endpoint: ACTION_EXTEND_MEMBERSHIP posts to the extend endpoint,
        // and any other action posts to sign-up.
        String url = app.getBaseUrl() + (action == BookDetail.ACTION_EXTEND_MEMBERSHIP ? API.STUDENT_EXTEND_MEMBERSHIP_POST : API.STUDENT_SIGN_UP_POST);
        app.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject meta = response.optJSONObject(API.RESPONSE.META);
                // optJSONObject and optInt keep a response without meta from throwing. Such a
                // response is treated as a failure, with an empty message.
                if (meta != null && meta.optInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                    isMember = true;
                    // Membership is now assumed, and the expiry check continues the chain towards
                    // a borrow or a queue.
                    isExpired();
                } else {
                    app.showAlertDialog(VideoDetail.this, VideoDetail.this, 0, getResources().getString(R.string.failed), meta == null ? "" : meta.optString(API.RESPONSE.ERROR_MESSAGE), getResources().getString(R.string.try_again));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.longToast(app.getVolleyError(error));
            }
        }));
    }

    @Override
    public void onChooseQueue() {
        queueBook(libraryId, bookItem.getBook().getId());
    }

    @Override
    public void onChooseAnotherLibrary() {
        showLibraryChoice();
    }

    @Override
    public void doRate(int rate) {
        rateBook(rate);
    }

    @Override
    public void onRefreshReviews(int totalReviews) {
        tvTotalComments.setText(String.valueOf(totalReviews));
    }

    @Override
    public void onRefreshComments(int totalReviews) {

    }

    @Override
    public void onScrollUpReview() {
    }

    @Override
    public void onScrollDownReview() {
    }

    @Override
    public void onLoadMore() {

    }


    @Override
    public void onLastItem(int position) {

    }

    @Override
    public void onUserAdapterAdd(int position) {

    }

    @Override
    public void onUserAdapterRemoved(int position) {

    }


    /**
     * Opens the password dialog in sign-up mode. The password returns through onConfirm, which
     * posts to the sign-up endpoint.
     */
    public void onSignupRegular() {
        PasswordDialog signupNonMember = new PasswordDialog();
        signupNonMember.setListener(this);
        Bundle extras = new Bundle();
        extras.putString(PasswordDialog.TITLE, getResources().getString(R.string.join_epustaka));
        extras.putInt(PasswordDialog.ACTION, BookDetail.ACTION_SIGNUP_MEMBER);
        signupNonMember.setArguments(extras);
        signupNonMember.show(getSupportFragmentManager(), "signup");
    }

    public void donate(View v){
        // Donating needs a login. The donation screen receives the whole BookItem. setContent
        // disables vDonate when the price is 0.
        if(app.isLoggedIn()) {
            Intent intent = new Intent(this, DonationAct.class);
            intent.putExtra("bookItem", bookItem);
            startActivity(intent);
        }else {
            startActivityForResult(new Intent(this,LoginActivity.class),LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public void onDoneLoadingUser(int userCount, int loadWhat) {
        if (loadWhat == UserActionFragment.LOAD_USER_WANT_THIS) {
            tvTotalWant.setText(String.valueOf(userCount));
        } else if (loadWhat == UserActionFragment.LOAD_USER_BORROW_THIS) {
            tvTotalReads.setText(String.valueOf(userCount));
        } else if (loadWhat == UserActionFragment.LOAD_USER_HAS_READ_THIS) {
            tvTotalHasRead.setText(String.valueOf(userCount));
        }
    }

    @Override
    public void onConfirmDialogCancel() {

    }

    @Override
    public void onClose() {
        app.showLandingPage(mContext);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    /**
     * Runs when the download service reports this item finished. If the output file is now
     * present, it opens the item through the app and re-enables the button with the play label and
     * green background. It then shows the media controls and enables the video. The button itself
     * is hidden.
     */
    public void updateBookAfterDownload(){
        if(app.isAlreadyDownloaded(bookItem.getItem().getOut())){
            app.openBook(this,bookItem.getBook().getId(),bookItem.getBook().getTitle(),bookItem.getItem().getOut(),bookItem.getBook().getCover()
                    ,bookItem.getBook().getExtension(),bookItem.getItem().getSecurityVersion(),bookItem.getItem().getPass()
                    ,bookItem.getAuthors(),bookItem.getBook().getUrlProfile());
            vGetVideo.setVisibility(View.GONE);
            tvGetVideo.setText(getResources().getString(R.string.play));
            vGetVideo.setBackgroundResource(R.drawable.selector_green_button);
            vGetVideo.setClickable(true);
            vGetVideo.setEnabled(true);
            vGetVideo.invalidate();
            vMediaControllerCenter.setVisibility(View.VISIBLE);
            vMediaControllerBottom.setVisibility(View.VISIBLE);
            videoView.setEnabled(true);
        }
    }
    void updateBookProgressDownload(float progress){
        // Converts the fraction to a percentage for the label. For example, 0.374 becomes
        // Math.round(37.4) = 37 and the label reads wait 37 %. The button stays disabled until the
        // finish, cannot-start or failure broadcasts re-enable it.
        int per = Math.round(100*progress);
        tvGetVideo.setText(getResources().getString(R.string.wait) + " " + per + " %");
        vGetVideo.setEnabled(false);
        vGetVideo.setClickable(false);
        vGetVideo.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.video_detail_ibFullScreen:
                // Full screen is chosen from the current orientation. In portrait, the window goes
                // full screen, the screen is forced to landscape and the toolbar, footer and
                // scroll area are hidden. In any other orientation, the screen is forced to
                // portrait and those views are shown again.
                int orientation = getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    vToolBar.setVisibility(View.GONE);
                    vFooter.setVisibility(View.GONE);
                    scroll.setVisibility(View.GONE);
                    ibFullScreen.setImageResource(R.drawable.ic_fullscreen_exit);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    vToolBar.setVisibility(View.VISIBLE);
                    vFooter.setVisibility(View.VISIBLE);
                    scroll.setVisibility(View.VISIBLE);
                    ibFullScreen.setImageResource(R.drawable.ic_fullscreen);
                }
                break;
            case R.id.video_detail_new_btnTotalWant:
                // The want count opens the list of users who queued this item. Seeing it requires
                // a login.
                if(app.isLoggedIn()){
                    Intent intent = new Intent(mContext, UserActionActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
                    extras.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", extras);
                    startActivity(intent);
                }else{
                    loginFirst();
                }
                break;

            case R.id.video_detail_new_btnTotalReads:
                // The borrow count opens the list of borrowers under the same login rule.
                if(app.isLoggedIn()){
                    Intent intent = new Intent(mContext, UserActionActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_BORROW_THIS);
                    extras.putLong("key", bookItem.getBook().getId());
                    intent.putExtra("data", extras);
                    startActivity(intent);
                }else{
                    loginFirst();
                }
                break;

            case R.id.video_detail_new_btnTotalReviews:
                // Reviews open without a login check, keyed by the item id.
                Intent intentReview = new Intent(mContext, ReviewActivity.class);
                Bundle extrasReview = new Bundle();
                extrasReview.putLong("bookid", bookItem.getBook().getId());
                intentReview.putExtra("data", extrasReview);
                startActivity(intentReview);
                break;
            default:
                break;
        }

    }

    void loginFirst(){
        // Uses the application's login request code, which is different from this activity's
        // LOGIN_REQUEST_CODE field.
        startActivityForResult(new Intent(this, LoginActivity.class), AksaramayaApp.LOGIN_REQUEST_CODE);
        return;
    }

    public void showRateDialog(View v){
        // No arguments are passed to the dialog before it is shown.
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "rate");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Releasing a touch on the rating bar opens the rate dialog, or the login screen when
        // signed out. Returning false lets the RatingBar still handle the touch itself.
        if(v.getId() == R.id.video_detail_rating && event.getAction() == MotionEvent.ACTION_UP){
            if(app.isLoggedIn()) {
                showRateDialog(v);
            }else{
                loginFirst();
            }
            return false;
        }

        // Other touch events delivered here are only logged and never consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                break;

            case MotionEvent.ACTION_SCROLL:
                app.log(this, "SCROLL");
                break;

            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                break;

            case MotionEvent.ACTION_CANCEL:
                app.log(this, "CANCEL");

                break;
        }
        return false;
    }

    /**
     * Main action button. Without a login it opens the login screen. With a collection item it
     * hides the button if the file exists, or downloads it. With a library item it shows the
     * sign-up alert for non-members, or the extend dialog when the membership has expired. An
     * active member borrows when getAvailableCopy() > 0 and otherwise gets the queue confirmation.
     * An item not viewed through a library goes to the library picker.
     */
    public void getBook(View v) {
        if(app.isLoggedIn()) {
            if (bookStatus == BookDetail.STATUS_COLLECTION) {
                if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                    vGetVideo.setVisibility(View.GONE);
                } else {
                    downloadBook();
                }
            } else if (bookStatus == BookDetail.STATUS_NOT_COLLECTION) {
                if (isEpustakaBook) {
                    if (!isMember) {
                        showNotMemberAlert();
                    } else if (isMember && isExpired) {
                        onExtendsMembership();
                    } else if (isMember && !isExpired) {
                        if (getAvailableCopy() > 0) {
                            addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
                        } else if (getAvailableCopy() > 0) {
                            QueueOrChooseLibDialog queueOrChooseLibDialog = new QueueOrChooseLibDialog();
                            queueOrChooseLibDialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                        } else {
                            queueBook(libraryId, bookItem.getBook().getId());
                        }
                    }
                } else {
                    showLibraryChoice();
                }
            }
        }else{
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
            return;
        }
    }

    /**
     * Sets the starting collection status. A current-tab open is already in the collection.
     * Library, search, review and notification opens ask the server through isThisMyBook when
     * logged in, and otherwise leave bookStatus at its default. Shelf opens start as
     * not-collection: a file already on the device is opened at once, and otherwise the controls
     * are hidden and the server is asked.
     */
    void setBookStatus() {
        app.log(this, "From Shelf : " + fromWhere);

        if (isOpenFromCurrentTab) {
            bookStatus = BookDetail.STATUS_COLLECTION;
        } else {
            if (fromWhere == BookDetail.FROM_LIBRARY_PAGE || fromWhere == BookDetail.FROM_SEARCH_PAGE
                    || fromWhere == BookDetail.FROM_REVIEW
                    || fromWhere == BookDetail.FROM_NOTIFICATIONS) {

                if(app.isLoggedIn()){
                    isThisMyBook(false);
                }
            } else if (fromWhere == BookDetail.FROM_SHELF_PAGE_WANT_TAB
                    || fromWhere == BookDetail.FROM_SHELF_PAGE_HISTORY_TAB
                    || fromWhere == BookDetail.FROM_SHELF_PAGE) {
                bookStatus = BookDetail.STATUS_NOT_COLLECTION;
                if(app.isLoggedIn()){
                    // Before the detail response arrives, bookItem usually has no Item, because
                    // only restored state carries one, so this branch falls through to the server
                    // check.
                    if (bookItem.getItem() != null) {
                        if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                            app.openBook(this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut(), bookItem.getBook().getCover(),
                                    bookItem.getBook().getExtension(), bookItem.getItem().getSecurityVersion(), bookItem.getItem().getPass()
                                    , bookItem.getAuthors(), bookItem.getBook().getUrlProfile());
                            vGetVideo.setVisibility(View.GONE);
                        }else{
                            vMediaControllerCenter.setVisibility(View.GONE);
                            vMediaControllerBottom.setVisibility(View.GONE);
                            isThisMyBook(false);
                        }
                    }else {
                        vMediaControllerCenter.setVisibility(View.GONE);
                        vMediaControllerBottom.setVisibility(View.GONE);
                        isThisMyBook(false);
                    }
                }
            } else {
                app.shortToast("Unknown from where");
            }
        }
    }

    /**
     * Asks the server whether the user owns the item. If so, it stores the file location and
     * password as a new Item and marks the item as in the collection. It shows the controls when
     * the file is on the device, or the download label when it is not. When download is true, it
     * then starts downloadBook.
     */
    public void isThisMyBook(final boolean download) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject allDataObject = response.getJSONObject(API.RESPONSE.DATA);
                        // The flag may arrive as a boolean or as the string true in any case.
                        // getString returns a boolean's text, so the first test covers both forms
                        // before getBoolean is used.
                        boolean isMyBook = allDataObject.getString("has_book").equalsIgnoreCase("true") || allDataObject.getBoolean("has_book");
                        if (isMyBook) {
                            String out = allDataObject.getString("out");
                            String pass = allDataObject.getString("pass");
                            Item item = new Item();
                            item.setOut(out);
                            item.setPass(pass);
                            bookItem.setItem(item);
                            // From here on, getBook and finalUpdateLayout treat the item as owned,
                            // and downloadBook and openBook read this Item's out and pass values.
                            bookStatus = BookDetail.STATUS_COLLECTION;
                            app.log(this, item.getOut());

                            if (app.isAlreadyDownloaded(item.getOut())) {
                                app.openBook(VideoDetail.this, bookItem.getBook().getId(), bookItem.getBook().getTitle(), bookItem.getItem().getOut()
                                        , bookItem.getBook().getCover(),
                                        bookItem.getBook().getExtension(), bookItem.getItem().getSecurityVersion()
                                        , bookItem.getItem().getPass(), bookItem.getAuthors(),bookItem.getBook().getUrlProfile());
                                vGetVideo.setVisibility(View.GONE);
                                vMediaControllerCenter.setVisibility(View.VISIBLE);
                                vMediaControllerBottom.setVisibility(View.VISIBLE);
                                videoView.setEnabled(true);
                            } else {
                                vGetVideo.setVisibility(View.VISIBLE);
                                tvGetVideo.setText(getResources().getString(R.string.download));
                                vMediaControllerCenter.setVisibility(View.GONE);
                                vMediaControllerBottom.setVisibility(View.GONE);
                                videoView.setEnabled(false);
                            }
                        } else {
                            bookStatus = BookDetail.STATUS_NOT_COLLECTION;
                            vMediaControllerCenter.setVisibility(View.GONE);
                            vMediaControllerBottom.setVisibility(View.GONE);
                            videoView.setEnabled(false);
                        }
                        // addToCollection passes true after a successful borrow, so the download
                        // follows straight after ownership is confirmed.
                        if (download) {
                            downloadBook();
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
                // Only timeouts are retried, by issuing the same request again. Other errors are
                // dropped without a message.
                if (error instanceof TimeoutError) {
                    isThisMyBook(download);
                }
            }
        };

        // The token here is read from shared preferences under access_token, while other requests
        // use app.getToken().
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_HAS_BOOK_GET
                + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&book_id=" + bookItem.getBook().getId()
                , null, responseListener, errorListener);
        request.setTag("is-this-my-book");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    private void downloadBook() {
        // Only outputs ending in .zip are handed to DownloadService, with their title, location
        // and book id. The receiver later matches broadcasts on that book id. Any other location
        // shows a toast instead.
        if(bookItem.getItem().getOut().endsWith(".zip")){
            Intent itt = new Intent(mContext, DownloadService.class);
            itt.putExtra("title", bookItem.getBook().getTitle());
            itt.putExtra("out", bookItem.getItem().getOut());
            itt.putExtra("bookId", bookItem.getBook().getId());
            app.log(this, "download " + bookItem.getItem().getOut());
            startService(itt);
        }else{
            app.shortToast("Link is not valid, please report it to "+getResources().getString(R.string.app_name)+" Customer Service");
        }
    }


    /**
     * Fetches items similar to this one, using the app's page size, and appends each parsed Book
     * to the adapter in response order. The section label is shown on any successful response,
     * even when the list is empty. Errors are ignored.
     */
    void getRecommendedBooks() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser resParser = new ResponseParser(mContext, response);
                JSONArray theBooks = null;
                try {
                    if (resParser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
                        tvRecBooks.setVisibility(View.VISIBLE);
                        if (resParser.getDataObject().has("Book")) {
                            theBooks = resParser.getDataObject().getJSONArray("Book");
                            if (theBooks.length() > 0) {
                                for (int i = 0; i < theBooks.length(); i++) {
                                    BookItem result = new BookItem();
                                    Book aBook = Book.parse(theBooks.getJSONObject(i));
                                    result.setBook(aBook);
                                    recBookAdapter.add(result);
                                }
                            }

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

            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_RECOMMENDED_SIMILAR
                + "?access_token=" + app.getToken()
                + "&client_id=" + API.ANDROID_CLIENT_ID + "&per_page=" + app.PER_PAGE +
                "&book_id=" + bookItem.getBook().getId(), null, responseListener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Loads the full item detail and rebuilds the screen from it. The progress bar stays visible
     * until the response or the error listener hides it.
     */
    void detailBook() {
        progressBar.setVisibility(View.VISIBLE);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    if (response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject bookData = response.getJSONObject(API.RESPONSE.DATA);
                        // bookItem is replaced by a newly parsed object. Values set earlier on the
                        // old one, such as the Item from isThisMyBook, remain only if the parsed
                        // detail carries them too.
                        bookItem = BookItem.parse(bookData);
                        // The button and counters are refreshed first. Then an optional promotion
                        // dialog is shown, when the discount value is non-empty, and the remaining
                        // fields are filled by setContent.
                        finalUpdateLayout();
                        try {
                            if (bookItem.getDiscountPromotion() != null && bookItem.getDiscountPromotion().getValue().length() > 0) {
                                DiscountPromotionDialog discountPromotionDialog = new DiscountPromotionDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("value", bookItem.getDiscountPromotion().getValue());
                                bundle.putString("background", bookItem.getDiscountPromotion().getBackground());
                                bundle.putString("end", bookItem.getDiscountPromotion().getEnd());
                                discountPromotionDialog.setArguments(bundle);
                                discountPromotionDialog.show(getSupportFragmentManager(), "promo");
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

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Only a timeout gets a toast. Any other error just hides the progress bar.
                if (error instanceof TimeoutError) {
                    app.shortToast(getResources().getString(R.string.error_when_load_book_detail)
                            + app.getVolleyError(error));
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_DETAIL_GET
                + "?access_token=" + app.getToken() + "&client_id=" + API.ANDROID_CLIENT_ID
                + "&book_id=" + bookItem.getBook().getId(), null, responseListener, errorListener);
        request.setTag("book-detail");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Chooses the button label. An owned item on the device shows play for mp4 or mp3 extensions,
     * or read otherwise, on a green background. An owned item not yet on the device shows
     * download. Anything else shows borrow when copies are available and queue when none are.
     */
    void finalUpdateLayout() {
        vGetVideo.setClickable(true);
        vGetVideo.setBackgroundResource(R.drawable.selector_base_button);
        if (bookItem.getStatistic() != null) {
            tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
            tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));
            tvTotalReviews.setText(String.valueOf(bookItem.getStatistic().getTotalReviews()));
        }


        if (bookStatus == BookDetail.STATUS_COLLECTION) {
            if (app.isAlreadyDownloaded(bookItem.getItem().getOut())) {
                if(bookItem.getBook().getExtension().endsWith("mp4") || bookItem.getBook().getExtension().endsWith("mp3")){
                    tvGetVideo.setText(getResources().getString(R.string.play));
                }else {
                    tvGetVideo.setText(getResources().getString(R.string.read));
                }
                vGetVideo.setBackgroundResource(R.drawable.selector_green_button);
            } else {
                tvGetVideo.setText(getResources().getString(R.string.download));
            }
        } else {
            if (getAvailableCopy() > 0) {
                tvGetVideo.setText(getResources().getString(R.string.borrow));
            } else {
                tvGetVideo.setText(getResources().getString(R.string.queue));
            }
        }

        if(bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0){
            String[] tempArr = new String[bookItem.getAuthors().size()];
            int j=0;
            for(Author author : bookItem.getAuthors()){
                String name = author.getName();
                tempArr[j] = name;
                j++;
            }
            // Arrays.toString wraps the names in brackets, and the substring removes them. For
            // example, [Ann, Bo] becomes Ann, Bo.
            String temp = Arrays.toString(tempArr);
            temp = temp.substring(1,temp.length()-1);
            tvAuthor.setText(temp);
            tvAuthor.setTextColor(getResources().getColor(R.color.blue));
        }else{
            tvAuthor.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * In library mode it returns the copy count of the library whose id equals libraryId. For
     * example, with libraries 3 and 7 and libraryId 7, it returns library 7's count. With no
     * match, or outside library mode, it falls back to the Book's own count.
     */
    int getAvailableCopy() {
        if (isEpustakaBook) {
            for (ELibrary _elibrary : bookItem.getLibraries()) {
                if (_elibrary.getLibrary().getId() == libraryId) {
                    return _elibrary.getLibrary().getAvailableCopy();
                }
            }
        }

        return bookItem.getBook().getAvailableCopy();
    }

    /**
     * Fills every detail field from bookItem: statistics and rating, title, authors, size, pages,
     * year, ISBN, publisher, the expiry panel, synopsis, copies, cover and donate state.
     */
    void setContent() {
        if (bookItem != null) {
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
            tvTitleVideo.setText(bookItem.getBook().getTitle());

            if (bookItem.getAuthors() != null && bookItem.getAuthors().size() > 0) {
                String[] tempArr = new String[bookItem.getAuthors().size()];
                int j=0;
                for(Author author : bookItem.getAuthors()){
                    String name = author.getName();
                    tempArr[j] = name;
                    j++;
                }
                String temp = Arrays.toString(tempArr);
                temp = temp.substring(1,temp.length()-1);
                tvAuthor.setText(temp);
                tvAuthor.setTextColor(getResources().getColor(R.color.blue));
            } else {
                // Without structured authors, the plain author text on the Book is shown, or -
                // when that is null too.
                if(bookItem.getBook().getAuthors() != null) {
                    tvAuthor.setText(bookItem.getBook().getAuthors());
                }else{
                    tvAuthor.setText("-");
                }
            }

            tvSize.setText(bookItem.getBook().getSize());
            tvPages.setText(String.valueOf(bookItem.getBook().getPages()));
            String publishedDate = bookItem.getBook().getPublishedDate();
            app.log(this, publishedDate + " -> "
                    + String.valueOf(publishedDate == null ? -1 : publishedDate.indexOf("-")));
            // Shows only the part before the first "-". Example: "2015-03-01" shows as "2015". A
            // date without a "-" is shown whole, and a missing date shows as "-".
            if (publishedDate != null && bookItem.getBook().getPublishedDate().indexOf("-") != -1) {
                tvDate.setText(
                        bookItem.getBook().getPublishedDate() == null || bookItem.getBook().getPublishedDate().length() == 0
                                ? "-" :
                                bookItem.getBook().getPublishedDate().substring(0,
                                        bookItem.getBook().getPublishedDate().indexOf("-")));
            } else {
                tvDate.setText(publishedDate == null ? "-" : publishedDate);
            }
            app.log(this, bookItem.getBook().getIsbn());
            tvISBN.setText(bookItem.getBook().getIsbn());

            if (bookItem.getPublisher() != null) {
                tvPublisher.setText(bookItem.getPublisher().getName());
            } else {
                tvPublisher.setText(bookItem.getBook().getPublisherName());
            }

            // The expiry panel appears only when the owned Item has a non-empty elapsed-time text,
            // and that text is shown as is.
            if (bookItem.getItem() != null) {
                if (bookItem.getItem().getElapsedTime() != null && bookItem.getItem().getElapsedTime().length() > 0) {
                    panelExpired.setVisibility(View.VISIBLE);
                    tvExpired.setText(bookItem.getItem().getElapsedTime());
                } else {
                    panelExpired.setVisibility(View.GONE);
                }
            } else {
                panelExpired.setVisibility(View.GONE);
            }

            if (bookItem.getBook().getDescription() != null) {
                // The description is treated as HTML markup and rendered as styled text.
                tvSynopsis.setText(Html.fromHtml(bookItem.getBook().getDescription()));
            } else {
                tvSynopsis.setText(getResources().getString(R.string.no_description));
            }
            // Example: 2 available copies show as 2 COPY.
            tvAvailableCopy.setText(getAvailableCopy() + " COPY");
            String coverUrl = "";
            // The original-size cover is preferred, with the regular cover as fallback. It is
            // shown in the video thumbnail slot until play() hides the thumbnail.
            if (bookItem.getBook().getCoverOrigin() != null)
                coverUrl = bookItem.getBook().getCoverOrigin();
            else
                coverUrl = bookItem.getBook().getCover();

            app.log(this, "COVER " + coverUrl);
            app.getUniversalImageLoader().displayImage(coverUrl, ivThumbnail
                    , app.getSimpleDisplayOption(app.BOOK_COVER), app.getFirstAnimationDisplay());
            app.log(this,"Harga : "+bookItem.getBook().getPrice());
            // A price of 0 greys out and disables donation. Any other price enables it.
            if(bookItem.getBook().getPrice() == 0){
                vDonate.setEnabled(false);
                vDonate.setClickable(false);
                vDonate.setBackgroundResource(R.drawable.grey_button);
            }else{
                vDonate.setEnabled(true);
                vDonate.setClickable(true);
                vDonate.setBackgroundResource(R.drawable.selector_green_roundbutton);
            }
        }
    }

    /**
     * Captures the heights of the toolbar, info panel, both button panels and tabs. Each listener
     * reads its view's height after layout and then removes itself, so it runs once. The SDK check
     * picks removeOnGlobalLayoutListener from API 16 and the older spelling before that.
     */
    void getDimensions() {
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelInfoHeight = panelInfo.getHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    panelInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight = panelButton.getHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    panelButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelButton2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                panelButtonHeight2 = panelButton2.getHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    panelButton2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelButton2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        panelTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tabHeight = panelTabs.getHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    panelTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panelTabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shows an editable tweet text with the cover. On share, a background thread uploads the
     * cached cover file with the text, keeping network work off the main thread. app.share records
     * the share only if the upload does not throw a TwitterException.
     */
    void shareBookToTwitter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Share to Twitter");

        View v = LayoutInflater.from(mContext).inflate(R.layout.share_to_twitter_dialog, null);
        ImageView ivCover = (ImageView) v.findViewById(R.id.share_to_twitter_cover);
        ImageView ivImage = (ImageView)v.findViewById(R.id.share_to_twitter_image);
        ivImage.setVisibility(View.GONE);
        final EditText meText = (MocoEditText) v.findViewById(R.id.share_to_twitter_text);
        app.getUniversalImageLoader().displayImage(bookItem.getBook().getCover(), ivCover, app.getSimpleDisplayOption(app.BOOK_COVER), app.getFirstAnimationDisplay());
        meText.setText(getResources().getString(R.string.get_this_book) + bookItem.getBook().getUrlProfile() + " via @examplereader");

        builder.setPositiveButton(getResources().getString(com.folioreader.R.string.share), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.reportEvent("Book", "Share Via Twitter", bookItem.getBook().getTitle(), (long) 0);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        ImageUpload imageUpload = app.getImageUploader();
                        try {
                            // The image comes from the image loader's disk cache for the cover
                            // URL, so it relies on the cover having been loaded earlier.
                            imageUpload.upload(app.getUniversalImageLoader().getDiskCache().get(bookItem.getBook().getCover()), meText.getText().toString());
                            app.share("Book", String.valueOf(bookItem.getBook().getId()), app.SHARE_TWITTER, null);
                        } catch (TwitterException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        });
        builder.setView(v);
        builder.create().show();
    }

    /**
     * Asks whether the user belongs to libraryId. isMember is reset to false first, so a failed
     * parse leaves the user treated as a non-member. When showSignUpMember is true, a non-member
     * gets the sign-up alert. Otherwise the button is only greyed. A member goes on to isExpired
     * in both cases.
     */
    void isMember(final boolean showSignUpMember) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                isMember = false;

                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isMember = response.getBoolean("data");
                        if (showSignUpMember) {
                            if (!isMember) {
                                showNotMemberAlert();
                            } else {
                                isExpired();
                            }
                        } else {
                            if (!isMember) {
                                vGetVideo.setBackgroundResource(R.color.deactive);
                            } else {
                                isExpired();
                            }
                        }
                    } else {
                        app.shortToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts repeat the same check. Other errors show the Volley error text.
                if (error instanceof TimeoutError) {
                    isMember(showSignUpMember);
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_MEMBER_GET
                + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId
                , null, responseListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Asks whether the membership in libraryId has expired, resetting isExpired to false first.
     * When it has not, the user borrows if copies remain or gets the queue confirmation if none
     * do. When it has, the extend dialog opens. Network errors are ignored.
     */
    void isExpired() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                isExpired = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isExpired = response.getBoolean("data");
                        if (!isExpired) {
                            if (getAvailableCopy() > 0) {
                                addToCollection(BookDetail.ADD_TO_COLLECTION_BORROW);
                            } else if (getAvailableCopy() > 0) {
                                QueueOrChooseLibDialog queueOrChooseLibDialog = new QueueOrChooseLibDialog();
                                queueOrChooseLibDialog.show(getSupportFragmentManager(), "queue-or-choose-lib");
                            } else {
                                queueBook(libraryId, bookItem.getBook().getId());
                            }
                        } else {
                            onExtendsMembership();
                        }
                    } else {
                        app.shortToast(meta.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.STUDENT_IS_EXPIRED_GET
                + "?access_token=" + app.getSharedPreferences().getString("access_token", "") + "&library_id=" + libraryId
                , null, responseListener, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * Sends a borrow, buy, rent or free-download request for the item while a progress dialog
     * tagged add-book is showing. Both listeners dismiss that dialog. Borrow needs elibrary to be
     * set, rent needs pricing, and buy adds only the optional password. Any other type returns
     * here without sending a request.
     */
    public void addToCollection(final int whichWay) {
        String theUrl = "";
        String labelProgress = "";

        // The progress label depends on the type, and for borrows also on the extension: mp4 uses
        // the video text, mp3 the audio text, and anything else the book text.
        if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
            if(bookItem.getBook().getExtension().endsWith("mp4")){
                labelProgress = getResources().getString(R.string.borrow_video);
            }else if(bookItem.getBook().getExtension().endsWith("mp3")){
                labelProgress = getResources().getString(R.string.borrow_audio);
            } else{
                labelProgress = getResources().getString(R.string.borrow_books);
            }
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
            labelProgress = "Buy book";
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
            labelProgress = "Rent book";
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_DOWNLOAD) {
            labelProgress = getResources().getString(R.string.download);
        }

        String theProgressTag = "add-book";
        final ProgressFragment progress = ProgressFragment.newInstance(labelProgress);
        progress.show(getSupportFragmentManager(), theProgressTag);

        JSONObject jsonOb = new JSONObject();
        try {
            jsonOb.put(Constant.ACCESS_TOKEN, app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            jsonOb.put("book_id", bookItem.getBook().getId());
            if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {

            } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                jsonOb.put("price_id", bookItem.getPricing().getId());
            } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
                jsonOb.put("library_id", elibrary.getLibrary().getId());
                // Set by onConfirmBorrow after the server asked for confirmation. It
                // is never reset here, so later borrows in this activity also send confirm = 1.
                if (confirmBorrow) {
                    jsonOb.put("confirm", 1);
                }
            } else if (whichWay != BookDetail.ADD_TO_COLLECTION_DOWNLOAD) {
                return;
            }


            if (passwordBuy != null) {
                jsonOb.put("password", passwordBuy);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                progress.dismiss();
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);

                    // On success the stored password is cleared, the success dialog is shown and
                    // RESULT_OK is set for the caller. An analytics event is reported, and
                    // isThisMyBook(true) fetches the file location and starts the download.
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        passwordBuy = null;
                        SucceedDialogFragment succed = new SucceedDialogFragment();
                        Bundle args = new Bundle();
                        args.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                        if(bookItem.getBook().getExtension().endsWith("mp4")){
                            args.putString("message", getResources().getString(R.string.this_video_will_be_stored));
                        }else if(bookItem.getBook().getExtension().endsWith("mp3")){
                            args.putString("message", getResources().getString(R.string.this_audio_will_be_stored));
                        } else{
                            args.putString("message", getResources().getString(R.string.this_book_will_be_stored));
                        }

                        succed.setArguments(args);
                        succed.show(getSupportFragmentManager(), "Berhasil");

                        setResult(RESULT_OK);

                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
                            app.reportEvent("Book", "Borrow", bookItem.getBook().getTitle(), (long) 0);
                        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
                            app.reportEvent("Book", "Buy", bookItem.getBook().getTitle(), (long) 0);
                        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            app.reportEvent("Book", "Rent", bookItem.getBook().getTitle(), (long) 0);
                        } else {
                            app.reportEvent("Book", "Download Free", bookItem.getBook().getTitle(), (long) 0);
                        }

                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY || whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            app.reportScreen("Book.Paid." + bookItem.getBook().getTitle());
                        }

                        tvGetVideo.setText(getResources().getString(R.string.download));
                        isThisMyBook(true);
                    } else if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.BAD_REQUEST) {
                        app.log(this, response.toString());
                        if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY || whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
                            if (meta.has("error_code")) {
                                String errorCode = meta.getString("error_code");
                                if (errorCode.equalsIgnoreCase("request_password") || errorCode.equalsIgnoreCase("invalid_password")) {
                                    showInputPassword(whichWay);
                                } else {
                                    app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            } else {
                                app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                            }
                        } else {
                            if (meta.has("error_code")) {
                                String errorCode = meta.getString("error_code");
                                if (errorCode.equalsIgnoreCase("request_confirm")) {
                                    ConfirmBorrow confirmBorrow = new ConfirmBorrow();
                                    confirmBorrow.show(getSupportFragmentManager(), "confirm-borrow");
                                }
                            } else {
                                if (meta.optJSONArray(API.RESPONSE.ERROR_MESSAGE) != null) {
                                    app.shortToast(meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
                                } else {
                                    app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
                                }
                            }
                        }
                    } else if (meta.getInt(API.RESPONSE.CODE) == 500){
                        app.shortToast(meta.getString("error_message"));
                    } else {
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
                // On a network failure the displayed borrow count is lowered by one, and the queue
                // count is raised by one when the statistic says the user has a queue. Both
                // updates need bookItem's Statistic to be non-null.
                bookItem.getStatistic().setTotalBorrow(bookItem.getStatistic().getTotalBorrow() - 1);
                tvTotalReads.setText(String.valueOf(bookItem.getStatistic().getTotalBorrow()));

                if (bookItem.getStatistic().isHasQueue()) {
                    bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
                    tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                }
                progress.dismiss();
                error.printStackTrace();
                app.longToast(getResources().getString(R.string.problem_adding_book_to_collection)
                        + app.getVolleyError(error));

            }
        };

        if (whichWay == BookDetail.ADD_TO_COLLECTION_BORROW) {
            theUrl = app.getBaseUrl() + API.BOOK_BORROW_BOOK_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_BUY) {
            theUrl = app.getBaseUrl() + API.BOOK_BUY_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_RENT) {
            theUrl = app.getBaseUrl() + API.BOOK_RENT_POST;
        } else if (whichWay == BookDetail.ADD_TO_COLLECTION_DOWNLOAD) {
            theUrl = app.getBaseUrl() + API.BOOK_DOWNLOAD_FREE_POST;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, theUrl, jsonOb, responseListener, errorListener);
        // DefaultRetryPolicy takes a timeout, a retry count and a backoff multiplier. This request
        // waits 2 * 60 * 1000 = 120000 ms and is sent once, with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 2.0f));
        request.setTag(theProgressTag);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Stores the typed password in passwordBuy and repeats the same collection request with it.
     * Cancel leaves the stored value unchanged.
     */
    private void showInputPassword(final int task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View v = LayoutInflater.from(mContext).inflate(R.layout.simple_input_text, null);
        final EditText etPassword = (EditText) v.findViewById(R.id.simple_input_text_input);

        builder.setTitle(getResources().getString(R.string.input_your_password));
        builder.setView(v);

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

    /**
     * Shows an out-of-stock confirmation carrying ACTION_QUEUE and the book id. OK leads through
     * onConfirmDialogOk to goQueue.
     */
    public void queueBook(final int libraryId, long bookId) {
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        Bundle extras = new Bundle();
        extras.putInt(ConfirmDialogFragment.ACTION, BookDetail.ACTION_QUEUE);
        extras.putString(ConfirmDialogFragment.TITLE, getResources().getString(R.string.out_of_stock));
        extras.putString(ConfirmDialogFragment.MESSAGE, getResources().getString(R.string.queue_confirmation));
        extras.putString(ConfirmDialogFragment.BTN_TEXT, getResources().getString(R.string.queue));
        extras.putLong(ConfirmDialogFragment.ID, bookId);
        confirm.setArguments(extras);
        confirm.show(getSupportFragmentManager(), "confirm-queue");
    }

    /**
     * Same password dialog as sign-up, but with the extend action, so onConfirm posts to the
     * extend-membership endpoint.
     */
    void onExtendsMembership() {
        PasswordDialog signupNonMember = new PasswordDialog();
        signupNonMember.setListener(this);
        Bundle extras = new Bundle();
        extras.putString(PasswordDialog.TITLE, getResources().getString(R.string.extend_your_membership));
        extras.putInt(PasswordDialog.ACTION, BookDetail.ACTION_EXTEND_MEMBERSHIP);
        signupNonMember.setArguments(extras);
        signupNonMember.show(getSupportFragmentManager(), "signup");
    }

    /**
     * Records the attempt, then shows an alert with ACTION_SIGNUP_MEMBER. Its button returns
     * through onAlertDialogAction to onSignupRegular.
     */
    void showNotMemberAlert() {
        app.reportEvent("Book", "AddToCollection_NonMember", bookItem.getBook().getTitle(), (long) 0);
        app.showAlertDialog(this, this, BookDetail.ACTION_SIGNUP_MEMBER, getResources().getString(R.string.yet_a_member)
                , getResources().getString(R.string.please_input_password)
                , getResources().getString(R.string.register_now));
    }

    /**
     * Adds the user to the item's queue. The displayed want count is raised before the request is
     * sent and lowered again on a network error or a non-success response. For example, 4 shows as
     * 5, then returns to 4 on failure.
     */
    public void goQueue(long bookId) {
        JSONObject jsonOb = new JSONObject();
        try {
            jsonOb.put("book_id", bookId);
            jsonOb.put("access_token", app.getToken());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                // The success dialog is shown only when the meta code reports success.
                JSONObject meta = response.optJSONObject(API.RESPONSE.META);
                if (meta == null || meta.optInt(API.RESPONSE.CODE) != API.RESPONSE.SUCCESS) {
                    bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                    tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
                    app.showAlertDialog(VideoDetail.this, VideoDetail.this, 0, getResources().getString(R.string.failed), meta == null ? "" : meta.optString(API.RESPONSE.ERROR_MESSAGE), "OK");
                    return;
                }
                SucceedDialogFragment succed = new SucceedDialogFragment();
                Bundle args = new Bundle();
                args.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
                args.putString(SucceedDialogFragment.MESSAGE, getResources().getString(R.string.this_book_has_been_added_in_queue));
                succed.setArguments(args);
                succed.show(getSupportFragmentManager(), "succeed");
                setResult(RESULT_OK);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
                error.printStackTrace();
                bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() - 1);
                tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.QUEUE_ADD, jsonOb
                , responseListener, errorListener);
        // The count is changed optimistically here, so every failure path in both listeners must
        // undo it. Getting the count requires bookItem's Statistic to be non-null.
        bookItem.getStatistic().setTotalQueues(bookItem.getStatistic().getTotalQueues() + 1);
        tvTtalWant.setText(String.valueOf(bookItem.getStatistic().getTotalQueues()));
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }


    /**
     * Opens ChooseLibrary with the libraries that hold this item. Its result is handled in
     * onActivityResult under REQUEST_CHOOSE_LIBRARY. With no libraries, a toast is shown instead.
     */
    void showLibraryChoice() {
        if (bookItem.getLibraries() != null && bookItem.getLibraries().size() > 0) {
            Intent ii = new Intent(this, ChooseLibrary.class);
            ii.putParcelableArrayListExtra("elibraries", bookItem.getLibraries());
            startActivityForResult(ii, BookDetail.REQUEST_CHOOSE_LIBRARY);
        } else {
            app.shortToast(getResources().getString(R.string.no_epustaka_providing));
        }
    }

    /**
     * Posts the star rating for this item with the UI language. On success it shows the server's
     * text and refreshes the average through getRate. On failure it shows an alert with action 3,
     * which onAlertDialogAction ignores, but only while the activity is not finishing.
     */
    public void rateBook(final int starRate) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                ResponseParser responseParser = new ResponseParser(mContext, response);
                try {
                    if (responseParser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
                        app.shortToast(responseParser.getDataString());
                        getRate();
                    } else if (!isFinishing()) {
                        app.showAlertDialog(mContext, VideoDetail.this, 3, getResources().getString(R.string.failed)
                                , responseParser.getErrorMessageString(), "OK");
                    }
                } catch (JSONException e1) {

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());
                app.longToast("Problem adding rate, " + app.getVolleyError(error));
            }
        };

        JSONObject params = new JSONObject();
        try {
            params.put("access_token", app.getToken());
            params.put("type", "Book");
            params.put("key", bookItem.getBook().getId());
            params.put("star_rating", starRate);
            params.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {

        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.RATE_ADD_POST
                , params, responseListener, errorListener);
        request.setTag("rate");
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    /**
     * Reloads the average rating.
     */
    private void getRate() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        double rate = response.getDouble("data");
                        // A 0.1 step lets a fractional average such as 3.7 display as 3.7 stars
                        // instead of being snapped to a coarser step.
                        ratingBar.setStepSize(0.1f);
                        ratingBar.setRating((float) rate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.RATE_GET_GET +
                "?access_token=" + app.getToken() + "&key=" + bookItem.getBook().getId() +
                "&type=book", null, responseListener, errorListener);
        app.getRequestQueue().add(request);
    }
    /**
     * Builds the playable path in the parent of the directory returned by getDir, inside its files
     * folder, using only the file name of outputFile. For example, /a/b/clip.mp4 resolves to
     * files/clip.mp4 there. The duration read from the metadata is only logged, and play() takes
     * the duration from the VideoView instead.
     */
    public void playVideo(String outputFile){

        try {
            File filedir = getDir("",MODE_PRIVATE);
            File datadir = new File(filedir.toString().substring(0,filedir.toString().lastIndexOf("/"))+"/files",outputFile.substring(outputFile.lastIndexOf("/")+1));
            // The file stays readable by its owner only; the media framework opens a file URI in
            // the app's own process.
            datadir.setReadable(true,true);
            String videoPath = datadir.getPath();
            Uri videoUri = Uri.fromFile(new File(videoPath));
            videoView.setVideoURI(videoUri);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String durationCheck = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            app.log(this,"Durasi : "+durationCheck);
            seekBar.setClickable(false);
        } catch (Exception e) {
            app.log(this,e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Starts playback, hides the thumbnail, the overlays and the black cover, then sizes the seek
     * bar to the duration. The duration label is written twice. The first time uses the previous
     * finalTime, which is 0 on the first play and shows 0 : 0. The second time uses the
     * VideoView's duration: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as 2 : 5
     * with no zero padding.
     */
    public void play(View v){
        ibPlay.setVisibility(View.GONE);
        ibPause.setVisibility(View.VISIBLE);
        tvTimeDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
        videoView.requestFocus();
        ivThumbnail.setVisibility(View.GONE);
        videoView.start();
        finalTime = videoView.getDuration();
        startTime = videoView.getCurrentPosition();
        app.log(this,"Start Timeee : "+startTime);
        tvTimeDuration.setText(String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
        );
        seekBar.setMax((int)finalTime);
        tvTitleVideo.setVisibility(View.GONE);
        vMediaControllerCenter.setVisibility(View.GONE);
        vMediaControllerBottom.setVisibility(View.GONE);
        vBlackVideo.setVisibility(View.GONE);
        seekBar.setProgress((int)startTime);
        // Starts the 100 ms refresh loop. The runnable reposts itself and is removed in back(),
        // onBackPressed() and onDestroy(). Every extra play() call posts another copy of the loop.
        durationHandler.postDelayed(updateSeekBarTimeVideo, 100);
    }

    /**
     * Pauses the VideoView and swaps the buttons back. The refresh loop keeps running and keeps
     * reporting the unchanged position.
     */
    public void pause(View v){
        ibPlay.setVisibility(View.VISIBLE);
        ibPause.setVisibility(View.GONE);
        videoView.pause();
    }
    public void forward(View v){
        app.log(this,"Forward : "+startTime+" - "+forwardTime+" - "+finalTime);
        // Skips ahead only if the target stays within the duration. For example, at 58000 ms of
        // 60000 ms the target of 63000 is past the end, so nothing happens.
        if((int)startTime + forwardTime <= finalTime){
            startTime = startTime + forwardTime;
            videoView.seekTo((int) startTime);
        }
    }
    public void rewind(View v){
        // Skips back only if the target stays above 0. At 5000 ms the target of 0 is not > 0, so
        // no seek happens, and at 3000 ms there is no seek either.
        if((int)startTime - backwardTime > 0){
            startTime = startTime - backwardTime;
            videoView.seekTo((int) startTime);
        }
    }
    /**
     * Every 100 ms it reads the current position into startTime, moves the seek bar and writes the
     * elapsed time in minutes : seconds. It then posts itself again, so it runs until removed in
     * back, onBackPressed or onDestroy.
     */
    private Runnable updateSeekBarTimeVideo = new Runnable() {
        public void run() {
            startTime = videoView.getCurrentPosition();
            seekBar.setProgress((int) startTime);
            tvTimePlay.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
            // The buttons are switched back only when the position exactly equals the duration.
            // The completion listener set in initView also switches them.
            if(startTime == finalTime){
                ibPlay.setVisibility(View.VISIBLE);
                ibPause.setVisibility(View.GONE);
            }
            durationHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Opens the full synopsis screen with the id, title, HTML description, extension, cover URL
     * and both forms of author data, after recording the event.
     */
    public void showSynopsis(View v){
        Intent ii = new Intent(this, SynopsisActivity.class);
        ii.putExtra("bookId",bookItem.getBook().getId());
        ii.putExtra("title",bookItem.getBook().getTitle());
        ii.putExtra("desc",bookItem.getBook().getDescription());
        ii.putExtra("extension",bookItem.getBook().getExtension());
        ii.putExtra("coverUrl",bookItem.getBook().getCover());
        ii.putExtra("authors",bookItem.getAuthors());
        ii.putExtra("authorNames",bookItem.getBook().getAuthors());
        app.reportEvent("Book", "Show Synopsis", bookItem.getBook().getTitle(), (long) 0);
        startActivity(ii);
    }

    public void showAuthors(View v) {
        // Does nothing when there are no authors. A single author opens directly, and several
        // authors open a chooser whose positions match the getAuthors() list order.
        if (bookItem.getAuthors() != null
                && bookItem.getAuthors().size() != 0) {
            if (bookItem.getAuthors().size() == 1) {
                Author author = bookItem.getAuthors().get(0);
                app.openAuthorDetail(mContext, author);
            } else if (bookItem.getAuthors().size() > 1) {
                String[] tempArr = new String[bookItem.getAuthors().size()];
                for (int x = 0; x < bookItem.getAuthors().size(); x++) {
                    String name = bookItem.getAuthors().get(x).getName();
                    tempArr[x] = name;
                    app.log(this, "ADD   " + name);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Choose Author");
                builder.setItems(tempArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.log(this, bookItem.getAuthors().get(which).getName());
                        app.openAuthorDetail(mContext, bookItem.getAuthors().get(which));
                    }
                });
                builder.create().show();
            }

        }
    }

    /**
     * Builds the popup from one of two menu resources, depending on whether a connection is
     * reachable. Recommend needs a login and sends the whole BookItem to the friend picker. Share
     * records an event and shares the item's profile link with its title.
     */
    public void shareOrRecommend(View anchor) {
        PopupMenu popup = new PopupMenu(mContext, anchor);
        if (app.isConnReachable()) {
            popup.getMenuInflater().inflate(R.menu.book_item_menu, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_item_menu_recommend:
                        if (app.isLoggedIn()) {
                            Intent ii = new Intent(mContext, SendThingToFriends.class);
                            ii.putExtra(SendThingToFriends.BUNDLE_PARAMS_SEND_WHAT, SendThingToFriends.SEND_BOOK_RECOMMENDATION);
                            ii.putExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM, bookItem);
                            startActivity(ii);
                        } else {
                            loginFirst();
                        }
                        break;
                    case R.id.book_item_menu_share:
                        app.reportEvent("Book", "Share", bookItem.getBook().getTitle(), (long) 0);
                        app.shareLinkOrText(mContext, bookItem.getBook().getUrlProfile(), bookItem.getBook().getTitle());
                        break;
                }
                // Returning true marks any item as handled, including ids not matched by the
                // switch.
                return true;
            }
        });

        popup.show();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isWifiConnected) {

    }

}
