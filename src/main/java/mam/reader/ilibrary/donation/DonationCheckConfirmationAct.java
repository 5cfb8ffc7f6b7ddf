/*
 * Shows the details of one placed donation order before payment confirmation. It reads the
 * Donation from the "donation" intent extra and posts its order id to the detail endpoint. On HTTP
 * 200 it fills the order id, reward and total from that extra, then the expiry date and book list
 * from the response. The confirm button opens DonationDetailAct for the same order.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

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
import mam.reader.ilibrary.model.donation.DonationPayment;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.Rupiah;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationCheckConfirmationAct extends Activity implements View.OnClickListener {
    AksaramayaApp app;

    Donation donation;
    DonationPayment payment;

    MocoTextView tvOrderId, tvReward, tvTotal, tvEnd;

    DonationBookAdapter adapter;

    MocoButton btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_check);
        app = (AksaramayaApp) getApplication();

        // getExtras() must not be null and must carry a donation with an order, since
        // getDonationDetails and onClick both read its order id.
        donation = getIntent().getExtras().getParcelable("donation");

        initView();

        getDonationDetails();
    }

    void initView() {
        ListView lvDonations = (ListView) findViewById(R.id.donation_check_lvDonations);
        View header = LayoutInflater.from(this).inflate(R.layout.donation_check_list_header, null);
        lvDonations.addHeaderView(header);
        // The footer holds a fixed safety notice built around the app name from resources; it
        // scrolls with the list, below the books.
        View footer = LayoutInflater.from(this).inflate(R.layout.donation_check_list_footer, null);
        MocoTextView tvDesc = (MocoTextView) footer.findViewById(R.id.donation_check_list_footer_tvDesc);
        tvDesc.setText("Hati-hati terhadap pihak yang mengaku dari " + getResources().getString(R.string.app_name) + ", " +
                "membagikan hadiah, atau meminta data pribadi. " +
                "Kami tidak pernah meminta password dan data pribadi melalui email, pesan pribadi, atau channel lainnya. " +
                "Untuk semua email dengan link " + getResources().getString(R.string.app_name) + ", pastikan alamat url di browser sudah berada di alamat yang tepat, bukan alamat lainnya");
        lvDonations.addFooterView(footer);
        // The adapter starts empty and is filled only when the detail response arrives.
        adapter = new DonationBookAdapter(this, R.layout.donation_book_adapter_2);
        lvDonations.setAdapter(adapter);

        tvEnd = (MocoTextView) findViewById(R.id.donation_check_expired);
        btnConfirm = (MocoButton) findViewById(R.id.donation_check_btnConfirm);
        tvOrderId = (MocoTextView) findViewById(R.id.donation_check_tvOrderId);
        tvReward = (MocoTextView) findViewById(R.id.donation_check_tvReward);
        tvTotal = (MocoTextView) findViewById(R.id.donation_check_tvTotal);

        btnConfirm.setOnClickListener(this);
    }

    void getDonationDetails() {
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("access_token", app.getToken());
            jRequest.put("order_id", donation.getDonationOrder().getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(DonationCheckConfirmationAct.this, response);
                if (parser.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // These three values come from the donation passed in the intent, not from the
                    // response; the response supplies only the payment and book list below.
                    tvOrderId.setText("Order Id " + donation.getDonationOrder().getOrderId());
                    tvReward.setText(Rupiah.parse(donation.getDonationOrder().getReward()));
                    tvTotal.setText(Rupiah.parse(donation.getDonationOrder().getTotalPayment()));

                    try {
                        // parse payment details
                        JSONObject jPayment = parser.getDataObject().getJSONObject("Payment");
                        payment = DonationPayment.Parse(jPayment);

                        tvEnd.setText("Mohon segera lakukan konfirmasi pembayaran paling lambat yakni tanggal " + payment.getExpiredDate() + ", 2 hari setelah pemesanan");
                        // parsing book details
                        JSONArray jDonations = parser.getDataObject().getJSONArray("Donations_list");
                        if (jDonations.length() > 0) {
                            for (int i = 0; i < jDonations.length(); i++) {
                                adapter.add(DonationBook.Parse(jDonations.getJSONObject(i)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, String.valueOf(error));
                // Network failures show a retry message. A reply with a non-200 status shows
                // nothing and leaves the fields unfilled.
                app.longToast("Gagal memuat detail donasi, silakan coba lagi");
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.DONATIONS_DETAIL, jRequest, response, error);
        app.log(this, request.getUrl());
        app.log(this, jRequest.toString());
        app.getRequestQueue().add(request);
    }

    /**
     * Only btnConfirm registers this listener, so a click here opens DonationDetailAct with the
     * order id under Order_ID and the extra confirm set.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, DonationDetailAct.class);
        intent.putExtra("Order_ID", donation.getDonationOrder().getOrderId());
        intent.putExtra("confirm", "confirm");
        startActivity(intent);
    }
}
