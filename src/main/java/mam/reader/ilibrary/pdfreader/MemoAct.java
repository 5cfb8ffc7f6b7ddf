/*
 * Lets the user write a description for a memo tied to a book and posts it to the memo-add
 * endpoint. onCreate reads the book id, title, optional DOM string and chapter reference from the
 * launching intent and shows the title. done, bound from the layout, builds a JSON body from these
 * values plus the typed description and queues a Volley request. The screen closes only when the
 * reply passes ResponseParser.check.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoAct extends Activity {
	AksaramayaApp app;
	EditText etDescription;
	MocoTextView etTitle;
	
	long bookId;
	String title, dom, chapterHref;
	Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo);
		app = (AksaramayaApp)getApplication();
		mActivity = this;
		etTitle = (MocoTextView)findViewById(R.id.memo_etTitle);
		etDescription = (EditText)findViewById(R.id.memo_etDescription);
		
		// Defaults to 0 when the intent carries no "bookId" extra.
		bookId = getIntent().getLongExtra("bookId", 0);
		title = getIntent().getStringExtra("title");
		dom = getIntent().getStringExtra("dom");
		chapterHref = getIntent().getStringExtra("chapter");
		etTitle.setText(title);
	}
	
	public void addToNote(View v) {}
	public void syncToNote(View v) {}
	
	public void back(View v) {
		finish();
	}
	
	public void done(View v) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("access_token", app.getToken());
			obj.put("book_id", bookId);
			obj.put("title", title);
			obj.put("description", etDescription.getText().toString());
			// Optional keys are left out of the body, not sent as null, when the intent did not
			// supply them.
			if (chapterHref != null)
				obj.put("chapter", chapterHref);
			if (dom != null)
				obj.put("dom", dom);
		} catch (JSONException e) {
			// A JSON failure is only printed; the request below is still sent with whatever keys
			// were added before it.
			e.printStackTrace();
		}
		
		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject arg0) {
				ResponseParser parser = new ResponseParser(mActivity, arg0);
				if (parser.check()) {
					// When the check fails, the activity stays open with the typed text intact.
					finish();
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Network errors are only printed, and the screen stays open.
				arg0.printStackTrace();
			}
		};
		// A non-null body makes JsonObjectRequest use POST.
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.MEMO_ADD_POST, obj, response, error);
		app.getRequestQueue().add(request);
	}
	
	
}
