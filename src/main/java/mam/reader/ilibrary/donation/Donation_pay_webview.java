/*
 * Opens the gateway's pay page for a donation order in a WebView and watches the pages it
 * navigates to. It passes the first navigation to the callback address to DonationBoxAct and
 * closes itself.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;

/**
 * The payment gateway's page for a saved donation order ("donation"). The gateway ends on its
 * v3/donations/ionpay/callback address, which reopens the donation box with that address.
 */
public class Donation_pay_webview extends Activity {

    static final String DONATIONS_IONPAY_PAY = "donations/ionpay/pay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_pay_webview);
        AksaramayaApp app = (AksaramayaApp) getApplication();
        // The "donation" extra is required, since its order id goes into the URL below.
        Donation donation = getIntent().getParcelableExtra("donation");

        WebView webView = (WebView) findViewById(R.id.donation_pay_webview_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false, so the WebView loads it itself.
                if (!url.contains("v3/donations/ionpay/callback"))
                    return false;
                // The callback address becomes the intent's data URI. The gateway-callback steps
                // read referenceNo and bankVacctNo from that URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), Donation_pay_webview.this, DonationBoxAct.class));
                // Finishing removes the payment page, so pressing back from the donation box does
                // not return to it.
                finish();
                return true;
            }
        });
        // The access token and order id go into the query string of the pay request.
        webView.loadUrl(app.getBaseUrl() + DONATIONS_IONPAY_PAY + "?access_token=" + app.getToken()
                + "&order_id=" + donation.getDonationOrder().getOrderId());
    }

    public void back(View view) {
        finish();
    }
}
