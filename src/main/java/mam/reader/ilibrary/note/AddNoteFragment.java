/*
 * Lets the user type a note title and body inside a parent fragment, then posts them to the
 * note-add endpoint with the stored access token. The parent fragment receives the outcome through
 * AddNoteListener. It hears onSave after the response carries a meta object and a data string, and
 * onCancel when save is pressed with both fields empty. A watcher on the title keeps a
 * remaining-character counter based on 100. clear resets both fields and that counter together.
 */
package mam.reader.ilibrary.note;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteFragment extends Fragment implements View.OnClickListener {
	private EditText etTitle;
	private EditText etContent;
	private MocoTextView tvCharCount;
	private MocoButton btnSaveNote;
	private View layout;
	private Activity ownerActivity;
	private AksaramayaApp app;
	private AddNoteListener addNoteListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ownerActivity = activity;
		app = (AksaramayaApp) activity.getApplication();
		// This fragment must be nested under a parent fragment that implements AddNoteListener,
		// because addNote reports both save and cancel through this reference.
		addNoteListener = (AddNoteListener) getParentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with a null parent, so layout parameters on the XML root are not resolved
		// against the container.
		layout = inflater.inflate(R.layout.add_note_frag, null);
		etTitle = layout.findViewById(R.id.add_note_frag_etTitle);
		tvCharCount = layout.findViewById(R.id.add_note_frag_tvCharCount);
		etContent = layout.findViewById(R.id.add_note_frag_etText);
		btnSaveNote = layout.findViewById(R.id.add_note_frag_btnSave);
		btnSaveNote.setOnClickListener(this);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		etTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 100 characters remain. This watcher does not clamp the value,
				// so 105 typed characters would show -5.
				tvCharCount.setText(String.valueOf(100 - s.length()));
			}
		});

	}


	/**
	 * Posts only when both fields are non-empty. When both are empty it calls onCancel. When just
	 * one is empty it does nothing and leaves the form as typed.
	 */
	public void addNote() {
		final String title = etTitle.getText().toString();
		final String content = etContent.getText().toString();

		if (title.length() > 0 && content.length() > 0) {
			final ProgressFragment progress = ProgressFragment.newInstance("Adding note");
			// The dialog is attached to the child fragment manager, and both response listeners
			// dismiss it.
			progress.show(getChildFragmentManager(), "add-note");
			SharedPreferences sp = app.getSharedPreferences();
			String url = app.getBaseUrl() + API.NOTE_ADD_POST;

			JSONObject jsonObject = new JSONObject();
			try {
				// A missing stored token is sent as an empty string rather than being left out of
				// the body.
				jsonObject.put("access_token", sp.getString("access_token", ""));
				jsonObject.put("title", title);
				jsonObject.put("note", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					progress.dismiss();
					// The form is cleared only after the response body has been checked.
					try {
						// Throws when the response has no meta object, which skips the clear, the
						// toast and onSave.
						response.getJSONObject(API.RESPONSE.META);
						// The data string becomes the toast text. If it is absent, the exception
						// skips clear and onSave just as a missing meta does.
						String message = response.getString(API.RESPONSE.DATA);
						clear();
						app.shortToast(message);
						addNoteListener.onSave();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progress.dismiss();
					// Network or HTTP failures leave both fields as typed, so pressing save again
					// retries the same note.
					app.longToast(app.getVolleyError(error));

				}
			};
			JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, successListener, errorListener);
			app.getRequestQueue().add(dataRequest);
		} else if (title.length() == 0 && content.length() == 0) {
			addNoteListener.onCancel();
		}
	}

	/**
	 * Keeps the counter matching an empty title: all 100 characters remain.
	 */
	public void clear() {
		etTitle.setText("");
		etContent.setText("");
		tvCharCount.setText("100");
	}

	@Override
	public void onClick(View v) {
		// The save button is the only view given this listener in onCreateView.
		if (v.getId() == R.id.add_note_frag_btnSave) {
			addNote();
		}
	}

	/**
	 * Implemented by the parent fragment. onSave follows an accepted add, and onCancel follows a
	 * save pressed with both fields empty.
	 */
	public interface AddNoteListener {
		void onSave();

		void onCancel();
	}
}
