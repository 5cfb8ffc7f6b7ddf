/*
 * Runs the splash screen: it probes the online server, picks a base URL, optionally looks up a DLS
 * server and the latest app version, then opens the landing page or the intro screen. onCreate
 * sets the close flags and the logo, then starts isConnectionReachable. Its result and app.showDLS
 * decide whether checkDLSServer, cekUpdate or checkIsLoggedIn runs next. Those steps end in
 * refreshToken, a permission request, an alert, or a delayed jump to LandingPageActivity or
 * IntroActivity. Steps share state only through the AksaramayaApp instance: base URL,
 * reachability, dls and shared preferences.
 */
package mam.reader.ilibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;
import mam.reader.ilibrary.model.olcm.DLS;
import mam.reader.ilibrary.util.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AlertDialogFragment listener so that the alert shown by app.showAlertDialog
 * reports its button back through onAlertDialogAction.
 */
public class SplashActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener{
	/**
	 * Kept so that Intents and dialogs built inside TimerTask and listener callbacks get the
	 * activity, since plain "this" there is the anonymous object.
	 */
	Context mContext;
	AksaramayaApp app;
	/**
	 * Display name of the default locale in that locale's own language, for example "English" on
	 * an English device; it only chooses the splash logo.
	 */
	String language;

	ImageView icon;
	ImageView text;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		app = (AksaramayaApp) getApplication();
		app.log(this, "onCreate SPLASH");
		
		mContext = this;
		language = Locale.getDefault().getDisplayLanguage();

		icon = (ImageView) findViewById(R.id.splash_image_icon);
		text = (ImageView) findViewById(R.id.splash_image_text);
		// The close-dialog flag simply mirrors offline mode, while the top bar flag below is
		// always cleared.
		if(app.isOffline())
			app.setCloseDialog(true);
		else
			app.setCloseDialog(false);
		
		app.setCloseTopBar(false);

		if(language.equalsIgnoreCase("English")){
			icon.setImageResource(R.drawable.logo_splash_en);
		}
		else
			icon.setImageResource(R.drawable.logo_splash);

