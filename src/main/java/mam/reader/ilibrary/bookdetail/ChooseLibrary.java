/*
 * Lists the libraries passed in by the caller and returns the one the user picks, as an activity
 * result. When the adapter calls onNext, detailEpustaka fetches that library's details with a
 * Volley request while a progress dialog is shown. A successful response ends the activity with
 * RESULT_OK, the library id and the parsed ELibrary. The back button ends it with RESULT_CANCELED.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.ChooseEPustakaAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.model.elibrary.ELibrary;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLibrary extends AppCompatActivity implements ChooseEPustakaAdapter.ChooseEPustakaAdapterListener {
	ListView lvLibrary;
	ArrayList<ELibrary> elibraries;

	AksaramayaApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_library);
		app = (AksaramayaApp) getApplication();
		
		Bundle data = getIntent().getExtras();
		// Precondition: the extras must hold a parcelable list under "elibraries"; if the list is
		// missing, the loop below fails.
		elibraries = data.getParcelableArrayList("elibraries");
		
		lvLibrary = (ListView) findViewById(R.id.choose_library_lvLibraries);
		ArrayAdapter<ELibrary> adapter = new ChooseEPustakaAdapter(this, R.layout.choose_library_adapter);
		// Entries without a Library are skipped, because onNext and detailEpustaka call
		// getLibrary() on the chosen entry.
		for (ELibrary lib : elibraries) {
			if (lib.getLibrary() != null) {
				adapter.add(lib);
			}
		}
		
		lvLibrary.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.reportScreen("Book.LibraryList");
	}

	public void back(View v) {
		// RESULT_CANCELED, with no extras, tells the caller that no library was chosen.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onNext(final ELibrary lib) {
		lib.getLibrary().getId();
		detailEpustaka(lib);
	}
	
	void detailEpustaka(final ELibrary lib) {
		// The progress dialog is shown with the tag "epustaka", and whichever listener runs
		// dismisses it.
		final ProgressFragment prog = ProgressFragment.newInstance(getResources().getString(R.string.load_detail_epustaka));
		prog.show(getSupportFragmentManager(), "epustaka");
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// isAdded skips a dialog that is already gone. dismissAllowingStateLoss allows the
				// dismissal even after the activity has saved its state.
				if (prog.isAdded()) prog.dismissAllowingStateLoss();
				app.log(this, response.toString());
				try {
					// Only a meta code equal to API.RESPONSE.SUCCESS finishes the activity. Any
					// other code, a parse error or a network error just closes the dialog and
					// leaves the list open for another choice.
					if (response.getJSONObject("meta").getInt("code") == API.RESPONSE.SUCCESS) {
						final ELibrary elibrary = ELibrary.Parse(response.getJSONObject("data"));
						Intent data = new Intent();
						// The caller gets the chosen id under "library_id" and the freshly parsed
						// ELibrary under "elibrary", not the list entry.
						data.putExtra("library_id", lib.getLibrary().getId());
						data.putExtra("elibrary", elibrary);
						app.log(this, "pilihan "+ elibrary.getLibrary().getName());
						app.log(this, "config "+ (elibrary.getConfig() == null ? "NULL" : "NOT NULL"));
						setResult(RESULT_OK, data);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener eListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (prog.isAdded()) prog.dismissAllowingStateLoss();
			}
		};
		
		// The access token is read from shared preferences and is an empty string when none is
		// stored.
		String url = app.getBaseUrl() + API.LIBRARIES_DETAIL
				+ "?access_token="
				+ app.getSharedPreferences().getString("access_token", "")
				+ "&client_id="
				+ API.ANDROID_CLIENT_ID
				+ "&library_id="
				+ lib.getLibrary().getId();

		JsonObjectRequest req = new JsonObjectRequest(url, null, listener, eListener);
		// log without the access token
		app.log(this, app.getBaseUrl() + API.LIBRARIES_DETAIL + "?library_id=" + lib.getLibrary().getId());
		app.getRequestQueue().add(req);
	}
	
}
