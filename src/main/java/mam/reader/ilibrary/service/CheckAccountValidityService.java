/*
 * Sends one profile request per start to learn whether the stored access token still works, and
 * signs the user out when the reply's meta code is UNAUTHORIZED. Each start returns
 * START_NOT_STICKY and is stopped with its own startId once the request answers or fails. An older
 * request finishing therefore does not stop the service while a newer start is still waiting.
 */
package mam.reader.ilibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;

import org.json.JSONObject;

/**
 * Checks the signed-in account's access token against the server (USER_PROFILE_GET). When the
 * server answers UNAUTHORIZED the account is no longer valid and the user is signed out.
 */
public class CheckAccountValidityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AksaramayaApp app = (AksaramayaApp) getApplication();
        // Without a login there is no token to check, so the start ends at once.
        if (!app.isLoggedIn()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject meta = response.optJSONObject(API.RESPONSE.META);
                // Any other code, a reply without a meta object, or a network error (the error
                // listener) leaves the account signed in.
                if (meta != null && meta.optInt(API.RESPONSE.CODE) == API.RESPONSE.UNAUTHORIZED)
                    app.signOut();
                stopSelf(startId);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf(startId);
            }
        };
        app.getRequestQueue().add(new JsonObjectRequest(app.getBaseUrl() + API.USER_PROFILE_GET
                + "?access_token=" + app.getToken(), null, listener, errorListener));
        return START_NOT_STICKY;
    }
}
