/*
 * Drives the app's reading screens under Robolectric with native graphics. Before every test it
 * builds a fresh three-page, password-protected PDF and clears the backend Reader's progress and
 * memo maps, so no test inherits another's state. The PDF tests open the reader through intent
 * extras and feed it synthetic swipes, taps, clicks and activity results. They then read the shown
 * page back from the latest toast or a private field, check rendered pixels, and wait for progress
 * values in Reader.readingPercent. The EPUB tests assemble a small three-chapter archive on demand
 * and check the HTML the reader loads into its WebView.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.radaee.quickaction.ActionItem;
import com.radaee.quickaction.QuickAction;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.Reader;
import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.model.TocOrBm;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.pdfreader.MemoAct;
import mam.reader.ilibrary.pdfreader.PDFReader;
import mam.reader.ilibrary.pdfreader.PDFReaderAct;
import mam.reader.ilibrary.pdfreader.PDFTocBmActivity;
import mam.reader.ilibrary.pdfreader.PDFiumReader;
import mam.reader.ilibrary.pdfreader.TOCActivity;
import mam.reader.ilibrary.util.Sha512;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader jobs: the PDF readers over a small encrypted PDF, and the EPUB reader with its contents, bookmarks, memos and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTestBase {

    /**
     * The Robolectric application cast to the app's class, which gives the tests the token,
     * preferences and request-queue helpers used below.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * One value serves as both the PDF's user and owner password and as the PDFPswd extra the
     * readers decrypt with. It is whatever Sha512.encrypt returns for the algorithm name SHA-256
     * and a fixed phrase.
     */
    private final String password = Sha512.encrypt("SHA-256", "book-secret");
    /**
     * Rewritten in setup before every test; openPdf and the PDFium test pass its path to the
     * readers.
     */
    private File pdf;

    @Before
    public void signInAndMakeBook() throws Exception {
        // Stores a token issued by the backend for user 1, so the readers' calls to the backend
        // are made as a signed-in user.
        app.saveAccessToken(server.issueToken(1));
        // Reader's maps outlive a single test, so they are emptied here: percent() then starts as
        // null and memo indices start at 0.
        Reader.readingPercent.clear();
        Reader.memos.clear();
        // PDFBox on Android needs its resource loader initialised with a context before standard
        // fonts such as Helvetica can be used to write page text.
        PDFBoxResourceLoader.init(app);
        pdf = new File(app.getFilesDir(), ".book.pdf");
        PDDocument doc = new PDDocument();
        PDDocumentOutline outline = new PDDocumentOutline();
        // Three pages, each with a large heading and an outline item pointing at it. The contents
        // list therefore has exactly three rows, which map to zero-based page indices 0 to 2.
        for (int i = 0; i < 3; i++) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                // 60-point bold text placed 72 points in and 600 up from the bottom-left origin
                // gives each page enough dark pixels to pass assertTextOnWhite's threshold of more
                // than 100.
                text.setFont(PDType1Font.HELVETICA_BOLD, 60);
                text.newLineAtOffset(72, 600);
                text.showText("Bab " + (i + 1));
                text.endText();
            }
            // A fit-page destination bound to this page object, so choosing the outline item
            // resolves to this page's index.
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(page);
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Bab " + (i + 1));
            item.setDestination(dest);
            outline.addLast(item);
        }
        // The outline must be attached to the catalog before protecting and saving, or it would
        // not be written into the file.
        doc.getDocumentCatalog().setDocumentOutline(outline);
        // Encryption takes effect on save with the same password for user and owner and default
        // permissions. A reader that ignored the PDFPswd extra could not open the file.
        doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
        doc.save(pdf);
        doc.close();
    }

    /** As PrepareBookTask starts the PDF reader. */
    private ActivityController<PDFReaderAct> openPdf() {
        // Title, URL and book id ride along with path and password; bookId 1 is the same book
        // whose progress percent() reads.
        Intent intent = new Intent(app, PDFReaderAct.class).putExtra("bookId", 1L).putExtra("PDFPath", pdf.getPath())
                .putExtra("PDFPswd", password).putExtra("PDFTitle", "Laskar Pelangi").putExtra("PDFUrl", "http://x/books/1");
        // setup() runs create, start, resume and makes the activity visible, so the reader is laid
        // out and has shown its first page before the controller is returned.
        return Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
    }

    /**
     * Synthesises a swipe: a press at (300,400), four moves each a quarter of the way at 10 ms
     * steps, then a release 50 ms after the press. With dy = -300 that is an upward swipe covering
     * 300 px in 50 ms, about 6000 px per second.
     */
    private static void fling(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 300, y = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * A press and release at (100,100) 50 ms apart, followed by a one-second idle of the main
     * looper. That idle lets any single-tap handling that waits out the double-tap timeout run
     * before the caller checks the result.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A page as a reader shows it: dark text on a white page. */
    private static void assertTextOnWhite(Bitmap shown) {
        // Only exactly white pixels count as white, and dark means red + green + blue below 200.
        // Anti-aliased greys count as neither. A blank page fails the dark count, and an all-black
        // render fails the more-than-half-white count.
        int white = 0, dark = 0;
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        for (int p : pixels) {
            if (p == Color.WHITE) white++;
            else if (Color.red(p) + Color.green(p) + Color.blue(p) < 200) dark++;
        }
        assertTrue("white " + white + ", dark " + dark, white > pixels.length / 2 && dark > 100);
    }

    /**
     * Takes the first space-separated word of the latest toast as a number. It throws if no toast
     * has been shown or if the toast does not start with digits.
     */
    private static int shownPage() {
        return Integer.parseInt(ShadowToast.getTextOfLatestToast().toString().split(" ")[0]);
    }

    private static Integer percent() {
        // Null until the reader has reported progress for this book.
        return Reader.readingPercent.get("1|Book|1");
    }

    /**
     * ListView makes no child rows until it is measured and laid out. After a 480 by 2000 layout,
     * getChildAt returns real rows that performItemClick can be given.
     */
    private static ListView list(Activity activity, int id) {
        ListView lv = (ListView) activity.findViewById(id);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    @Test
    public void pdfPagesSendProgressAndReopenAtLastReadPage() {
        PDFReaderAct reader = openPdf().get();
        // The reader announces page 1 on opening.
        assertEquals(1, shownPage());
        View view = reader.findViewById(R.id.rpdf_reader_pdfreader);
        // Draws the reader view at its laid-out size into an offscreen bitmap to check that a page
        // was actually rendered.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertTextOnWhite(shown);
        // Progress arrives asynchronously; page 1 of 3 reports 0.
        waitUntil(() -> percent() != null);
        assertEquals(Integer.valueOf(0), percent());

        // An upward swipe of 300 px turns one page forward; page index 1 of 3 gives 100 / 3,
        // floored to 33.
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, -300);
        waitUntil(() -> Integer.valueOf(33).equals(percent()));
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, -300);
        assertEquals(3, shownPage());
        waitUntil(() -> Integer.valueOf(66).equals(percent()));   // floor of 2 * 100 / 3: the last page never reports 100
        // A further swipe on the last page leaves page 3 shown.
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, -300);
        assertEquals(3, shownPage());

        View bar = reader.findViewById(R.id.rpdf_reader_bar_bottom);
        // A tap on the page hides the bottom bar as INVISIBLE, not GONE.
        tap(reader.findViewById(R.id.rpdf_reader_pdfreader));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Back finishes the reader instead of only toggling its bars.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        // A fresh reader on the same file reports page 3 first, so the last page read survives the
        // first reader finishing.
        openPdf();
        assertEquals(3, shownPage());
    }

    @Test
    public void bookmarkToggleAndContentsReturnThePageToJumpTo() {
        PDFReaderAct reader = openPdf().get();
        ImageButton ivBookmark = (ImageButton) reader.findViewById(R.id.rpdf_reader_ivBookmark);
        // Moves to page 2 and bookmarks it; the button's icon switches to the active drawable.
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, -300);
        ivBookmark.performClick();
        assertEquals(R.drawable.bookmark_active, shadowOf(ivBookmark.getDrawable()).getCreatedFromResId());

        // The contents button starts PDFTocBmActivity for a result, passing the bookmarks as the
        // "bms" extra.
        reader.findViewById(R.id.rpdf_reader_ivToc).performClick();
        Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
        ArrayList<TocOrBm> bms = toc.getParcelableArrayListExtra("bms");
        assertEquals(1, bms.size());
        // Bookmarks are titled with the one-based page number.
        assertEquals("Page 2", bms.get(0).getTitle());
        PDFTocBmActivity browser = Robolectric.buildActivity(PDFTocBmActivity.class, toc).setup().get();
        ListView tocs = list(browser, R.id.pdf_toc_bm_fragment_lv);
        assertEquals(3, tocs.getCount());
        assertEquals("Bab 3", ((TocOrBm) tocs.getItemAtPosition(2)).getTitle());
        // Choosing the third outline row finishes the browser with page_no 2, a zero-based index.
        tocs.performItemClick(tocs.getChildAt(2), 2, 2);
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(2, result.getIntExtra("page_no", -1));

        // Passing the browser's result back makes the reader jump to index 2, shown as page 3. The
        // bookmark icon turns inactive because page 3 has no bookmark.
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, result);
        assertEquals(3, shownPage());
        assertEquals(R.drawable.bookmark_inactive, shadowOf(ivBookmark.getDrawable()).getCreatedFromResId());

        // A downward swipe goes back to page 2. The icon re-reads its state there and shows active
        // again, and a second click removes the bookmark.
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, 300);
        assertEquals(2, shownPage());
        assertEquals(R.drawable.bookmark_active, shadowOf(ivBookmark.getDrawable()).getCreatedFromResId());
        ivBookmark.performClick();
        assertEquals(R.drawable.bookmark_inactive, shadowOf(ivBookmark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionDialogSetsViewModeAndDarkBackground() {
        PDFReaderAct reader = openPdf().get();
        // The view button shows a DialogFragment tagged "option"; idling the main looper commits
        // that transaction so the dialog exists.
        reader.findViewById(R.id.rpdf_reader_ivView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("option")).getDialog();
        ((Switch) dialog.findViewById(R.id.pdf_option_switch)).setChecked(true);
        assertEquals(reader.getResources().getColor(R.color.black),
                ((ColorDrawable) reader.findViewById(R.id.container).getBackground()).getColor());
        ListView modes = (ListView) dialog.findViewById(R.id.pdf_option_lvView);
        // The modes list is laid out so that its rows exist for the click below.
        modes.measure(0, 0);
        modes.layout(0, 0, 480, 800);
        assertEquals(3, modes.getCount());
        // Row 1 of the three modes stores PDFReader.HORIZONTAL under pdf_view_type in the app's
        // shared preferences.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        assertEquals(PDFReader.HORIZONTAL, app.getSharedPreferences().getInt("pdf_view_type", -1));

        // In horizontal mode an upward swipe no longer turns the page, while a leftward swipe
        // moves to page 2.
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), 0, -300);
        assertEquals(1, shownPage());
        fling(reader.findViewById(R.id.rpdf_reader_pdfreader), -300, 0);
        assertEquals(2, shownPage());
    }

    @Test
    public void pdfiumReaderTurnsPagesByFlingAndJumpsFromContents() throws Exception {
        // This reader needs only the path and password extras.
        Intent intent = new Intent(app, PDFiumReader.class).putExtra("PDFPath", pdf.getPath()).putExtra("PDFPswd", password);
        PDFiumReader reader = Robolectric.buildActivity(PDFiumReader.class, intent).setup().get();
        // the page shown: PDFiumReader keeps it only in a private field
        java.lang.reflect.Field page = PDFiumReader.class.getDeclaredField("page");
        page.setAccessible(true);
        View image = reader.findViewById(R.id.imageView);
        // The first page is rendered into the ImageView's bitmap, and the same pixel check as for
        // the other reader applies.
        assertTextOnWhite(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
        // A 400 px leftward swipe moves to index 1, a 100 px leftward swipe leaves it at 1, and a
        // 400 px rightward swipe returns to 0.
        fling(image, -400, 0);
        assertEquals(1, page.getInt(reader));
        fling(image, -100, 0);
        assertEquals(1, page.getInt(reader));
        fling(image, 400, 0);
        assertEquals(0, page.getInt(reader));
        // A tap hides the bottom bar.
        tap(image);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.bottomBar).getVisibility());

        // Contents comes from the same PDFTocBmActivity. Row 1's result puts this reader on index
        // 1.
        reader.findViewById(R.id.ibToc).performClick();
        Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
        PDFTocBmActivity browser = Robolectric.buildActivity(PDFTocBmActivity.class, toc).setup().get();
        ListView tocs = list(browser, R.id.pdf_toc_bm_fragment_lv);
        assertEquals(3, tocs.getCount());
        tocs.performItemClick(tocs.getChildAt(1), 1, 1);
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(1, page.getInt(reader));
    }

    /**
     * Writes a minimal EPUB. container.xml points at OEBPS/content.opf, whose spine fixes the
     * chapter order one, two, three. toc.ncx nests the second entry inside the first, so it sits
     * at level 2 and its link carries a #s fragment.
     */
    private File makeEpub() throws Exception {
        File epub = new File(app.getFilesDir(), ".book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            String[][] files = {
                    {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                    {"OEBPS/content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                            + "<item id=\"c1\" href=\"text/one.xhtml\"/><item id=\"c2\" href=\"text/two.xhtml\"/><item id=\"c3\" href=\"text/three.xhtml\"/>"
                            + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>"},
                    {"OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>Awal</text></navLabel><content src=\"text/one.xhtml\"/>"
                            + "<navPoint><navLabel><text>Tengah</text></navLabel><content src=\"text/two.xhtml#s\"/></navPoint></navPoint>"
                            + "<navPoint><navLabel><text>Akhir</text></navLabel><content src=\"text/three.xhtml\"/></navPoint></navMap></ncx>"},
                    {"OEBPS/text/one.xhtml", "<html><head></head><body>Satu</body></html>"},
                    {"OEBPS/text/two.xhtml", "<html><head></head><body>Dua</body></html>"},
                    {"OEBPS/text/three.xhtml", "<html><head></head><body>Tiga</body></html>"}};
            // Entries go in array order. Closing the stream through try-with-resources writes the
            // archive's central directory, which readers need to list the entries.
            for (String[] file : files) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes("UTF-8"));
            }
        }
        return epub;
    }

    /** As PrepareBookTask starts the EPUB reader. */
    private EPubReaderAct openEpub() throws Exception {
        // The book travels as a BookItem whose Book has id 1; the contents intent later carries
        // this id as book_id.
        BookItem item = new BookItem();
        Book book = new Book();
        book.setId(1);
        item.setBook(book);
        // The "result" extra carries the EPUB's file path.
        Intent intent = new Intent(app, EPubReaderAct.class).putExtra("content_title", "Laskar Pelangi")
                .putExtra("content_url", "http://x/books/1").putExtra("result", makeEpub().getPath()).putExtra("book", item);
        return Robolectric.buildActivity(EPubReaderAct.class, intent).setup().get();
    }

    /**
     * Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, so this returns the
     * HTML of the chapter currently shown.
     */
    private static String page(EPubReaderAct reader) {
        return shadowOf((WebView) reader.findViewById(R.id.epub_reader_web)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The page label has the form "current / total".
     */
    private static String pageNumber(EPubReaderAct reader) {
        return ((TextView) reader.findViewById(R.id.epub_reader_tvPage)).getText().toString();
    }

    @Test
    public void epubChaptersInOrderWithContentsAndBookmarks() throws Exception {
        EPubReaderAct reader = openEpub();
        assertEquals("1 / 3", pageNumber(reader));
        assertTrue(page(reader).contains("Satu"));
        // The reader's click handlers take a View; null is passed because the argument is not
        // needed here.
        reader.next(null);
        assertTrue(page(reader).contains("Dua"));
        // Bookmarks chapter 2 before moving on.
        reader.toggleBookmark(null);
        // Two more steps from chapter 2 still end at "3 / 3", so next on the last chapter stays
        // there.
        reader.next(null);
        reader.next(null);
        assertEquals("3 / 3", pageNumber(reader));

        // Contents starts TOCActivity for a result with book_id 1 taken from the BookItem.
        reader.openToc(null);
        Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(1L, toc.getLongExtra("book_id", 0));
        TOCActivity browser = Robolectric.buildActivity(TOCActivity.class, toc).setup().get();
        ListView chapters = list(browser, R.id.toc_fragment_lv);
        // The nested navigation point is listed flat as the second of three rows, with level 2.
        assertEquals(3, chapters.getCount());
        Chapter middle = (Chapter) chapters.getItemAtPosition(1);
        assertEquals("Tengah", middle.getTitle());
        assertEquals(2, middle.getLevel());
        ListView bookmarks = list(browser, R.id.bookmark_fragment_lv);
        assertEquals(1, bookmarks.getCount());
        // The only bookmark's row returns chapter 2 to the reader.
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals("2 / 3", pageNumber(reader));

        // A fresh browser from the same intent is used because the first one has already finished
        // with its result. Row 2 loads chapter three.
        browser = Robolectric.buildActivity(TOCActivity.class, toc).setup().get();
        chapters = list(browser, R.id.toc_fragment_lv);
        chapters.performItemClick(chapters.getChildAt(2), 2, 2);
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertTrue(page(reader).contains("Tiga"));
    }

    @Test
    public void epubMemoIsWrittenListedAndDeleted() throws Exception {
        EPubReaderAct reader = openEpub();
        reader.next(null);
        // addMemo starts MemoAct as a plain activity, not for a result.
        reader.addMemo(null);
        Intent memoIntent = shadowOf(reader).getNextStartedActivity();
        MemoAct memo = Robolectric.buildActivity(MemoAct.class, memoIntent).setup().get();
        ((EditText) memo.findViewById(R.id.memo_etDescription)).setText("Catatan penting");
        // done sends the memo; the activity finishes only after the backend answers, so the test
        // waits for it.
        memo.done(null);
        waitUntil(memo::isFinishing);
        // The memo records the table-of-contents title of chapter 2 and that chapter's path inside
        // the archive.
        assertEquals("Tengah", Reader.memos.get(0).getString("title"));
        assertEquals("OEBPS/text/two.xhtml", Reader.memos.get(0).getString("chapter"));

        reader.openToc(null);
        TOCActivity browser = Robolectric.buildActivity(TOCActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        // The memo list fills asynchronously; the list is re-laid out on every poll because rows
        // appear only after layout.
        waitUntil(() -> list(browser, R.id.memo_fragment_list).getCount() == 1);
        ListView memos = list(browser, R.id.memo_fragment_list);
        View row = memos.getChildAt(0);
        assertEquals("Catatan penting", ((TextView) row.findViewById(R.id.memo_tvDescription)).getText().toString());
        // The row's delete link removes the memo from both the list and Reader.memos.
        row.findViewById(R.id.memo_tvDelete).performClick();
        waitUntil(() -> list(browser, R.id.memo_fragment_list).getCount() == 0);
        assertTrue(Reader.memos.isEmpty());
    }

    @Test
    public void memoForUnknownBookStaysOpenWithTheServerMessage() {
        // Book id 999 has no book on the backend. The server's error message comes back as a
        // toast, and the memo screen stays open.
        MemoAct memo = Robolectric.buildActivity(MemoAct.class, new Intent(app, MemoAct.class).putExtra("bookId", 999L).putExtra("title", "X")).setup().get();
        memo.done(null);
        waitUntil(() -> "Buku tidak ditemukan".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(memo.isFinishing());
    }

    @Test
    public void epubFontAndThemeSettingsApplyToThePage() throws Exception {
        EPubReaderAct reader = openEpub();
        reader.openFont(null);
        // The font dialog is a DialogFragment tagged "font-setting"; the idle commits it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog font = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("font-setting")).getDialog();
        // Each choice re-renders the chapter with inline CSS: the Georgia option sets the font
        // family and spacing option 2 sets line-height 1.7.
        font.findViewById(R.id.font_setting_tvGeorgia).performClick();
        font.findViewById(R.id.font_setting_ibSpacing2).performClick();
        assertTrue(page(reader).contains("font-family:georgia"));
        assertTrue(page(reader).contains("line-height:1.7"));

        // Brightness mode 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC. Reading it back after the theme
        // dialog opens shows that opening the dialog left the mode unchanged.
        Settings.System.putInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        reader.openTheme(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        Dialog theme = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("theme-setting")).getDialog();
        // The night option re-renders with a black background.
        theme.findViewById(R.id.theme_setting_ivNight).performClick();
        assertTrue(page(reader).contains("background:#000000"));

        // A new reader applies the stored font and theme to its first page.
        reader = openEpub();
        assertTrue(page(reader).contains("font-family:georgia"));
        assertTrue(page(reader).contains("background:#000000"));
    }

    /** QuickAction is a library popup that no reader opens (PDFReaderAct.OnSelectEnd is empty): two mark items, then four colours. */
    @Test
    public void quickActionReportsTheTappedItemAndCloses() {
        PDFReaderAct reader = openPdf().get();
        // The popup is built and filled by hand on top of an open PDF reader.
        QuickAction popup = new QuickAction(reader, 0, true);
        int[] icons = {R.drawable.ic_underline, R.drawable.ic_striketrough, R.drawable.ic_highlight_yellow,
                R.drawable.ic_highlight_green, R.drawable.ic_highlight_magenta, R.drawable.ic_highlight_purple};
        // Action ids are 1000 plus the index. The boolean passed for indices above 1 puts the four
        // colour items on the second track.
        for (int i = 0; i < icons.length; i++)
            popup.addActionItem(new ActionItem(1000 + i, null, reader.getResources().getDrawable(icons[i])), i > 1, false);
        // The listener records the position and id into an array, since a lambda cannot assign to
        // a local variable.
        int[] tapped = new int[2];
        popup.setOnActionItemClickListener((source, pos, actionId) -> { tapped[0] = pos; tapped[1] = actionId; });
        popup.show(reader.findViewById(R.id.rpdf_reader_pdfreader), 200, 40);
        // Robolectric records the most recent PopupWindow on the application's shadow.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertTrue(window.isShowing());

        ((ViewGroup) window.getContentView().findViewById(R.id.second_tracks)).getChildAt(1).performClick();
        assertEquals(2, tapped[0]);
        assertEquals(1002, tapped[1]);
        assertFalse(window.isShowing());
    }
}
