/*
 * Lists users, authors and libraries as MObject rows with an avatar, name, description and a
 * follow toggle, and sends follow changes to the server through the app's Volley request queue.
 * getView picks the avatar style by type, shows the add or remove icon from the item's added flag,
 * and wires one click listener that opens a detail screen for the avatar or calls follow for the
 * icons. follow flips the flag at once and refreshes the list, then posts the request and flips
 * the flag back if the call fails or the response meta code is not success. A listener set through
 * setListener is asked to load more when the last row of a full page is shown.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MObjectAdapter extends ArrayAdapter<MObject> {
	MObjectAdapterListener listener;
	AksaramayaApp app;
	Holder holder;
	/**
	 * Values passed to follow; follow treats any value other than METHOD_FOLLOW as unfollow.
	 */
	static int METHOD_FOLLOW = 0;
	static int METHOD_UNFOLLOW = 1;
	
	class Holder{
		ImageView ivAvatr;
		MocoTextView tvUsername;
		MocoTextView tvDescription;
		ImageView ivAdd;
		ImageView ivRemove;
	}
	
	public interface MObjectAdapterListener{
		public void onLoadMore();
	}
	public void setListener(MObjectAdapterListener listener) {
		this.listener = listener;
	}
	
	public MObjectAdapter(Context context, int resource) {
		super(context, resource);
		app = (AksaramayaApp)((Activity)context).getApplication();
		ArrayList<MObject> objects = new ArrayList<MObject>();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.mobject_adapter, null);
			
			holder = new Holder();
			holder.ivAvatr = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivPhoto);
			holder.tvUsername = (MocoTextView)convertView.findViewById(R.id.mobject_adapter_tvName);
			holder.tvDescription = (MocoTextView)convertView.findViewById(R.id.mobject_adapter_tvDescription);
			holder.ivAdd = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivAdd);
			holder.ivRemove = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivRemove);
			// Child views are made non-focusable so that, inside a ListView, they do not take
			// focus from the row itself.
			holder.ivAvatr.setFocusable(false);
			holder.ivAvatr.setFocusableInTouchMode(false);
			holder.ivAdd.setFocusable(false);
			holder.ivAdd.setFocusableInTouchMode(false);
			holder.ivRemove.setFocusable(false);
			holder.ivRemove.setFocusableInTouchMode(false);
			
			convertView.setTag(holder);
		}

		holder = (Holder)convertView.getTag();
		final MObject mObject = getItem(position);

		if(mObject.getType().equals(MObject.TYPE_USER)){
			app.getUniversalImageLoader().displayImage(mObject.getImage(),
					holder.ivAvatr, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
		} else if(mObject.getType().equals(MObject.TYPE_AUTHOR)){
			app.getUniversalImageLoader().displayImage(mObject.getImage(),
					holder.ivAvatr, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
		} else {
			app.getUniversalImageLoader().displayImage(mObject.getImage(),
					holder.ivAvatr, app.getCircleDisplayOption(AksaramayaApp.EPUSTAKA_LOGO), app.getFirstAnimationDisplay());
		}

		holder.tvUsername.setText(mObject.getName());
		holder.tvDescription.setText(mObject.getDescription());
		
		if (mObject.isAdded()){
			holder.ivAdd.setVisibility(View.GONE);
			holder.ivRemove.setVisibility(View.VISIBLE);
		} else {
			holder.ivAdd.setVisibility(View.VISIBLE);
			holder.ivRemove.setVisibility(View.GONE);
		}
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.mobject_adapter_tvName:
				case R.id.mobject_adapter_ivPhoto : 
					// An author or user gets a new model built from the item's key, name and
					// image, a library opens with its ELibrary, and any other type is handled as a
					// user with the key cast to int.
					if(mObject.getType().equals(MObject.TYPE_AUTHOR)) {
						Author author = new Author();
						author.setId(mObject.getKey());
						author.setName(mObject.getName());
						author.setAvatar(mObject.getImage());
						app.openAuthorDetail((Activity) getContext(), author);
					} else if(mObject.getType().equals(MObject.TYPE_LIBRARY))
						app.openEpustakaDetail((Activity) getContext(),
								mObject.getELib());
					else {
						User user = new User();
						user.setId((int) mObject.getKey());
						user.setName(mObject.getName());
						user.setAvatar(mObject.getImage());
						app.openUserDetail((Activity) getContext(), user);
					}
					break;
				case R.id.mobject_adapter_ivAdd : 
					follow(METHOD_FOLLOW, position);
					break;
				case R.id.mobject_adapter_ivRemove :
					follow(METHOD_UNFOLLOW, position);
					break;
				}
			}
		};


		holder.ivAdd.setOnClickListener(onClickListener);
		holder.ivAvatr.setOnClickListener(onClickListener);
		holder.ivRemove.setOnClickListener(onClickListener);

		// Load more is requested only with a listener set and at least PER_PAGE items, so a list
		// shorter than one page never asks for more.
		if(position==getCount()-1){
			if(listener!=null && getCount() >= app.PER_PAGE)
				listener.onLoadMore();
		}

		// Runs after the icon visibility above so that it overrides it: the signed-in user's own
		// row shows neither icon.
		if(mObject.getType().equals(MObject.TYPE_USER)) {
			if(app!=null && app.getActiveUser()!=null) {
				if(mObject.getKey()==app.getActiveUser().getId()) {
					holder.ivAdd.setVisibility(View.GONE);
					holder.ivRemove.setVisibility(View.GONE);
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * The item is looked up once and the callbacks hold that item, so the revert applies to the
	 * same object even if the list changes before the response arrives.
	 */
	public void follow(final int method, final int position){
		final MObject mObject = getItem(position);

		if (method == METHOD_FOLLOW){
			mObject.setAdded(true);
			notifyDataSetChanged();
		} else {
			mObject.setAdded(false);
			notifyDataSetChanged();
		}
				
		JSONObject body = new JSONObject();
	
		String url;
		try {
			// The access token is read from shared preferences, and the target is named by type
			// and key; on a JSONException nothing is sent and the flag keeps its new value.
			body.put("access_token", app.getSharedPreferences().getString("access_token", ""));
			body.put("recipient_type", mObject.getType());
			body.put("recipient_key", mObject.getKey());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// Revert the optimistic state change if the server rejects the request
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				app.log(this, response.toString());
				try {
					// Any meta code other than API.RESPONSE.SUCCESS undoes the change, e.g. a
					// failed follow sets added back to false; if meta or code cannot be read, the
					// flag is left as it is.
					int code = response.getJSONObject("meta").getInt("code");
					if(code!=API.RESPONSE.SUCCESS){
						if (method == METHOD_FOLLOW){
							mObject.setAdded(false);
						} else {
							mObject.setAdded(true);
						}
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.log(this, error.toString());
				// A network or HTTP error undoes the flip in the same way.
				if (method == METHOD_FOLLOW){
					mObject.setAdded(false);
				} else {
					mObject.setAdded(true);
				}
				notifyDataSetChanged();
			}
		};

		// Follow and unfollow post the same body to different endpoints.
		if (method==METHOD_FOLLOW)
			url = app.getBaseUrl()+API.USER_FOLLOWING_FOLLOW_POST;
		else
			url = app.getBaseUrl()+API.USER_FOLLOWING_UNFOLLOW_POST;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, 
				successListener, errorListener);
		app.log(this, request.getUrl());
		app.getRequestQueue().add(request);
	}

	public void hideButton(){

	}

}
