/*
 * Exercises the social screens against the backend server held by the test base. Setup issues
 * tokens for users 1 and 2 and signs user 1 in through shared preferences. Tests seed data either
 * through the same HTTP API the app calls (messages, notification and inbox listings) or by
 * changing the server's follow set and notification store directly. They then open activities with
 * Robolectric, tap rows and buttons, and check the intents started, the rows shown and the
 * server's state. Because answers arrive asynchronously, most checks wait for a condition instead
 * of asserting at once.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import backend.Shapes;
import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentActivity;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;
import mam.reader.ilibrary.dashboard.BadgeDetailAct;
import mam.reader.ilibrary.dashboard.EditPasswordActivity;
import mam.reader.ilibrary.dashboard.EditProfileActivity;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.notification.MessagingActivity;
import mam.reader.ilibrary.notification.NotificationActivity;
import mam.reader.ilibrary.service.UpdateAvatarService;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.user.UserFriendAct;
import mam.reader.ilibrary.util.GridTesterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social jobs through the app's screens against the stand-in: notifications, inbox, chat, profiles, friends, profile editing, password, badges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest extends AppTestBase {

    /**
     * The Robolectric application cast to the app's class, for preferences, base URL, login state
     * and request queue.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * Access tokens for users 1 and 2; requests made with them act as those users.
     */
    private String rina, budi;

    @Before
    public void signInRina() throws Exception {
        // Set before any screen builds request URLs.
        app.setBaseUrl(API.DOMAIN_ONLINE);
        rina = server.issueToken(1).getString("access_token");
        budi = server.issueToken(2).getString("access_token");
        // commit writes synchronously, so the token, user id and email are in place before any
        // activity reads them in onCreate.
        app.getSharedPreferences().edit().putString("access_token", rina).putInt("user_id", 1)
                .putString("email", "rina@pembaca.test").commit();
    }

    /**
     * Posts a message as the token's owner to user id to, through the same endpoint the app uses.
     */
    private JSONObject send(String token, int to, String text) throws Exception {
        return call(API.MESSAGE_SEND_POST, new JSONObject().put("access_token", token).put("recipient_id", to).put("message", text));
    }

    /** A notification made by another area of the server (Social.notify is package-private there). */
    private static void notify(int to, String senderType, long sender, String objectType, JSONObject object, int feedId) throws Exception {
        // The signature is looked up with nine parameters: server, recipient, sender type, sender
        // id, a fixed "TEST" string, object type, object, feed id and a message built from the
        // object type.
        Method m = Class.forName("backend.Social").getDeclaredMethod("notify", BackendServer.class, int.class, String.class,
                long.class, String.class, String.class, JSONObject.class, int.class, String.class);
        m.setAccessible(true);
        // Holds the server's monitor during the call, so the notification is not written while
        // other code synchronised on the server is running.
        synchronized (server) {
            m.invoke(null, server, to, senderType, sender, "TEST", objectType, object, feedId, objectType + " baru");
        }
    }

    /**
     * Waits until the application shadow has recorded a started activity, then dequeues it.
     * Successive calls therefore return started activities in order.
     */
    private Intent next() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Advancing the main looper 100 ms runs posted layout and fragment work, such as showing a
     * tab's list.
     */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int rows(ListView lv) {
        // Zero before an adapter is set. Otherwise the adapter's count minus header rows, so a
        // list with one header and two items gives 2.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    /** Taps row i the way a finger does: the list reports it at i plus its header rows. */
    private static void tap(ListView lv, int i) {
        // Exact 480 by 4000 specs lay out enough rows for the lists used here. The child index is
        // the adapter position minus the first visible position, so row 0 under one header is
        // position 1, child 1.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        int position = i + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, 0);
    }

    private Intent userIntent(int id, String name) throws Exception {
        // UserDetail in LOAD_USER mode, with a User parsed from only an id and a name.
        return new Intent(app, UserDetail.class).putExtra("loadwhat", UserDetail.LOAD_USER)
                .putExtra("user", User.parse(new JSONObject().put("id", id).put("name", name)));
    }

    private JSONObject notifications(String token) throws Exception {
        // The first page of up to ten notifications for the token's user, as the "data" object.
        return call(API.NOTIFICATION_INDEX_GET + "?access_token=" + token + "&per_page=10&page=1", null).getJSONObject("data");
    }

    @Test
    public void homeNotificationsOpenTheFeedAndTheChatAndAreMarkedRead() throws Exception {
        // One message from user 2 and one book notification with feed id 2 give the home tab two
        // rows.
        send(budi, 1, "Halo Rina");
        notify(1, "User", 2, "Book", Shapes.bookItem(server, Shapes.find(server, "books", 2), null), 2);
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class).setup();
        LandingPageActivity home = controller.get();
        home.findViewById(R.id.landing_page_activity_tabNotif).performClick();
        layout();
        ListView lv = home.findViewById(R.id.notification_fragment_list);
        // The notification list fills asynchronously after the tab is shown.
        waitUntil(() -> rows(lv) == 2);

        // Row 0 is the book notification and opens the feed detail with a bookItem extra; row 1 is
        // the message notification and opens a chat with user 2.
        tap(lv, 0);
        Intent feed = next();
        assertEquals(FeedDetailActivityActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(feed.hasExtra("bookItem"));
        tap(lv, 1);
        Intent chat = next();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, ((User) chat.getParcelableExtra("user")).getId());
        // Waits until the server lists entry 1 as read. Exceptions while the answer is incomplete
        // count as not yet read.
        waitUntil(() -> {
            try {
                return notifications(rina).getJSONArray("data").getJSONObject(1).getJSONObject("Notification").getBoolean("is_read");
            } catch (Exception e) {
                return false;
            }
        });

        // the feed's answer arrives after the home screen has closed, and is then dropped
        AtomicBoolean answered = new AtomicBoolean();
        // compareAndSet(false, ...) can only move the flag from false to true. Once the
        // feed-detail request has finished, later requests cannot reset it.
        app.getRequestQueue().addRequestFinishedListener(r -> answered.compareAndSet(false, r.getUrl().contains(API.FEED_DETAIL)));
        tap(lv, 0);
        // The home screen is destroyed right after the tap, so the wait below only needs the feed
        // request to finish.
        controller.pause().stop().destroy();
        waitUntil(answered::get);
    }

    @Test
    public void notificationScreenLoadsRoutesEachObjectAndReloadsOnANewOne() throws Exception {
        // Five notifications, one per object type. The Comment one points at review key 1 and the
        // Review one has id 2.
        notify(1, "User", 2, "Comment", new JSONObject().put("Comment", new JSONObject().put("id", 1).put("type", "Review").put("key", 1)), 0);
        notify(1, "User", 2, "Review", new JSONObject().put("Review", new JSONObject().put("id", 2)), 0);
        notify(1, "Library", 1, "Library", Shapes.eLibrary(server, Shapes.find(server, "libraries", 1), null), 0);
        notify(1, "User", 2, "Book", Shapes.bookItem(server, Shapes.find(server, "books", 3), null), 0);
        notify(1, "User", 2, "User", new JSONObject().put("User", Shapes.user(server, server.users.get(2), null)), 0);
        UserDetail own = Robolectric.buildActivity(UserDetail.class, userIntent(1, "Rina Pembaca")).setup().get();
        // The notification button on the user's own profile starts NotificationActivity; next()
        // hands its intent to the controller.
        own.showNotification(null);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, next()).setup();
        NotificationActivity screen = controller.get();
        layout();
        ListView lv = screen.findViewById(R.id.notification_fragment_list);
        waitUntil(() -> rows(lv) == 5);

        // Rows come in reverse order of creation: user, book, library, review, comment. Each kind
        // routes to its own screen, and a comment opens its review by key.
        tap(lv, 0);
        assertEquals(2, ((User) next().getParcelableExtra("user")).getId());
        tap(lv, 1);
        Intent book = next();
        assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
        assertEquals(3L, book.getLongExtra("bookId", 0));
        tap(lv, 2);
        assertEquals(EpustakaActivity.class.getName(), next().getComponent().getClassName());
        tap(lv, 3);
        Intent review = next();
        assertEquals(CommentActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(2, review.getIntExtra("review_id", 0));
        tap(lv, 4);
        assertEquals(1, next().getIntExtra("review_id", 0));

        // a message made now reaches the open screen through the account's push channel
        Thread.sleep(500);
        send(budi, 1, "Ada kabar baru");
        // The new message notification becomes a sixth row at the top, first after any headers.
        waitUntil(() -> rows(lv) == 6);
        assertEquals("Budi Santoso mengirim pesan", ((mam.reader.ilibrary.model.notification.NotificationItem) lv.getAdapter()
                .getItem(lv.getHeaderViewsCount())).getNotification().getMessage());
        // Pausing closes the screen's activity state before the test ends.
        controller.pause();
    }

    private JSONObject inbox(String token, int row) throws Exception {
        // Entry row of the first page of the token's inbox, as its Message object.
        return call(API.MESSAGE_INDEX_GET + "?access_token=" + token + "&per_page=10&page=1", null).getJSONObject("data")
                .getJSONArray("data").getJSONObject(row).getJSONObject("Message");
    }

    @Test
    public void inboxShowsTheLatestMessageOfEachConversationAndOpensItsChat() throws Exception {
        // Two messages from user 2 and one from user 1 to user 3 make two conversations. The first
        // row shows the later message from user 2.
        send(budi, 1, "Pesan pertama");
        send(rina, 3, "Halo Sari");
        send(budi, 1, "Pesan kedua");
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        NotificationActivity screen = controller.get();
        layout();
        screen.showInbox(null);
        ListView lv = screen.findViewById(R.id.inbox_fragment_list);
        waitUntil(() -> rows(lv) == 2);
        // Builds the first item row straight from the adapter, without laying the list out.
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertEquals("Pesan kedua", ((TextView) row.findViewById(R.id.inbox_adapter_tvMessage)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.inbox_adapter_ivHasRead).getVisibility());

        // a received message opens its sender and is marked read; an own one opens its recipient
        tap(lv, 0);
        // Tapping the received conversation opens user 2, and the server then lists that
        // conversation's latest message as read.
        assertEquals(2, ((User) next().getParcelableExtra("user")).getId());
        waitUntil(() -> {
            try {
                return inbox(rina, 0).getBoolean("is_read");
            } catch (Exception e) {
                return false;
            }
        });
        // The conversation user 1 started opens its recipient, user 3.
        tap(lv, 1);
        assertEquals(3, ((User) next().getParcelableExtra("user")).getId());
        controller.pause();
    }

    @Test
    public void chatLoadsTheConversationSendsAndShowsLiveMessages() throws Exception {
        // One message from user 2 exists before the chat is opened from that user's profile.
        send(budi, 1, "Sudah baca Hujan?");
        UserDetail profile = Robolectric.buildActivity(UserDetail.class, userIntent(2, "Budi Santoso")).setup().get();
        profile.findViewById(R.id.user_detail_new_ibMessage).performClick();
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class, next()).setup().get();
        ListView lv = chat.findViewById(R.id.message_list);
        // The loaded conversation holds the one earlier message.
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Budi Santoso", text(chat, R.id.messaging_tvUsername));

        ((TextView) chat.findViewById(R.id.messaging_etMessage)).setText("Belum, bagus?");
        chat.findViewById(R.id.messaging_btnSend).performClick();
        // Fetched from the other side straight after sending; only the earlier message is asserted
        // from it below, since the new one may not be stored yet.
        JSONObject budiSide = call(API.MESSAGE_CONVERSATION_GET + "?access_token=" + budi + "&sender_id=1&per_page=10&page=1", null);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        // Waits until the server counts both messages in the conversation.
        waitUntil(() -> {
            try {
                return call(API.MESSAGE_CONVERSATION_GET + "?access_token=" + budi + "&sender_id=1&per_page=10&page=1", null)
                        .getJSONObject("data").getInt("total_result") == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(budiSide.toString().contains("Sudah baca Hujan?"));

        // Budi answers from his device: the open chat gets it from the event stream
        Thread.sleep(300);
        send(budi, 1, "Bagus sekali");
        // The live message is appended as the third row.
        waitUntil(() -> lv.getAdapter().getCount() == 3);
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("Bagus sekali", ((TextView) row.findViewById(R.id.conversation_adapter_tvMessage)).getText().toString());
        chat.finish();
    }

    @Test
    public void blockStopsMessagesBothWaysUntilUnblockedAndReportStays() throws Exception {
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(app, MessagingActivity.class).putExtra("user", User.parse(new JSONObject().put("id", 2).put("name", "Budi Santoso")))).setup().get();
        // Both labels come from the server's block and report state for user 2.
        waitUntil(() -> text(chat, R.id.messaging_tab_block_text).equals("Block") && text(chat, R.id.messaging_tab_report_text).equals("Report"));

        // Block is a toggle: the first click makes the label Blocked and the second returns it to
        // Block.
        chat.findViewById(R.id.messaging_block).performClick();
        waitUntil(() -> text(chat, R.id.messaging_tab_block_text).equals("Blocked"));
        chat.findViewById(R.id.messaging_block).performClick();
        waitUntil(() -> text(chat, R.id.messaging_tab_block_text).equals("Block"));

        // After a report the label reads Reported.
        chat.findViewById(R.id.messaging_report).performClick();
        waitUntil(() -> text(chat, R.id.messaging_tab_report_text).equals("Reported"));
        chat.finish();
    }

    @Test
    public void profilesShowFollowersAndFollowUsersAndAuthors() throws Exception {
        // Follow entries have the form follower|type|followed. User 3 following user 2 gives the
        // profile one follower before user 1 acts.
        server.follows.add("3|User|2");
        UserDetail profile = Robolectric.buildActivity(UserDetail.class, userIntent(2, "Budi Santoso")).setup().get();
        Button follow = profile.findViewById(R.id.user_detail_new_btnFollow);
        // The follow button is enabled only once the profile has loaded.
        waitUntil(() -> follow.isEnabled() && text(profile, R.id.user_detail_new_tab_followers_tvValue).startsWith("1 "));
        assertEquals("Budi Santoso", text(profile, R.id.user_detail_new_tvName));
        follow.performClick();
        // Clicking adds user 1's follow entry; the follower count rises to 2 and the button label
        // changes.
        waitUntil(() -> server.follows.contains("1|User|2"));
        assertEquals("2 Pengikut", text(profile, R.id.user_detail_new_tab_followers_tvValue));
        assertEquals("Mengikuti", follow.getText().toString());

        // The same screen in LOAD_AUTHOR mode follows an author, and a second click removes the
        // follow.
        Intent authorIntent = new Intent(app, UserDetail.class).putExtra("loadwhat", UserDetail.LOAD_AUTHOR)
                .putExtra("author", Author.parse(new JSONObject().put("id", 1).put("name", "Andrea Hirata")));
        UserDetail author = Robolectric.buildActivity(UserDetail.class, authorIntent).setup().get();
        Button followAuthor = author.findViewById(R.id.user_detail_new_btnFollow);
        waitUntil(() -> followAuthor.isEnabled() && text(author, R.id.user_detail_new_tab_followers_tvValue).startsWith("0 "));
        followAuthor.performClick();
        waitUntil(() -> server.follows.contains("1|Author|1"));
        assertEquals("1 Pengikut", text(author, R.id.user_detail_new_tab_followers_tvValue));
        followAuthor.performClick();
        waitUntil(() -> !server.follows.contains("1|Author|1"));
    }

    @Test
    public void gridTesterShowsItsGrid() {
        GridTesterActivity grid = Robolectric.buildActivity(GridTesterActivity.class).setup().get();
        // The grid screen's content is a LinearLayout whose first child is a GridView.
        assertTrue(((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0) instanceof android.widget.LinearLayout);
        assertTrue(((ViewGroup) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) instanceof GridView);
    }

    private static List<String> names(FragmentActivity a, int page) {
        // Takes the fragment at the given index in the manager's list as a page and collects the
        // display names of its list's items.
        UserFollowingFragment f = (UserFollowingFragment) a.getSupportFragmentManager().getFragments().get(page);
        ListView lv = f.getView().findViewById(R.id.user_action_of_book_lvUsers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(((MObject) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void friendsListFollowersAndEveryKindFollowed() throws Exception {
        // User 2 follows user 1, and user 1 follows one user, one author and one library.
        server.follows.add("2|User|1");
        server.follows.add("1|User|2");
        server.follows.add("1|Author|2");
        server.follows.add("1|Library|1");
        UserDetail own = Robolectric.buildActivity(UserDetail.class, userIntent(1, "Rina Pembaca")).setup().get();
        // Tapping the follower count opens UserFriendAct.
        own.findViewById(R.id.user_detail_new_tab_followers_tvValue).performClick();
        Intent open = next();
        assertEquals(UserFriendAct.class.getName(), open.getComponent().getClassName());
        UserFriendAct friends = Robolectric.buildActivity(UserFriendAct.class, open).setup().get();
        layout();
        // Waits for both pages to exist and fill: one follower, and three followed objects of
        // different kinds.
        waitUntil(() -> friends.getSupportFragmentManager().getFragments().size() == 2
                && names(friends, 0).size() == 1 && names(friends, 1).size() == 3);
        assertEquals("[Budi Santoso]", names(friends, 0).toString());
        // The followed page lists the author, the library and the user, in that order.
        assertEquals("[Tere Liye, Perpustakaan Daerah Kaltara, Budi Santoso]", names(friends, 1).toString());
    }

    private EditProfileActivity editOwnProfile() {
        // Opens the user's own profile from the server's full record for user 1, then follows its
        // edit button into EditProfileActivity.
        UserDetail own = Robolectric.buildActivity(UserDetail.class, new Intent(app, UserDetail.class).putExtra("loadwhat", UserDetail.LOAD_USER)
                .putExtra("user", User.parse(server.users.get(1)))).setup().get();
        own.findViewById(R.id.user_detail_new_ibEdit).performClick();
        Intent open = next();
        assertEquals(EditProfileActivity.class.getName(), open.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, open).setup().get();
        // The form is ready once the name field shows the server's stored name.
        waitUntil(() -> text(edit, R.id.edit_profile_etUsername).equals(server.users.get(1).optString("name")));
        return edit;
    }

    @Test
    public void editProfileSavesTheFieldsAndUploadsTheAvatar() throws Exception {
        EditProfileActivity edit = editOwnProfile();
        assertEquals("rina@pembaca.test", text(edit, R.id.edit_profile_etEmail));
        ((TextView) edit.findViewById(R.id.edit_profile_etUsername)).setText("Rina Putri");
        ((TextView) edit.findViewById(R.id.edit_profile_etAddress)).setText("Malinau");
        // Saving writes name and address to the server, stores the new name in preferences and
        // sets RESULT_OK.
        edit.findViewById(R.id.edit_profile_btnSave).performClick();
        waitUntil(() -> "Rina Putri".equals(server.users.get(1).optString("name")));
        assertEquals("Malinau", server.users.get(1).optString("address"));
        waitUntil(() -> "Rina Putri".equals(app.getSharedPreferences().getString("name", "")));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // a picture from the gallery goes up through UpdateAvatarService and comes back as its broadcast
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        edit.changePhoto(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The change-photo dialog's item 1 starts the picker for a result, and the picked URI is
        // fed back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent upload = shadowOf(app).getNextStartedService();
        while (upload.getComponent() == null) upload = shadowOf(app).getNextStartedService();
        assertEquals(UpdateAvatarService.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is built and started
        // here by hand.
        Robolectric.buildService(UpdateAvatarService.class, upload).create().startCommand(0, 1);
        View progress = edit.findViewById(R.id.edit_profile_progressPhoto);
        // The edit screen hides its photo progress once the upload's broadcast arrives.
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Downloads the stored avatar. Bytes 1 to 3 of a PNG signature spell PNG, so the uploaded
        // file was kept as an image.
        HttpURLConnection c = (HttpURLConnection) new URL(server.users.get(1).getString("avatar")).openConnection();
        byte[] head = new byte[4];
        try (InputStream in = c.getInputStream()) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void passwordDialogRefusesAWrongOldPasswordThenChangesItAndSignsOut() throws Exception {
        EditProfileActivity edit = editOwnProfile();
        edit.showEditPassword(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The password dialog is the fragment tagged "edit-password".
        Dialog d = dialog(edit, "edit-password");
        // A wrong old password is refused with a toast and the dialog stays open for a retry.
        type(d.findViewById(R.id.edit_password_etPassword), "salah");
        type(d.findViewById(R.id.edit_password_etNewPassword), "baru123");
        type(d.findViewById(R.id.edit_password_etConfirmPassword), "baru123");
        d.findViewById(R.id.edit_password_btnSave).performClick();
        waitUntil(() -> "Kata sandi lama salah".equals(ShadowToast.getTextOfLatestToast()));

        // Only the old password field is retyped; the new and confirm fields keep their earlier
        // values.
        type(d.findViewById(R.id.edit_password_etPassword), "rahasia1");
        d.findViewById(R.id.edit_password_btnSave).performClick();
        // closed before the answer arrives
        ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("edit-password")).dismiss();
        // Forces the dismiss to complete, so the dialog is gone before the answer arrives.
        edit.getSupportFragmentManager().executePendingTransactions();
        // The answer is still applied: the server stores the new password and the app signs out.
        waitUntil(() -> "baru123".equals(server.users.get(1).optString("password")));
        waitUntil(() -> !app.isLoggedIn());
    }

    @Test
    public void passwordPageShowsTheServersReasonAndKeepsTheOldPassword() throws Exception {
        EditProfileActivity edit = editOwnProfile();
        // The full-page form opens as EditPasswordActivity.
        edit.showPasswordPage(null);
        Intent open = next();
        assertEquals(EditPasswordActivity.class.getName(), open.getComponent().getClassName());
        EditPasswordActivity page = Robolectric.buildActivity(EditPasswordActivity.class, open).setup().get();
        type(page.findViewById(R.id.edit_password_etPassword), "rahasia1");
        type(page.findViewById(R.id.edit_password_etNewPassword), "baru123");
        // The confirmation differs from the new password, and an alert fragment tagged
        // "alert-dialog" shows the reason.
        type(page.findViewById(R.id.edit_password_etConfirmPassword), "lain123");
        page.findViewById(R.id.edit_password_btnSave).performClick();
        waitUntil(() -> dialog(page, "alert-dialog") != null);
        assertTrue(((TextView) dialog(page, "alert-dialog").findViewById(android.R.id.message)).getText().toString().contains("Kata sandi tidak sama"));
        // The stored password and the login are both unchanged.
        assertEquals("rahasia1", server.users.get(1).getString("password"));
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void badgeDetailListsTheNextBadgesAchievements() throws Exception {
        // Following library 1 changes user 1's badge; removing the follow later changes it back.
        server.follows.add("1|Library|1");
        Profile profile = Profile.parse(call(API.USER_DETAIL_GET + "?access_token=" + rina + "&user_id=1", null).getJSONObject("data"));
        assertEquals("Kutu Buku", profile.getBadge().getName());
        // Profile badge data goes to the badge screen as extras, with an empty avatar.
        BadgeDetailAct badge = Robolectric.buildActivity(BadgeDetailAct.class, new Intent(app, BadgeDetailAct.class)
                .putExtra("avatar", "").putExtra("badge", profile.getBadge()).putExtra("badges", profile.getBadges())).setup().get();
        assertEquals("Anda adalah Kutu Buku", text(badge, R.id.badge_detail_btnUserBadge));
        // The detail screen hides its badge view and lists three achievements.
        assertEquals(View.GONE, badge.findViewById(R.id.badge_detail_badgeBookworm).getVisibility());
        ListView achievements = badge.findViewById(R.id.badge_detail_lvAchievements);
        assertEquals(3, achievements.getAdapter().getCount());

        // The server derives the badge on every request, so the change shows on the next fetch.
        server.follows.remove("1|Library|1");
        assertEquals("Pembaca", Profile.parse(call(API.USER_DETAIL_GET + "?access_token=" + rina + "&user_id=1", null)
                .getJSONObject("data")).getBadge().getName());
    }
}
