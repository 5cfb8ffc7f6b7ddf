/*
 * Drives the donation screens end to end under Robolectric against the backend server that
 * AppTestBase starts, mixing UI clicks with direct HTTP posts through post(), which carry the
 * signed-in user's token. Each test sets up state either through the screens or through addToBox
 * and placeOrder. It then follows the chain of started activities with next(), building each
 * captured Intent into its activity by hand and feeding results back with receiveResult. waitUntil
 * guards every step that waits on a network reply, and signIn gives the app and post() the same
 * user-1 token and base address.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executors;

import backend.Shapes;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.UserActionActivity;
import mam.reader.ilibrary.bookdetail.UserActionFragment;
import mam.reader.ilibrary.donation.DonationAct;
import mam.reader.ilibrary.donation.DonationBoxAct;
import mam.reader.ilibrary.donation.DonationCheckConfirmationAct;
import mam.reader.ilibrary.donation.DonationDetailAct;
import mam.reader.ilibrary.donation.DonationDetailActVirtual;
import mam.reader.ilibrary.donation.Donation_pay_webview;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.landingpage.ManualTransfer;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.donation.BankAccount;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.shelf.ShelfBookFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Donation jobs through the app's screens against the stand-in: donate, box checkout, payment, recap, detail, receipt. */
@RunWith(RobolectricTestRunner.class)
public class DonationsTest extends AppTestBase {

    /**
     * The Robolectric application; its shadow records every activity start that next() takes.
     */
    private final AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    /**
     * The token of user 1 as the app stored it, reused by post() so direct calls act as the same
     * user the screens show.
     */
    private String token;

    @Before
    public void signIn() throws Exception {
        // Points the app's calls at the same server address that post() uses.
        app.setBaseUrl(API.DOMAIN_ONLINE);
        app.saveAccessToken(server.issueToken(1));
        // Read back from the app rather than from the issued object, so post() sends exactly the
        // value the app sends.
        token = app.getToken();
    }

    /**
     * The body is changed in place, because access_token is added to the caller's JSONObject
     * before it is written. The whole reply is parsed as JSON, so a reply that is not JSON fails
     * the test with a JSONException.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API.DOMAIN_ONLINE + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.put("access_token", token).toString().getBytes("UTF-8"));
        }
        return new JSONObject(read(c.getInputStream()));
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream makes next() throw NoSuchElementException.
     */
    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Saves one box entry over HTTP, as the donate screen would, without opening any activity.
     */
    private void addToBox(int bookId, int qty, int libraryId) throws Exception {
        post(API.DONATIONS_BOX_SAVE, new JSONObject().put("book_id", bookId).put("qty", qty).put("library_id", libraryId));
    }

    /** Places an order for 2 copies of book 1 as the box screens do; returns the saved donation. */
    private Donation placeOrder(int methodId) throws Exception {
        // Book 1 at 45000 each, into library 1, so the order totals 90000, shown as Rp 90.000 in
        // the tests that use it.
        addToBox(1, 2, 1);
        // The summary reply carries the order id under data.Donation_order. The save call sends it
        // back with the same method id, and its data is parsed into the Donation returned.
        String orderId = post(API.DONATIONS_SUMMARY, new JSONObject().put("payment_method_id", methodId))
                .getJSONObject("data").getJSONObject("Donation_order").getString("order_id");
        return Donation.Parse(post(API.DONATIONS_SAVE, new JSONObject().put("payment_method_id", methodId).put("order_id", orderId)).getJSONObject("data"));
    }

