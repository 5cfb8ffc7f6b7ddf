/*
 * Drives the book detail, review, comment, borrower, follower and recommendation screens under
 * Robolectric, then checks both what the views show and what the server holds afterwards. signIn
 * runs before each test; the helpers build screens with the extras their callers pass and find
 * rows by their shown text. They also read the server's JSON over HTTP with the current token, so
 * waitServer can poll until a click's effect arrives. Some tests first change the server's tokens
 * or follows to set up the case they check.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.AddRecommendationMessage;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CommentActivity;
import mam.reader.ilibrary.bookdetail.ReviewActivity;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.bookdetail.UserActionActivity;
import mam.reader.ilibrary.bookdetail.UserActionFragment;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.user.UserDetail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating, reviews, comments, who borrowed or queued, followers and recommending, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends AppTestBase {

    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * Kept apart from the app's stored token so that get can read the server as a different
     * account, as the recommendation test does for account 2.
     */
    private String token;

    @Before
    public void signIn() throws Exception {
        app.saveAccessToken(server.issueToken(1));
        token = app.getToken();
        // Stores user id 1 next to the token issued for account 1; the author checks below expect
        // delete buttons only on rows written by this account.
        app.getSharedPreferences().edit().putInt("user_id", 1).commit();
    }

    /** BookDetail opened for a book, as the library pages open it. */
    private BookDetail bookDetail(long bookId) {
        // The nested builder calls reproduce the extras a library page passes, so BookDetail takes
        // that page's path.
        Intent i = new Intent(app, BookDetail.class).putExtra("bookId", bookId).putExtra("extension", "pdf")
                .putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE);
        return Robolectric.buildActivity(BookDetail.class, i).setup().get();
    }

    /** ReviewActivity with BookDetail's extras. */
    private ReviewActivity reviewActivity() {
        Bundle data = new Bundle();
        // ReviewActivity reads the book id from a Bundle nested under "data", under the lowercase
        // key "bookid", not from top-level extras.
        data.putLong("bookid", 1);
        return Robolectric.buildActivity(ReviewActivity.class, new Intent(app, ReviewActivity.class).putExtra("data", data)).setup().get();
    }

    /** CommentActivity as ReviewFragment starts it for review 1. */
    private CommentActivity commentActivity() {
        return Robolectric.buildActivity(CommentActivity.class, new Intent(app, CommentActivity.class).putExtra("review_id", 1)).setup().get();
    }

    /**
     * Fails the assertion if another screen was started. Otherwise the activity is built with the
     * very same intent, so its extras reach it.
     */
    private <T extends Activity> T next(Class<T> type) {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /**
     * Matches the whole text exactly and returns the first match in depth-first child order, or
     * null when no view shows that text.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list row showing a text, laid out fresh. */
    private static View row(ListView list, String text) {
        // A ListView creates child views only for rows that fit, so the tall 4000 pixel layout
        // lets every row be searched. A fresh layout also picks up adapter changes made since the
        // last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (byText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Lets the checks throw the checked exceptions that HTTP reads and JSON access raise.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until a check on the server's answers holds. */
    private static void waitServer(Check check) {
        waitUntil(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The server's answer to a GET, read over HTTP as the app reads it. */
    private JSONObject get(String path) throws Exception {
        // The path must already hold a query string, since the token is added with an ampersand.
        // The \A delimiter makes next return the whole body as one token.
        try (InputStream in = new URL(API.DOMAIN_ONLINE + path + "&access_token=" + token).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private JSONArray reviews() throws Exception {
        // The first page of up to 20 reviews of book 1, taken from the inner data array of the
        // paged answer.
        return get(API.REVIEWS_INDEX_GET + "?type=Book&key=1&page=1&per_page=20").getJSONObject("data").getJSONArray("data");
    }

    @Test
    public void ratingFromBookDetailNeedsOneToFiveStars() {
        BookDetail detail = bookDetail(1);
        RatingBar bar = detail.findViewById(R.id.book_detail_rating);
        byText(detail.getWindow().getDecorView(), "Beri Nilai").performClick();
        waitUntil(() -> dialog(detail, "rate") != null);
        // Pressing OK with no stars must bring up an alert and leave the detail's bar at zero.
        dialog(detail, "rate").findViewById(R.id.rate_btnOk).performClick();
        waitUntil(() -> dialog(detail, "alert-dialog") != null);
        assertEquals(0f, bar.getRating(), 0);

        byText(detail.getWindow().getDecorView(), "Beri Nilai").performClick();
        waitUntil(() -> dialog(detail, "rate") != null && dialog(detail, "rate").isShowing());
        Dialog rate = dialog(detail, "rate");
        RatingBar stars = rate.findViewById(R.id.rate_ratingBar);
        // Moving through 1 and 0 before settling on 4 runs the dialog's change handling through
        // zero; the chosen rating must then show a description.
        stars.setRating(1);
        stars.setRating(0);
        stars.setRating(4);
        assertTrue(((TextView) rate.findViewById(R.id.rate_tvDesc)).getText().length() > 0);
        rate.findViewById(R.id.rate_btnOk).performClick();
        waitUntil(() -> bar.getRating() == 4f);
    }

    @Test
    public void reviewsAreListedPostedAndDeletedByTheirAuthor() throws Exception {
        ReviewActivity reviews = reviewActivity();
        ExpandableListView list = reviews.findViewById(R.id.review_frag_lvReviews);
        // The server begins with two reviews of book 1; posting raises that to three and deleting
        // brings it back to two.
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertNotNull(row(list, "Bahasanya indah."));

        ((TextView) reviews.findViewById(R.id.review_fragment_etReview)).setText("Wajib dibaca.");
        reviews.findViewById(R.id.review_fragment_btnPost).performClick();
        waitServer(() -> reviews().length() == 3);
        // The new review is expected first in the server's list, written by account 1.
        JSONObject mine = reviews().getJSONObject(0);
        assertEquals("Wajib dibaca.", mine.getJSONObject("Review").getString("content"));
        assertEquals(1, mine.getJSONObject("User").getInt("id"));

        View own = row(list, "Wajib dibaca.");
        // Only the signed-in author's own review shows the delete button; another author's shows
        // it GONE.
        assertEquals(View.VISIBLE, own.findViewById(R.id.review_item_ibDelete).getVisibility());
        assertEquals(View.GONE, row(list, "Bahasanya indah.").findViewById(R.id.review_item_ibDelete).getVisibility());
        own.findViewById(R.id.review_item_ibDelete).performClick();
        waitServer(() -> reviews().length() == 2);
    }

    @Test
    public void refusedReviewIsTakenBackAndItsTextRestored() {
        ReviewActivity reviews = reviewActivity();
        ExpandableListView list = reviews.findViewById(R.id.review_frag_lvReviews);
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        // With its tokens cleared the server refuses the current token, so the post that follows
        // fails.
        server.tokens.clear();

        TextView field = reviews.findViewById(R.id.review_fragment_etReview);
        field.setText("Tidak terkirim.");
        reviews.findViewById(R.id.review_fragment_btnPost).performClick();
        // The review is added to the list before the server answers; after the refusal alert the
        // list drops back to two and the typed text returns to the field.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        waitUntil(() -> dialog(reviews, "alert-dialog") != null);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Tidak terkirim.", field.getText().toString());
    }

    @Test
    public void postingSignedOutOpensSignIn() {
        // Removing the saved token before the screen is built makes the post a signed-out one.
        app.getSharedPreferences().edit().remove("access_token").commit();
        ReviewActivity reviews = reviewActivity();
        ((TextView) reviews.findViewById(R.id.review_fragment_etReview)).setText("Tanpa akun.");
        reviews.findViewById(R.id.review_fragment_btnPost).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(reviews).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void commentOnAReviewIsPostedWithTheEnterKey() throws Exception {
        ReviewActivity reviews = reviewActivity();
        ExpandableListView list = reviews.findViewById(R.id.review_frag_lvReviews);
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        // The comment button of that review opens CommentActivity, which starts with the review's
        // two comments.
        row(list, "Ceritanya menyentuh, cocok untuk semua umur.").findViewById(R.id.review_item_ibComment).performClick();

        CommentActivity comments = next(CommentActivity.class);
        ListView lv = comments.findViewById(R.id.comment_fragment_list);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        TextView field = comments.findViewById(R.id.comment_fragment_etComment);
        field.setText("Saya pinjam minggu depan.");
        // Only the key-down of Enter is sent; the screen finishing is taken as the sign the post
        // was done.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(comments::isFinishing);
        JSONArray listed = get(API.COMMENTS_INDEX_GET + "?type=Review&key=1&page=1&per_page=20").getJSONObject("data").getJSONArray("data");
        assertEquals(3, listed.length());
        // Unlike reviews, the new comment is expected last, at index 2 of the three.
        assertEquals("Saya pinjam minggu depan.", listed.getJSONObject(2).getJSONObject("Comment").getString("comment"));
    }

    @Test
    public void commentsAreDeletedOnlyByTheirAuthor() throws Exception {
        CommentActivity comments = commentActivity();
        ListView lv = comments.findViewById(R.id.comment_fragment_list);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        String path = API.COMMENTS_INDEX_GET + "?type=Review&key=1&page=1&per_page=20";
        // Another account's comment shows no delete button, while the signed-in account's own
        // comment does.
        assertEquals(View.GONE, row(lv, "Endingnya mengharukan.").findViewById(R.id.comment_item_ibDelete).getVisibility());

        row(lv, "Setuju, saya juga suka.").findViewById(R.id.comment_item_ibDelete).performClick();
        waitServer(() -> get(path).getJSONObject("data").getJSONArray("data").length() == 1);
        // Once the server holds one comment, the row stays in the list and shows the
        // deleted-comment text.
        assertNotNull(row(lv, app.getString(R.string.this_comment_has_been_deleted)));
    }

    @Test
    public void reviewsAndCommentsAreLikedAndReported() {
        ExpandableListView list = reviewActivity().findViewById(R.id.review_frag_lvReviews);
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        row(list, "Bahasanya indah.").findViewById(R.id.review_item_ibLike).performClick();
        // A like raises total_likes to 1. The dislike that follows must both report the review and
        // withdraw that like, leaving 0.
        waitServer(() -> reviews().getJSONObject(0).getJSONObject("Like").getInt("total_likes") == 1);
        row(list, "Bahasanya indah.").findViewById(R.id.review_item_ibDislike).performClick();
        waitServer(() -> {
            JSONObject like = reviews().getJSONObject(0).getJSONObject("Like");
            return like.getInt("has_report") == 1 && like.getInt("total_likes") == 0;
        });

        ListView lv = commentActivity().findViewById(R.id.comment_fragment_list);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        String path = API.COMMENTS_INDEX_GET + "?type=Review&key=1&page=1&per_page=20";
        row(lv, "Endingnya mengharukan.").findViewById(R.id.comment_item_ibLike).performClick();
        // Index 1 in the server's order is taken to be the row that was clicked.
        waitServer(() -> get(path).getJSONObject("data").getJSONArray("data").getJSONObject(1).getJSONObject("Like").getInt("has_like") == 1);
        row(lv, "Endingnya mengharukan.").findViewById(R.id.comment_item_ibDislike).performClick();
        waitServer(() -> get(path).getJSONObject("data").getJSONArray("data").getJSONObject(1).getJSONObject("Like").getInt("has_report") == 1);
    }

    @Test
    public void borrowersAndQueueOfATitleFromBookDetail() {
        // The total reads button on BookDetail opens the list of borrowers, who are expected to be
        // two.
        bookDetail(1).findViewById(R.id.book_detail_new_btnTotalReads).performClick();
        UserActionActivity borrowers = next(UserActionActivity.class);
        ListView lv = borrowers.findViewById(R.id.user_action_of_book_lvUsers);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        assertNotNull(row(lv, "Budi Santoso"));
        assertNotNull(row(lv, "Sari Baru"));

        Bundle data = new Bundle();
        // The same screen lists the queue when told LOAD_USER_QUEUE_THIS, with the title under
        // "key" inside the "data" Bundle.
        data.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_QUEUE_THIS);
        data.putLong("key", 2);
        UserActionActivity queue = Robolectric.buildActivity(UserActionActivity.class,
                new Intent(app, UserActionActivity.class).putExtra("data", data)).setup().get();
        ListView queued = queue.findViewById(R.id.user_action_of_book_lvUsers);
        waitUntil(() -> queued.getAdapter().getCount() == 1);
        assertNotNull(row(queued, "Sari Baru"));
    }

    @Test
    public void authorFollowersOpenTheFollowerOnClick() {
        // Only one row is expected, so of these two entries only the Author-typed one for author 1
        // is listed and the User-typed one is left out.
        server.follows.add("2|Author|1");
        server.follows.add("3|User|1");
        Intent i = new Intent(app, UserFollowingActivity.class)
                .putExtra(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT, UserFollowingFragment.LOAD_AUTHOR_FOLLOWER)
                .putExtra(UserFollowingFragment.BUNDLE_PARAM_KEY, 1);
        UserFollowingActivity followers = Robolectric.buildActivity(UserFollowingActivity.class, i).setup().get();
        ListView lv = followers.findViewById(R.id.user_action_of_book_lvUsers);
        waitUntil(() -> lv.getAdapter().getCount() == 1);

        View budi = row(lv, "Budi Santoso");
        // Clicking the row must open UserDetail carrying the follower as a User parcel with id 2.
        lv.performItemClick(budi, lv.getPositionForView(budi), 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UserDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, ((User) opened.getParcelableExtra("user")).getId());
    }

    @Test
    public void titleIsRecommendedToAFollowedFriendWithAMessage() throws Exception {
        // Of these two entries only the User-typed one is expected in the friends list, giving one
        // row.
        server.follows.add("1|User|2");
        server.follows.add("1|Library|1");
        byText(bookDetail(1).getWindow().getDecorView(), "Rekomendasikan").performClick();
        SendThingToFriends send = next(SendThingToFriends.class);
        ListView lv = send.findViewById(R.id.send_thing_to_friends_lvPeople);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        row(lv, "Budi Santoso").findViewById(R.id.user_adapter_ivAdd).performClick();
        send.findViewById(R.id.send_thing_to_friends_btnSend).performClick();

        // The message screen is asked for with a result. It is built from that same intent, and
        // its result is handed back to SendThingToFriends by hand with receiveResult.
        Intent asked = shadowOf(send).getNextStartedActivityForResult().intent;
        AddRecommendationMessage message = Robolectric.buildActivity(AddRecommendationMessage.class, asked).setup().get();
        ((TextView) message.findViewById(R.id.add_recommendation_message_etMessage)).setText("Bagus sekali!");
        byText(message.getWindow().getDecorView(), "Kirim").performClick();
        shadowOf(send).receiveResult(asked, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        waitUntil(() -> dialog(send, "succeed-dialog") != null);
        // Switches the reads to account 2, the recipient, whose newest notification must be the
        // recommendation with its message.
        token = server.issueToken(2).getString("access_token");
        JSONObject sent = get(API.NOTIFICATION_INDEX_GET + "?page=1&per_page=10").getJSONObject("data").getJSONArray("data")
                .getJSONObject(0).getJSONObject("Notification");
        assertEquals("RECOMMEND", sent.getString("action_type"));
        assertEquals("Bagus sekali!", sent.getString("message"));
    }
}
