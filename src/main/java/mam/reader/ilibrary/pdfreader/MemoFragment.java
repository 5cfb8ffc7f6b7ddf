/*
 * Lists the memos the server holds for one book and lets the user delete them. The book id comes
 * from the "book_id" argument in onCreate. Once the view exists, getMemos sends a GET to the memo
 * index and appends each returned memo to an ArrayAdapter that starts empty. Each row's delete
 * label calls delete, which posts the memo id and, when the reply passes ResponseParser.check,
 * removes the matching memo from the adapter. All calls use the token, base URL and request queue
 * of the application object cached in onAttach.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Memo;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoFragment extends Fragment {
	View layout;
	FragmentActivity mActivity;
	ListView listView;
	MemoAdapter adapter;
	AksaramayaApp app;
	long bookId;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getActivity() is set once super.onAttach has run, so the app and activity can be cached
		// here for the network callbacks.
		this.app = (AksaramayaApp)getActivity().getApplication();
		this.mActivity = getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLong returns 0 when the arguments lack "book_id", but getArguments itself must not be
		// null.
		bookId = getArguments().getLong("book_id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.memo_fragment, null);
		listView = (ListView)layout.findViewById(R.id.memo_fragment_list);
		// Created without a backing list, so the adapter keeps its own list, which only the add
		// calls in getMemos fill.
		adapter = new MemoAdapter(getActivity(), R.layout.memo_adapter);
		listView.setAdapter(adapter);
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts only after the view exists, because the response handler writes into
		// adapter, which onCreateView creates.
		getMemos();
	}
	
	class MemoAdapter extends ArrayAdapter<Memo>{
		Holder holder;
		View.OnClickListener onClickListener;
		public MemoAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				// Rows are built only for fresh views; recycled views keep their Holder in the
				// tag.
				LayoutInflater iF = LayoutInflater.from(MemoFragment.this.getActivity());
				convertView = iF.inflate(R.layout.memo_adapter, null);
				holder.tvTitle = (MocoTextView)convertView.findViewById(R.id.memo_tvTitle);
				holder.tvDescription = (MocoTextView)convertView.findViewById(R.id.memo_tvDescription);
				holder.tvDate = (MocoTextView)convertView.findViewById(R.id.memo_tvDate);
				holder.tvDelete = (MocoTextView)convertView.findViewById(R.id.memo_tvDelete);
				convertView.setTag(holder);
			}
			
			holder = (Holder)convertView.getTag();
			// The memo is captured as final so the delete handler below targets this row's memo.
			final Memo mMemo = getItem(position);
			holder.tvTitle.setText(mMemo.getTitle());
			holder.tvDate.setText(mMemo.getElapsedTime());
			// A null or empty description shows the placeholder text instead.
			if (mMemo.getDescription() != null && mMemo.getDescription().length() > 0) {
				holder.tvDescription.setText(mMemo.getDescription());
			} else {
				holder.tvDescription.setText("No description");
			}
			// A new listener is set on each bind, replacing the one a recycled view kept from its
			// previous memo.
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(mMemo.getId(), position);
				}
			};
			holder.tvDelete.setOnClickListener(onClickListener);
			return convertView;
		}
	}
	
	void delete(final long memoId, final int position) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("access_token", app.getToken());
			obj.put("memo_id", memoId);
		} catch (JSONException e) {
			// A JSON failure is only printed, and the request still goes out.
			e.printStackTrace();
		}
		// On a network failure, the list stays unchanged.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				
			}
		};
		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject arg0) {
				ResponseParser parser = new ResponseParser(mActivity, arg0);
				if (parser.check()) {
					// Removes the memo with the deleted id, wherever it now sits in the list.
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).getId() == memoId) {
							adapter.remove(adapter.getItem(i));
							break;
						}
					}
				}
			}
		};
		
		// A non-null body makes this a POST.
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + API.MEMO_DELETE_POST, obj, response, error);
		app.getRequestQueue().add(request);
	}
	
	class Holder {
		MocoTextView tvTitle, tvDescription, tvDate, tvDelete;
	}
	
	void getMemos() {
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				
			}
		};
		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject arg0) {
				app.log(this, arg0.toString());
				ResponseParser parser = new ResponseParser(mActivity, arg0);
				try {
					// Success here is judged by comparing meta.code with API.RESPONSE.SUCCESS, not
					// by ResponseParser.check as in delete.
					if (parser.getMeta().getInt("code") == API.RESPONSE.SUCCESS) {
						// Memos are appended to whatever the adapter already holds.
						for (int i = 0; i < parser.getDataDataArray().length(); i++) {
							// Each element of the data array wraps its fields in a "Memo" object.
							// A missing key throws JSONException, which stops the loop but keeps
							// the memos already added.
							adapter.add(Memo.parse(parser.getDataDataArray().getJSONObject(i).getJSONObject("Memo")));
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// The token and book id travel as query parameters, and the null body makes this a GET.
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, app.getBaseUrl() + API.MEMO_INDEX_GET + "?access_token=" + app.getToken() + "&book_id=" + bookId, null, response, error);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
		
		
	}
}
