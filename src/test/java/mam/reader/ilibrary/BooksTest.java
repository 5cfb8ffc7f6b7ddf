/*
 * Robolectric tests drive the book, video and catalogue detail screens against the server object
 * inherited from AppTestBase, mutating its user records to set up memberships, expiries and
 * queues. Helpers open screens the same way the app's entry points do and use waitUntil to wait
 * for asynchronous loads. Robolectric records activities and services that are started instead of
 * running them, so child screens such as ChooseLibrary and DownloadService are built by hand, and
 * results are handed back with receiveResult. Each test signs in one user id and then checks
 * visible labels, started intents, dialogs and the resulting server state.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.radaee.pdf.Document;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.CatalogDetail;
import mam.reader.ilibrary.bookdetail.ChooseLibrary;
import mam.reader.ilibrary.bookdetail.SynopsisActivity;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.library.SearchActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.opac.CetakCopyActivity;
import mam.reader.ilibrary.opac.PesanPinjamActivity;
import mam.reader.ilibrary.pdfreader.PDFReaderAct;
import mam.reader.ilibrary.user.UserDetail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book and video detail, the membership gate, borrowing, queueing, download and open, and the printed-catalogue order. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest extends AppTestBase {

    /**
     * The application instance Robolectric created for this test run.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        // Code that checks the external storage state sees it as mounted, so download targets are
        // accepted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask's own executor can stay blocked after earlier test classes; PrepareBookTask runs on a fresh one
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // Every media source reports a 3000 ms duration with no preparation delay; the audio test
        // asserts that duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Stores a server-issued token for the user and writes the user's username under the "email"
     * preference; userId indexes server.users.
     */
    private void signIn(int userId) throws Exception {
        app.saveAccessToken(server.issueToken(userId));
        app.getSharedPreferences().edit().putString("email", server.users.get(userId).getString("username")).commit();
    }

    /**
     * getDeclaredField searches only the object's own class, so name must be a field declared on
     * the concrete activity, not on a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens a title the way the search results do (AksaramayaApp.openBookDetail) and waits for its detail and ownership. */
    @SuppressWarnings("unchecked")
    private <T extends FragmentActivity> T open(long bookId, String extension) {
        // A real SearchActivity is the launching context, so the recorded intent is exactly what
        // openBookDetail built.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        app.openBookDetail(search, bookId, extension, false, BookDetail.FROM_SEARCH_PAGE);
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The started component decides which screen is built: VideoDetail when openBookDetail
        // picked it, otherwise BookDetail; the unchecked cast relies on the caller's T matching.
        Class<T> type = (Class<T>) (intent.getComponent().getClassName().equals(VideoDetail.class.getName()) ? VideoDetail.class : BookDetail.class);
        T detail = Robolectric.buildActivity(type, intent).setup().get();
        // Ready means bookStatus is non-zero and the screen-specific title view has text; a
        // reflection failure is rethrown so the wait cannot hang silently.
        waitUntil(() -> {
            try {
                return (int) field(detail, "bookStatus") != 0
                        && ((TextView) detail.findViewById(type == BookDetail.class ? R.id.book_detail_tvTitle : R.id.video_detail_tvTitle)).length() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return detail;
    }

    private BookDetail openFromLibrary(long bookId, String extension) throws Exception {
        return libraryDetail(bookId, extension).get();
    }

    /** Opens a title of an e-library the user is a member of, as SearchEpustakaActivity does. */
    private ActivityController<BookDetail> libraryDetail(long bookId, String extension) throws Exception {
        // An e-library with id 1 goes into the intent, and isMember true with isExpired false
        // means the screen starts as a current member.
        ELibrary elibrary = ELibrary.Parse(new JSONObject().put("Library", new JSONObject().put("id", 1).put("name", "Perpustakaan Daerah Kaltara")));
        Intent intent = new Intent(app, BookDetail.class).putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false)
                .putExtra(BookDetail.BUNDLE_PARAM_IS_EPUSTAKA_BOOK, true).putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_LIBRARY_PAGE)
                .putExtra("bookId", bookId).putExtra("extension", extension).putExtra("elibrary", elibrary)
                .putExtra("isMember", true).putExtra("isExpired", false);
        ActivityController<BookDetail> detail = Robolectric.buildActivity(BookDetail.class, intent).setup();
        // The action label reading "Pinjam" or "Antre" shows that the borrow or queue state has
        // arrived, and the title shows that the detail has loaded.
        waitUntil(() -> label(detail.get()).matches("Pinjam|Antre") && text(detail.get(), R.id.book_detail_tvTitle).length() > 0);
        return detail;
    }

    private static void positive(FragmentActivity a, String tag) {
        waitUntil(() -> dialog(a, tag) != null);
        Dialog d = dialog(a, tag);
        // The dialog under the tag may be a platform or an AndroidX AlertDialog; both are handled
        // because they are unrelated classes.
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static String alertMessage(FragmentActivity a, String tag) {
        waitUntil(() -> dialog(a, tag) != null);
        return ((TextView) dialog(a, tag).findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Types the e-library password into the "signup" dialog and confirms it.
     */
    private static void password(FragmentActivity a, String text) {
        waitUntil(() -> dialog(a, "signup") != null);
        ((EditText) dialog(a, "signup").findViewById(R.id.password_confirmation_etPassword)).setText(text);
        dialog(a, "signup").findViewById(R.id.password_confirmation_btnConfirm).performClick();
    }

    /** Picks the title's first library in ChooseLibrary and hands the result back to the detail screen. */
    private void chooseLibrary(FragmentActivity detail) {
        // ChooseLibrary was started for a result, so the test builds it, clicks the first row's
        // view, waits for it to finish and feeds its result code and data back to the detail
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ChooseLibrary.class.getName(), started.intent.getComponent().getClassName());
        ChooseLibrary choose = Robolectric.buildActivity(ChooseLibrary.class, started.intent).setup().get();
        ListView list = choose.findViewById(R.id.choose_library_lvLibraries);
        list.getAdapter().getView(0, null, list).performClick();
        waitUntil(choose::isFinishing);
        shadowOf(detail).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
    }

    private void confirmBorrow(FragmentActivity detail) {
        waitUntil(() -> dialog(detail, "confirm-borrow") != null);
        dialog(detail, "confirm-borrow").findViewById(R.id.confirm_borrow_btnYes).performClick();
    }

    /** The DownloadService start the detail screen asked for (other services it starts are skipped). */
    private Intent downloadStarted() {
        // Services other than DownloadService are popped off the recorded queue as they are met,
        // so the wait advances until a download start is next.
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedService();
            boolean found = next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DownloadService.class.getName());
            if (next != null && !found) shadowOf(app).getNextStartedService();
            return found;
        });
        return shadowOf(app).getNextStartedService();
    }

    private static void download(Intent intent) {
        // Creates the service and delivers one start with flags 0 and start id 1; the detail
        // screen is expected to learn the outcome from what the service does.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextScreen(Class<?> type) {
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // Same skipping as downloadStarted: activities of other types are popped until the
            // wanted one is next.
            if (next != null && !next.getComponent().getClassName().equals(type.getName())) shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(app).getNextStartedActivity();
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.book_detail_tvGetBook)).getText().toString();
    }

    @Test
    public void detailOpensTheSynopsisTheAuthorPageAndTheShareSheet() throws Exception {
        signIn(1);
        BookDetail detail = open(1, "pdf");
        detail.findViewById(R.id.book_detail_tvSynopsis).performClick();
        SynopsisActivity synopsis = Robolectric.buildActivity(SynopsisActivity.class, nextScreen(SynopsisActivity.class)).setup().get();
        assertEquals("Laskar Pelangi", ((TextView) synopsis.findViewById(R.id.synopsis_tvTitle)).getText().toString());
        assertEquals("Kisah sepuluh anak Belitung.", ((TextView) synopsis.findViewById(R.id.synopsis_tvDescription)).getText().toString());
        assertEquals("Andrea Hirata", ((TextView) synopsis.findViewById(R.id.synopsis_tvAuthor)).getText().toString());

        detail.findViewById(R.id.book_detail_tvAuthor).performClick();
        assertEquals("Andrea Hirata", ((Author) nextScreen(UserDetail.class).getParcelableExtra("author")).getName());

        detail.share(null);
        // The chooser's own intent wraps the actual share intent in EXTRA_INTENT, whose text must
        // be the book's web link.
        Intent sent = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(API.DOMAIN_ONLINE + "books/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void borrowedTitleShowsItsLoanPeriodAndOffersTheDownload() throws Exception {
        // User 2 is expected to open title 1 as already borrowed, so the label should settle on
        // "Unduh" and the loan panel should be shown.
        signIn(2);
        BookDetail detail = open(1, "pdf");
        waitUntil(() -> label(detail).equals("Unduh"));
        assertEquals("7 hari lagi", ((TextView) detail.findViewById(R.id.book_detail_tvExpiredIn)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_panelExpired).getVisibility());
    }

    @Test
    public void memberBorrowsThroughTheLibraryChoiceThenDownloadsAndReadsThePdf() throws Exception {
        signIn(1);
        BookDetail detail = open(1, "pdf");
        assertEquals("Laskar Pelangi", ((TextView) detail.findViewById(R.id.book_detail_tvTitle)).getText().toString());
        assertEquals("Pinjam", label(detail));

        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        chooseLibrary(detail);
        confirmBorrow(detail);
        Intent download = downloadStarted();
        assertEquals(1L, download.getLongExtra("bookId", 0));
        // The action button stays disabled while the download it started is pending.
        assertFalse(detail.findViewById(R.id.book_detail_vGetBook).isEnabled());

        // a failed download gives the button back with the error
        Intent broken = new Intent(download).putExtra("out", download.getStringExtra("out").replaceAll("files/\\w+/", "files/none/"));
        download(broken);
        waitUntil(() -> detail.findViewById(R.id.book_detail_vGetBook).isEnabled());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Berkas tidak ditemukan"));

        // a second start queued behind it keeps its own book id and link
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1)
                .withIntent(new Intent(broken).putExtra("bookId", 99L)).startCommand(0, 2);
        waitUntil(() -> label(detail).equals("Baca"));
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        Intent reader = nextScreen(PDFReaderAct.class);
        Document pdf = new Document();
        // Open returns 0 with the password from the intent and -1 with a wrong one, so the
        // downloaded PDF is protected by the password the screen derived.
        assertEquals(0, pdf.Open(reader.getStringExtra("PDFPath"), reader.getStringExtra("PDFPswd")));
        assertEquals(1, pdf.GetPageCount());
        assertEquals(-1, new Document().Open(reader.getStringExtra("PDFPath"), "salah"));
    }

    @Test
    public void ownedEpubIsUnpackedWithTheDerivedPasswordAndOpensInTheEpubReader() throws Exception {
        signIn(1);
        BookDetail detail = openFromLibrary(2, "epub");
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        confirmBorrow(detail);
        download(downloadStarted());
        waitUntil(() -> label(detail).equals("Baca"));

        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        Intent reader = nextScreen(EPubReaderAct.class);
        // The "result" extra is a path to an EPUB, which is a zip; the two entries checked are the
        // container file and the package document.
        java.util.zip.ZipFile epub = new java.util.zip.ZipFile(reader.getStringExtra("result"));
        assertTrue(epub.getEntry("META-INF/container.xml") != null && epub.getEntry("OEBPS/content.opf") != null);
        epub.close();
    }

    @Test
    public void audioBookPlaysInThePageOnceDownloaded() throws Exception {
        signIn(1);
        BookDetail detail = openFromLibrary(4, "mp3");
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        confirmBorrow(detail);
        download(downloadStarted());

        // Playback is ready once the player panel is visible and the "prepare-book" fragment,
        // shown while PrepareBookTask runs, has been removed.
        waitUntil(() -> detail.findViewById(R.id.book_detail_vMediaPlayer).getVisibility() == View.VISIBLE
                && detail.getSupportFragmentManager().findFragmentByTag("prepare-book") == null);
        assertEquals(3000, ((android.media.MediaPlayer) field(detail, "mediaPlayer")).getDuration());
        detail.findViewById(R.id.book_detail_ibPlay).performClick();
        assertTrue(((android.media.MediaPlayer) field(detail, "mediaPlayer")).isPlaying());
    }

    @Test
    public void expiredMemberExtendsInVideoDetailThenTheVideoPlays() throws Exception {
        signIn(1);
        // Library 1 is marked expired for user 1, so borrowing must first go through the password
        // renewal.
        server.users.get(1).put("expired_libraries", new JSONArray().put(1));
        VideoDetail detail = open(5, "mp4");

        detail.findViewById(R.id.video_detail_vGetVideo).performClick();
        chooseLibrary(detail);
        // A wrong password must show the error alert and leave the expiry list unchanged.
        password(detail, "salah");
        assertEquals("Kata sandi e-pustaka salah", alertMessage(detail, "alert-dialog"));
        assertTrue(server.users.get(1).getJSONArray("expired_libraries").length() == 1);

        // commitNow removes the error alert synchronously, before the button is clicked for the
        // retry.
        detail.getSupportFragmentManager().beginTransaction().remove(detail.getSupportFragmentManager().findFragmentByTag("alert-dialog")).commitNow();
        detail.findViewById(R.id.video_detail_vGetVideo).performClick();
        password(detail, "kaltara");
        confirmBorrow(detail);
        // A correct password clears the expiry on the server before the borrow goes through.
        assertEquals(0, server.users.get(1).getJSONArray("expired_libraries").length());
        download(downloadStarted());
        waitUntil(() -> ((android.widget.VideoView) detail.findViewById(R.id.video_detail_videoView)).isEnabled()
                && detail.findViewById(R.id.video_detail_vGetVideo).getVisibility() == View.GONE);
    }

    @Test
    public void nonMemberJoinsWithTheLibraryPasswordThenBorrows() throws Exception {
        signIn(2);
        BookDetail detail = open(2, "epub");
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        chooseLibrary(detail);

        // For a non-member the first alert's positive button leads to the password dialog that
        // joins the library.
        positive(detail, "alert-dialog");
        password(detail, "kaltara");
        confirmBorrow(detail);
        downloadStarted();
        // Joining must leave user 2 a member of library 1 only.
        assertTrue(server.users.get(2).getJSONArray("libraries").toString().equals("[1]"));
    }

    @Test
    public void unverifiedAccountGetsTheVerificationDialogWhoseResendClosesTheBook() throws Exception {
        signIn(3);
        // User 3 is made a member so that the verification check is the gate reached, not
        // membership.
        server.users.get(3).getJSONArray("libraries").put(1);
        BookDetail detail = openFromLibrary(1, "pdf");
        detail.findViewById(R.id.book_detail_vGetBook).performClick();

        waitUntil(() -> dialog(detail, "verification-dialog") != null);
        dialog(detail, "verification-dialog").findViewById(R.id.verification_dialog_btnResend).performClick();
        waitUntil(detail::isFinishing);
        // Resending finishes the screen with RESULT_OK and a "message" extra holding the
        // confirmation text.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("E-mail verifikasi telah dikirim ke sari@pembaca.test", shadowOf(detail).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void titleWithNoFreeCopyIsQueued() throws Exception {
        signIn(1);
        BookDetail detail = openFromLibrary(6, "pdf");
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        positive(detail, "confirm-queue");
        waitUntil(() -> dialog(detail, "succeed") != null);
        // Queueing succeeds and the shown waiting count rises to "1".
        assertEquals("1", ((TextView) detail.findViewById(R.id.book_detail_new_tvTotalWant)).getText().toString());
    }

    @Test
    public void queueRefusedByTheServerShowsItsMessageAndKeepsTheCount() throws Exception {
        signIn(1);
        BookDetail detail = openFromLibrary(6, "pdf");
        // The user is queued directly through the API after the screen has loaded, so the count on
        // screen is still "0" and the later attempt is refused by the server.
        call(API.QUEUE_ADD, new JSONObject().put("access_token", app.getToken()).put("book_id", 6));
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        positive(detail, "confirm-queue");
        waitUntil(() -> "Anda sudah dalam antrean buku ini".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog(detail, "succeed"));
        assertEquals("0", ((TextView) detail.findViewById(R.id.book_detail_new_tvTotalWant)).getText().toString());
    }

    @Test
    public void eLibraryTitleSurvivesTheScreenBeingRecreated() throws Exception {
        signIn(1);
        ActivityController<BookDetail> detail = libraryDetail(1, "pdf");
        // recreate destroys and rebuilds the activity, so the label only returns if the e-library
        // title can be restored from the intent or saved state.
        detail.recreate();
        waitUntil(() -> label(detail.get()).matches("Pinjam|Antre"));
    }

    @Test
    public void videoOpenedInBookDetailWithNoExtensionIsHandedToVideoDetailOnceDownloaded() throws Exception {
        signIn(1);
        // With no extension, BookDetail is opened for a video and is expected to hand it to
        // VideoDetail once it has been downloaded.
        BookDetail detail = open(5, null);
        detail.findViewById(R.id.book_detail_vGetBook).performClick();
        chooseLibrary(detail);
        confirmBorrow(detail);
        download(downloadStarted());

        Intent video = nextScreen(VideoDetail.class);
        assertEquals(5L, video.getLongExtra("bookId", 0));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void offlineSearchResultOpensTheCatalogueTitleWhichTakesABorrowOrder() throws Exception {
        signIn(1);
        // Offline mode makes the search return catalogue titles, which open CatalogDetail.
        app.setStatusOffline(true);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_activity_etQuery)).setText("Sejarah");
        search.search(null);
        ListView results = search.findViewById(R.id.search_activity_list);
        waitUntil(() -> results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);

        CatalogDetail catalog = Robolectric.buildActivity(CatalogDetail.class, nextScreen(CatalogDetail.class)).setup().get();
        catalog.findViewById(R.id.catalog_detail_vBorrowOrder).performClick();
        Intent order = nextScreen(PesanPinjamActivity.class);
        assertEquals(3L, order.getLongExtra("book_id", 0));

        // User 1 joins library 2 before the order screen loads, so the borrow order is allowed.
        server.users.get(1).getJSONArray("libraries").put(2);
        PesanPinjamActivity screen = Robolectric.buildActivity(PesanPinjamActivity.class, order).setup().get();
        screen.findViewById(R.id.waktu_pemesanan_btnSelanjutnya).performClick();
        // Running the main looper commits the fragment change, so the next step's button exists
        // before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.aturan_layanan_btnSetuju).performClick();
        waitUntil(() -> dialog(screen, "order_complete") != null);
        assertTrue(alertMessage(screen, "order_complete").startsWith("Pesanan pinjam \"Sejarah Kalimantan Utara\" diterima. Ambil buku pada "));
    }

    @Test
    public void catalogueTitlePrintCopySendsBothProfileStepsWithTheBook() throws Exception {
        signIn(1);
        Intent intent = new Intent(app, CatalogDetail.class).putExtra("bookId", 3L).putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, BookDetail.FROM_SEARCH_PAGE);
        CatalogDetail catalog = Robolectric.buildActivity(CatalogDetail.class, intent).setup().get();
        catalog.findViewById(R.id.catalog_detail_vPrintCopy).performClick();
        CetakCopyActivity print = Robolectric.buildActivity(CetakCopyActivity.class, nextScreen(CetakCopyActivity.class)).setup().get();

        // The first profile step is the fragment that onCreate placed in the container.
        Fragment one = print.getSupportFragmentManager().findFragmentById(R.id.cetak_copy_container);
        one.getView().findViewById(R.id.personal_profile_ibKartuIdentitas).performClick();
        // Running the looper attaches the identity-type list dialog as a child fragment, so it can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ids = (DialogFragment) one.getChildFragmentManager().findFragmentByTag("identitas");
        ((android.app.AlertDialog) ids.getDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) one.getView().findViewById(R.id.personal_profile_etKartuIdentitas)).setText("6501010101900001");
        ((RadioButton) one.getView().findViewById(R.id.personal_profile_rbPerempuan)).setChecked(true);
        ((EditText) one.getView().findViewById(R.id.personal_profile_actKota)).setText("Tarakan");
        one.getView().findViewById(R.id.personal_profile_one_btnSelanjutnya).performClick();
        // Running the looper commits the swap to step two, so the lookup below finds the new
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment two = print.getSupportFragmentManager().findFragmentById(R.id.cetak_copy_container);
        ((EditText) two.getView().findViewById(R.id.personal_profile_etNamaIbuKandung)).setText("Siti");
        ((EditText) two.getView().findViewById(R.id.personal_profile_etAlamatIdentitas)).setText("Jl. Yos Sudarso 1");
        ((EditText) two.getView().findViewById(R.id.personal_profile_etAlamatTinggal)).setText("Jl. Mulawarman 2");
        // Finishing step two sends the request, and alertMessage waits for the OrderComplete
        // dialog that shows the server's reply.
        two.getView().findViewById(R.id.personal_profile_two_btnSelanjutnya).performClick();
        assertEquals("Permintaan cetak \"Sejarah Kalimantan Utara\" diterima.", alertMessage(print, "order_complete"));
    }
}
