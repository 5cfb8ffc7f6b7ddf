/*
 * Runs the home screens under Robolectric against the backend server from AppTestBase: timeline,
 * likes and follows, feed details, who-liked lists, notes, help pages, search and the category
 * picker. signInRina writes user 1's session into the app's preferences, while user 2's token is
 * used only in direct call() requests that act as another device. Those requests also read server
 * state to check it. Buttons are found by their visible text through withText, and list rows are
 * made to exist through rowView's measure and layout. Activity starts are taken in order by next()
 * and built by hand, with their results fed back through receiveResult.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.dashboard.UserListActivity;
import mam.reader.ilibrary.donation.DonationConfirmationFragment;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.feed.FeedImageDetail2;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.landingpage.LegalHelpActivity;
import mam.reader.ilibrary.landingpage.ManualTransfer;
import mam.reader.ilibrary.library.CategoryActivity;
import mam.reader.ilibrary.library.FilteringActivity;
import mam.reader.ilibrary.library.SearchActivity;
import mam.reader.ilibrary.login.LicenseActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.feed.FeedItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.note.NewNoteActivity;
import mam.reader.ilibrary.note.NoteActivity;
import mam.reader.ilibrary.note.NoteContentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home jobs through the app's screens against the stand-in: home, feed, feed details, who liked, notes, help, manual transfer, search. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends AppTestBase {

    /**
     * The Robolectric application; its shadow records the activity starts that next() takes.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * token1 belongs to user 1, the user the app is signed in as. token2 belongs to user 2 and is
     * used only in direct calls.
     */
    private String token1, token2;

    /**
     * Runs after AppTestBase.resetServer, so both tokens are issued against a freshly reset server
     * in each test.
     */
    @Before
    public void signInRina() throws Exception {
        app.setBaseUrl(API.DOMAIN_ONLINE);
        token1 = server.issueToken(1).getString("access_token");
        token2 = server.issueToken(2).getString("access_token");
        // The session is written straight into the preferences. commit stores it before any
        // activity is built, and user id 1 ties it to token1.
        app.getSharedPreferences().edit().putString("access_token", token1).putInt("user_id", 1)
                .putString("email", "rina@pembaca.test").commit();
    }


    /**
     * Searches depth-first from v for a TextView whose text equals the given string. The first
     * match in child order wins, and null comes back when nothing matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Throws NullPointerException when no view shows that text, which fails the test at the click.
     */
    private static void click(Activity a, String text) {
        withText(a.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Waits for an async start. getNextStartedActivity removes the intent, so calls return starts
     * in the order they happened.
     */
    private Intent next() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private LandingPageActivity home() {
        return Robolectric.buildActivity(LandingPageActivity.class).setup().get();
    }

    private ListView feedList(LandingPageActivity home) {
        return (ListView) home.findViewById(R.id.feeds_fragment_list);
    }

    /** The feed rows (the list's header row left out). */
    private FeedItem row(ListView lv, int i) {
        // Adapter positions count the header rows first, so data row i sits at i + the header
        // count.
        return (FeedItem) lv.getAdapter().getItem(i + lv.getHeaderViewsCount());
    }

    private int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    private View rowView(ListView lv, int i) {
        // Laying the list out at 480×4000 px makes it create child views for its visible rows. The
        // index then allows for headers and the first visible position, so i = -1 returns the
        // header view.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    private ListView loadedFeed(LandingPageActivity home, int count) {
        ListView lv = feedList(home);
        // Waits until the server reply has filled exactly count data rows.
        waitUntil(() -> rows(lv) == count);
        return lv;
    }

    @Test
    public void signedOutHomeOffersSignInAndSearchOnly() {
        // Clearing the preferences removes the session, so the home shows no tabs and no feed list
        // at all.
        app.getSharedPreferences().edit().clear().commit();
        app.setBaseUrl(API.DOMAIN_ONLINE);
        LandingPageActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.landing_page_activity_vTabs).getVisibility());
        assertEquals(null, feedList(home));

        click(home, "Masuk");
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        click(home, "Cari");
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void signedInHomeShowsOwnTimelineNewestFirst() throws Exception {
        LandingPageActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.landing_page_activity_vTabs).getVisibility());
        // Two rows, newest first: feed 3 with one like, then feed 1 about a book.
        ListView lv = loadedFeed(home, 2);
        // her own status and her library's new book; Budi's review stays out until she follows him
        assertEquals(3, row(lv, 0).getFeed().getId());
        assertEquals(1, row(lv, 0).getStatistic().getTotalLikes());
        assertEquals(1, row(lv, 1).getFeed().getId());
        assertEquals("Laskar Pelangi", ((BookItem) row(lv, 1).getObject()).getBook().getTitle());

        // A bad token is answered with the UNAUTHORIZED code. With per_page=1, page 2 holds only
        // the older entry, feed 1, while total_result still counts both.
        assertEquals(API.RESPONSE.UNAUTHORIZED, code(call(API.FEED_INDEX_GET + "?access_token=x", null)));
        JSONObject page2 = call(API.FEED_INDEX_GET + "?access_token=" + token1 + "&per_page=1&page=2", null).getJSONObject("data");
        assertEquals(2, page2.getInt("total_result"));
        assertEquals(1, page2.getJSONArray("data").getJSONObject(0).getJSONObject("Feed").getInt("id"));
    }

    @Test
    public void recreatedHomeKeepsOneSetOfTabs() {
        ActivityController<LandingPageActivity> home = Robolectric.buildActivity(LandingPageActivity.class).setup();
        // After recreate, the container must hold exactly 3 fragments, not the restored ones plus
        // a second set.
        home.recreate();
        assertEquals(3, home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.landing_page_activity_container).count());
    }

    @Test
    public void likeUnlikeAndPullToRefreshInTheFeed() throws Exception {
        LandingPageActivity home = home();
        ListView lv = loadedFeed(home, 2);

        // Liking row 1 (feed 1) sets hasLike and raises its count from 0 to 1 once the reply
        // arrives. The likers call then lists user 1.
        rowView(lv, 1).findViewById(R.id.feeds_adapter_new_btnLike).performClick();
        waitUntil(() -> row(lv, 1).getStatistic().getHasLike() == 1);
        assertEquals(1, row(lv, 1).getStatistic().getTotalLikes());
        assertTrue(server.tokens.containsKey(token1));
        JSONObject likers = call(API.LIKE_USERS + "?access_token=" + token1 + "&type=Feed&key=1", null).getJSONObject("data");
        assertEquals(1, likers.getJSONArray("users").getJSONObject(0).getInt("id"));

        // A second click toggles the like back, so hasLike and the count both return to 0.
        rowView(lv, 1).findViewById(R.id.feeds_adapter_new_btnLike).performClick();
        waitUntil(() -> row(lv, 1).getStatistic().getHasLike() == 0);
        assertEquals(0, row(lv, 1).getStatistic().getTotalLikes());

        // liking a book entry recommends the book: pulling the list down shows her new entry on top
        lv.setSelection(0);
        // Lays the list out from the top so the touches hit row 0. A down at y=10 and an up at
        // y=600, 100 ms later, stand for a 590 px downward pull.
        rowView(lv, 0);
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
        // The refresh is done when a third row appears at position 0, coming from the like above.
        waitUntil(() -> rows(lv) == 3 && row(lv, 0) != null);
        assertEquals("RECOMMEND", row(lv, 0).getFeed().getActionType());
    }

    @Test
    public void followFromTheFeedAndLiveEntriesFromFollowedPeople() throws Exception {
        // Budi (followed by Rina) follows Sari: Rina's open feed gets the entry over the event stream
        server.follows.add("1|User|2");
        // The entry "1|User|2" reads as follower|type|recipient, the same form the checks below
        // use. With user 1 following user 2, the timeline grows to 3 rows.
        LandingPageActivity home = home();
        ListView lv = loadedFeed(home, 3);
        Thread.sleep(1000); // the fragment's event stream connects on its own thread
        // Sent with token2, so user 2 follows user 3 as another device would, while user 1's feed
        // is open.
        JSONObject follow = new JSONObject().put("access_token", token2).put("recipient_type", "User").put("recipient_key", 3);
        assertEquals(200, code(call(API.USER_FOLLOWING_FOLLOW_POST, follow)));
        // The live entry lands on top as a fourth row.
        waitUntil(() -> rows(lv) == 4);
        FeedItem live = row(lv, 0);
        assertEquals("FOLLOW_USER", live.getFeed().getActionType());
        assertEquals("Sari Baru", ((Profile) live.getObject()).getUser().getName());
        assertFalse(((Profile) live.getObject()).getUser().isFollowed());

        // she follows Sari from that row, then unfollows her
        rowView(lv, 0).findViewById(R.id.feeds_adapter_ivFollow).performClick();
        // Following from the row adds 1|User|3 on the server and sets the row's followed flag. The
        // second tap removes both.
        waitUntil(() -> server.follows.contains("1|User|3"));
        assertTrue(((Profile) row(lv, 0).getObject()).getUser().isFollowed());
        rowView(lv, 0).findViewById(R.id.feeds_adapter_ivFollow).performClick();
        waitUntil(() -> !server.follows.contains("1|User|3"));
        assertFalse(((Profile) row(lv, 0).getObject()).getUser().isFollowed());

        // Repeating user 2's follow is refused with 400, and so is following oneself (recipient 2
        // with token2). An unknown library gives 404. Each variant copies follow through its
        // string, so follow itself stays unchanged.
        assertEquals(400, code(call(API.USER_FOLLOWING_FOLLOW_POST, follow)));
        assertEquals(400, code(call(API.USER_FOLLOWING_FOLLOW_POST, new JSONObject(follow.toString()).put("recipient_key", 2))));
        assertEquals(404, code(call(API.USER_FOLLOWING_FOLLOW_POST, new JSONObject(follow.toString()).put("recipient_type", "Library").put("recipient_key", 9))));
    }

    @Test
    public void bookEntryDetailLikesAndReturnsItsRowOnly() throws Exception {
        LandingPageActivity home = home();
        ListView lv = loadedFeed(home, 2);
        // Position 1 + the header count is data row 1, the book entry.
        lv.performItemClick(rowView(lv, 1), 1 + lv.getHeaderViewsCount(), 0);
        Intent open = next();
        assertEquals(FeedDetailActivityActivity.class.getName(), open.getComponent().getClassName());

        // leaving at once hands back row 1's own counts, so row 0 keeps its like
        FeedDetailActivityActivity detail = Robolectric.buildActivity(FeedDetailActivityActivity.class, open).create().get();
        // The detail is built with create() only and finished at once. Its result therefore
        // carries nothing new, and row 0 must keep its single like.
        detail.finish();
        shadowOf(home).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(1, row(lv, 0).getStatistic().getTotalLikes());

        lv.performItemClick(rowView(lv, 1), 1 + lv.getHeaderViewsCount(), 0);
        Intent again = next();
        FeedDetailActivityActivity liking = Robolectric.buildActivity(FeedDetailActivityActivity.class, again).setup().get();
        assertEquals("Laskar Pelangi", ((TextView) liking.findViewById(R.id.feed_detail_tvCaption)).getText().toString());
        liking.findViewById(R.id.feeds_detail_ivLike).performClick();
        // The detail puts the new like state in its result intent once the reply arrives. The home
        // applies it to row 1 only.
        waitUntil(() -> shadowOf(liking).getResultIntent().getIntExtra("hasLike", 0) == 1);
        shadowOf(home).receiveResult(again, shadowOf(liking).getResultCode(), shadowOf(liking).getResultIntent());
        assertEquals(1, row(lv, 1).getStatistic().getHasLike());
        assertEquals(1, row(lv, 1).getStatistic().getTotalLikes());
        assertEquals(1, row(lv, 0).getStatistic().getTotalLikes());
    }

    @Test
    public void statusPostLikesReachTheRowAndWhoLikedListsThePeople() throws Exception {
        LandingPageActivity home = home();
        ListView lv = loadedFeed(home, 2);
        // Data row 0 is the status post, which opens FeedImageDetail2.
        lv.performItemClick(rowView(lv, 0), lv.getHeaderViewsCount(), 0);
        Intent open = next();
        assertEquals(FeedImageDetail2.class.getName(), open.getComponent().getClassName());
        FeedImageDetail2 post = Robolectric.buildActivity(FeedImageDetail2.class, open).setup().get();
        assertNotNull(withText(post.getWindow().getDecorView(), "Selesai membaca Laskar Pelangi."));

        // rowView with -1 returns the comment list's header, which holds the post's like button
        // and count.
        View header = rowView((ListView) post.findViewById(R.id.comment_fragment_list2), -1);
        header.findViewById(R.id.feeds_image_detail_2_ivLike).performClick();
        // A totalLikes of 2 in the result is the one like already there plus user 1's.
        waitUntil(() -> shadowOf(post).getResultIntent().getIntExtra("totalLikes", 0) == 2);
        shadowOf(home).receiveResult(open, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals(2, row(lv, 0).getStatistic().getTotalLikes());
        assertEquals(1, row(lv, 0).getStatistic().getHasLike());

        ListView comments = (ListView) post.findViewById(R.id.comment_fragment_list2);
        ((TextView) post.findViewById(R.id.comment_fragment_etComment)).setText("Selamat!");
        post.findViewById(R.id.comment_fragment_btnPost).performClick();
        waitUntil(() -> rows(comments) == 1);
        // The server's own feed detail confirms that the comment was counted.
        JSONObject feed = call(API.FEED_DETAIL + "?access_token=" + token1 + "&feed_id=3", null).getJSONObject("data");
        assertEquals(1, feed.getJSONObject("Statistic").getInt("total_comments"));

        // Tapping the like count opens UserListActivity, which must list both likers.
        header.findViewById(R.id.feeds_image_detail_2_tvTotalLike).performClick();
        Intent who = next();
        assertEquals(UserListActivity.class.getName(), who.getComponent().getClassName());
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, who).setup().get();
        ListView users = (ListView) list.findViewById(R.id.user_following_list);
        waitUntil(() -> users.getAdapter().getCount() == 2);
        String names = ((MObject) users.getAdapter().getItem(0)).getName() + "," + ((MObject) users.getAdapter().getItem(1)).getName();
        assertTrue(names, names.contains("Budi Santoso") && names.contains("Rina Pembaca"));
    }

    @Test
    public void notesListAddEditDeleteAndShare() throws Exception {
        app.setIsConnReachable(true);
        click(home(), "Catatan");
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class, next()).setup().get();
        ListView lv = (ListView) notes.findViewById(R.id.note_frag_lvNotes);
        // One note is already there before anything is added.
        waitUntil(() -> lv.getAdapter().getCount() == 1);

        click(notes, "Tambah Catatan");
        Intent add = next();
        NewNoteActivity form = Robolectric.buildActivity(NewNoteActivity.class, add).setup().get();
        ((TextView) form.findViewById(R.id.new_note_etTitle)).setText("Rencana");
        ((TextView) form.findViewById(R.id.new_note_etContent)).setText("Pinjam Hujan minggu depan.");
        form.findViewById(R.id.new_note_btnDone).performClick();
        waitUntil(form::isFinishing);
        // The form's result code is handed to the notes screen, which must then list the new note
        // first.
        shadowOf(notes).receiveResult(add, shadowOf(form).getResultCode(), null);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Rencana", ((Note) lv.getAdapter().getItem(0)).getTitle());

        // the form above the list adds one in place
        ((TextView) notes.findViewById(R.id.add_note_frag_etTitle)).setText("Sekilas");
        ((TextView) notes.findViewById(R.id.add_note_frag_etText)).setText("Pinjam Bumi.");
        notes.findViewById(R.id.add_note_frag_btnSave).performClick();
        waitUntil(() -> lv.getAdapter().getCount() == 3);

        // Opens row 0 in NewNoteActivity for editing. After its result comes back, row 0 must show
        // the new content.
        lv.performItemClick(rowView(lv, 0), 0, 0);
        Intent edit = next();
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.new_note_etContent)).setText("Pinjam Bumi besok.");
        editor.findViewById(R.id.new_note_btnDone).performClick();
        waitUntil(editor::isFinishing);
        shadowOf(notes).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        waitUntil(() -> "Pinjam Bumi besok.".equals(((Note) lv.getAdapter().getItem(0)).getContent()));

        rowView(lv, 0).findViewById(R.id.note_adapter_ibMore).performClick();
        // Menu actions run by id on the popup that the more button just showed. Share starts a
        // chooser, and delete removes row 0, leaving 2 notes with "Rencana" first.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.note_menu_share, 0);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        rowView(lv, 0).findViewById(R.id.note_adapter_ibMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.note_menu_delete, 0);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Rencana", ((Note) lv.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void legalAndHelpOpenTermsFaqAndHowTo() {
        click(home(), "Bantuan");
        LegalHelpActivity help = Robolectric.buildActivity(LegalHelpActivity.class, next()).setup().get();
        click(help, "Syarat dan Ketentuan");
        Intent tos = next();
        assertEquals(LicenseActivity.class.getName(), tos.getComponent().getClassName());
        assertTrue(tos.getBooleanExtra("hideButtons", false));
        // The click is repeated on each poll until an activity start is recorded, rather than made
        // only once.
        waitUntil(() -> {
            click(help, "Tanya Jawab");
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        // FAQ and how-to open the server's help pages by URL.
        assertEquals(API.DOMAIN_ONLINE + "help/faq.html", next().getDataString());
        click(help, "Cara Penggunaan");
        assertEquals(API.DOMAIN_ONLINE + "help/how_to.html", next().getDataString());
    }

    /** Titles of the seed's books by Tere Liye (author 2), of one category or of any (0). */
    private static java.util.Set<String> byTereLiye(int category) {
        // A TreeSet makes the comparison ignore order and duplicate titles. optJSONArray gives
        // null if the data has no books, which then throws below.
        java.util.Set<String> titles = new java.util.TreeSet<>();
        JSONArray books = server.seed.optJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.optJSONObject(i);
            if (b.optInt("author") == 2 && (category == 0 || b.optInt("category") == category)) titles.add(b.optString("title"));
        }
        return titles;
    }

    private static java.util.Set<String> titles(ListView lv) {
        java.util.Set<String> titles = new java.util.TreeSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) titles.add(((BookItem) lv.getAdapter().getItem(i)).getBook().getTitle());
        return titles;
    }

    @Test
    public void searchBooksWithAFilterAndLibraries() {
        click(home(), "Cari");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next()).setup().get();
        ListView lv = (ListView) search.findViewById(R.id.search_activity_list);
        ((TextView) search.findViewById(R.id.search_activity_etQuery)).setText("tere");
        click(search, "Cari");
        // The expected count is read from the server's own book data for author 2, so the test
        // follows that data.
        waitUntil(() -> lv.getAdapter().getCount() == byTereLiye(0).size());
        assertEquals(byTereLiye(0), titles(lv));

        click(search, "Saring");
        Intent filter = next();
        FilteringActivity filtering = Robolectric.buildActivity(FilteringActivity.class, filter).setup().get();
        ListView choices = (ListView) filtering.findViewById(R.id.filtering_activity_lvChoice);
        waitUntil(() -> choices.getAdapter() != null && choices.getAdapter().getCount() == 2);
        // Choice row 1 selects category 2, which comes back as the url extra "&category_id=2".
        choices.performItemClick(null, 1, 0);
        click(filtering, "Terapkan");
        assertEquals("&category_id=2", shadowOf(filtering).getResultIntent().getStringExtra("url"));
        // Feeding the filter result back reruns the search for category 2 only.
        shadowOf(search).receiveResult(filter, shadowOf(filtering).getResultCode(), shadowOf(filtering).getResultIntent());
        waitUntil(() -> lv.getAdapter().getCount() == byTereLiye(2).size());
        assertEquals(byTereLiye(2), titles(lv));

        // The E-Pustaka tab switches the same list to library results.
        click(search, "E-Pustaka");
        ((TextView) search.findViewById(R.id.search_activity_etQuery)).setText("tarakan");
        click(search, "Cari");
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Pustaka Sekolah Tarakan", ((MObject) lv.getAdapter().getItem(0)).getName());
    }

    @Test
    public void categoryPickerReturnsTheTappedCategory() {
        CategoryActivity picker = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ListView lv = (ListView) picker.findViewById(R.id.category_activity_list);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        // Tapping row 0 returns category 1 as category_id.
        lv.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("category_id", 0));
    }
}
