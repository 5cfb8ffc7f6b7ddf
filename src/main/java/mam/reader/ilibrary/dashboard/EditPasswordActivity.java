/*
 * Full-screen form for changing the signed-in user's password. initView binds the three password
 * fields and the save button. save() posts the access token and the field values as JSON to the
 * password endpoint through the app's Volley queue. A success code in the response's meta object
 * shows a message and signs the user out. Any other code opens an alert with the server's
 * error_message, and a transport failure is shown as a toast.
 */
package mam.reader.ilibrary.dashboard;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener {

    AksaramayaApp app;
    FragmentActivity mContext;

    MocoEditText etPassword, etNewPassword, etConfirmPassword;
    MocoButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app and mContext are set before super.onCreate; the response callbacks in save() use
        // them later for dialogs and toasts.
        app = (AksaramayaApp)getApplication();
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_password);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name on every resume, not only on the first display.
        app.reportScreen("User.EditPassword");
    }

    void initView() {
        etPassword = (MocoEditText)findViewById(R.id.edit_password_etPassword);
        etNewPassword = (MocoEditText)findViewById(R.id.edit_password_etNewPassword);
        etConfirmPassword = (MocoEditText)findViewById(R.id.edit_password_etConfirmPassword);
        btnSave = (MocoButton)findViewById(R.id.edit_password_btnSave);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Field values go out exactly as typed, with no emptiness or match check here. The button
     * shows a saving label until the response or error listener restores the normal text.
     */
    public void save(View view) {
        btnSave.setText("Menyimpan ...");
        JSONObject post = new JSONObject();
        try {
            // A missing stored token is sent as an empty string rather than left out.
            post.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            post.put("old_password", etPassword.getText().toString());
            post.put("password", etNewPassword.getText().toString());
            post.put("confirm_password", etConfirmPassword.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, nothing is sent.
            return;
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                btnSave.setText(getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");

                    if (code == API.RESPONSE.SUCCESS) {
                        app.longToast("Berhasil, silakan login dengan password baru anda");
                        // On success the user is signed out instead of simply closing this screen.
                        app.signOut();
                    }else{
                        // Dialog id 0 is ignored by onAlertDialogAction.
                        app.showAlertDialog(mContext, EditPasswordActivity.this, 0, getResources().getString(R.string.failed),
                                meta.getString("error_message"), getResources().getString(R.string.try_again));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnSave.setText(getResources().getString(R.string.save));
                app.longToast(app.getVolleyError(error));
            }
        };

        JsonObjectRequest volleyRequest = new JsonObjectRequest(app.getBaseUrl() + API.USER_EDIT_PASSWORD_POST, post, listener, errorListener);
        app.getRequestQueue().add(volleyRequest);
    }

    @Override
    public void onAlertDialogAction(int parentPosition) {

    }
}
