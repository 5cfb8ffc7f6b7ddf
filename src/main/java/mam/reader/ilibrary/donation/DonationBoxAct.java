/*
 * Drives a three-tab donation checkout: it loads the user's donation box, shows it in a fragment,
 * then swaps in a summary fragment and finally a confirmation fragment or a payment web view. Each
 * network step posts a JSON body with the access token through the app's Volley queue. On an HTTP
 * 200 status from ResponseParser, each step moves on to the next step method. The hosted fragments
 * call back through listener interfaces (onOrderDonation, onOrderNow, onDelete, onEdit), so the
 * normal order is getDonations, stepOne, getDonationSummary, stepTwo, saveDonation, then stepThree
 * or the web view. The donation field is the state carried along that path.
 */
package mam.reader.ilibrary.donation;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.HttpURLConnection;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationPaymentMethod;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationBoxAct extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        DonationBoxFragment.DonationBoxFragmentListener,
        DonationSummaryFragment.DonationSummaryFragmentListener,
        DonationBookAdapter.DonationBookAdapterListener {
    AksaramayaApp app;

    View emptyView;
    View contentView;


    // Box Tab
    View vTabBox, vTabSummary, vTabConfirmation;
    MocoTextView tvTabBox, tvTabSummary, tvTabConfirmation;
    ImageView ivArrowStep2;

    /**
     * Tab label ids in page order: index 0 is the box tab, 1 the summary and 2 the confirmation.
     * setActiveTab indexes this array directly by page position.
     */
    int[] tabTextIds = {
            R.id.donation_box_tvBox,
            R.id.donation_box_tvSummary,
            R.id.donation_box_tvConfirmation
    };
    /**
     * Hex strings passed to Color.parseColor by the step methods: orange marks tabs the user has
     * reached, grey those still ahead.
     */
    String ORANGE = "#F47F22";
    String GREY = "#888888";

    // Content
    View vContainer;

    DonationBoxFragment boxFragment;
    DonationSummaryFragment summaryFragment;
    DonationConfirmationFragment confirmFragment;
    DonationConfirmationVirtualFragment confirmVirtualFragment;

    DonationConfirmationCreditFragment confirmCreditFragment;

    /**
     * Page counter for the box request. getDonations pre-increments it before sending, so it holds
     * the page last asked for, and callers reset it to 0 to reload from page 1.
     */
    int currentPage;

    /**
     * The donation being checked out. It is set from the box response, gets an order merged in by
     * getDonationSummary and is replaced wholesale by saveDonation's response. Each step fragment
     * receives it under the "donation" argument key.
     */
    Donation donation;

    /**
     * Request code for the edit screen; onActivityResult matches it to decide whether to reload
     * the box.
     */
    public static int EDIT_DONATION = 1;

    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_box);
        app = (AksaramayaApp) getApplication();

        initView();

        // Launched from a payment callback URI: the box is not fetched, and the URI picks the
        // confirmation screen. A URI carrying bankVacctNo goes to stepFour; any other callback
        // goes to stepFive.
        if (getIntent().getData() != null && getIntent().getDataString().contains("v3/donations/ionpay/callback"))
        {
            uri = getIntent().getData();
            emptyView.setVisibility(View.GONE);
            if(uri.toString().contains("bankVacctNo"))
            {
                stepFour();
            }else{
                stepFive();
            }

        } else {
            // Normal launch: fetch the box, which in turn opens the first tab.
            getDonations();
        }


    }

    void initView() {
        emptyView = findViewById(R.id.donation_box_vEmpty);
        contentView = findViewById(R.id.donation_box_vContent);

        // init tabs
        vTabBox = findViewById(R.id.donation_box_tabBox);
        tvTabBox = (MocoTextView) findViewById(R.id.donation_box_tvBox);

        vTabSummary = findViewById(R.id.donation_box_tabSummary);
        tvTabSummary = (MocoTextView) findViewById(R.id.donation_box_tvSummary);
        ivArrowStep2 = (ImageView) findViewById(R.id.donation_box_ivArrowStep2);

        vTabConfirmation = findViewById(R.id.donation_box_tabConfirmation);
        tvTabConfirmation = (MocoTextView) findViewById(R.id.donation_box_tvConfirmation);

        vTabBox.setOnClickListener(this);
        vTabSummary.setOnClickListener(this);
        vTabConfirmation.setOnClickListener(this);


        vContainer = findViewById(R.id.donation_box_container);

    }

    public void back(View v) {
        finish();
    }

    /**
     * Posts token, page and page size to the box endpoint. On HTTP 200 the handler shows the
     * content and opens stepOne; any other status shows the empty view instead.
     */
    void getDonations() {
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("access_token", app.getToken());
            // Pre-increment: with currentPage at 0 this requests page 1 and leaves the field at 1.
            jRequest.put("page", ++currentPage);
            jRequest.put("per_page", app.PER_PAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(DonationBoxAct.this, response);
                if (parser.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    emptyView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    // Replaces the whole donation, dropping any order attached by an earlier
                    // summary call.
                    donation = Donation.Parse(parser.getDataObject());

                    stepOne();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                }
            }
        };

        // On a network failure the counter is stepped back, so the next call asks for the same
        // page again; e.g. 1 becomes 0, and the retry pre-increments it back to 1.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // reverse count if fail
                currentPage--;
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.DONATIONS_BOX_INDEX, jRequest, response, error);
        app.log(this, request.getUrl());
        app.log(this, jRequest.toString());
        app.getRequestQueue().add(request);
    }

    /**
     * Shows the box tab. A new DonationBoxFragment replaces whatever is in the container, so only
     * one step fragment is shown at a time.
     */
    void stepOne() {
        tvTabBox.setTextColor(Color.parseColor(ORANGE));
        tvTabSummary.setTextColor(Color.parseColor(GREY));
        tvTabConfirmation.setTextColor(Color.parseColor(GREY));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


        boxFragment = new DonationBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("donation", donation);
        boxFragment.setArguments(bundle);

        ft.replace(R.id.donation_box_container, boxFragment);


        ft.commit();
    }

    /**
     * Shows the summary tab once getDonationSummary has attached an order; the log line calls
     * getDonationOrder(), so donation must already hold an order here.
     */
    void stepTwo() {
        tvTabBox.setTextColor(Color.parseColor(ORANGE));
        tvTabSummary.setTextColor(Color.parseColor(ORANGE));
        ivArrowStep2.setImageResource(R.drawable.load_category);
        tvTabConfirmation.setTextColor(Color.parseColor(GREY));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        summaryFragment = new DonationSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("donation", donation);

        app.log(this, "ORDER ID " + donation.getDonationOrder().getOrderId());

        summaryFragment.setArguments(bundle);

        ft.replace(R.id.donation_box_container, summaryFragment);

        ft.commit();
    }

    /**
     * Manual-transfer confirmation, reached from saveDonation when the payment code equals
     * AksaramayaApp.MANUAL_TRANSFER; all three tabs turn orange.
     */
    void stepThree() {
        tvTabBox.setTextColor(Color.parseColor(ORANGE));
        tvTabSummary.setTextColor(Color.parseColor(ORANGE));
        tvTabConfirmation.setTextColor(Color.parseColor(ORANGE));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        confirmFragment = new DonationConfirmationFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("donation", donation);

        confirmFragment.setArguments(bundle);

        ft.replace(R.id.donation_box_container, confirmFragment);

        ft.commit();
    }

    /**
     * Confirmation for a callback URI carrying bankVacctNo, reached only from onCreate; like the
     * other steps it passes the donation field under the "donation" key.
     */
    void stepFour() {
        tvTabBox.setTextColor(Color.parseColor(ORANGE));
        tvTabSummary.setTextColor(Color.parseColor(ORANGE));
        tvTabConfirmation.setTextColor(Color.parseColor(ORANGE));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        confirmVirtualFragment = new DonationConfirmationVirtualFragment();
        summaryFragment = new DonationSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("donation", donation);

        confirmVirtualFragment.setArguments(bundle);

        ft.replace(R.id.donation_box_container, confirmVirtualFragment);

        ft.commit();
    }

    /**
     * Confirmation for any other callback URI; unlike the other steps, this fragment is given no
     * arguments.
     */
    void stepFive() {
        tvTabBox.setTextColor(Color.parseColor(ORANGE));
        tvTabSummary.setTextColor(Color.parseColor(ORANGE));
        tvTabConfirmation.setTextColor(Color.parseColor(ORANGE));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        confirmCreditFragment = new DonationConfirmationCreditFragment();

        ft.replace(R.id.donation_box_container, confirmCreditFragment);

        ft.commit();
    }



    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Synchronize tabs with page
        setActiveTab(position);
    }

    /**
     * Greys all three tab labels, then colours the one at position with the base colour. Position
     * must be 0 to 2, or the array lookup throws.
     */
    void setActiveTab(int position) {
        for (int i = 0; i < tabTextIds.length; i++) {
            ((MocoTextView) findViewById(tabTextIds[i])).setTextColor(getResources().getColor(R.color.grey));
        }

        ((MocoTextView) findViewById(tabTextIds[position])).setTextColor(getResources().getColor(R.color.base_color));
    }


    @Override
    public void onClick(View v) {
        // tab clicks currently have no effect
        if (v == vTabBox) {
        } else if (v == vTabSummary) {
        } else if (v == vTabConfirmation) {
        }

    }

    @Override
    public void onOrderDonation(Donation donation, DonationPaymentMethod payment) {
        getDonationSummary(donation, payment);
    }

    /**
     * Asks the server for an order on the chosen payment method; only the method id and token are
     * sent. While it waits, the box fragment's order button shows a waiting label; the button is
     * found through the activity's view tree. A non-200 reply restores the button text.
     */
    void getDonationSummary(Donation donation, DonationPaymentMethod method) {
        ((MocoButton) findViewById(R.id.donation_box_fragment_btnOrder)).setText("Harap Tunggu ...");
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("access_token", app.getToken());
            jRequest.put("payment_method_id", method.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ResponseParser parser = new ResponseParser(DonationBoxAct.this, response);
                if (parser.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // Only the returned order is kept. It is grafted onto the existing donation,
                    // so the books and payment list loaded by getDonations stay in place for the
                    // summary tab.
                    Donation temp = Donation.Parse(parser.getDataObject());

                    Donation donation = DonationBoxAct.this.donation;
                    donation.setDonationOrder(temp.getDonationOrder());

                    stepTwo();
                } else {
                    ((MocoButton) findViewById(R.id.donation_box_fragment_btnOrder)).setText("Pesan Donasi");
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        Request<JSONObject> r = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.DONATIONS_SUMMARY, jRequest, response, error);
        app.log(this, r.getUrl());
        app.log(this, jRequest.toString());
        app.getRequestQueue().add(r);
    }

    /**
     * Confirms the order from the summary tab by posting its payment method id and order id, with
     * the summary button showing a waiting label. On HTTP 200 the response replaces the donation
     * field, and the payment code picks the next step. Any other status toasts the server's error
     * message.
     */
    void saveDonation(final Donation donation) {
        ((MocoButton) findViewById(R.id.donation_summary_btnOrderNow)).setText("Harap Tunggu ...");
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("access_token", app.getToken());
            jRequest.put("payment_method_id", donation.getDonationOrder().getPaymentMethodId());
            jRequest.put("order_id", donation.getDonationOrder().getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(DonationBoxAct.this, response);
                if (parser.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ((MocoButton) findViewById(R.id.donation_summary_btnOrderNow)).setText("Pesan Sekarang");
                    DonationBoxAct.this.donation = Donation.Parse(parser.getDataObject());
                    // Inside this listener, donation is the final parameter, which shadows the
                    // field. So this branch tests the payment code of the donation passed to
                    // saveDonation, not the one just parsed, while the web view receives the
                    // parsed one.
                    if (donation.getDonationOrder().getPaymentMethodCode().equals(AksaramayaApp.MANUAL_TRANSFER)) {
                        stepThree();
                    } else {
                        Intent intent = new Intent(getBaseContext(),
                                Donation_pay_webview.class);
                        intent.putExtra("donation", DonationBoxAct.this.donation);
                        startActivity(intent);
                        // Finishing takes this checkout off the back stack, so leaving the web
                        // view does not return here.
                        DonationBoxAct.this.finish();
                    }

                } else {
                    ((MocoButton) findViewById(R.id.donation_summary_btnOrderNow)).setText("Pesan Sekarang");
                    app.shortToast(parser.getErrorMessageString());
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<JSONObject> r = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.DONATIONS_SAVE, jRequest, response, error);
        app.log(this, r.getUrl());
        app.log(this, jRequest.toString());
        app.getRequestQueue().add(r);
    }

    @Override
    public void onOrderNow(Donation donation) {
        app.log(this, "Payment Method Code : " + " " + donation.getDonationOrder().getPaymentMethodCode());
        saveDonation(donation);
    }

    @Override
    public void onDelete(DonationBook donationBook) {
        deleteDonation(donationBook);
    }

    @Override
    public void onEdit(DonationBook donationBook) {
        editDonation(donationBook);
    }

    /**
     * Removes one book from the box by its donation box id. On HTTP 200 the counter is reset to 0,
     * so getDonations reloads page 1 and rebuilds the box tab through stepOne.
     */
    void deleteDonation(DonationBook book) {
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("access_token", app.getToken());
            jRequest.put("donation_box_id", book.getDonationBoxId());
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(DonationBoxAct.this, response);
                if (parser.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    currentPage = 0;
                    getDonations();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest r = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.DONATIONS_BOX_DELETE, jRequest, response, error);
        app.getRequestQueue().add(r);
    }

    /**
     * Opens DonationAct in edit mode with the book and the current donation; the result comes back
     * through onActivityResult.
     */
    void editDonation(DonationBook donationBook) {
        Intent intent = new Intent(DonationBoxAct.this, DonationAct.class);
        intent.putExtra("editMode", true);
        intent.putExtra("donationBook", donationBook);
        intent.putExtra("donation", donation);
        startActivityForResult(intent, EDIT_DONATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the edit screen triggers a reload from page 1; any other result
        // keeps the current box.
        if (requestCode == EDIT_DONATION && resultCode == RESULT_OK) {
            currentPage = 0;
            getDonations();
        }
    }
}
