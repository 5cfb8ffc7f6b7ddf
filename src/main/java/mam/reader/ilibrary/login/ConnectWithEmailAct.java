/*
 * Email-and-password sign-in screen. It checks the fields locally, then posts the credentials to
 * the login endpoint through the application's Volley queue. On the response, it stores the token,
 * loads user data and jumps to the landing page. A 404 code opens HaveNoAccountDialog, and any
 * other code shows an alert. The button label doubles as a busy indicator: "Connecting ..." while
 * a request is out and "Connect" again on every failure path. A forgot-password flow runs as a
 * child activity whose result message comes back through onActivityResult.
 */
package mam.reader.ilibrary.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectWithEmailAct extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener{

	AksaramayaApp app;
	FragmentActivity mContext;

	MocoEditText etUsername, etPassword;
	MocoButton btnSignIn;

	/**
	 * Request code for ForgotPasswordAct, matched in onActivityResult.
	 */
	public static int FORGOT_PASSWORD = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_with_email);

		app = (AksaramayaApp) getApplication();
		mContext = this;

		initView();
	}

	void initView() {
		etUsername = (MocoEditText) findViewById(R.id.connect_with_email_etEmail);
		etPassword = (MocoEditText) findViewById(R.id.connect_with_email_etPassword);
		btnSignIn = (MocoButton) findViewById(R.id.connect_with_email_btnSign);
	}

	public void back(View view){
		finish();
	}

	public void goSignIn(View view) {
		signIn();
	}

	public void goForgotPassword(View view) {
		Intent intent = new Intent(this, ForgotPasswordAct.class);
		startActivityForResult(intent, FORGOT_PASSWORD);
	}

	void signIn() {
		// Only a minimal check is made: a username containing "@" and a non-empty password. For
		// example, "a@b" with "x" is sent, while "alice" is not. When the check fails, nothing is
		// sent and no feedback is shown.
		if(etUsername.getText().toString().contains("@") && etPassword.getText().toString().length() >0 ) {
			btnSignIn.setText("Connecting ...");

			JSONObject post = new JSONObject();
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// A JSONException is only printed, so the request still goes out with whatever fields
			// were put before the failure.
			try {
				post.put("username", etUsername.getText().toString());
				post.put("password", etPassword.getText().toString());
				post.put("client_id", API.ANDROID_CLIENT_ID);
				post.put("client_secret", API.ANDROID_CLIENT_SECRET);

				// Falls back to "Android" when the telephony service reports no device id, and from
				// API 23, where the id needs READ_PHONE_STATE granted at run time, which is never asked.
				String deviceID = "Android";
				if(Build.VERSION.SDK_INT < 23 && tm.getDeviceId()!= null) {
					deviceID = tm.getDeviceId();
				}
				post.put("device_id", deviceID);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
                    app.log(this, response.toString());
					ResponseParser parser = new ResponseParser(mContext, response);

					try {
						// The meta code decides the outcome: SUCCESS signs in, 404 means no
						// account exists for this email, and anything else is shown as the
						// server's error_message.
						if(parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
							// The token is saved before loadUserData runs, and the landing page
							// opens only from that call's completion callback, after user data has
							// loaded.
							app.saveAccessToken(parser.getDataObject());
							app.loadUserData(new Runnable() { public void run() { showLandingPage(); } });

						} else if(parser.getMeta().getInt("code") == 404) {
							btnSignIn.setText("Connect");
							Bundle args = new Bundle();
							args.putString("email", etUsername.getText().toString());
							args.putInt("mode", LoginActivity.SIGN_UP);

							HaveNoAccountDialog dialog = new HaveNoAccountDialog();
							dialog.setArguments(args);
							dialog.show(getSupportFragmentManager(), "no-account");
						} else {
							btnSignIn.setText("Connect");
							app.showAlertDialog(mContext, ConnectWithEmailAct.this, 0, "Problem", parser.getMeta().getString("error_message"), getResources().getString(R.string.try_again));
						}
					} catch (JSONException e) {
						// A malformed response resets the button but shows the user no message.
						btnSignIn.setText("Connect");
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network or HTTP errors only reset the label and log the error; no dialog is
					// shown.
					btnSignIn.setText("Connect");
					app.log(this, error.toString());
				}

			};

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, 
					app.getBaseUrl() + API.USER_LOGIN_BY_EMAIL_POST , post, 
					successListener,
					errorListener) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					Map<String, String> params = new HashMap<String, String>();
					params.put("dataType", "json");

					return params;
				};
			};

			// The request runs asynchronously, so both listeners fire later on the main thread,
			// after signIn has returned.
			app.getRequestQueue().add(jsObjRequest);
			app.log(this, jsObjRequest.getUrl());
			app.log(this, post.toString());
		}

	}
	void showLandingPage() {
		Intent intent = new Intent(mContext, LandingPageActivity.class);
		// CLEAR_TASK together with NEW_TASK removes this screen and the rest of the login stack,
		// so Back from the landing page cannot return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FORGOT_PASSWORD) {
			if(resultCode == RESULT_OK) {
				if(data!= null) {
					app.showSucceedDialog(mContext, getResources().getString(R.string.succes), data.getStringExtra("message"));
				}
			} else if(resultCode == RESULT_CANCELED) {
				if(data!= null) {
					app.showAlertDialog(mContext, this, 1, getResources().getString(R.string.failed), data.getStringExtra("message"), getResources().getString(R.string.try_again));
				}
			}
		}
	}

	/**
	 * Alerts raised here need no follow-up action, so the callback is empty.
	 */
	@Override
    public void onAlertDialogAction(int which) {

    }
}
