/*
 * Shows a two-tab screen, notifications and inbox, as fragments in a swipeable pager, and keeps
 * both lists current while the screen is in the foreground. Between onResume and onPause it
 * registers a local broadcast receiver and opens an event-source subscription for the user. Each
 * pushed message is rebroadcast locally, and the receiver dismisses the status-bar notification
 * and reloads both fragments. Tab header colours follow the pager position, and each tab change
 * reports a screen name to the app. Fragment callbacks open chat, library, book, profile or review
 * screens, chosen by the runtime type of the notification's attached object.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.net.URI;
import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentActivity;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.eventsource.client.EventSource;
import mam.reader.ilibrary.eventsource.client.EventSourceHandler;
import mam.reader.ilibrary.eventsource.client.MessageEvent;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.ReviewItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SmartViewPager;

/**
 * Implements the pager listener so tab highlighting follows swipes, and both fragment listener
 * interfaces so taps in either list are routed here.
 */
public class NotificationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, InboxFragment.InboxListener, NotificationFragment.NotificationListener {    AksaramayaApp app;
    SmartViewPager pager;
    /**
     * List order fixes pager positions, with 0 for notifications and 1 for inbox. textIds, titles,
     * showNotification, showInbox and reportTabScreen all assume this order.
     */
    ArrayList<Fragment> fragments;
    MocoPagerAdapter pagerAdapter;
    String[] titles;

    NotificationFragment notifFragment;
    InboxFragment inboxFragment;
    Activity mActivity;

    /**
     * Indexed directly by pager position in setActive, so it must stay in the same order as
     * fragments.
     */
    int[] textIds = new int[] {
            R.id.main_notification_tab_notif_text,
            R.id.main_notification_tab_inbox_text
    };

