/*
 * Lets the user set a new password after a reset request. It needs a "username" extra, reads
 * "resetToken", and posts both with the two typed passwords to the reset endpoint. A SUCCESS meta
 * code shows a toast, returns RESULT_OK and finishes; any other code toasts the server message and
 * keeps the screen open; cancel returns RESULT_CANCELED.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordAct extends Activity {

	AksaramayaApp app;
	MocoEditText etPassword, etConfirmPassword;
	MocoButton btnSave;
	
	String username, resetToken;
	
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_password);
		
		// finish() does not return, so return right after it; getExtras() is null when there
		// are no extras at all.
		if (!getIntent().hasExtra("username")) {
			finish();
			return;
		}
		
		app = (AksaramayaApp) getApplication();
		
		mContext = this;
		
		username = getIntent().getExtras().getString("username");
		// If the "resetToken" extra is absent this is null, and JSONObject.put with a null value
		// leaves request_reset_token out of the body.
		resetToken = getIntent().getExtras().getString("resetToken");
		
		initView();
	}
	
	void initView() {
		etPassword = (MocoEditText) findViewById(R.id.new_password_etPassword);
		etConfirmPassword = (MocoEditText) findViewById(R.id.new_password_etConfirmPassword);
		btnSave = (MocoButton) findViewById(R.id.new_password_btnSave);
	}
	
	public void cancel(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Both password fields are sent as typed; matching them and checking their length is left to
	 * the server's response.
	 */
	public void savePassword(View v) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("client_id", API.ANDROID_CLIENT_ID);
			obj.put("request_reset_token", resetToken);
			obj.put("username", username);
			obj.put("password", etPassword.getText().toString());
			obj.put("confirm_password", etConfirmPassword.getText().toString());
			
		} catch (JSONException e) {
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject(API.RESPONSE.META);
					if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						app.longToast(getResources().getString(R.string.success_please_login_again));
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						app.shortToast(meta.getString(API.RESPONSE.ERROR_MESSAGE));
					}
				} catch (JSONException e) {
				}
			}
		};
		
		// Network failures produce no message, so the screen just stays open.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		};
		
		// With a non-null body Volley sends this as a POST.
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.USER_RESET_PASSWORD_POST,
				obj, responseListener, errorListener);
		
		app.getRequestQueue().add(request);
	}
	
}
