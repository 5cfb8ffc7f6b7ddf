/*
 * Runs a two-step ordering flow for one book at one library, whose ids arrive as intent extras.
 * WaktuPemesanan is shown first and reports three date and time strings through OnNext. The
 * activity keeps them and swaps in AturanLayanan, whose OnFinish triggers pesanPinjam. That method
 * posts the book, library, access token and stored dates as JSON, and on a success code shows an
 * OrderComplete dialog with the server's message.
 */
package mam.reader.ilibrary.opac;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class PesanPinjamActivity extends FragmentActivity implements WaktuPemesanan.WaktuPemesananListener, AturanLayanan.AturanLayananListener {

    WaktuPemesanan one;
    AturanLayanan two;

    String requestDate;
    String takenDate;
    String takenTime;

    AksaramayaApp app;

    long bookId;
    int libraryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesan_pinjam);
        app = (AksaramayaApp)getApplication();
        // "book_id" is read as a long and "library_id" as an int, and they are put into the
        // request body with the same types.
        bookId = getIntent().getExtras().getLong("book_id");
        libraryId = getIntent().getExtras().getInt("library_id");
        app.log(this, "bookId : " + bookId);


        showWaktuPemesanan();
    }

    private void showWaktuPemesanan() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        one = new WaktuPemesanan();
        // Replacing into the single container keeps only one step visible at a time; no back-stack
        // entry is added, so Back does not return to the previous step.
        ft.replace(R.id.pesan_pinjam_conatiner, one);
        ft.commit();
    }

    private void showAturanLayanan() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        two = new AturanLayanan();
        ft.replace(R.id.pesan_pinjam_conatiner, two);
        ft.commit();
    }

    /**
     * Takes a View so it fits a click-handler signature; it only closes the activity.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void OnNext(String requestDate, String takenDate, String takenTime) {
        // Kept until OnFinish, since the order request needs them and is sent only after the
        // second step.
        this.requestDate = requestDate;
        this.takenDate = takenDate;
        this.takenTime = takenTime;
        app.log(this, "requestDate : " + this.requestDate + " / takenDate : " + this.takenDate);
        showAturanLayanan();
    }

    @Override
    public void OnFinish() {
        pesanPinjam();
    }

    private void showAlert(String message) {
        OrderComplete complete = new OrderComplete();
        Bundle arguments = new Bundle();
        arguments.putString(OrderComplete.MESSAGE, message);
        complete.setArguments(arguments);
        complete.show(getSupportFragmentManager(), "order_complete");
    }

    private void pesanPinjam() {
        JSONObject request = new JSONObject();
        try {
            // The token is read from shared preferences at send time, under the same
            // Constant.ACCESS_TOKEN key it is sent under.
            request.put(Constant.ACCESS_TOKEN, app.getSharedPreferences().getString(Constant.ACCESS_TOKEN, ""));
            request.put("book_id", bookId);
            request.put("library_id", libraryId);
            request.put("confirm", 1);
            request.put("request_date", requestDate);
            request.put("taken_date", takenDate);
            request.put("taken_time", takenTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    // Only a success code leads to the dialog; other codes are only logged.
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        // The message is read from data.message, so a success response without
                        // that field throws a JSONException, which is caught below.
                        showAlert(response.getJSONObject(API.RESPONSE.DATA).getString("message"));
                    } else {
                        app.log(this, "Code : " + meta.getInt(API.RESPONSE.CODE));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // Unlike the profile lookups, this request is an explicit POST carrying the JSON body
        // built above.
        Request<JSONObject> request1 = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.BOOK_BORROW_BOOK_POST, request, listener, errorListener);
        app.log(this, request1.getUrl());
        app.getRequestQueue().add(request1);

    }
}
