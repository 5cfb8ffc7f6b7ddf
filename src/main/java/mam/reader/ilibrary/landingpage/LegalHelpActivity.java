/*
 * Runs the help and legal screen. On create it derives a key from the app name and sends two
 * Volley requests, and each response stores a URL picked from that response's "id" object by that
 * key. The FAQ and how-to buttons open those URLs in a browser once they have arrived, and a tap
 * before then does nothing. The terms button opens LicenseActivity with its buttons hidden.
 * Sign-out first checks for an active network and shows an alert dialog when there is none. The
 * alert callback ignores its result.
 */
package mam.reader.ilibrary.landingpage;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.login.LicenseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalHelpActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogFragmentListener{

    AksaramayaApp app;
    String lang;
    String appName;

    /**
     * Both URLs stay null until their response arrives. They stay null for good if the request
     * fails or the key is missing.
     */
    String faqUrl;
    String howToUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_help);
        app = (AksaramayaApp) getApplication();
        // The app name is lowercased and stripped of whitespace and the listed punctuation, so "My
        // App" becomes "myapp". The result is the JSON key used to look up the URLs.
        appName = getResources().getString(R.string.app_name).toLowerCase().replaceAll("[\\s-+.^:,]","");
        lang = getResources().getString(R.string.language_param);
        // An empty language_param falls back to "id".
        if (lang.length() == 0) lang ="id";
        howTo();
        faq();
    }

    public void showTOS(View view) {
        Intent intent = new Intent(this, LicenseActivity.class);
        // LicenseActivity receives hideButtons=true.
        intent.putExtra("hideButtons", true);
        startActivity(intent);
    }

    public void showFAQ(View view) {
        if (faqUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(faqUrl));
            startActivity(intent);
        }
    }

    public void showHowToUse(View view) {
        if (howToUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(howToUrl));
            startActivity(intent);
        }
    }

    public void back(View view) {
        finish();
    }

    public void signout(View view) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network, so sign-out is skipped.
        if (networkInfo != null){
            app.signOut();
        } else {
            // Request code 0 is passed here, and onAlertDialogAction ignores it.
            app.showAlertDialog(this, this, 0,"Keluar","Tidak ada koneksi", "Tutup");
        }
    }

    private void howTo() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // This local name shadows the lang field, and the lookup always uses the "id"
                    // object.
                    JSONObject lang = response.getJSONObject("id");
                    // A missing "id" object or app key throws JSONException, which is swallowed,
                    // so howToUrl stays null and showHowToUse does nothing.
                    howToUrl = lang.getString(appName);
                } catch (JSONException e) {
                    //do nothing
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.getMessage());
            }
        };

        // A null body makes Volley's JsonObjectRequest send a GET.
        Request request = new JsonObjectRequest(API.HOW_TO, null, responseListener, errorListener);
        app.log(this, request.getUrl());
        // The request runs asynchronously, and the how-to and FAQ requests may complete in either
        // order.
        app.getRequestQueue().add(request);
    }


    /**
     * Works the same way as howTo(), but fetches API.FAQ and fills faqUrl.
     */
    private void faq() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject lang = response.getJSONObject("id");
                    faqUrl = lang.getString(appName);
                } catch (JSONException e) {
                    //do nothing
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.getMessage());
            }
        };

        Request request = new JsonObjectRequest(API.FAQ, null, responseListener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onAlertDialogAction(int requestCode) {

    }
}
