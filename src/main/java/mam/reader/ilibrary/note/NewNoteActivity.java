/*
 * Screen for writing a new note or editing an existing one. The mode depends on whether the
 * launching intent carries a Note parcel under the key note. initView fills the fields from that
 * note when present. The done handler then sends either an add or an edit POST with the stored
 * access token. When the response meta holds the success code, the activity sets RESULT_OK and
 * finishes so the caller can refresh; any other code shows the server's error message and keeps
 * the screen open. btnDone is disabled while a request runs and is re-enabled by both listeners.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.model.Note;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoEditText;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNoteActivity extends FragmentActivity {
	private AksaramayaApp app;
	private Activity mContext;
	private MocoTextView tvTitle;
	private MocoEditText etTitle;
	private MocoEditText etContent;
	private MocoTextView tvCharCount;
	private MocoButton btnDone;
	/**
	 * Null in create mode; when non-null it changes the header, prefills the fields and routes
	 * done to the edit request.
	 */
	Note note;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_note);
		app = (AksaramayaApp) getApplication();
		mContext = this;
		// getParcelableExtra returns null when the extra is missing, which selects the add flow.
		note = getIntent().getParcelableExtra("note");
		initView();


	}

	/**
	 * The counter watcher is attached before the note text is set, so etTitle.setText below
	 * already updates the counter. The explicit count gives the same value, for example 100 - 12 =
	 * 88 for a 12-character title.
	 */
	void initView() {
		tvTitle = findViewById(R.id.new_note_tvTitle);
		etTitle = findViewById(R.id.new_note_etTitle);
		tvCharCount = findViewById(R.id.new_note_tvTitleCharCount);
		etContent = findViewById(R.id.new_note_etContent);



		etTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvCharCount.setText(String.valueOf(100 - s.length()));
			}
		});

		if (note != null) {
			// Editing an existing note swaps the header text for the new_content string resource.
			tvTitle.setText(getResources().getString(R.string.new_content));
			etTitle.setText(note.getTitle());
			etContent.setText(note.getContent());
			tvCharCount.setText(String.valueOf(100 - note.getTitle().length()));
		}
		btnDone = findViewById(R.id.new_note_btnDone);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Routes on note alone: null posts a new note, and otherwise the edit carries that note's id.
	 */
	public void done(View v) {
		if (note == null) {
			addNote();
		} else {
			updateNote();
		}

	}

	public void addNote() {
		final String title = etTitle.getText().toString();
		final String content = etContent.getText().toString();
		// An empty title or empty content makes this a silent no-op, with no message and no
		// request.
		if (title.length() > 0 && content.length() > 0) {
			btnDone.setEnabled(false);
			SharedPreferences sp = app.getSharedPreferences();
			String url = app.getBaseUrl() + API.NOTE_ADD_POST;

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("access_token", sp.getString("access_token", ""));
				jsonObject.put("title", title);
				jsonObject.put("note", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Re-enabled before parsing, so even a malformed response lets the user press
					// done again.
					btnDone.setEnabled(true);
					try {
						// The activity closes only when meta's code equals SUCCESS, as in
						// updateNote.
						JSONObject m = response.getJSONObject(API.RESPONSE.META);
						if (m.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
							setResult(RESULT_OK);
							finish();
						} else {
							app.shortToast(m.getString(API.RESPONSE.ERROR_MESSAGE));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					btnDone.setEnabled(true);
					app.longToast(app.getVolleyError(error));

				}
			};
			JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, successListener, errorListener);
			app.getRequestQueue().add(dataRequest);
		}
	}

	void updateNote() {
		// The progress dialog is shown only after validation, so with an empty title or content
		// no dialog appears and no request is made.
		final ProgressFragment progress = ProgressFragment.newInstance("Updating note");

		final String title = etTitle.getText().toString();
		final String content = etContent.getText().toString();
		if (title.length() > 0 && content.length() > 0) {
			// The button stays disabled and the dialog stays shown until one of the two listeners
			// runs; each listener undoes both.
			btnDone.setEnabled(false);
			progress.show(getSupportFragmentManager(), "update-note");
			SharedPreferences sp = app.getSharedPreferences();
			String url = app.getBaseUrl() + API.NOTE_EDIT_POST;

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("access_token", sp.getString("access_token", ""));
				// note is non-null here because done only calls updateNote when note is set.
				jsonObject.put("note_id", note.getId());
				jsonObject.put("title", title);
				jsonObject.put("note", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					progress.dismiss();
					btnDone.setEnabled(true);
					try {
						JSONObject m = response.getJSONObject("meta");
						if (m.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
							// On success the confirm message is toasted before finishing, whereas
							// addNote finishes without a toast.
							app.shortToast(m.getString(API.RESPONSE.CONFIRM));
							setResult(RESULT_OK);
							finish();
						} else {
							app.shortToast(m.getString(API.RESPONSE.ERROR_MESSAGE));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					btnDone.setEnabled(true);
					progress.dismiss();
					// Failures show a dialog rather than the toast addNote uses. The screen stays
					// open with the edited text, so done can be pressed again.
					app.showDialog(mContext, "Problem updating note", app.getVolleyError(error));

				}
			};
			JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, successListener, errorListener);
			app.getRequestQueue().add(dataRequest);
		}
	}

}
