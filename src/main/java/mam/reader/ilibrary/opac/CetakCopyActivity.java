/*
 * Gathers a print-copy request in one JSONObject over a two-step form and then posts it. onCreate
 * seeds the object with the book and library ids from the launching intent and shows the first
 * profile fragment. The five-string OnProfileNext, called from the first step, adds identity,
 * gender, birth date and city and swaps in the second fragment. The other overload adds the access
 * token, mother's name, addresses and regency ids and queues a POST to the print-copy endpoint. A
 * successful response opens an OrderComplete dialog with the server's message, while a network
 * error becomes a toast.
 */
package mam.reader.ilibrary.opac;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Print-copy request for a catalog book: the two personal profile steps, then the request is
 * posted with the book and library ids.
 */
public class CetakCopyActivity extends FragmentActivity implements PersonalProfileOne.PersonalProfileListener, PersonalProfileTwo.PersonalProfileListener {

    /**
     * Relative path appended to app.getBaseUrl() when the request is sent.
     */
    static final String PRINT_COPY_POST = "opac/print_copy";

    AksaramayaApp app;
    /**
     * Shared by both steps; each put adds a key or overwrites it, so repeating a step replaces its
     * values instead of duplicating them.
     */
    JSONObject request = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_copy);
        app = (AksaramayaApp) getApplication();
        try {
            // A missing extra becomes 0; the book id is read as a long and the library id as an
            // int.
            request.put("book_id", getIntent().getLongExtra("book_id", 0));
            request.put("library_id", getIntent().getIntExtra("library_id", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        show(new PersonalProfileOne());
    }

    void show(Fragment fragment) {
        // replace swaps out whatever step is in the container, so only one step is shown at a
        // time; commit is asynchronous and takes effect on a later main-loop pass.
        getSupportFragmentManager().beginTransaction().replace(R.id.cetak_copy_container, fragment).commit();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void OnProfileNext(String identType, String identNumber, String gender, String birthDate, String city) {
        try {
            request.put("ident_type", identType);
            request.put("ident_number", identNumber);
            request.put("gender", gender);
            request.put("birth_date", birthDate);
            request.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        show(new PersonalProfileTwo());
    }

    @Override
    public void OnProfileNext(String ibuKandung, String alamatIdentitas, int idKabIdent, String alamatTinggal, int idKabTinggal) {
        try {
            request.put("access_token", app.getToken());
            request.put("mother_name", ibuKandung);
            request.put("identity_address", alamatIdentitas);
            request.put("identity_regency_id", idKabIdent);
            request.put("address", alamatTinggal);
            request.put("regency_id", idKabTinggal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(CetakCopyActivity.this, response);
                // The completion dialog is shown only when check() returns true; this listener
                // does nothing else with the response.
                if (parser.check()) {
                    OrderComplete complete = new OrderComplete();
                    Bundle arguments = new Bundle();
                    arguments.putString(OrderComplete.MESSAGE, parser.getDataObject().optString("message"));
                    complete.setArguments(arguments);
                    complete.show(getSupportFragmentManager(), "order_complete");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
            }
        };

        // The accumulated object from both steps and onCreate becomes the JSON body of the POST.
        Request<JSONObject> r = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + PRINT_COPY_POST, request, listener, errorListener);
        app.log(this, r.getUrl());
        app.getRequestQueue().add(r);
    }
}
