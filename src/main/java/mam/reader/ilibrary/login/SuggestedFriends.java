/*
 * Shows a list of suggested users to befriend, filled by one request made in onCreate.
 * getSuggestedFriends sends a GET request with the access token and app.PER_PAGE as its limit. On
 * a SUCCESS meta code, each entry of data.users is parsed into a User and copied into an MObject
 * row added to the adapter behind the ListView. A failed request, another code or a parse error
 * leaves the list empty.
 */
package mam.reader.ilibrary.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedFriends extends AppCompatActivity {
    AksaramayaApp app;
    MObjectAdapter mAdapter;
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggested_friends);

        app = (AksaramayaApp)getApplication();

        MocoTextView tvCaption = (MocoTextView)findViewById(R.id.suggested_friends_tvCaption);
        // The caption is the help text and the app name joined by a single space.
        tvCaption.setText(getResources().getString(R.string.with_friend_you_will_get_help)+" "+getResources().getString(R.string.app_name));

        lv = (ListView)findViewById(R.id.suggested_friends_list);

        // The adapter is attached before the request starts, so rows added in the callback show up
        // without a separate refresh call.
        mAdapter = new MObjectAdapter(this, R.layout.mobject_adapter);
        lv.setAdapter(mAdapter);

        getSuggestedFriends();
    }

    public void back(View v) {
        finish();
    }

    void getSuggestedFriends() {
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(this, response.toString());
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        JSONArray users = response.getJSONObject("data").getJSONArray("users");
                        // Rows are added one at a time in server order. A malformed entry throws
                        // JSONException, which stops the loop and keeps only the rows added before
                        // it.
                        for(int index = 0; index < users.length(); index++) {
                            User u = User.parse(users.getJSONObject(index));
                            MObject mObject = new MObject();
                            // Every row starts as not added. Its key is the user id and its type
                            // is "User", which distinguishes it from other MObject kinds.
                            mObject.setAdded(false);
                            mObject.setImage(u.getAvatar());
                            mObject.setName(u.getName());
                            mObject.setDescription(u.getBadgeName());
                            mObject.setType("User");
                            mObject.setKey(u.getId());
                            mAdapter.add(mObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Network errors are ignored and the list stays empty.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // With a null body this constructor sends a GET request; the page size comes from
        // app.PER_PAGE.
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl()+ API.USER_SUGGESTED_FRIENDS+"?access_token="+app.getToken()+"&limit="+app.PER_PAGE, null, listener, errorListener);

        app.getRequestQueue().add(request);

        app.log(this, request.getUrl());
    }
}
