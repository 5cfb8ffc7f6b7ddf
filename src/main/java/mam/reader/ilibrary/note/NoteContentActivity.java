/*
 * Shows one note in disabled EditTexts and switches to an edit mode through a single action
 * button; the note arrives as a Note parcel under the key note. The first press enables the fields
 * and relabels the button DONE. The next press posts the edited title and content against the
 * original note's id. On a success code the screen returns to read-only with the label EDIT and
 * sets RESULT_OK. inEditMode carries the mode from one press to the next.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

import org.json.JSONException;
import org.json.JSONObject;

public class NoteContentActivity extends FragmentActivity implements View.OnClickListener {
	AksaramayaApp app;
	Note note;
	EditText tvTitle;
	EditText tvContent;
	MocoButton btnAction;
	boolean inEditMode = false;
	Activity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		app = (AksaramayaApp) getApplication();
		if (getIntent() == null) {
			app.goHome(mContext);
		}

		setContentView(R.layout.note_act);
		Intent intent = getIntent();
		note = intent.getExtras().getParcelable("note");

		tvTitle = findViewById(R.id.note_act_tvTitile);
		tvContent = findViewById(R.id.note_act_tvContent);
		// The title is displayed upper-cased, so saving without retyping sends the upper-cased
		// text; a stored title Shopping goes back as SHOPPING.
		tvTitle.setText(note.getTitle().toUpperCase());
		tvContent.setText(note.getContent());
		btnAction = findViewById(R.id.note_act_btnAction);
		btnAction.setOnClickListener(this);
		// Disabled fields take no input, and setting the text color explicitly keeps the read-only
		// text black.
		tvTitle.setEnabled(false);
		tvContent.setEnabled(false);
		tvTitle.setTextColor(Color.BLACK);
		tvContent.setTextColor(Color.BLACK);

	}

	public void back(View v) {
		finish();
	}

	@Override public void onClick(View v) {
		if (inEditMode) {
			// This local shadows the field. The new Note holds only the edited title and content,
			// while the id still comes from the note received in the intent.
			Note note = new Note();
			note.setTitle(tvTitle.getText().toString());
			note.setContent(tvContent.getText().toString());
			updateNote(this.note.getId(), note);
		} else {
			inEditMode = true;
			tvTitle.setEnabled(true);
			tvContent.setEnabled(true);
			btnAction.setText("DONE");
		}
	}

	/**
	 * Unlike NewNoteActivity, there is no empty-field check here, so a blank title or blank
	 * content is posted as is.
	 */
	void updateNote(long noteId, Note note) {
		final ProgressFragment progress = ProgressFragment.newInstance("Updating note");
		progress.show(getSupportFragmentManager(), "update-note");

		String url = app.getBaseUrl() + API.NOTE_EDIT_POST;

		JSONObject jsonObject = new JSONObject();
		try {
			// A missing stored token is sent as an empty string.
			jsonObject.put("access_token", app.getSharedPreferences().getString("access_token", ""));
			jsonObject.put("note_id", noteId);
			jsonObject.put("title", note.getTitle());
			jsonObject.put("note", note.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				progress.dismiss();
				try {
					JSONObject m = response.getJSONObject("meta");
					if (m.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
						// Render the changes
						tvTitle.setEnabled(false);
						tvContent.setEnabled(false);
						app.shortToast(m.getString(API.RESPONSE.CONFIRM));
						inEditMode = false;
						btnAction.setText("EDIT");
						// Only the result is set: the activity stays open for more viewing or
						// editing, and this.note keeps its old text while the next save still
						// targets the same id.
						setResult(RESULT_OK);
					} else {
						// On a failure code the fields stay enabled and inEditMode stays true, so
						// the next press retries the save with the current text.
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
				progress.dismiss();
				app.showDialog(mContext, "Problem updating note", app.getVolleyError(error));

			}
		};
		JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, successListener, errorListener);
		app.getRequestQueue().add(dataRequest);

	}
}