    /**
     * Created once in onCreate, then registered and unregistered on every resume and pause.
     * pushSource is rebuilt on each onResume and closed in onPause.
     */
    NewNotificationReceiver receiver;
    EventSource pushSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_notification);

        app = (AksaramayaApp) getApplication();
        mActivity = this;
        initView();

        // Must exist before the first onResume, which registers it.
        receiver = new NewNotificationReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must match the action sent in onMessage and checked in onReceive.
        IntentFilter intentFilter = new IntentFilter("mam.reader.app.NEW_NOTIFICATION");
        registerReceiver(receiver, intentFilter);
        // Each new notification on the account's push channel is announced as NEW_NOTIFICATION.
        pushSource = new EventSource(URI.create(System.getProperty("messaging.url", "http://localhost:7777/subscribe")
                + "?events=notification-" + app.getSharedPreferences().getInt("user_id", 0)), new EventSourceHandler() {
            public void onConnect() {
            }

            // Every message triggers the same broadcast; the event name and payload are not read.
            public void onMessage(String event, MessageEvent message) {
                sendBroadcast(new Intent("mam.reader.app.NEW_NOTIFICATION"));
            }

            public void onError(Throwable t) {
            }
        });
        // Connecting after registration means a message that arrives at once still finds the
        // receiver listening.
        pushSource.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the receiver is registered once per resume, and each resume's
        // EventSource is closed here, so at most one connection is open.
        unregisterReceiver(receiver);
        pushSource.close();
    }

    void initView() {
        pager = (SmartViewPager) findViewById(R.id.main_notification_pager);

        notifFragment = new NotificationFragment();
        // Listeners are set before the adapter exists, so fragment callbacks reach this activity
        // from the start.
        notifFragment.setListener(this);
        inboxFragment = new InboxFragment();
        inboxFragment.setListener(this);
        fragments = new ArrayList<>();
        fragments.add(notifFragment);
        fragments.add(inboxFragment);

        titles = new String[]{
                getResources().getString(R.string.notification),
                getResources().getString(R.string.inbox)
        };

        // Titles and fragments are passed in the same index order.
        pagerAdapter = new MocoPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The pager does not report its initial page as a selection, so the first tab is
        // highlighted and reported here.
        setActive(0);
        // The pages exist only after the pager's first layout.
        pager.post(new Runnable() {
            @Override
            public void run() {
                notifFragment.getNotification();
                inboxFragment.getInbox();
            }
        });
    }

    /**
     * Greys every tab label, then turns the one at pos black. pos must be 0 or 1 to index textIds.
     */
    void setActive(int pos) {
        for (int i=0; i<textIds.length; i++) {
            MocoTextView t = (MocoTextView) findViewById(textIds[i]);
            t.setTextColor(getResources().getColor(R.color.deactive));
        }

        MocoTextView selectedText = (MocoTextView) findViewById(textIds[pos]);
        selectedText.setTextColor(getResources().getColor(R.color.black));

        reportTabScreen(pos);
    }

    /**
     * Maps a pager position to a screen name for app.reportScreen. Swiping to the inbox, for
     * example, runs onPageSelected(1), then setActive(1), then reportScreen("User.InboxList").
     */
    void reportTabScreen(int pos) {
        String name = null;
        switch (pos) {
            case 0: {
                name = "User.NotificationPage";
                break;
            }
            case 1: {
                name = "User.InboxList";
                break;
            }
        }
        app.reportScreen(name);
    }

    /**
     * Takes a View so it can serve as a click handler. Both exit paths set RESULT_OK, so the
     * caller gets OK however the user leaves.
     */
    public void back(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Only moves the pager; highlighting and reporting follow through onPageSelected.
     */
    public void showNotification(View view) {
        pager.setCurrentItem(0);
    }

    public void showInbox(View view) {
        pager.setCurrentItem(1);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int pos) {
        // The only pager callback that drives state here.
        setActive(pos);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onScrollDownFromInbox() {

    }

    @Override
    public void onScrollUpFromInbox() {

    }

    @Override
    public void onScrollDownFromNotif() {

    }

    @Override
    public void onScrollUpFromNotif() {

    }

    @Override
    public void onOpenChate(User sender) {
        // Uses the same "user" extra key as showMessage, so MessagingActivity receives a User
        // either way.
        Intent intent = new Intent(mActivity, MessagingActivity.class);
        intent.putExtra("user", sender);
        startActivity(intent);
    }

    @Override
    public void onOpenObject(NotificationItem notification) {
        // Dispatches on the runtime type of the attached object, and the first matching branch
        // wins. A null object or an unlisted type does nothing.
        Object obj = notification.getObject();
        if (obj != null) {
            if (obj instanceof ELibrary) {
                showLibrary((ELibrary) obj);
            } else  if (obj instanceof BookItem) {
                showBook((BookItem) obj);
            } else if (obj instanceof Profile) {
                // For profile and message objects, the notification's sender, cast to Profile, is
                // opened instead of the object itself.
                showUser(((Profile) notification.getSender()));
            } else if (obj instanceof MessageItem) {
                showMessage(((Profile)notification.getSender()).getUser());
            } else if (obj instanceof ReviewItem) {
                showReview(((ReviewItem) obj).getReview().getId());
            } else if (obj instanceof CommentItem) {
                // Reviews and comments both open CommentActivity, a review by its id and a comment
                // by its key.
                showReview(((CommentItem) obj).getComment().getKey());
            }
        }
    }

    void showLibrary(ELibrary  library) {
        Intent i = new Intent(this, EpustakaActivity.class);
        i.putExtra("elibrary", library);
        startActivity(i);
    }

    void showBook(BookItem book) {
        Intent detail = new Intent(this, BookDetail.class);
        // Id and extension come from the wrapped book. The remaining extras mark the launch as
        // coming from a review and not an e-pustaka book.
        detail.putExtra("bookId", book.getBook().getId());
        detail.putExtra("extension", book.getBook().getExtension());
        detail.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_REVIEW);
        detail.putExtra(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, false);
        detail.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false);
        detail.putExtra(BookDetail.BUNDLE_PARAM_LIBRARY_ID, 0);

        startActivity(detail);
    }

    void showReview(long reviewId) {
        // The id is sent as an int extra, so CommentActivity reads "review_id" as an int.
        startActivity(new Intent(this, CommentActivity.class).putExtra("review_id", (int) reviewId));
    }

    void showUser(Profile user) {
        // Unwraps the Profile to its User before handing it to the app.
        app.openUserDetail(mActivity, user.getUser());
    }

    void showMessage(User user) {
        Intent intent = new Intent(this, MessagingActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    // Clears the status bar notification and refreshes both tabs when a new notification arrives
    class NewNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compared case-insensitively against the same action the filter registers.
            if (intent.getAction().equalsIgnoreCase("mam.reader.app.NEW_NOTIFICATION")) {
                NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Dismisses the status-bar notification posted under id 123 before the lists
                // reload.
                n.cancel(123);

                // Both tabs are reloaded on each push, not only the visible one.
                if (notifFragment != null) {
                    notifFragment.reload();
                }

                if (inboxFragment != null) {
                    inboxFragment.reload();
                }
            }
        }

    }
}