    /**
     * Waits because the start usually follows an async reply. getNextStartedActivity removes the
     * intent, so successive calls return starts in the order they happened.
     */
    private Intent next() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * These lists carry header views, so their adapter is a HeaderViewListAdapter. Unwrapping it
     * gives the counts and positions of the data rows alone.
     */
    private static ListAdapter rows(ListView lv) {
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    /**
     * Builds the book extra from the server's own book shape, so DonationAct gets the fields the
     * app would parse. It then waits until the library list holds two rows.
     */
    private DonationAct donate(int bookId) throws Exception {
        BookItem book = BookItem.parse(Shapes.bookItem(server, Shapes.find(server, "books", bookId), null));
        DonationAct a = Robolectric.buildActivity(DonationAct.class, new Intent(app, DonationAct.class).putExtra("bookItem", book)).setup().get();
        ListView lv = a.findViewById(R.id.donation_lvEpustaka);
        waitUntil(() -> rows(lv).getCount() == 2);
        return a;
    }

    /**
     * DonationBoxAct ends up in one of three states: the box list with its total, the content view
     * gone, or an order confirmation. Waiting for any of them serves every caller.
     */
    private DonationBoxAct box(Intent intent) {
        DonationBoxAct a = Robolectric.buildActivity(DonationBoxAct.class, intent).setup().get();
        waitUntil(() -> a.findViewById(R.id.donation_box_fragment_tvTotal) != null || a.findViewById(R.id.donation_box_vContent).getVisibility() == View.GONE
                || a.findViewById(R.id.donation_confirmation_tvOrderId) != null);
        return a;
    }

    /** Picks a payment method (spinner row 1..3) and orders, then waits for the summary. */
    private void orderWith(DonationBoxAct a, int method) {
        ((Spinner) a.findViewById(R.id.donation_box_fragment_spinPayment)).setSelection(method);
        // A method must be chosen first: with nothing picked, the order button only shows a toast,
        // as the manual transfer test checks.
        a.findViewById(R.id.donation_box_fragment_btnOrder).performClick();
        // The summary view exists only once the order reply has arrived, so its presence marks
        // that step done.
        waitUntil(() -> a.findViewById(R.id.donation_summary_btnOrderNow) != null);
    }

    @Test
    public void donateCopiesToAChosenLibraryThenOpenTheBox() throws Exception {
        // Book 1 is the one later shown at 45000 per copy.
        DonationAct a = donate(1);
        // Pressing donate before a library is chosen saves nothing: the button stays enabled and
        // the box index answers 404 for the empty box.
        a.findViewById(R.id.donation_btnDonate).performClick();
        assertTrue(a.findViewById(R.id.donation_btnDonate).isEnabled());
        assertEquals(404, post(API.DONATIONS_BOX_INDEX, new JSONObject()).getJSONObject("meta").getInt("code"));

        ((ListView) a.findViewById(R.id.donation_lvEpustaka)).performItemClick(null, 2, 0);
        // Position 2 above picks the second library, because the list header takes position 0. The
        // tap copies that library's name into the search field.
        assertEquals("Pustaka Sekolah Tarakan", text(a, R.id.donation_etEpustaka));
        ((Spinner) a.findViewById(R.id.donation_spinner_copy)).setSelection(2);
        // onItemSelected is called directly with position 2 to recalculate the total. Position 2
        // stands for 3 copies, so 3 × 45000 gives Rp 135.000.
        a.onItemSelected((Spinner) a.findViewById(R.id.donation_spinner_copy), null, 2, 2);
        assertEquals("Rp 135.000", text(a, R.id.donation_tvTotalDonation));
        a.findViewById(R.id.donation_btnDonate).performClick();

        // The success dialog appears only after the save reply, so the test waits for its fragment
        // tag.
        waitUntil(() -> dialog(a, "succeed-donate") != null);
        dialog(a, "succeed-donate").findViewById(R.id.donation_succeed_dialog_btnNext).performClick();
        // The next button starts DonationBoxAct and finishes DonationAct, and both are checked
        // below.
        Intent next = next();
        assertEquals(DonationBoxAct.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        DonationBoxAct b = box(next);
        // getView with a null parent inflates the first row detached, which is enough to read its
        // text views.
        View row = rows(b.findViewById(R.id.donation_box_fragment_lvBooks)).getView(0, null, null);
        assertEquals("3 Copy x 45000 = ", ((TextView) row.findViewById(R.id.donation_book_adapter_tvCopyQty)).getText().toString());
        assertEquals("To Pustaka Sekolah Tarakan", ((TextView) row.findViewById(R.id.donation_book_adapter_tvToEpustaka)).getText().toString());
        assertEquals("Rp 135.000", text(b, R.id.donation_box_fragment_tvTotal));
    }

    @Test
    public void librarySearchListsMatchesAndTheTappedOneIsChosen() throws Exception {
        DonationAct a = donate(2);
        ListView lv = a.findViewById(R.id.donation_lvEpustaka);
        ((TextView) a.findViewById(R.id.donation_etEpustaka)).setText("tarakan");
        a.findViewById(R.id.donation_btnSearch).performClick();
        waitUntil(() -> rows(lv).getCount() == 1);
        View row = rows(lv).getView(0, null, lv);
        assertEquals("Pustaka Sekolah Tarakan", ((TextView) row.findViewById(R.id.epustaka_adapter_tvName)).getText().toString());
        lv.performItemClick(null, 1, 0);
        assertEquals("Pustaka Sekolah Tarakan", text(a, R.id.donation_etEpustaka));
    }

    @Test
    public void boxEntriesAreEditedAndDeleted() throws Exception {
        // Two entries: 2 × 45000 for book 1, plus one copy of book 3, whose price follows from the
        // total as 125000 − 90000 = 35000.
        addToBox(1, 2, 1);
        addToBox(3, 1, 2);
        DonationBoxAct b = box(new Intent(app, DonationBoxAct.class));
        assertEquals("Rp 125.000", text(b, R.id.donation_box_fragment_tvTotal));

        // Edit on row 0 starts DonationAct. The test builds it from the captured intent and later
        // hands its result back to the box by hand.
        rows(b.findViewById(R.id.donation_box_fragment_lvBooks)).getView(0, null, null).findViewById(R.id.donation_book_adapter_btnEdit).performClick();
        Intent edit = next();
        DonationAct e = Robolectric.buildActivity(DonationAct.class, edit).setup().get();
        waitUntil(() -> "Perpustakaan Daerah Kaltara".equals(text(e, R.id.donation_etEpustaka)));
        // Spinner position 1 shows the saved quantity of 2, in line with position = copies − 1.
        assertEquals(1, ((Spinner) e.findViewById(R.id.donation_spinner_copy)).getSelectedItemPosition());
        ((Spinner) e.findViewById(R.id.donation_spinner_copy)).setSelection(3);
        // Position 3 means 4 copies: 4 × 45000 + 35000 = 215000, the total awaited once the box
        // reloads.
        e.onItemSelected((Spinner) e.findViewById(R.id.donation_spinner_copy), null, 3, 3);
        e.findViewById(R.id.donation_btnDonate).performClick();
        // Waiting for either outcome means a failed save ends the wait with its toast instead of a
        // timeout. The next assert then requires that no toast appeared.
        waitUntil(() -> e.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The edit's RESULT_OK is delivered to the box by hand, and the box must then show the new
        // total.
        shadowOf(b).receiveResult(edit, Activity.RESULT_OK, null);
        waitUntil(() -> "Rp 215.000".equals(text(b, R.id.donation_box_fragment_tvTotal)));

        // Row 1 is book 3, so deleting it leaves 180000. Deleting the remaining row empties the
        // box and shows the empty view.
        rows(b.findViewById(R.id.donation_box_fragment_lvBooks)).getView(1, null, null).findViewById(R.id.donation_book_adapter_btnDelete).performClick();
        waitUntil(() -> "Rp 180.000".equals(text(b, R.id.donation_box_fragment_tvTotal)));
        rows(b.findViewById(R.id.donation_box_fragment_lvBooks)).getView(0, null, null).findViewById(R.id.donation_book_adapter_btnDelete).performClick();
        waitUntil(() -> b.findViewById(R.id.donation_box_vEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void manualTransferOrderGoesThroughSummaryToItsConfirmation() throws Exception {
        addToBox(1, 2, 1);
        DonationBoxAct b = box(new Intent(app, DonationBoxAct.class));
        // With no payment method picked, the order button is refused with a toast.
        b.findViewById(R.id.donation_box_fragment_btnOrder).performClick();
        assertEquals("Anda belum memilih metode transaksi", ShadowToast.getTextOfLatestToast());

        // Row 1 of the payment spinner is manual transfer.
        orderWith(b, 1);
        assertTrue(text(b, R.id.donation_summary_tvOrderId).startsWith("Order Id : DN"));
        assertEquals("Transfer Manual", text(b, R.id.donation_summary_tvPaymentMethod));
        // The reward of Rp 4.500 is 5% of the 90000 cost, and the total equals the cost, so the
        // reward is not taken off it.
        assertEquals("Rp 90.000", text(b, R.id.donation_summary_tvTotalDonationCost));
        assertEquals("Rp 4.500", text(b, R.id.donation_summary_tvReward));
        assertEquals("Rp 90.000", text(b, R.id.donation_summary_tvTotal));
        b.findViewById(R.id.donation_summary_btnOrderNow).performClick();

        // The confirmation replaces the summary within the same activity, and its message carries
        // the amount to transfer.
        waitUntil(() -> b.findViewById(R.id.donation_confirmation_tvMessage) != null);
        assertTrue(text(b, R.id.donation_confirmation_tvMessage).contains("Rp 90.000"));
        b.findViewById(R.id.donation_confirmation_btnHowTo).performClick();
        assertEquals(ManualTransfer.class.getName(), next().getComponent().getClassName());
        b.findViewById(R.id.donation_confirmation_btnDetail).performClick();
        Intent recap = next();
        assertEquals(DonationCheckConfirmationAct.class.getName(), recap.getComponent().getClassName());
        // The recap receives the whole Donation as a parcelable extra, and its order id must match
        // the one on the confirmation screen.
        Donation d = recap.getParcelableExtra("donation");
        assertEquals(text(b, R.id.donation_confirmation_tvOrderId), "Order Id : " + d.getDonationOrder().getOrderId());
    }

    @Test
    public void recapShowsTheDeadlineAndLeadsToTheBankAccounts() throws Exception {
        // A manual transfer order created over HTTP, without going through the box screens.
        Donation d = placeOrder(1);
        Intent start = new Intent(app, DonationCheckConfirmationAct.class).putExtra("donation", d);
        DonationCheckConfirmationAct r = Robolectric.buildActivity(DonationCheckConfirmationAct.class, start).setup().get();
        // The deadline text is set once the detail reply arrives. The regex checks the shape of a
        // date-time and the two-day term, not an exact value, since the value depends on the
        // clock.
        waitUntil(() -> text(r, R.id.donation_check_expired).length() > 0);
        assertTrue(text(r, R.id.donation_check_expired).matches("Mohon .* tanggal \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, 2 hari setelah pemesanan"));
        assertEquals("Rp 4.500", text(r, R.id.donation_check_tvReward));
        assertEquals(1, rows(r.findViewById(R.id.donation_check_lvDonations)).getCount());

        // Confirm opens DonationDetailAct with confirm set to "confirm". With that flag the upload
        // button is hidden and the payment accounts row is shown.
        r.findViewById(R.id.donation_check_btnConfirm).performClick();
        Intent detail = next();
        assertEquals("confirm", detail.getStringExtra("confirm"));
        DonationDetailAct a = Robolectric.buildActivity(DonationDetailAct.class, detail).setup().get();
        waitUntil(() -> "Rp 90.000".equals(text(a, R.id.donation_detail_tvTotal)));
        assertEquals("Transfer Manual", text(a, R.id.donation_detail_tvTransactionMethod));
        assertEquals(View.GONE, a.findViewById(R.id.donation_detail_btnUpload).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.donation_detail_vPayments).getVisibility());
        // Tapping the accounts row shows a dialog fragment tagged bank-accounts, and its first
        // entry is checked.
        a.findViewById(R.id.donation_detail_vPayments).performClick();
        waitUntil(() -> dialog(a, "bank-accounts") != null);
        ListView banks = dialog(a, "bank-accounts").findViewById(R.id.bank_account_dialog_lv);
        assertEquals("Bank Kaltara", ((BankAccount) banks.getAdapter().getItem(0)).getBankName());
    }

    /** Orders with a gateway method through the box, follows the gateway page and returns its callback address. */
    private String payThroughGateway(int method) throws Exception {
        // The same 2 × book 1 box as placeOrder, but ordered through the screens so that the
        // gateway flow starts.
        addToBox(1, 2, 1);
        DonationBoxAct b = box(new Intent(app, DonationBoxAct.class));
        orderWith(b, method);
        b.findViewById(R.id.donation_summary_btnOrderNow).performClick();
        // For gateway methods, the order-now button starts the payment web view and finishes the
        // box screen.
        Intent pay = next();
        assertTrue(b.isFinishing());
        Donation_pay_webview w = Robolectric.buildActivity(Donation_pay_webview.class, pay).setup().get();
        WebView web = w.findViewById(R.id.donation_pay_webview_web);
        // The WebView shadow only records the loaded URL, so the page is fetched here over HTTP to
        // read it.
        String page = read(new URL(shadowOf(web).getLastLoadedUrl()).openStream());
        assertTrue(page.contains("belum dibayar"));
        // (?s) lets . cross newlines, and the greedy leading .* makes the capture the last href in
        // the page. A page with no href leaves the whole page as the result.
        String callback = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // The WebViewClient must intercept a navigation to the callback and close the web view.
        // The caller then takes the activity this started with next().
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(w.isFinishing());
        return callback;
    }

    @Test
    public void virtualAccountPaymentShowsItsNumberAndGuide() throws Exception {
        // Spinner row 2 is the virtual account method. Its callback starts a DonationBoxAct that
        // shows the confirmation.
        payThroughGateway(2);
        DonationBoxAct b = box(next());
        // Extracts the digits after "Account : ". If the message lacks them, the whole message
        // comes back and the next assert fails.
        String va = text(b, R.id.donation_confirmation_tvMessage).replaceAll("(?s).*Account : (\\d+).*", "$1");
        assertTrue(va.startsWith("8808"));
        b.findViewById(R.id.donation_confirmation_btnDetail).performClick();
        DonationDetailActVirtual v = Robolectric.buildActivity(DonationDetailActVirtual.class, next()).setup().get();
        // The virtual detail header must show the same number, prefixed with "Nomor VA".
        waitUntil(() -> text(v, R.id.donation_detail_header_virtual_tvnova).equals("Nomor VA " + va));
        v.findViewById(R.id.donation_detail_header_virtuall_panduan).performClick();
        waitUntil(() -> dialog(v, "payment-help") != null);
        AlertDialog help = (AlertDialog) dialog(v, "payment-help");
        assertTrue(shadowOf(help).getMessage().toString().contains("virtual account"));
    }

    @Test
    public void cardPaymentCallbackShowsTheOrderAsProcessing() throws Exception {
        String callback = payThroughGateway(3);
        // Row 3 is the card method. Its callback carries no bankVacctNo, so the confirmation shows
        // the processing message and hides the how-to button.
        assertFalse(callback.contains("bankVacctNo"));
        DonationBoxAct b = box(next());
        assertTrue(text(b, R.id.donation_confirmation_tvMessage).startsWith("Pembayaran Anda sedang diproses"));
        assertEquals(View.GONE, b.findViewById(R.id.donation_confirmation_btnHowTo).getVisibility());
    }

    /** Opens the order detail as the own donations shelf does and uploads a receipt picked from the gallery. */
    private DonationDetailAct uploadReceipt(Donation d) throws Exception {
        // The extras are those the shelf sends: the order id, an empty confirm flag so that the
        // upload button is offered, and a donation id.
        Intent start = new Intent(app, DonationDetailAct.class).putExtra("Order_ID", d.getDonationOrder().getOrderId())
                .putExtra("confirm", "").putExtra("donationId", 1);
        DonationDetailAct a = Robolectric.buildActivity(DonationDetailAct.class, start).setup().get();
        waitUntil(() -> text(a, R.id.donation_detail_tvTotal).length() > 0);
        // Upload asks for confirmation first, then offers a list of sources, in which item 1
        // starts an ACTION_GET_CONTENT pick.
        a.findViewById(R.id.donation_detail_btnUpload).performClick();
        Dialog confirm = ShadowAlertDialog.getLatestDialog();
        confirm.findViewById(R.id.alert_dialog_confirmation_btnconfirm).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 40×30 PNG made in memory is served for the picked URI, so the activity reads real
        // image bytes through its ContentResolver.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // its own thread, so that no task another test left on the shared serial executor holds the upload back
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // Delivering the picked URI as the pick result starts the upload, and callers wait on its
        // outcome.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return a;
    }

    @Test
    public void receiptUploadIsReportedAndClosesTheDetail() throws Exception {
        DonationDetailAct a = uploadReceipt(placeOrder(1));
        // On success, the detail finishes with RESULT_OK and shows the success toast.
        waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Upload bukti transfer berhasil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownDonationsShelfOpensTheUnpaidOrderWithItsUpload() throws Exception {
        // One manual order and one virtual account order, so the shelf shows one card of each.
        Donation manual = placeOrder(1);
        placeOrder(2);
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        home.findViewById(R.id.landing_page_activity_tabShelf).performClick();
        // The shelf fragment is looked up by type among the landing page's fragments.
        ShelfBookFragment shelf = (ShelfBookFragment) home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShelfBookFragment).findFirst().get();
        shelf.getView().findViewById(R.id.shelf_book_fragment_ibShowWhat).performClick();
        waitUntil(() -> shelf.getChildFragmentManager().findFragmentByTag("shelf") != null);
        // Item 3 of the show-what dialog switches the shelf to the user's donations.
        shadowOf((AlertDialog) ((DialogFragment) shelf.getChildFragmentManager().findFragmentByTag("shelf")).getDialog()).clickOnItem(3);
        // The staggered grid's first child holds the columns. With two orders, each column gets
        // one card, and the test waits for the card in the second column.
        ViewGroup columns = (ViewGroup) ((PullToRefreshStaggeredGridView) shelf.getView().findViewById(R.id.shelf_book_fragment_grid)).getRefreshableView().getChildAt(0);
        waitUntil(() -> ((ViewGroup) columns.getChildAt(1)).getChildCount() == 1);
        ((ViewGroup) columns.getChildAt(1)).getChildAt(0).performClick();
        // The card in column 1 is the virtual account order and opens DonationDetailActVirtual.
        // The card in column 0 is the manual order.
        assertEquals(DonationDetailActVirtual.class.getName(), next().getComponent().getClassName());
        ((ViewGroup) columns.getChildAt(0)).getChildAt(0).performClick();
        DonationDetailAct a = Robolectric.buildActivity(DonationDetailAct.class, next()).setup().get();
        waitUntil(() -> text(a, R.id.donation_detail_tvOrderId).equals("Order Id : " + manual.getDonationOrder().getOrderId()));
        // An unpaid manual order opened from the shelf shows the upload button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.donation_detail_btnUpload).getVisibility());
    }

    /** The billing service's word that an order is paid: only a test may give it. */
    private static void markPaid(Donation d) throws Exception {
        // Reflection reaches the static markPaid on backend.Donations. setAccessible allows the
        // call even if the method is not public, and invoke passes null as the receiver.
        Method paid = Class.forName("backend.Donations").getDeclaredMethod("markPaid", String.class);
        paid.setAccessible(true);
        paid.invoke(null, d.getDonationOrder().getOrderId());
    }

    private ListAdapter donators() {
        Bundle data = new Bundle();
        data.putInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT, UserActionFragment.LOAD_USER_DONATE_THIS);
        data.putLong("key", 1);
        UserActionActivity a = Robolectric.buildActivity(UserActionActivity.class, new Intent(app, UserActionActivity.class).putExtra("data", data)).setup().get();
        ListView lv = a.findViewById(R.id.user_action_of_book_lvUsers);
        waitUntil(() -> a.findViewById(R.id.user_action_of_book_progress).getVisibility() == View.GONE);
        return lv.getAdapter();
    }

    @Test
    public void receiptForAPaidOrderIsRefused() throws Exception {
        // A receipt for an order marked paid must be refused: the failure toast and the server's
        // message both appear, and the detail stays open with RESULT_CANCELED.
        Donation d = placeOrder(1);
        markPaid(d);
        DonationDetailAct a = uploadReceipt(d);
        waitUntil(() -> "Upload bukti transfer gagal".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Donasi sudah lunas"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(a.isFinishing());
    }
}
