/*
 * Lets the user pick a book category and hands its numeric id back to the activity that started
 * it. onCreate binds an empty list adapter and starts getCategories, which fetches the category
 * listing through the app-wide Volley request queue. Each parsed entry adds its id to ids and its
 * description to the adapter, so both lists grow in step and share positions. A tap looks up the
 * id at the tapped position, sets it as the result and closes the screen.
 */
package mam.reader.ilibrary.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.FilterKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book category picker: lists the categories of the filter listing and returns the tapped one as
 * int extra "category_id".
 */
public class CategoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    AksaramayaApp app;
    ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter's rows: ids.get(n) is the category shown at row n, and
     * onItemClick relies on this to turn a position into an id.
     */
    ArrayList<Integer> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);
        app = (AksaramayaApp) getApplication();

        adapter = new ArrayAdapter<>(this, R.layout.simple_text_large, R.id.simple_text_text);
        ListView lv = (ListView) findViewById(R.id.category_activity_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        getCategories();
    }

    void getCategories() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is hidden on success and on error alike, so it never stays visible
                // after the request ends.
                findViewById(R.id.category_activity_progress).setVisibility(View.GONE);
                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        FilterKey key = FilterKey.parse(data.getJSONObject(i), FilteringActivity.ACTIVE_BOOK_CATEGORY);
                        // The id is added just before its description, so if a later entry throws,
                        // the rows already added keep ids and adapter aligned.
                        ids.add(key.getId());
                        adapter.add(key.getDesc());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.category_activity_progress).setVisibility(View.GONE);
                app.shortToast(app.getVolleyError(error));
            }
        };
        // the same listing FilteringActivity reads for its category tab
        JsonObjectRequest request = new JsonObjectRequest(System.getProperty("search.listing.url", "http://localhost:8080/listing") + "?app=YOUR_APP_ID&field="
                + FilteringActivity.LIST_CATEGORY, null, listener, errorListener);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The cast unboxes the Integer, so the extra is stored as an int and callers read it with
        // getIntExtra.
        data.putExtra("category_id", (int) ids.get(position));
        setResult(RESULT_OK, data);
        finish();
    }

    public void back(View v) {
        finish();
    }
}
