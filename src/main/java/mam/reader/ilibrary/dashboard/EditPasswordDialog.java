/*
 * Dialog version of the password change form, which reports success back to the host activity.
 * onAttach casts the host to EditPasswordDialogListener and stores the app. onCreateDialog
 * inflates the form, wires the close, save and show-password buttons to onClick, and watches the
 * confirm field for mismatches. onClick routes each button by id: close dismisses, save sends only
 * when all three fields are filled, and the eye button flips showPassword before showPassword()
 * applies it. save() posts the token and fields through Volley. Success shows a toast, calls
 * onNewPasswordSaved and dismisses; failure shows the server's error_message.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordDialog extends DialogFragment implements View.OnClickListener {
    public interface EditPasswordDialogListener {
        void onNewPasswordSaved();
    }

    EditPasswordDialogListener listener;
    AksaramayaApp app;

    ImageButton btnClose, ibShowPassword;
    MocoButton btnSave;

    BootstrapEditText etPassword, etNewPassword, etConfirmNewPassword;
    MocoTextView tvPasswordNotMatch;

    /**
     * Starts false, so the first tap on the eye button reveals the new password.
     */
    boolean showPassword;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (EditPasswordDialogListener)activity;
        app = (AksaramayaApp) activity.getApplication();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_password, null);

        etPassword = (BootstrapEditText)view.findViewById(R.id.edit_password_etPassword);
        etNewPassword = (BootstrapEditText)view.findViewById(R.id.edit_password_etNewPassword);
        tvPasswordNotMatch = (MocoTextView)view.findViewById(R.id.edit_password_tvPasswordNoMatch);
        etConfirmNewPassword = (BootstrapEditText)view.findViewById(R.id.edit_password_etConfirmPassword);

        btnClose = (ImageButton)view.findViewById(R.id.edit_password_btnClose);
        btnClose.setOnClickListener(this);

        // The check runs only when the confirm field changes, so a later edit to the new-password
        // field leaves the indicator as it was. Example: with new "abc" and confirm "ab", the red
        // icon and message appear; typing "c" clears both.
        etConfirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(etNewPassword.getText().toString())) {
                    etConfirmNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.close_red), null);

                    tvPasswordNotMatch.setVisibility(View.VISIBLE);
                } else {
                    etConfirmNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            null, null);

                    // INVISIBLE rather than GONE keeps the message's space, so the form does not
                    // shift as the message toggles.
                    tvPasswordNotMatch.setVisibility(View.INVISIBLE);
                }
            }
        });

        btnSave = (MocoButton)view.findViewById(R.id.edit_password_btnSave);

        ibShowPassword = (ImageButton)view.findViewById(R.id.edit_password_ibShowPassword);
        ibShowPassword.setOnClickListener(this);

        builder.setView(view);

        btnSave.setOnClickListener(this);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_password_btnClose:
                dismiss();
                break;
            case R.id.edit_password_btnSave:
                String oldPassword = etPassword.getText().toString();
                String newPassword = etNewPassword.getText().toString();
                String confirmPassword = etConfirmNewPassword.getText().toString();

                // A mismatch between the new and confirm fields does not block sending. Only an
                // empty field does, and it does so silently, with no message.
                if (oldPassword.length() > 0 &&
                        newPassword.length() > 0 &&
                        confirmPassword.length() > 0) {
                    save();
                }
                break;
            case R.id.edit_password_ibShowPassword:
                // The flag is flipped first, so showPassword() reads the new state.
                showPassword = !showPassword;
                showPassword();
                break;
        }
    }

    /**
     * Uses the same request body and endpoint as the full-screen form. The button shows the saving
     * label until the response or error listener restores the normal text.
     */
    public void save() {
        btnSave.setText(getResources().getString(R.string.saving));
        JSONObject post = new JSONObject();
        try {
            // A missing stored token is sent as an empty string.
            post.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            post.put("old_password", etPassword.getText().toString());
            post.put("password", etNewPassword.getText().toString());
            post.put("confirm_password", etConfirmNewPassword.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is sent if the JSON cannot be built.
            return;
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());

                // The app's resources, as the dialog may be closed before the answer arrives.
                btnSave.setText(app.getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    int code = meta.getInt("code");

                    // Only a meta code equal to API.RESPONSE.SUCCESS closes the dialog. On any
                    // other code it stays open with the fields intact.
                    if (code == API.RESPONSE.SUCCESS) {
                        app.longToast(app.getResources().getString(R.string.success_please_login_again));
                        // Qualified with EditPasswordDialog.this to reach the field, because the
                        // local Response.Listener variable in save() has the same name.
                        EditPasswordDialog.this.listener.onNewPasswordSaved();
                        dismiss();
                    }else{
                        app.shortToast(meta.getString("error_message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnSave.setText(app.getResources().getString(R.string.save));
                app.longToast(app.getVolleyError(error));
            }
        };

        JsonObjectRequest volleyRequest = new JsonObjectRequest(app.getBaseUrl() + API.USER_EDIT_PASSWORD_POST, post, listener, errorListener);
        app.getRequestQueue().add(volleyRequest);
    }

    void showPassword() {
        // only the new password field is toggled between plain and masked text
        if (showPassword) {
            etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The eye icon follows the state: it is active while the text is shown and inactive
            // while it is masked.
            ibShowPassword.setImageResource(R.drawable.ic_show_active);
        } else {
            etNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            ibShowPassword.setImageResource(R.drawable.ic_show_inactive);
        }

        // Changing the input type can move the cursor, so it is put back at the end of the text.
        etNewPassword.setSelection(etNewPassword.getText().length());
    }
}
