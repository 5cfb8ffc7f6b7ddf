/*
 * Runs the sign-in screen: email and password sign-in through ConnectWithEmailDialog, Facebook
 * sign-in, links to sign-up and forgot-password, and handling for no connection. The Facebook path
 * runs as a chain: LoginManager login, a Graph "me" request for id, name and email,
 * checkHasMocoAccount, then syncAccount, then signIn with the Facebook id; when no account exists,
 * HaveNoAccountDialog opens instead. Each server call is a Volley JsonObjectRequest added to the
 * app's shared request queue, and each response is judged by the code inside its meta object. A
 * successful signIn saves the access token, loads user data and opens LandingPageActivity as a new
 * task.
 */
package mam.reader.ilibrary.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.fragment.UnverificationDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.landingpage.NoConnectionDialog;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogs opened here report back through these listener interfaces, so each dialog flow continues
 * in one of the override methods below.
 */
public class LoginActivity extends AppCompatActivity 
	implements 
	ForgotPasswordDialog.ForgotPasswordDialogListener,
	AlertDialogFragment.AlertDialogFragmentListener,
	ConnectWithEmailDialog.ConnectEmailDialogListener,
	NoConnectionDialog.NoConnectionDialogListener,
	ErrorDialog.SignInErrorDialogListener,
	UnverificationDialogFragment.UnverificationDialogFragmentListener{
	
	/**
	 * Mode and request codes. SIGN_UP and SIGN_UP_WITH_FACEBOOK travel as the "mode" extra or
	 * argument, FORGOT_PASSWORD is the request code matched in onActivityResult, and SIGN_IN and
	 * SIGN_IN_WITH_FACEBOOK choose the body field and URL in signIn.
	 */
	public static int SIGN_IN = 1, SIGN_UP = 2, FORGOT_PASSWORD = 3, 
		SIGN_IN_WITH_FACEBOOK = 4, SIGN_UP_WITH_FACEBOOK = 5,  
		SIGN_UP_WITH_TWITTER = 7;
	
	/**
	 * Application object that supplies the base URL, the request queue, logging, toasts and
	 * access-token storage for every call here.
	 */
	AksaramayaApp app; 
	FragmentActivity mContext;
	
	ImageView ivLogo;
	MocoButton btnConnectFB;
	
	/**
	 * Created only when the Facebook button is used, so it stays null until then and
	 * onActivityResult checks for that.
	 */
	CallbackManager callbackManager;
	
	/**
	 * Read by setEnable to decide whether the Facebook button should show the waiting text.
	 */
	boolean flagLoginFacebook;
	
	/**
	 * Email from the last email sign-in that failed with a code other than 2; onAlertDialogAction
	 * prefills it into the retry dialog.
	 */
	String failedLoginEmail;
	
	View connectFB;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		app = (AksaramayaApp) getApplication();
		mContext = this;
		
		initViews();
	}
	
	/**
	 * Also called again from checkConnection while still offline, which re-runs the reachability
	 * test and can show the no-connection dialog again.
	 */
	void initViews() {
		ivLogo = (ImageView) findViewById(R.id.login_activity_new_ivLogo);
		connectFB = findViewById(R.id.login_activity_connectFB);
		btnConnectFB = (MocoButton) findViewById(R.id.login_activity_btnConnectFB);
		
		// When the app reports no reachable connection, the Facebook block is hidden and the
		// no-connection dialog offers retry or cancel.
		if (app.isConnReachable()) {
			connectFB.setVisibility(View.VISIBLE);
		} else {
			connectFB.setVisibility(View.GONE);
			noConnection();
		}
		
		if (getResources().getString(R.string.language_param).equalsIgnoreCase("en")) {
			ivLogo.setImageResource(R.drawable.ilibrary_signin);
		} else {
			ivLogo.setImageResource(R.drawable.ilibrary_signin);
		}
	}
	
	/**
	 * Only a false flag has an effect: it puts the waiting text on the Facebook button when
	 * flagLoginFacebook is set.
	 */
	void setEnable(boolean flag) {
		if (!flag) {
			if (flagLoginFacebook)
			btnConnectFB.setText(getResources().getString(R.string.please_waiting2));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.reportScreen("Login.Main");
	}
	
	public void goSignUp(View v) {
		Intent i = new Intent(this, SignUpActivity.class);
		i.putExtra("mode", SIGN_UP);
		
		startActivity(i);
	}
	
	/**
	 * The result comes back to onActivityResult under FORGOT_PASSWORD, with an optional "message"
	 * extra shown in a success or failure dialog.
	 */
	public void goForgotPassword(View v) {
		Intent intent = new Intent(this, ForgotPasswordAct.class);
		startActivityForResult(intent, FORGOT_PASSWORD);
	}
	
	/**
	 * Asks Facebook for the "email" read permission. A new CallbackManager is created on each tap
	 * and registered on the LoginManager singleton; the login result reaches it only because
	 * onActivityResult forwards to it.
	 */
	public void goSignInFacebook(View v) {
			ArrayList<String> list = new ArrayList<String>();
			list.add("email");
			
	        LoginManager instance = LoginManager.getInstance();
	        
	        app.log(this, "LOGIN FB");
	        
	        callbackManager = CallbackManager.Factory.create();
	        
	        instance.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

				@Override
				public void onSuccess(LoginResult result) {
					app.log(this, "LOGIN FB SUCCEED");
					// The waiting text stays until a later step in the chain resets it to the
					// connect label.
					btnConnectFB.setText(getResources().getString(R.string.please_waiting2));
					
					// Get User's Info
					GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						
						@Override
						public void onCompleted(JSONObject obj, GraphResponse response) {
							
							// On a Graph error only a message is printed, so the button keeps the
							// waiting text.
							if (response.getError() != null) {
			                    	// handle error
			                    	System.out.println("ERROR");
			                    } else {
			                    
			                    	System.out.println("Success");
			                    	try {

			                         String jsonresult = String.valueOf(obj);
			                         System.out.println("JSON Result"+jsonresult);

			                         // getString throws JSONException when a field is absent, for
			                         // example if the response has no email, and the chain stops
			                         // at the catch below.
			                         String email = obj.getString("email");
			                         String facebookId = obj.getString("id");
			                         String name = obj.getString("name");
			                         
			                         checkHasMocoAccount(name, facebookId, email);
			                        }
			                        catch (JSONException e) {
			                            e.printStackTrace();
			                        }
			                    }
							
						}
					});
					
					Bundle parameter = new Bundle();
		            // Requests just id, name and email, the three values read in onCompleted.
		            parameter.putString("fields", "id,name, email");
		            request.setParameters(parameter);
		            request.executeAsync();
				}
					
				@Override
				public void onCancel() {
					app.log(this, "LOGIN FB CANCELED");
					btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
				}

				@Override
				public void onError(FacebookException error) {
					btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
					app.log(this, "LOGIN FB ERROR ");
					error.printStackTrace();
				}
			});

	        // Starts the Facebook login UI; its outcome arrives through onActivityResult and then
	        // the callback registered above.
	        instance.logInWithReadPermissions(this, list);
		}
	
	/**
	 * CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the landing page
	 * cannot return to this login screen.
	 */
	void showLandingPage() {
		Intent intent = new Intent(mContext, LandingPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(intent);
	}
	
	void signIn(final int signInType, final String username, String password_fbid) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", username);
			if (signInType == SIGN_IN)
				body.put("password", password_fbid);
			else if (signInType == SIGN_IN_WITH_FACEBOOK) {
				body.put("facebook_id", password_fbid);
				btnConnectFB.setText(getResources().getString(R.string.please_waiting2));
			}
			body.put("client_id", API.ANDROID_CLIENT_ID);
			body.put("client_secret", API.ANDROID_CLIENT_SECRET);
			body.put("language", getResources().getString(R.string.language_param));
			
			body.put("device_id", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				JSONObject meta;
				try {
					meta = response.getJSONObject(API.RESPONSE.META);
					
					app.log(this, response.toString());
					
					// Only the SUCCESS meta code counts as signed in; any other code takes the
					// failure branch below.
					if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
						app.saveAccessToken(data);
						
						// The landing page opens only from the callback, after user data has
						// loaded.
						app.loadUserData(new Runnable() { public void run() { showLandingPage(); } });
					} else {
						if (signInType == SIGN_IN_WITH_FACEBOOK)
							btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
						
						setEnable(true);
						
						// Meta code 2 opens the unverified-account dialog with the username as its
						// email; its resend action comes back to onUnverificationResentEmail.
						if (meta.getInt("code") == 2) {
							UnverificationDialogFragment frag = new UnverificationDialogFragment();
							Bundle b = new Bundle();
							b.putString("email", username);
							frag.setArguments(b);
							frag.show(getSupportFragmentManager(), "unverified");
							
						} else {
							// Any other failure code shows an alert with action 1 and stores the
							// email, so onAlertDialogAction can reopen the email dialog filled in.
							failedLoginEmail = username;
							AlertDialogFragment frag = new AlertDialogFragment();
							Bundle b = new Bundle();
							b.putInt(AlertDialogFragment.ACTION, 1);
							b.putString(AlertDialogFragment.TITLE, getResources().getString(R.string.failed));
							b.putString(AlertDialogFragment.MESSAGE, meta.getString("error_message"));
							b.putString(AlertDialogFragment.BTN_TEXT, getResources().getString(R.string.try_again));
							
							frag.setArguments(b);
							frag.setListener(LoginActivity.this);
							frag.show(getSupportFragmentManager(), "alert");
						}
						
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		};
		
		// Network or HTTP failures show a long toast made of the failed text and Volley's error
		// description.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (signInType == SIGN_IN_WITH_FACEBOOK)
					btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
				
				app.longToast(getResources().getString(R.string.failed)+", "+app.getVolleyError(error));
				setEnable(true);
			}
		};
		
		// Only SIGN_IN uses the email endpoint; every other type posts to the Facebook login
		// endpoint.
		String url = ""; 
		if (signInType == SIGN_IN)
			url = app.getBaseUrl() + API.USER_LOGIN_BY_EMAIL_POST;
		else
			url = app.getBaseUrl() + API.USER_LOGIN_BY_FACEBOOK;
		
		// With a non-null body this Volley constructor sends a POST.
		JsonObjectRequest request = new JsonObjectRequest(url, body, responseListener, errorListener);
		// The "login" tag lets these requests be cancelled as a group through the queue.
		request.setTag("login");
		
		setEnable(false);
		
		app.log(this, request.getUrl());
		app.log(this, "signIn type " + signInType);
        app.getRequestQueue().add(request);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    // Facebook results are forwarded first, whatever the request code, because the login
	    // callback depends on them.
	    super.onActivityResult(requestCode, responseCode, intent);
	    
	    	// Facebook
	    	if (callbackManager != null)
	    	 callbackManager.onActivityResult(requestCode, responseCode, intent);
	    	 
	    	// RESULT_OK shows the success dialog, RESULT_CANCELED shows a retry alert with action
	    	// 1; with no intent neither dialog is shown.
	    	if (requestCode == FORGOT_PASSWORD) {
	    		 if (responseCode == RESULT_OK) {
	 	    		if (intent != null) {
	 	    			app.showSucceedDialog(mContext, getResources().getString(R.string.succes), intent.getStringExtra("message"));
	 	    		}
	 	    	} else if (responseCode == RESULT_CANCELED) {
	 	    		if (intent != null) {
	 	    			app.showAlertDialog(mContext, LoginActivity.this, 
	 	    					1,
	 	    					getResources().getString(R.string.failed),
	 	    					intent.getStringExtra("message"),
	 	    					getResources().getString(R.string.try_again));
	 	    		}
	 	    	}
	    	
	    	}
    }
	
	/**
	 * Sends a GET with client_id and the URL-encoded email and reads data as a string. "true", in
	 * any case, leads to syncAccount; any other value opens HaveNoAccountDialog in
	 * SIGN_UP_WITH_FACEBOOK mode with name, id and email. A non-success meta code does nothing, so
	 * the button keeps the waiting text.
	 */
	void checkHasMocoAccount(final String name, final String facebookId, final String email) {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				try {
					JSONObject meta = response.getJSONObject(API.RESPONSE.META);
					if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						// getString turns a JSON boolean true into "true", so both a boolean and a
						// string value match the check below.
						String hasMocoAccount = response.getString(API.RESPONSE.DATA);
						
						if (hasMocoAccount.equalsIgnoreCase("true")) {
							app.log(this, "SYNC " + email + " / " + facebookId);
							syncAccount(email, facebookId);
						} else {
							HaveNoAccountDialog frag = new HaveNoAccountDialog();
							Bundle b = new Bundle();
							b.putString("email", email);
							b.putInt("mode", SIGN_UP_WITH_FACEBOOK);
							b.putString("name", name);
							b.putString("facebookId", facebookId);
							frag.setArguments(b);
							frag.show(getSupportFragmentManager(), "no-account");
							
							btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
						}
					}
						
					} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.shortToast(app.getVolleyError(error));
			}
		};
		
		String where = "?client_id="+API.ANDROID_CLIENT_ID +
				"&username="+Uri.encode(email);
		
		// The null body makes Volley send a GET, which is why the parameters go in the query
		// string.
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() +
				API.USER_HAS_MOCO_ACCOUNT_GET + where , null, responseListener, errorListener);
		app.getRequestQueue().add(request);
		app.log(this, request.getUrl());
	}
	
	/**
	 * Posts client_id, email and Facebook id to the synchronize endpoint. On success it saves the
	 * returned token and then calls signIn with SIGN_IN_WITH_FACEBOOK using the same email and id.
	 */
	void syncAccount(final String email, final String facebookId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("client_id", API.ANDROID_CLIENT_ID);
			obj.put("username", email);
			obj.put("facebook_id", facebookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject("meta");
					if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
						JSONObject data = response.getJSONObject("data");
						app.saveAccessToken(data);
						signIn(SIGN_IN_WITH_FACEBOOK, email, facebookId);
						
					} else {
						btnConnectFB.setText(getResources().getString(R.string.connect_facebook));
						// Here the error message is read as a JSON array and only its first entry
						// is shown.
						app.shortToast(meta.getJSONArray(API.RESPONSE.ERROR_MESSAGE).getString(0));
					}
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.shortToast(app.getVolleyError(error));
			}
		};
		
		
		
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + 
				API.USER_SYNCHRONIZE_ACCOUNT_POST, obj, responseListener, errorListener);
		
		app.log(this, request.getUrl());
		
		app.getRequestQueue().add(request);
		
	}

	@Override
	public void onAlertDialogAction(int action) {
		
		// Action 1 comes from both the failed-sign-in alert and the forgot-password failure alert;
		// failedLoginEmail holds the last failed sign-in email, or null if none has failed yet.
		if (action == 1) {
			ConnectWithEmailDialog frag = new ConnectWithEmailDialog(); 
			Bundle b = new Bundle();
			b.putString("email", failedLoginEmail);
			b.putBoolean("showPassword", true);
			frag.setArguments(b);
			frag.show(getSupportFragmentManager(), "connect-email");
		}
		
	}
	
	/**
	 * Opens an empty email dialog; its done callback leads to signIn with SIGN_IN.
	 */
	public void connectEmail(View v) {
		ConnectWithEmailDialog frag = new ConnectWithEmailDialog();
		frag.show(getSupportFragmentManager(), "connect-email");
	}

	@Override
	public void onDoneConnectEmailDialog(String email, String password) {
		signIn(SIGN_IN, email, password);
		
	}

	@Override
	public void onHaveNoAccount(String email) {
		HaveNoAccountDialog frag = new HaveNoAccountDialog();
		Bundle b = new Bundle();
		b.putString("email", email);
		b.putInt("mode", SIGN_UP);
		frag.setArguments(b);
		// The guard avoids committing a dialog while the activity is finishing.
		if (!isFinishing()) 
			frag.show(getSupportFragmentManager(), "no-account");
	}

	@Override
	public void onForgotPassword() {
		ForgotPasswordDialog frag = new ForgotPasswordDialog();
		frag.show(getSupportFragmentManager(), "forgot-password");
	}

	/**
	 * Posts client_id and the entered email or phone to the forgot-password endpoint. SUCCESS
	 * shows ForgotPasswordSucceed, any other code shows ErrorDialog with the meta error message,
	 * and a network failure shows a short toast.
	 */
	@Override
	public void onForgotPassword(String emailOrPhone) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("client_id", API.ANDROID_CLIENT_ID);
			obj.put("username", emailOrPhone);
			
		} catch (JSONException e) {
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				
				try {
					JSONObject meta = response.getJSONObject(API.RESPONSE.META);
					if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						ForgotPasswordSucceed frag = new ForgotPasswordSucceed();
						frag.show(getSupportFragmentManager(), "null");
					} else {
					
						ErrorDialog d = new ErrorDialog();
						Bundle b = new Bundle();
						b.putString("error", meta.getString(API.RESPONSE.ERROR_MESSAGE));
						d.setArguments(b);
						d.show(getSupportFragmentManager(), "forgot");
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				app.shortToast(app.getVolleyError(error));
			}
		};
		
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.USER_FORGOT_PASSWORD_POST,
				obj, responseListener, errorListener);
		
		app.log(this, request.getUrl());
		app.log(this, obj.toString());
		
		app.getRequestQueue().add(request);
		
	}
	
	public void back(View v) {
        finish();
	}

	@Override
	public void onUnverificationCancel() {
	}

	/**
	 * Posts email, client_id and client_secret with an explicit POST. On a response, the "message"
	 * from the data object read through ResponseParser is shown in a success dialog; errors are
	 * only logged.
	 */
	@Override
	public void onUnverificationResentEmail(String email) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", email);
			obj.put("client_id", API.ANDROID_CLIENT_ID);
			obj.put("client_secret", API.ANDROID_CLIENT_SECRET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				
				try {
					ResponseParser parser = new ResponseParser(LoginActivity.this, response);
					SucceedDialogFragment frag = new SucceedDialogFragment();
					Bundle b = new Bundle();
					b.putString(SucceedDialogFragment.TITLE, getResources().getString(R.string.succes));
					b.putString(SucceedDialogFragment.MESSAGE, parser.getDataObject().getString("message"));
					frag.setArguments(b);
					frag.show(getSupportFragmentManager(), "succeed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	
		Response.ErrorListener errorListener = new Response.ErrorListener() {
	
			@Override
			public void onErrorResponse(VolleyError error) {
				app.log(this, error.toString());
			}
		};
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + API.USER_RESEND_VERIFICATION, obj, responseListener, errorListener);
		app.getRequestQueue().add(request);
		
		app.log(this, request.getUrl());
		app.log(this, obj.toString());
		
	}

	/**
	 * Chosen in the no-connection dialog: opens the landing page without clearing the task and
	 * closes this screen.
	 */
	@Override
	public void onChooseCancel() {
		Intent i = new Intent(getBaseContext(), LandingPageActivity.class);
		startActivity(i);
		finish();
		
	}

	@Override
	public void onChooseTryAgain() {
		checkConnection();
		
	}
	
	/**
	 * Indexes 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Only when neither is
	 * CONNECTED does it rerun initViews; otherwise it shows the Facebook block straight away.
	 */
	private void checkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo mobileInfo = cm.getNetworkInfo(0);
		NetworkInfo wifiInfo = cm.getNetworkInfo(1);
		if((mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED) && (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED)) {
			initViews();
		} else {
		    //we are connected to a network
		    connectFB.setVisibility(View.VISIBLE);
		}
		
	}
	private void noConnection() {
		Bundle b = new Bundle();

		NoConnectionDialog d = new NoConnectionDialog();
		d.setArguments(b);
		// The bundle is empty; the dialog gets no extra settings from this screen.
		d.show(getSupportFragmentManager(), "noConnection-dialog");
		
	}
	
}
