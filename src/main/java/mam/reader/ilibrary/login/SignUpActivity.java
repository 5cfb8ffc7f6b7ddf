/*
 * Registers a new account through a form whose behaviour depends on the "mode" extra compared with
 * LoginActivity's SIGN_UP, SIGN_UP_WITH_FACEBOOK and SIGN_UP_WITH_TWITTER constants. goSignUp only
 * opens LicenseActivity; accepting it (RESULT_OK in onActivityResult) triggers signUp, which posts
 * a JSON body to the endpoint chosen by mode. A confirmation reply opens ConfirmationActivity,
 * whose result is passed back to the caller. A success reply saves the access token and calls
 * getProfile, which saves the profile and replaces the task with LandingPageActivity. The fields
 * mode and facebookId are set during onCreate/initView and read later by signUp and its header
 * override.
 */
package mam.reader.ilibrary.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogFragmentListener, View.OnClickListener{
    AksaramayaApp app;
    MocoButton btnSignUp;
    BootstrapEditText etUsername, etEmail,
            etPassword, etConfirmPassword, etPhoneNumber;
    /**
     * Toggled by onClick and read by showPassword(); it starts false.
     */
    boolean showPassword;
    ImageButton ibShowPassword;
    MocoTextView tvPasswordNotMatch;
    FragmentActivity mContext;
    /**
     * Read once from the "mode" extra; it selects the prefilled fields, the payload keys, the
     * endpoint URL and the extra cookie header.
     */
    int mode;
    String facebookId;
    /**
     * Request code for the license screen; only a RESULT_OK answer for it leads to signUp().
     */
    static int REQUEST_CODE_SHOW_LICENSE = 1;
    /**
     * Request code for ConfirmationActivity, also passed to showAlertDialog when sign-up fails.
     */
    static int REQUEST_CODE_CONFIRMATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app and the activity reference are kept in fields because the Volley listeners
        // created later use them to log, show dialogs and start activities.
        app = (AksaramayaApp)getApplication();
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity_new);
        // getExtras() must not be null, so every caller has to put at least one extra. getInt
        // returns 0 when "mode" is absent.
        mode = getIntent().getExtras().getInt("mode");
        initView();
    }

    void initView() {
        etUsername = (BootstrapEditText)findViewById(R.id.signup_activity_etUsername);
        etEmail = (BootstrapEditText)findViewById(R.id.signup_activity_etEmail);
        etPhoneNumber = (BootstrapEditText)findViewById(R.id.signup_activity_etPhoneNumber);
        etPassword = (BootstrapEditText)findViewById(R.id.signup_activity_etPassword);
        etConfirmPassword = (BootstrapEditText)findViewById(R.id.signup_activity_etConfirmPassword);
        tvPasswordNotMatch = (MocoTextView)findViewById(R.id.signup_activity_tvPasswordNoMatch);
        btnSignUp = (MocoButton)findViewById(R.id.signup_activity_btnSignUp);
        ibShowPassword = (ImageButton)findViewById(R.id.signup_activity_ibShowPassword);
        ibShowPassword.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();

        // In the SIGN_UP_WITH_FACEBOOK mode the passed "name" prefills the username, and
        // "facebookId" is kept for the facebook_id key in signUp().
        if(mode == LoginActivity.SIGN_UP_WITH_FACEBOOK) {
            String name = extras.getString("name");
            etUsername.setText(name);
            facebookId = extras.getString("facebookId");
        }

        // Every mode but Twitter takes the email from the caller and locks it when one is given;
        // without one (plain sign-up from LoginActivity) the user types it.
        if(mode != LoginActivity.SIGN_UP_WITH_TWITTER) {
            String email = extras.getString("email");
            etEmail.setText(email);
            etEmail.setEnabled(email == null);
        }

        // Only edits to the confirmation field run this comparison; the password field has no
        // watcher of its own.
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exact string comparison. For example, password "abc1" with confirmation "abc"
                // shows the red close icon and the message, and typing the final "1" clears both.
                if(!s.toString().equals(etPassword.getText().toString())) {
                    etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.close_red), null);
                    tvPasswordNotMatch.setVisibility(View.VISIBLE);
                }
                else {
                    etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            null, null);
                    tvPasswordNotMatch.setVisibility(View.INVISIBLE);
                }
            }
        });

        // INVISIBLE rather than GONE keeps the message's space reserved, so the form does not
        // shift when a mismatch appears.
        tvPasswordNotMatch.setVisibility(View.INVISIBLE);
    }

    /**
     * Called with false just before the sign-up request is queued, and with true in both of its
     * callbacks. The button label switches between the save and please-wait strings to match.
     */
    void setEditTextEnabled(boolean enabled) {
        etUsername.setEnabled(enabled);
        etEmail.setEnabled(enabled);
        etPassword.setEnabled(enabled);
        etConfirmPassword.setEnabled(enabled);
        if(enabled) btnSignUp.setText(getResources().getString(R.string.save));
        else btnSignUp.setText(getResources().getString(com.folioreader.R.string.please_wait));
    }

    /**
     * The public method with a View parameter matches the signature of a layout onClick handler.
     * It returns RESULT_CANCELED to whoever started this screen.
     */
    public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * No request is sent here. Once all four fields are non-empty, the license screen is shown and
     * the actual sign-up waits for its result. Otherwise, an empty name and an empty email each
     * get their own toast, so both can appear at once.
     */
    public void goSignUp(View v) {
        String username = etUsername.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        if(username.length() > 0 && email.length() > 0 && password.length() > 0 && confirmPassword.length() > 0) {
            Intent intent = new Intent(this, LicenseActivity.class);
            // Whether sign-up goes ahead is decided by the result code that LicenseActivity
            // returns to onActivityResult.
            intent.putExtra("hideButtons", false);
            startActivityForResult(intent, REQUEST_CODE_SHOW_LICENSE);
        }
        else {
            if(username.length() == 0) {
                Toast.makeText(getApplicationContext(), "Masukkan nama anda!", Toast.LENGTH_SHORT).show();
                etUsername.setTextColor(getResources().getColor(R.color.base_color));
            }
            if(email.length() == 0) {
                Toast.makeText(getApplicationContext(), "Masukkan email anda!", Toast.LENGTH_SHORT).show();
                etEmail.setTextColor(getResources().getColor(R.color.base_color));
            }
        }
    }

    void showLandingPage() {
        Intent landingPageIntent = new Intent(mContext, LandingPageActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK. Both flags
        // empty the current task, so Back from the landing page cannot return to the login or
        // sign-up screens.
        landingPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        landingPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks this launch as coming right after registration, as opposed to a normal login.
        landingPageIntent.putExtra("isAfterSignUp", true);
        startActivity(landingPageIntent);
        finish();
    }

    /**
     * A JSONException while building the body is only printed, and the request is still sent with
     * whichever keys were added before it.
     */
    public void signUp() {
        JSONObject json = new JSONObject();
        try {
            json.put("client_id", API.ANDROID_CLIENT_ID);
            json.put("client_secret", API.ANDROID_CLIENT_SECRET);
            // The SIGN_UP_WITH_TWITTER mode sends no name. The email field's text is always sent
            // under the "username" key.
            if(mode != LoginActivity.SIGN_UP_WITH_TWITTER) json.put("name", etUsername.getText().toString());
            json.put("username", etEmail.getText().toString());
            json.put("password", etPassword.getText().toString());
            json.put("confirm_password", etConfirmPassword.getText().toString());
            json.put("phone", etPhoneNumber.getText().toString());
            json.put("device_id", "Android");
            json.put("language", getResources().getString(R.string.language_param));
            if(mode == LoginActivity.SIGN_UP_WITH_FACEBOOK) json.put("facebook_id", facebookId);
            if(mode == LoginActivity.SIGN_UP_WITH_TWITTER) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                // The form is re-enabled before the reply is inspected, so the user can edit and
                // retry whatever the outcome.
                setEditTextEnabled(true);

                ResponseParser rp = new ResponseParser(mContext, response);
                JSONObject meta = response.optJSONObject(API.RESPONSE.META);
                // The confirm check comes first. A successful reply that carries a confirm key in
                // meta opens the confirmation screen instead of reaching the token-saving branch.
                if(rp.check() && meta.has(API.RESPONSE.CONFIRM)) {
                    // An account that must verify its e-mail first gets the server's confirmation
                    // text instead of a token; going back to the login page finishes this screen.
                    Intent confirmation = new Intent(mContext, ConfirmationActivity.class);
                    confirmation.putExtra("message", meta.optString(API.RESPONSE.CONFIRM));
                    startActivityForResult(confirmation, REQUEST_CODE_CONFIRMATION);
                }
                else if(rp.check()) {
                    // The token must be saved before getProfile(), because that request builds its
                    // URL from app.getToken().
                    app.saveAccessToken(rp.getDataObject());
                    getProfile();
                }
                else {
                    // For status 400 the error is shown as a single string; for any other failure
                    // the error array is passed to the dialog instead.
                    if(rp.getStatusCode() == 400) app.showAlertDialog(mContext, SignUpActivity.this, REQUEST_CODE_CONFIRMATION, getResources().getString(R.string.failed), rp.getErrorMessageString(), getResources().getString(R.string.try_again));
                    else app.showAlertDialog(mContext, SignUpActivity.this, REQUEST_CODE_CONFIRMATION, getResources().getString(R.string.failed), rp.getErrorMessageArray(), getResources().getString(R.string.try_again));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(this, error.toString());

                setEditTextEnabled(true);

                // The toast reads "<failed text>, <description from getVolleyError>", for example
                // after a timeout or when there is no connection.
                app.shortToast(getResources().getString(R.string.failed)+", "+app.getVolleyError(error));
            }
        };

        // SIGN_UP and SIGN_UP_WITH_FACEBOOK have their own endpoints; every other mode value,
        // including 0 from a missing extra, falls through to the Twitter register endpoint.
        String url;
        if(mode == LoginActivity.SIGN_UP) url = app.getBaseUrl()+ API.USER_SIGN_UP_POST;
        else if(mode == LoginActivity.SIGN_UP_WITH_FACEBOOK) url = app.getBaseUrl()+ API.USER_SIGN_UP_FACEBOOK;
        else url = app.getBaseUrl()+ API.TWITTER_REGISTER;

        // With a non-null body, this JsonObjectRequest constructor sends a POST. The anonymous
        // subclass only adds headers, which Volley asks for when it dispatches the request.
        JsonObjectRequest request = new JsonObjectRequest(url, json, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                if(mode == LoginActivity.SIGN_UP_WITH_TWITTER) {
                    Intent intent = getIntent();
                    // The session value is read from the "sessiontwmoco" intent extra and sent as
                    // a cookie named "sessionstwmoco"; both names are used exactly as written.
                    String session_tw_moco = intent.getStringExtra("sessiontwmoco");
                    params.put("cookie", "sessionstwmoco="+session_tw_moco);
                }
                return params;
            }
        };
        // The tag lets the request be cancelled as a group through
        // RequestQueue.cancelAll("sign-up").
        request.setTag("sign-up");
        // The fields are locked before queueing so the submitted values cannot be edited while the
        // request is in flight.
        setEditTextEnabled(false);
        app.log(this, json.toString());
        app.log(this, request.getUrl());

        app.getRequestQueue().add(request);
    }

    /**
     * Sends a GET request, since the body is null, with the token as a query parameter. Only a
     * meta code equal to SUCCESS stores the profile and moves on. Any other code or a parse error
     * leaves the user on this screen with the form enabled.
     */
    void getProfile() {
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        Profile profile = Profile.parse(response.getJSONObject(API.RESPONSE.DATA));
                        app.saveUserData(profile);
                        showLandingPage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A long toast is used here, with getVolleyError giving the reason.
                app.longToast("Problem getting profile, "+app.getVolleyError(error));
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl()+API.USER_PROFILE_GET+"?access_token="+app.getToken(), null, listener, errorListener);
        request.setTag("get-profile");

        app.getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A license result other than RESULT_OK sends nothing and leaves the filled form in place.
        if(requestCode == REQUEST_CODE_SHOW_LICENSE) {
            if(resultCode == RESULT_OK) {
                signUp();
            }
        }
        else if(requestCode == REQUEST_CODE_CONFIRMATION) {
            // ConfirmationActivity's result code is passed straight through to the caller, and
            // this screen then closes.
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Dialog buttons trigger nothing, so after a failure the user simply edits the still-enabled
     * form and taps sign up again.
     */
    @Override
    public void onAlertDialogAction(int code) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        // Only the show-password button is routed through this listener; the sign-up and cancel
        // actions come through goSignUp and cancel.
        int id = v.getId();
        switch(id) {
            case R.id.signup_activity_ibShowPassword:
                showPassword = !showPassword;
                showPassword();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported on every resume, including when returning from the license
        // or confirmation screens.
        app.reportScreen("Login.SignUp");
    }

    /**
     * Both variants keep the TYPE_CLASS_TEXT class bits. The cursor is moved to the end because
     * changing the input type resets the selection.
     */
    void showPassword() {
        if(showPassword) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ibShowPassword.setImageResource(R.drawable.ic_show_active);
        }
        else {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ibShowPassword.setImageResource(R.drawable.ic_show_inactive);
        }
        etPassword.setSelection(etPassword.getText().length());
    }
}