		// Starts the asynchronous chain; onCreate returns before any navigation happens.
		isConnectionReachable();
	}

	/**
	 * Only success versus error matters here, and the response body is ignored. Both branches pick
	 * the base URL the same way from showDLS. The difference is that success runs the version
	 * check, while error skips it and goes straight to the login check.
	 */
	void isConnectionReachable(){
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, API.DOMAIN_ONLINE+API.BOOKS_ALL+"?client_id="+API.ANDROID_CLIENT_ID, null, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				app.setIsConnReachable(true);
				if(app.showDLS){
					app.setBaseUrl(API.DOMAIN_OFFLINE);
					checkDLSServer();					
				}
				else{
					app.setBaseUrl(API.DOMAIN_ONLINE);
					cekUpdate();
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				app.setIsConnReachable(false);
				if(app.showDLS){
					app.setBaseUrl(API.DOMAIN_OFFLINE);
					checkDLSServer();					
				}
				else{
					app.setBaseUrl(API.DOMAIN_ONLINE);
					checkIsLoggedIn();									
				}
			}
		});

		// A 20000 ms timeout, four times the 5000 ms used by the later requests, so a slow server
		// is not taken for an unreachable one.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		app.getRequestQueue().add(request);
	}

	/**
	 * A logged-in user must refresh the token before reaching the landing page; anyone else goes
	 * to the intro.
	 */
	void checkIsLoggedIn(){
		if(app.isLoggedIn()){
			refreshToken();
		}
		else{
			showIntroBeforeLogin();
		}
	}

	/**
	 * java.util.Timer runs the task on its own thread after 1000 ms, which keeps the splash
	 * visible for about a second before this activity finishes.
	 */
	void showIntroAfterLogin() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, LandingPageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}, 1000);

	}

	void showIntroBeforeLogin() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, IntroActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}

	/**
	 * Posts the stored access token to the current base URL. A missing token is sent as an empty
	 * string.
	 */
	void refreshToken() {
		JSONObject post_data = new JSONObject();
		try {

			post_data.put("access_token", app.getSharedPreferences().getString("access_token", ""));

		} catch (JSONException e) {
			// Returns before any request is queued, so nothing navigates away from the splash.
			return;
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// only the meta part is logged, the data part carries the new token
				app.log(this, String.valueOf(response.optJSONObject("meta")));
				try {
					// Only the meta code decides the outcome; the new token sits in "data" and is
					// handed whole to saveAccessToken.
					if(response.getJSONObject("meta").getInt("code") == API.RESPONSE.SUCCESS){
						JSONObject data;

						data = response.getJSONObject("data");
						app.saveAccessToken(data);
						showIntroAfterLogin();						
					}

					else{
						// Any non-success meta code wipes every stored preference but the base
						// URL, so the user is treated as logged out.
						String baseUrl = app.getBaseUrl();
						app.getSharedPreferences().edit().clear().commit();
						app.setBaseUrl(baseUrl);
						showIntroBeforeLogin();
					}

				} catch (JSONException e) {
				}

			}
		};

		// A failed refresh does not log the user out. Without DLS, navigation depends only on
		// isLoggedIn, so a logged-in user still reaches the landing page with the old token.
		Response.ErrorListener errorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				app.setIsConnReachable(false);
				app.dls = null;
				if(app.showDLS){
					app.setBaseUrl(API.DOMAIN_OFFLINE);
					checkDLSServer();					
				}
				else{
					app.setBaseUrl(API.DOMAIN_ONLINE);
					if(app.isLoggedIn())
						showIntroAfterLogin();
					else showIntroBeforeLogin();
				}
			}
		};

		// The base URL may be the offline domain if an earlier step switched to it.
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl()+API.USER_REFRESH_TOKEN_POST, post_data, successListener, errorListener);
		app.log(this,  request.getUrl());
		app.getRequestQueue().add(request);

	}

	void cekUpdate(){
		JsonObjectRequest postRequest;
		Response.Listener<JSONObject> postSuccessListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject data) {
				ResponseParser responseParserLatestVersion = new ResponseParser(SplashActivity.this, data);

				try {
					// A code other than 200 skips the update prompt and goes to the login check.
					if(responseParserLatestVersion.getMeta().getInt("code") == API.RESPONSE.SUCCESS){
						// "data" is a bare integer here. For example, APP_VERSION 5 with latest 6
						// shows the prompt, while 6 against 6 goes on to the login path.
						int latestVersion = data.getInt("data");

						if(app.APP_VERSION < latestVersion){
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
							alertDialog.setMessage(getResources().getString(R.string.new_version)+" "+getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.update_version));
							alertDialog.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// Opens the store page for this package; the activity is not
									// finished, so the splash stays behind it.
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
									startActivity(intent);

								}
							});


							// Ignoring the update follows exactly the same path as an up-to-date
							// app.
							alertDialog.setNegativeButton(getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(app.isLoggedIn()){
										// If any one of the five permissions is missing, all five
										// are requested together with request code 1, and
										// refreshToken is not called here.
										if(!app.isPermissionGranted(Manifest.permission.CAMERA) || !app.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
												|| !app.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) 
												|| !app.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !app.isPermissionGranted(Manifest.permission.WRITE_SETTINGS)){
											ActivityCompat.requestPermissions(SplashActivity.this,
													new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS}, 1);
										}else refreshToken();
									}
									else showIntroBeforeLogin();
								}
							});

							alertDialog.show();

						}
						else{
							if(app.isLoggedIn()){ 
								if(!app.isPermissionGranted(Manifest.permission.CAMERA) || !app.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
										|| !app.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) 
										|| !app.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !app.isPermissionGranted(Manifest.permission.WRITE_SETTINGS)){
									ActivityCompat.requestPermissions(SplashActivity.this,
											new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS}, 1);
								}
								else refreshToken();

							}
							else showIntroBeforeLogin();
						}
					}
					else checkIsLoggedIn();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};	

		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// Clearing dls before checkDLSServer means a failed DLS lookup leaves no stale
				// server behind.
				app.dls = null;
				app.setIsConnReachable(false);
				if(app.showDLS){
					app.setBaseUrl(API.DOMAIN_OFFLINE);
					checkDLSServer();					
				}
				else{
					app.setBaseUrl(API.DOMAIN_ONLINE);
					checkIsLoggedIn();				
				}
			}
		};

		// This constructor with a null body issues a GET. The URL is absolute rather than built on
		// the base URL, so it ignores the online/offline choice.
		postRequest = new JsonObjectRequest(
				API.CLIENTS_LATEST_VERSION, null, postSuccessListener, errorListener);

		// A 5000 ms timeout, so a slow version check falls back to the error path quickly.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		app.getRequestQueue().add(postRequest);
	}

	void checkDLSServer(){
		// Looks up the DLS server. A missing meta or data field throws JSONException before
		// app.dls is set, and then no navigation follows.
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, API.CEK_DLS, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					int code = response.getJSONObject("meta").getInt("code");
					String confirm = response.getJSONObject("meta").getString("confirm");

					int id = response.getJSONObject("data").getInt("id");
					String name = response.getJSONObject("data").getString("name");
					String link = response.getJSONObject("data").getString("link");
					app.dls = new DLS(id, name, link);
					
					if(app.isConnReachable()){
						// The "last_login_offline" preference defaults to false. When it is set,
						// the offline domain and the version check are used even though the online
						// server answered.
						if(app.getSharedPreferences().getBoolean("last_login_offline", false)){
							app.setBaseUrl(API.DOMAIN_OFFLINE);
							cekUpdate();
						}else{
							app.setBaseUrl(API.DOMAIN_ONLINE);
							checkIsLoggedIn();
						}
					}else{
						// When the server is unreachable, the base URL set by the caller (the
						// offline domain) stays in place for the login check.
						checkIsLoggedIn();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// With no DLS found, everything falls back to the online domain.
				app.dls = null;
				app.setBaseUrl(API.DOMAIN_ONLINE);
				if(app.isConnReachable()){
					cekUpdate();
				}else{
					// With neither a connection nor a DLS server, a logged-in user still goes on.
					// A logged-out user gets an alert with execution id 123, which
					// onAlertDialogAction handles.
					if(app.showDLS){
						if(app.isLoggedIn())
							showIntroAfterLogin();
						else app.showAlertDialog(SplashActivity.this, SplashActivity.this, 123, getString(R.string.error_occured), getString(R.string.no_conn_no_dls), getString(R.string.ok));
					}else{
						checkIsLoggedIn();
					}
				}
			}
		});

		request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);		
	}


	@Override
	public void onAlertDialogAction(int executionId) {
		// Only id 123 is handled: it finishes the activity and ends the process; any other id is
		// ignored.
		switch(executionId){
		case 123:
			this.finish();
			System.exit(0);
		}		
	}

}
