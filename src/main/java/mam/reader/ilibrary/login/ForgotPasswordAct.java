/*
 * Password-reset screen, started for a result by ConnectWithEmailAct. A non-empty username is
 * posted to the forgot-password endpoint. The screen then closes with RESULT_OK and the server's
 * confirmation text, or with RESULT_CANCELED and its error message, both in the "message" extra.
 * The caller shows these in a dialog. Network errors keep the screen open with an alert.
 * setEditTextEnabled toggles the field and the button label together while a request is pending.
 */
package mam.reader.ilibrary.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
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

public class ForgotPasswordAct extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener, View.OnClickListener{

	AksaramayaApp app;

	MocoEditText etUsername;
	MocoButton btnSend;

	boolean completed = true;
	FragmentActivity mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		mContext = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		initView();

	}

	void initView() {
		etUsername = (MocoEditText)findViewById(R.id.mandiri_payment_etPhoneNumber);
		btnSend = (MocoButton) findViewById(R.id.forgot_password_btnSend);
	}
	/**
	 * Only the field is disabled; the button keeps taking taps and just changes its label between
	 * "send" and "sending".
	 */
	void setEditTextEnabled(boolean status) {
		etUsername.setEnabled(status);
		if(status) {
			btnSend.setText(getResources().getString(R.string.send));
		} else {
			btnSend.setText(getResources().getString(R.string.sending));
		}
	}

	/**
	 * Returns no intent, so the caller, which shows a message only when data is non-null, stays
	 * silent.
	 */
	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * An empty field is the only case that blocks sending; the value is not checked for an "@".
	 */
	public void sendRequest(View view) {
		if(etUsername.getText().toString().length() > 0) {
			completed = true;
			setEditTextEnabled(false);
			JSONObject post = new JSONObject();

			try {
				post.put("client_id", API.ANDROID_CLIENT_ID);
				post.put("username", etUsername.getText().toString());
			} catch (JSONException e) {}

			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// Re-enabled before parsing, so the screen is usable again if the response
					// turns out to be malformed.
					setEditTextEnabled(true);
					JSONObject meta;
					try {
						meta = response.getJSONObject(API.RESPONSE.META);
						// SUCCESS returns the CONFIRM text as the result message; any other code
						// returns the ERROR_MESSAGE text. In both cases the screen finishes.
						if(meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {

							Intent intent = new Intent();
							intent.putExtra("message", meta.getString(API.RESPONSE.CONFIRM));
							
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Intent intent = new Intent();
							intent.putExtra("message", meta.getString(API.RESPONSE.ERROR_MESSAGE));
							
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					} catch (JSONException e) {}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Unlike a server-reported failure, a transport error keeps the user here and
					// shows the Volley error text in an alert.
					app.showAlertDialog(mContext, ForgotPasswordAct.this, 1, "Failed!", app.getVolleyError(error), getString(R.string.try_again));
					setEditTextEnabled(true);
				}
			};
			
			JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, 
					app.getBaseUrl() + API.USER_FORGOT_PASSWORD_POST, 
					post, 
					successListener,
					errorListener);
			
			app.getRequestQueue().add(jsonObjRequest);
		} else {
			completed = false;
			// The prompt is written into the field as its text, not as a hint, and tinted with the
			// base colour.
			etUsername.setText("Required e-mail !");
			etUsername.setTextColor(getResources().getColor(R.color.base_color));
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.reportScreen("Login.ForgotPassword");
	}

	@Override
	public void onAlertDialogAction(int which) {
	}
	
	@Override
	public void onClick(View v) {
	}
}
