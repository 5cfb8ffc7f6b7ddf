/*
 * Dialog step of an email sign-in flow. It collects an email and password and asks the server
 * whether an account exists for that email. The host activity must implement
 * ConnectEmailDialogListener; the dialog reports back through it: credentials when the account
 * exists, the email alone when it does not, or a forgot-password request. While the account check
 * is out, every input and button is disabled, and each response path re-enables them. Arguments
 * can prefill the email and preset the password visibility.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectWithEmailDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity, captured in onAttach; the cast throws ClassCastException if the host does
     * not implement the interface.
     */
    ConnectEmailDialogListener listener;
    AksaramayaApp app;

    ImageButton ibShowPassword;
    BootstrapEditText etEmail, etPassword;
    MocoButton btnForgotPassword, btnBack, btnNext;

    /**
     * Tracks whether the password is shown in plain text; it is toggled by the eye button and
     * applied by showPassword().
     */
    boolean showPassword;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp) activity.getApplication();
        listener = (ConnectEmailDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.connect_with_email_dialog, null);

        etEmail = (BootstrapEditText) view.findViewById(R.id.connect_with_email_dialog_etEmail);
        etPassword = (BootstrapEditText) view.findViewById(R.id.connect_with_email_dialog_etPassword);

        btnForgotPassword = (MocoButton) view.findViewById(R.id.connect_with_email_dialog_btnForgotPassword);
        btnBack = (MocoButton) view.findViewById(R.id.connect_with_email_dialog_btnBack);
        btnNext = (MocoButton) view.findViewById(R.id.connect_with_email_dialog_btnNext);
        btnForgotPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        ibShowPassword = (ImageButton) view.findViewById(R.id.connect_with_email_dialog_ibShowPassword);
        ibShowPassword.setOnClickListener(this);

        // Both keys are optional. When "showPassword" is present, its value sets visibility and
        // focus moves to the password field.
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("email")) {
                String email = args.getString("email", "");
                etEmail.setText(email);
            }
            if(args.containsKey("showPassword")) {
                showPassword = args.getBoolean("showPassword");
                showPassword();
                etPassword.requestFocus();
            }
        }

        builder.setView(view);

        return builder.create();
    }

    /**
     * Any email text containing "@" passes, even "@" alone, so the length test adds nothing beyond
     * it. The password is not checked at all.
     */
    boolean isValid() {
        if(etEmail.getText().toString().length() > 0 && etEmail.getText().toString().contains("@")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only when isValid() passes; otherwise the Next tap is silently ignored. The password is
     * not sent in the request, and the post object is never used by it; the password is only
     * passed to the listener.
     */
    void checkAccount() {
        if(isValid()) {
            final String email = etEmail.getText().toString();
            final String password = etPassword.getText().toString();

            JSONObject post = new JSONObject();
            try {
                post.put("email", email);
                post.put("password", password);
            } catch (JSONException e) {}

            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    setEnable(true);
                    try {
                        // The server's "data" field is compared as a string, ignoring case, so
                        // "true" and "TRUE" both mean the account exists, and any other value
                        // routes to onHaveNoAccount.
                        if(response.getString("data").equalsIgnoreCase("true")) {
                            listener.onDoneConnectEmailDialog(email, password);
                        } else {
                            listener.onHaveNoAccount(email);
                        }

                        // The dialog closes only after a listener call succeeds. A missing "data"
                        // field throws, leaving the dialog open with its controls re-enabled.
                        dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // On a network error, the controls are re-enabled and the dialog stays open
                    // for a retry, without any message.
                    setEnable(true);
                }

            };

            // This is a GET with no body: the email is URL-encoded into the username query
            // parameter and the client id is appended as-is.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, 
                    app.getBaseUrl() + API.USER_HAS_MOCO_ACCOUNT_GET + "?username=" + Uri.encode(etEmail.getText().toString()) + "&client_id=" + API.ANDROID_CLIENT_ID, 
                    null, 
                    successListener,
                    errorListener);

            app.log(this, jsObjRequest.getUrl());
            // Controls are disabled before the request is queued, so repeated taps on Next cannot
            // start a second check.
            setEnable(false);
            app.getRequestQueue().add(jsObjRequest);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_with_email_dialog_ibShowPassword:
                showPassword =! showPassword;
                showPassword();
                break;
            case R.id.connect_with_email_dialog_btnNext:
                checkAccount();
                break;
            case R.id.connect_with_email_dialog_btnBack:
                dismiss();
                break;
            // The listener is told first and the dialog is dismissed after, so the host can start
            // its forgot-password UI while this dialog is closing.
            case R.id.connect_with_email_dialog_btnForgotPassword:
                listener.onForgotPassword();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Switches the input type between visible and masked password and swaps the icon to match. The
     * caret is then moved to the end, because changing the input type can leave it elsewhere.
     */
    void showPassword() {
        if(showPassword) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ibShowPassword.setImageResource(R.drawable.ic_show_active);
        } else {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ibShowPassword.setImageResource(R.drawable.ic_show_inactive);
        }

        etPassword.setSelection(etPassword.getText().length());
    }
    /**
     * Applies one enabled state to both fields and all three buttons; the eye button is not
     * included.
     */
    void setEnable(boolean enable) {
        etEmail.setEnabled(enable);
        etPassword.setEnabled(enable);
        btnForgotPassword.setEnabled(enable);
        btnBack.setEnabled(enable);
        btnNext.setEnabled(enable);
    }
    public interface ConnectEmailDialogListener {
        public void onDoneConnectEmailDialog(String email, String password);
        public void onHaveNoAccount(String email);
        public void onForgotPassword();
    }
}
