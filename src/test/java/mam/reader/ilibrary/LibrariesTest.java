/*
 * Drives the app's library screens under Robolectric and checks both what the views show and what
 * the test server records in its seed, users and follows. Before each test, signIn stores a
 * freshly issued access token for user 1 in the app's shared preferences, and signInAs switches to
 * another user the same way. Tests build activities from intents, trigger clicks, key events or
 * activity results, then wait on conditions over views or server state, because the screens fill
 * in their data after they open. Helpers find fragments, dialogs, grid adapters, spinner entries
 * and popup menu items. The post and get helpers call the API directly to set up loans, queues and
 * donations before a screen is opened.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.ChooseLibrary;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.bookdetail.UserFollowingActivity;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;
import mam.reader.ilibrary.epustaka.EpustakaAbout;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.epustaka.EpustakaCollection;
import mam.reader.ilibrary.epustaka.EpustakaDescriptionActivity;
import mam.reader.ilibrary.epustaka.SearchEpustakaActivity;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.library.CategoryActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.opac.CetakCopyActivity;
import mam.reader.ilibrary.opac.PersonalProfileOne;
import mam.reader.ilibrary.opac.PersonalProfileTwo;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Library jobs through the app's screens against the stand-in: library page, collection, membership, search, shelves, OPAC profile. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest extends AppTestBase {

    /**
     * The cast only succeeds when Robolectric's test application is an AksaramayaApp, so the class
     * cannot be constructed under any other application class.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * Access token of the user currently signed in; signIn and signInAs reassign it, and tests
     * send it in post bodies and get queries.
     */
    private String token;

    /**
     * Runs before every test, so each test starts signed in as user 1 with a new token.
     */
    @Before
    public void signIn() throws Exception {
        app.setIsConnReachable(true);
        // Asks the server for a token for user 1 and keeps only its access_token field.
        token = server.issueToken(1).getString("access_token");
        // commit() writes synchronously, so the preferences already hold the token, user id and
        // email when a test builds its first activity.
        app.getSharedPreferences().edit().putString("access_token", token).putInt("user_id", 1)
                .putString("email", "rina@pembaca.test").commit();
    }

    /**
     * Signs in as another user like signIn does but leaves the email untouched, so the email
     * stored by signIn stays in the preferences.
     */
    private void signInAs(int userId) throws Exception {
        token = server.issueToken(userId).getString("access_token");
        app.getSharedPreferences().edit().putString("access_token", token).putInt("user_id", userId).commit();
    }

    /** Starts the library page the way AksaramayaApp.openEpustakaDetail does. */
    private EpustakaActivity openLibrary(ELibrary library) {
        // The ELibrary travels as the "elibrary" extra; other tests read it back with
        // getParcelableExtra.
        Intent intent = new Intent(app, EpustakaActivity.class).putExtra("elibrary", library);
        // setup() drives the activity through create, start and resume, so its views exist when
        // the activity is returned.
        return Robolectric.buildActivity(EpustakaActivity.class, intent).setup().get();
    }

    /**
     * Builds an ELibrary that holds only the library id; the tests then wait for the page to show
     * the title it loads for that id.
     */
    private static ELibrary bare(int id) {
        Library library = new Library();
        library.setId(id);
        ELibrary e = new ELibrary();
        e.setLibrary(library);
        return e;
    }

    /**
     * POSTs the body as JSON text to the base URL from the api.domain.online system property plus
     * the path, and parses the response body as a JSON object.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.domain.online") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // Closing the stream through try-with-resources finishes the request body before the
        // response is read.
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws for an error status, so such a reply ends the
        // test with an exception instead of returning a meta code.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The caller builds the query string itself, token included, with no URL encoding.
     */
    private JSONObject get(String pathAndQuery) throws Exception {
        URL url = new URL(System.getProperty("api.domain.online") + pathAndQuery);
        return new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Idles the main looper first so pending fragment transactions, such as a dialog's show(), are
     * committed before the lookup; returns null when no fragment has the tag.
     */
    private static DialogFragment dialog(androidx.fragment.app.FragmentManager fm, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    @Test
    public void libraryPageShowsDetailFollowsSharesAndListsFollowers() {
        EpustakaActivity a = openLibrary(bare(1));
        waitUntil(() -> text(a, R.id.epustaka_detail_tvTitle).equals("Perpustakaan Daerah Kaltara"));
        // A "+" at the start of the button text marks the library as not yet followed.
        waitUntil(() -> text(a, R.id.epustaka_detail_btnFollow).startsWith("+"));

        a.findViewById(R.id.epustaka_detail_btnFollow).performClick();
        // Follow entries are strings of the form follower|type|id; this one is user 1 following
        // library 1.
        waitUntil(() -> server.follows.contains("1|Library|1"));
        assertEquals("Following", text(a, R.id.epustaka_detail_btnFollow));
        // A second click on the same button removes the follow entry again.
        a.findViewById(R.id.epustaka_detail_btnFollow).performClick();
        waitUntil(() -> !server.follows.contains("1|Library|1"));

        // The handler receives null for its View argument, since it is called directly rather than
        // from a click.
        a.share(null);
        Intent share = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT, and
        // that inner intent carries the library link as its text.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("libraries/1"));
    }

    /**
     * findViewsWithText matches case-insensitively on contained text anywhere under the decor
     * view, so a partial match counts.
     */
    private static boolean hasText(Activity a, String s) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    @Test
    public void deepLinkToALibraryWithoutLogoOpensItsPage() {
        // Resolving the VIEW intent checks that the manifest routes this URL to EpustakaActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/libraries/2/profile"));
        assertEquals(EpustakaActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // This intent carries no "elibrary" extra, so the library id here comes from the link's
        // path.
        EpustakaActivity a = Robolectric.buildActivity(EpustakaActivity.class, view).setup().get();
        // Checks that the title view exists before reading its text.
        waitUntil(() -> a.findViewById(R.id.epustaka_detail_tvTitle) != null
                && text(a, R.id.epustaka_detail_tvTitle).equals("Pustaka Sekolah Tarakan"));
    }

    /**
     * Searches only the top-level fragments of the support fragment manager, not child fragments,
     * and returns the first instance of the type or null.
     */
    private static <T> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Counts items in the grid's adapter rather than tiles that have been laid out.
     */
    private static int gridCount(Fragment collection) {
        StaggeredGridView grid = collection.getView().findViewById(R.id.epustaka_collection_grid);
        return grid.getAdapter().getCount();
    }

    @Test
    public void collectionListsSearchesRecommendsAndFiltersByCategory() {
        EpustakaActivity a = openLibrary(bare(1));
        a.showCollections(null);
        EpustakaCollection c = fragment(a, EpustakaCollection.class);
        // books(1, 0) counts every seeded book of library 1, whatever its category.
        waitUntil(() -> gridCount(c) == books(1, 0));

        EditText search = c.getView().findViewById(R.id.epustaka_collection_etSearch);
        search.setText("hujan");
        // A key-down Enter on the search field starts the search, and only one book of the library
        // matches the word.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> gridCount(c) == 1);

        // Moving the spinner to position 1 brings back the full count of library 1's books.
        select(c, 1);
        waitUntil(() -> gridCount(c) == books(1, 0));

        // Position 2 starts CategoryActivity for a result instead of filtering at once.
        select(c, 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CategoryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Feeds back category 2 as the picked result, so the grid narrows to library 1's books in
        // that category.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("category_id", 2));
        waitUntil(() -> gridCount(c) == books(1, 2));
        // Reusing the same request delivers a second pick without touching the spinner again.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("category_id", 1));
        waitUntil(() -> gridCount(c) == books(1, 1));

        // The grid's first child holds the columns; the first child of the first column is the
        // first tile.
        ViewGroup columns = (ViewGroup) ((ViewGroup) c.getView().findViewById(R.id.epustaka_collection_grid)).getChildAt(0);
        ((ViewGroup) columns.getChildAt(0)).getChildAt(0).performClick();
        Intent book = shadowOf(app).getNextStartedActivity();
        assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
        // The book page opened from this library's collection is told the signed-in user is a
        // member.
        assertTrue(book.getBooleanExtra("isMember", false));
    }

    @Test
    public void recommendedCollectionPagesOnWithoutRepeats() throws Exception {
        // Grows the seed with twenty copies of its first book, with ids 100 to 119, so the
        // collection spans more than one page.
        JSONArray all = server.seed.getJSONArray("books");
        // Each copy is made from the original's JSON text, so only the id differs and the original
        // stays unchanged.
        for (int i = 0; i < 20; i++) all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", 100 + i));
        EpustakaActivity a = openLibrary(bare(1));
        a.showCollections(null);
        EpustakaCollection c = fragment(a, EpustakaCollection.class);
        // the grid asks for the next page once its last tile shows
        waitUntil(() -> gridCount(c) == books(1, 0));
        // Switching to position 1 and reloading must end at the same seeded count, so paging
        // neither drops nor repeats a book.
        select(c, 1);
        waitUntil(() -> gridCount(c) == books(1, 0));
    }

    /**
     * Picks a spinner entry the way its drop-down does: the spinner reports the new selection on
     * its next layout pass (setSelection(int) would also report it at once under Robolectric).
     */
    private static void select(Fragment collection, int position) {
        ((android.widget.Spinner) collection.getView().findViewById(R.id.epustaka_collection_spinner)).setSelection(position, false);
        // Advancing the looper by one simulated second runs the layout pass that reports the new
        // selection, together with any work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The seed's books of a library (and category, unless 0). */
    private static int books(int library, int category) {
        // Counts the seeded books whose library matches and, unless category is 0, whose category
        // matches too; books(1, 2), for example, counts library 1's books in category 2.
        int n = 0;
        // The seed must hold a "books" array; optInt reads a missing field as 0.
        JSONArray all = server.seed.optJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.optJSONObject(i);
            if (b.optInt("library") == library && (category == 0 || b.optInt("category") == category)) n++;
        }
        return n;
    }

    /**
     * Reads the join label of the EpustakaAbout fragment; tests compare it with the you_are_member
     * or status_member_expired strings.
     */
    private static String joinText(EpustakaActivity a) {
        return ((TextView) fragment(a, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_tvJoin)).getText().toString();
    }

    /**
     * Clicking join opens a "signup" dialog in EpustakaAbout's child fragment manager; this fills
     * in its password field and confirms.
     */
    private void typePassword(EpustakaActivity a, String password) {
        android.app.Dialog d = dialog(fragment(a, EpustakaAbout.class).getChildFragmentManager(), "signup").getDialog();
        ((EditText) d.findViewById(R.id.password_confirmation_etPassword)).setText(password);
        d.findViewById(R.id.password_confirmation_btnConfirm).performClick();
    }

    @Test
    public void joiningALibraryChecksItsPassword() throws Exception {
        // User 2 starts with no libraries, as the later assertion on an empty list shows.
        signInAs(2);
        // Fetches the full library detail through the API and parses it, unlike bare, which sends
        // only an id.
        JSONObject detail = get(API.LIBRARIES_DETAIL + "?access_token=" + token + "&library_id=1");
        EpustakaActivity a = openLibrary(ELibrary.Parse(detail.getJSONObject("data")));
        View join = fragment(a, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_vJoin);

        join.performClick();
        typePassword(a, "salah");
        // A wrong password surfaces as an "alert-dialog" on the activity's own fragment manager,
        // carrying the server's message.
        waitUntil(() -> dialog(a.getSupportFragmentManager(), "alert-dialog") != null);
        assertEquals("Kata sandi e-pustaka salah", shadowOf((AlertDialog) dialog(a.getSupportFragmentManager(), "alert-dialog").getDialog()).getMessage().toString());
        // The refused attempt must leave user 2's library list empty.
        assertEquals(0, server.users.get(2).getJSONArray("libraries").length());

        // The same join view is clicked again for a second attempt.
        join.performClick();
        typePassword(a, "kaltara");
        waitUntil(() -> joinText(a).equals(app.getString(R.string.you_are_member)));
        // The accepted password adds library 1 as the first entry of user 2's libraries.
        assertEquals(1, server.users.get(2).getJSONArray("libraries").getInt(0));
    }

    @Test
    public void expiredMembershipIsExtendedWithThePassword() throws Exception {
        // Marks library 1 as expired for user 1 on the server before the page opens, so the about
        // tab shows the expired status.
        server.users.get(1).put("expired_libraries", new JSONArray().put(1));
        EpustakaActivity a = openLibrary(bare(1));
        waitUntil(() -> joinText(a).equals(app.getString(R.string.status_member_expired)));

        fragment(a, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_vJoin).performClick();
        typePassword(a, "kaltara");
        waitUntil(() -> joinText(a).equals(app.getString(R.string.you_are_member)));
        // Extending the membership removes library 1 from the expired list.
        assertEquals(0, server.users.get(1).getJSONArray("expired_libraries").length());
    }

    /**
     * For an expired membership the join click opens an "extend" dialog instead of "signup"; this
     * submits a unique code through it.
     */
    private void extendWithCode(EpustakaActivity a, String code) {
        fragment(a, EpustakaAbout.class).getView().findViewById(R.id.epustaka_about_vJoin).performClick();
        android.app.Dialog d = dialog(fragment(a, EpustakaAbout.class).getChildFragmentManager(), "extend").getDialog();
        ((EditText) d.findViewById(R.id.extends_membership_etUniqueId)).setText(code);
        d.findViewById(R.id.extends_membership_byUniqueId).performClick();
    }

    @Test
    public void expiredMembershipIsExtendedWithASingleUseUniqueCode() throws Exception {
        // User 1 belongs to both libraries, and only library 2 is expired.
        server.users.get(1).put("libraries", new JSONArray().put(1).put(2)).put("expired_libraries", new JSONArray().put(2));
        EpustakaActivity a = openLibrary(bare(2));
        // Also waits for the title, so the library detail has loaded before the extend dialog is
        // used.
        waitUntil(() -> joinText(a).equals(app.getString(R.string.status_member_expired))
                && text(a, R.id.epustaka_detail_tvTitle).equals("Pustaka Sekolah Tarakan"));

        // This code is refused as already used, and the expired list keeps its single entry.
        extendWithCode(a, "TRK-2026-0093");
        waitUntil(() -> dialog(a.getSupportFragmentManager(), "alert-dialog") != null);
        assertEquals("Kode unik sudah digunakan", shadowOf((AlertDialog) dialog(a.getSupportFragmentManager(), "alert-dialog").getDialog()).getMessage().toString());
        assertEquals(1, server.users.get(1).getJSONArray("expired_libraries").length());

        // The second code is accepted and clears the expired list.
        extendWithCode(a, "TRK-2026-0417");
        waitUntil(() -> joinText(a).equals(app.getString(R.string.you_are_member)));
        assertEquals(0, server.users.get(1).getJSONArray("expired_libraries").length());
        // After use, the server flags the code as true in the unique_codes map of the second
        // seeded library.
        assertTrue(server.seed.getJSONArray("libraries").getJSONObject(1).getJSONObject("unique_codes").getBoolean("TRK-2026-0417"));
    }

    @Test
    public void descriptionShowsTheLibrary() {
        EpustakaActivity a = openLibrary(bare(1));
        waitUntil(() -> text(a, R.id.epustaka_detail_tvTitle).equals("Perpustakaan Daerah Kaltara"));
        // showSynopsis starts EpustakaDescriptionActivity, which is then built from that same
        // intent.
        a.showSynopsis(null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EpustakaDescriptionActivity.class.getName(), next.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(EpustakaDescriptionActivity.class, next).setup().get();
        // The description screen shows text taken from the library's details.
        assertTrue(hasText(d, "Tanjung Selor"));
    }

    @Test
    public void searchInsideALibraryListsItsMatchingBooks() throws Exception {
        EpustakaActivity a = openLibrary(bare(1));
        waitUntil(() -> text(a, R.id.epustaka_detail_tvTitle).equals("Perpustakaan Daerah Kaltara"));
        // search(null) starts SearchEpustakaActivity, built from the captured intent.
        a.search(null);
        SearchEpustakaActivity s = Robolectric.buildActivity(SearchEpustakaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) s.findViewById(R.id.search_epustaka_etSearch)).setText("laskar");
        ListView lv = s.findViewById(R.id.search_epustaka_lv);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // Clicks position 0 with a freshly built row view and id 0.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent book = shadowOf(app).getNextStartedActivity();
        assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
        // The book id travels as a long extra.
        assertEquals(1L, book.getLongExtra("bookId", 0));

        // a book of another library is not found here
        ((EditText) s.findViewById(R.id.search_epustaka_etSearch)).setText("sejarah kalimantan");
        // A book belonging to another library yields an empty list and a visible empty view.
        waitUntil(() -> lv.getAdapter().getCount() == 0 && s.findViewById(R.id.search_epustaka_vEmpty).getVisibility() == View.VISIBLE);
    }

    /**
     * The label starts with the count followed by a space, hence the startsWith("1 ") checks.
     */
    private static String shelfCount(Fragment shelf) {
        return ((TextView) shelf.getView().findViewById(R.id.shelf_book_fragment_tvBooks)).getText().toString();
    }

    @Test
    public void ownShelfShowsLoansQueueAndHistory() throws Exception {
        // confirm set to 1 goes through with the loan, which the server answers with meta code
        // 200.
        JSONObject borrow = post(API.BOOK_BORROW_BOOK_POST, new JSONObject().put("access_token", token).put("book_id", 1).put("library_id", 1).put("confirm", 1));
        assertEquals(200, borrow.getJSONObject("meta").getInt("code"));
        // Queues two books, book 2 first and then book 1.
        post(API.QUEUE_ADD, new JSONObject().put("access_token", token).put("book_id", 2));
        post(API.QUEUE_ADD, new JSONObject().put("access_token", token).put("book_id", 1));

        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // Opening the shelf tab loads the current loans, which hold exactly one book.
        home.findViewById(R.id.landing_page_activity_tabShelf).performClick();
        ShelfBookFragment shelf = fragment(home, ShelfBookFragment.class);
        waitUntil(() -> shelfCount(shelf).startsWith("1 "));

        assertEquals("Laskar Pelangi", firstTitle(shelf));

        // Shelf picker position 1 lists the queued books and position 2 lists the loan history.
        pickShelf(shelf, 1);
        waitUntil(() -> "Hujan".equals(firstTitle(shelf)));
        pickShelf(shelf, 2);
        waitUntil(() -> "Laskar Pelangi".equals(firstTitle(shelf)));

        // A donation takes three calls: save a box entry, summarise it to get an order id, then
        // save the order with that id; shelf position 3 then lists the donated book.
        post(API.DONATIONS_BOX_SAVE, new JSONObject().put("access_token", token).put("book_id", 3).put("qty", 2).put("library_id", 2));
        String order = post(API.DONATIONS_SUMMARY, new JSONObject().put("access_token", token).put("payment_method_id", 1))
                .getJSONObject("data").getJSONObject("Donation_order").getString("order_id");
        post(API.DONATIONS_SAVE, new JSONObject().put("access_token", token).put("payment_method_id", 1).put("order_id", order));
        pickShelf(shelf, 3);
        waitUntil(() -> "Sejarah Kalimantan Utara".equals(firstTitle(shelf)));
    }

    @Test
    public void homeShelfListsADownloadedLoanAndKeepsItsFile() throws Exception {
        post(API.BOOK_BORROW_BOOK_POST, new JSONObject().put("access_token", token).put("book_id", 1).put("library_id", 1).put("confirm", 1));
        // The has_book reply gives the download path in "out"; its last segment is the file name.
        String out = get(API.BOOKS_HAS_BOOK_GET + "?access_token=" + token + "&book_id=1").getJSONObject("data").getString("out");
        // A finished download is named "." plus the signed-in email plus "_" plus that segment
        // inside Constant.bookDirectory.
        File file = new File(Constant.bookDirectory(app), ".rina@pembaca.test_" + out.substring(out.lastIndexOf("/") + 1));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so this also proves it was
        // absent.
        assertTrue(file.createNewFile());
        // the temporary name an interrupted download leaves
        File partial = new File(Constant.bookDirectory(app), out.substring(out.lastIndexOf("/") + 1));
        assertTrue(partial.createNewFile());
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        home.findViewById(R.id.landing_page_activity_tabShelf).performClick();
        ShelfBookFragment shelf = fragment(home, ShelfBookFragment.class);
        waitUntil(() -> "Laskar Pelangi".equals(firstTitle(shelf)));
        // Listing the shelf must delete neither the finished file nor the partial one.
        assertTrue(file.exists() && partial.exists());
    }

    @Test
    public void homeShelfCoverTileOpensItsBook() throws Exception {
        post(API.BOOK_BORROW_BOOK_POST, new JSONObject().put("access_token", token).put("book_id", 1).put("library_id", 1).put("confirm", 1));
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ViewGroup gallery = home.findViewById(R.id.landing_page_activity_vGallery);
        // The gallery's parent stays hidden until the shelf tab has loaded a loan.
        assertEquals(View.GONE, ((View) gallery.getParent()).getVisibility());
        home.findViewById(R.id.landing_page_activity_tabShelf).performClick();
        waitUntil(() -> gallery.getChildCount() == 1);
        assertEquals(View.VISIBLE, ((View) gallery.getParent()).getVisibility());
        ImageView cover = gallery.findViewById(R.id.book_gallery_item_ivCover);
        // The cover image arrives after loading, so the test waits for a drawable before clicking.
        waitUntil(() -> cover.getDrawable() != null);

        cover.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(BookDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(1L, detail.getLongExtra("bookId", 0));
        // The book page is told it was opened from the current-loans tab.
        assertTrue(detail.getBooleanExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false));
    }

    /** Picks a shelf in the shelf picker of the home screen's shelf tab. */
    private static void pickShelf(ShelfBookFragment shelf, int position) {
        // The ibShowWhat button opens the picker as a "shelf" dialog in the fragment's child
        // fragment manager; clickOnItem then picks the entry at the given position.
        shelf.getView().findViewById(R.id.shelf_book_fragment_ibShowWhat).performClick();
        DialogFragment picker = dialog(shelf.getChildFragmentManager(), "shelf");
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(position);
    }

    /**
     * Unwraps the pull-to-refresh wrapper to its inner grid; returns null when the adapter is
     * empty, which tests use to detect an empty shelf.
     */
    private static String firstTitle(ShelfBookFragment shelf) {
        PullToRefreshStaggeredGridView grid = shelf.getView().findViewById(R.id.shelf_book_fragment_grid);
        BookAdapter adapter = (BookAdapter) ((android.staggered.pulltoreffresh.widget.StaggeredGridView) grid.getRefreshableView()).getAdapter();
        return adapter.getCount() == 0 ? null : adapter.getItem(0).getBook().getTitle();
    }

    /**
     * Tells apart several ShelfBookFragments on one activity by their PARAM_LOAD_WHAT argument;
     * each ShelfBookFragment found must carry arguments.
     */
    private static ShelfBookFragment shelf(FragmentActivity a, int loadWhat) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShelfBookFragment && f.getArguments().getInt(ShelfBookFragment.PARAM_LOAD_WHAT) == loadWhat) return (ShelfBookFragment) f;
        }
        return null;
    }

    @Test
    public void userAndAuthorPagesListHistoryWantsAndBooks() throws Exception {
        Activity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // Fetches user 3's detail; openUserDetail then starts UserDetail, which is built from the
        // captured intent.
        User user = User.parse(get(API.USER_DETAIL_GET + "?user_id=3&access_token=" + token).getJSONObject("data").getJSONObject("User"));
        app.openUserDetail(home, user);
        UserDetail page = Robolectric.buildActivity(UserDetail.class, shadowOf(app).getNextStartedActivity()).setup().get();
        page.showCollections(null);
        waitUntil(() -> "Laskar Pelangi".equals(firstTitle(shelf(page, ShelfBookFragment.LOAD_USER_HISTORY))));
        page.showWantList(null);
        waitUntil(() -> "Hujan".equals(firstTitle(shelf(page, ShelfBookFragment.LOAD_USER_WANTS))));

        // The author detail is fetched without a token.
        Author author = Author.parse(get(API.AUTHOR_DETAIL_GET + "?author_id=2").getJSONObject("data").getJSONObject("Author"));
        app.openAuthorDetail(home, author);
        UserDetail authorPage = Robolectric.buildActivity(UserDetail.class, shadowOf(app).getNextStartedActivity()).setup().get();
        authorPage.showCollections(null);
        // The count label must start with the number of seeded books by author 2.
        waitUntil(() -> shelfCount(shelf(authorPage, ShelfBookFragment.LOAD_AUTHOR_BOOK)).startsWith(byAuthor(2) + " "));
    }

    /**
     * Counts the seeded books whose author field equals the given id; a missing field counts as 0.
     */
    private static int byAuthor(int author) {
        int n = 0;
        JSONArray all = server.seed.optJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("author") == author) n++;
        }
        return n;
    }

    /** Opens a picker of a profile step and, once it lists n items, picks one. */
    private static void pick(Fragment step, int button, String tag, int n, int position) {
        waitUntil(() -> {
            step.getView().findViewById(button).performClick();
            DialogFragment d = dialog(step.getChildFragmentManager(), tag);
            if (d.getArguments().getStringArrayList(ListDialogFragment.ITEMS).size() == n) return true;
            d.dismiss();
            return false;
        });
        // Looks the dialog up directly, since the last attempt left it open and already idled the
        // looper.
        DialogFragment d = (DialogFragment) step.getChildFragmentManager().findFragmentByTag(tag);
        shadowOf((AlertDialog) d.getDialog()).clickOnItem(position);
    }

    /**
     * Depth-first, pre-order search that returns the root itself when it matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void followAndUnfollowFromAListRevertOnRefusal() {
        // Pre-seeds user 2 as a follower of library 1, so the followers list has exactly one row.
        server.follows.add("2|Library|1");
        EpustakaActivity a = openLibrary(bare(1));
        a.showFollowers(null);
        FragmentActivity list = Robolectric.buildActivity(UserFollowingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Finds the list by type anywhere under the decor view.
        ListView lv = find(list.getWindow().getDecorView(), ListView.class);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // A null convertView builds a fresh row bound to item 0, and clicks on it act on that
        // item.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Budi Santoso", ((TextView) row.findViewById(R.id.mobject_adapter_tvName)).getText().toString());

        // The add button makes the server record user 1 following user 2.
        row.findViewById(R.id.mobject_adapter_ivAdd).performClick();
        waitUntil(() -> server.follows.contains("1|User|2"));
        // Passing the row back as convertView rebinds it to the item's refreshed state, which now
        // shows the remove button.
        row = lv.getAdapter().getView(0, row, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mobject_adapter_ivRemove).getVisibility());
        row.findViewById(R.id.mobject_adapter_ivRemove).performClick();
        waitUntil(() -> !server.follows.contains("1|User|2"));

        // The follow is added on the server while the row still offers add, so this add request is
        // refused.
        server.follows.add("1|User|2");
        row = lv.getAdapter().getView(0, row, lv);
        row.findViewById(R.id.mobject_adapter_ivAdd).performClick();
        View shown = row;
        // After the refusal the row reverts to showing add; shown is an effectively final copy the
        // lambda can capture.
        waitUntil(() -> lv.getAdapter().getView(0, shown, lv).findViewById(R.id.mobject_adapter_ivAdd).getVisibility() == View.VISIBLE);
    }

    @Test
    public void followedLibraryInAListOpensItsPage() {
        // User 1 follows library 2, the only entry in the following list.
        server.follows.add("1|Library|2");
        // Opens user 1's following list directly with the load-what and key extras.
        Intent intent = new Intent(app, UserFollowingActivity.class)
                .putExtra(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT, UserFollowingFragment.LOAD_USER_FOLLOWING)
                .putExtra(UserFollowingFragment.BUNDLE_PARAM_KEY, 1);
        FragmentActivity list = Robolectric.buildActivity(UserFollowingActivity.class, intent).setup().get();
        ListView lv = find(list.getWindow().getDecorView(), ListView.class);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // Clicking a library's photo opens its page with the library in the "elibrary" extra.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.mobject_adapter_ivPhoto).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EpustakaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((ELibrary) next.getParcelableExtra("elibrary")).getLibrary().getId());
    }

    @Test
    public void chooseLibraryReturnsTheFetchedLibrary() throws Exception {
        // Book 3's detail supplies the libraries that the chooser lists.
        BookItem book = BookItem.parse(get(API.BOOKS_DETAIL_GET + "?book_id=3&access_token=" + token).getJSONObject("data"));
        Intent intent = new Intent(app, ChooseLibrary.class).putParcelableArrayListExtra("elibraries", book.getLibraries());
        ChooseLibrary choose = Robolectric.buildActivity(ChooseLibrary.class, intent).setup().get();
        ListView lv = choose.findViewById(R.id.choose_library_lvLibraries);
        // The next button of the first row picks that library.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.epustaka_adapter_ibNext).performClick();
        // The chooser finishes only after it has fetched the library, so the test waits for
        // finishing.
        waitUntil(choose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals(2, result.getIntExtra("library_id", 0));
        // The result carries both the id and the fetched library with its name.
        assertEquals("Pustaka Sekolah Tarakan", ((ELibrary) result.getParcelableExtra("elibrary")).getLibrary().getName());
    }

    @Test
    public void bookRowMenuRecommendsSharesAndConfirmsReturn() throws Exception {
        post(API.BOOK_BORROW_BOOK_POST, new JSONObject().put("access_token", token).put("book_id", 1).put("library_id", 1).put("confirm", 1));
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        home.findViewById(R.id.landing_page_activity_tabShelf).performClick();
        ShelfBookFragment shelf = fragment(home, ShelfBookFragment.class);
        waitUntil(() -> "Laskar Pelangi".equals(firstTitle(shelf)));
        PullToRefreshStaggeredGridView grid = shelf.getView().findViewById(R.id.shelf_book_fragment_grid);
        android.staggered.pulltoreffresh.widget.StaggeredGridView g = (android.staggered.pulltoreffresh.widget.StaggeredGridView) grid.getRefreshableView();
        View row = g.getAdapter().getView(0, null, g);

        // The more button shows a popup menu, and choose then picks an item from it.
        row.findViewById(R.id.book_item_btnMore).performClick();
        choose(R.id.book_item_menu_recommend);
        Intent recommend = shadowOf(app).getNextStartedActivity();
        assertEquals(SendThingToFriends.class.getName(), recommend.getComponent().getClassName());
        assertEquals("Laskar Pelangi", ((BookItem) recommend.getParcelableExtra(SendThingToFriends.BUNDLE_PARAMS_BOOK_ITEM)).getBook().getTitle());

        row.findViewById(R.id.book_item_btnMore).performClick();
        choose(R.id.book_item_menu_share);
        // Sharing starts a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        row.findViewById(R.id.book_item_btnMore).performClick();
        choose(R.id.book_item_menu_delete);
        // Delete asks first through a "confirm" dialog on the activity's fragment manager, with
        // DELETE_CURRENT as its action.
        DialogFragment confirm = dialog(home.getSupportFragmentManager(), "confirm");
        assertEquals(BookAdapter.DELETE_CURRENT, confirm.getArguments().getInt(ConfirmDialogFragment.ACTION));
        // BookAdapter.file names the loan's file that the delete targets.
        assertTrue(BookAdapter.file.getName().endsWith("book-1.zip"));
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming returns the loan, after which the shelf is empty and its count reads 0.
        waitUntil(() -> firstTitle(shelf) == null && shelfCount(shelf).startsWith("0 "));
        // Once returned, the same book can be borrowed again with code 200.
        assertEquals(200, post(API.BOOK_BORROW_BOOK_POST, new JSONObject().put("access_token", token).put("book_id", 1)
                .put("library_id", 1).put("confirm", 1)).getJSONObject("meta").getInt("code"));

        post(API.QUEUE_ADD, new JSONObject().put("access_token", token).put("book_id", 2));
        // Queue entries are deleted through the same menu and confirmation.
        pickShelf(shelf, 1);
        waitUntil(() -> "Hujan".equals(firstTitle(shelf)));
        g.getAdapter().getView(0, null, g).findViewById(R.id.book_item_btnMore).performClick();
        choose(R.id.book_item_menu_delete);
        confirm = dialog(home.getSupportFragmentManager(), "confirm");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> firstTitle(shelf) == null && shelfCount(shelf).startsWith("0 "));
    }

    /**
     * Takes the most recently shown PopupMenu and calls its click listener directly with the item,
     * bypassing the popup's own views; a menu must have been shown beforehand.
     */
    private static void choose(int itemId) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }
}
