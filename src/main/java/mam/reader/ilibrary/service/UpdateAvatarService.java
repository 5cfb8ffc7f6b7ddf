/*
 * Posts an avatar image to the server on a background thread and reports the outcome by broadcast.
 * onStartCommand reads the base64 text from the intent. A new thread writes it as the request
 * body, reads the whole reply and sets succeed only when the reply's meta code equals SUCCESS. The
 * broadcast and stopSelf(startId) run after the try block, so listeners hear back even when the
 * upload throws.
 */
package mam.reader.ilibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;

import org.json.JSONObject;

/**
 * Uploads the PNG in the "base64String" extra as the user's avatar (USER_UPLOAD_AVATAR_POST, body
 * "data:image/png;base64,..." sent as "canvas/upload") and broadcasts package + ".update_avatar"
 * with the boolean extra "succeed".
 */
public class UpdateAvatarService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AksaramayaApp app = (AksaramayaApp) getApplication();
        final String base64String = intent.getStringExtra("base64String");
        // Opening a connection on the main thread is refused by Android, so the whole exchange
        // runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeed = false;
                try {
                    URL url = new URL(app.getBaseUrl() + API.USER_UPLOAD_AVATAR_POST + "?access_token=" + app.getToken());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.addRequestProperty("Content-type", "canvas/upload");
                    // Asking for an output stream makes HttpURLConnection send a body, which turns
                    // the request into a POST.
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(("data:image/png;base64," + base64String).getBytes("UTF-8"));
                    os.close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) buffer.append(line);
                    reader.close();
                    // getJSONObject and getInt throw when meta or its code is absent, and the
                    // catch then leaves succeed false.
                    JSONObject meta = new JSONObject(buffer.toString()).getJSONObject(API.RESPONSE.META);
                    succeed = meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent result = new Intent(getPackageName() + ".update_avatar");
                result.putExtra("succeed", succeed);
                sendBroadcast(result);
                // Stopping by startId keeps the service alive if a later upload has started since.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
