/*
 * Wraps one JSON API response, together with its Activity, and reads fields from the response's
 * "meta" and "data" objects. Each accessor swallows JSONException and returns a fallback instead
 * (null, 0, or the error_occured string), so callers have to check for those values rather than
 * catch errors. check() decides success from the code in meta and shows a short toast through the
 * app when the code is data-not-found.
 */
package mam.reader.ilibrary.util;

import android.app.Activity;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	JSONObject response;
	Activity activity;
	AksaramayaApp app;


	/**
	 * The activity's application is cast to AksaramayaApp, so it must be that class.
	 */
	public ResponseParser(Activity activity, JSONObject response){
		app = (AksaramayaApp) activity.getApplication();
		this.activity = activity;
		this.response = response;
	}

	public JSONObject getMeta(){
		try {
			return response.getJSONObject("meta");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public int getStatusCode(){
		try {
			// "meta" is read directly so that a missing key throws JSONException, handled below.
			// The data.* accessors below read "data" the same way.
			return response.getJSONObject("meta").getInt("code");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	public String getDataString(){
		try {
			return response.getString("data");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public JSONObject getDataObject(){
		try {
			return response.getJSONObject("data");
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Expects "data" to be an object that wraps an array, e.g. {"data":{"data":[...]}};
	 * getDataArray instead expects "data" itself to be the array.
	 */
	public JSONArray getDataDataArray(){
		// data.data
		try {
			return response.getJSONObject("data").getJSONArray("data");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public JSONArray getDataArray(){
		// data array langsung
		try {
			return response.getJSONArray("data");
		} catch (JSONException e) {
		}
		return null;
	}
	
	public JSONObject getDataData(){
		// data.data
		try {
			return response.getJSONObject("data").getJSONObject("data");
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * The paging getters return 0 when "data" or the key is absent, so a fallback cannot be told
	 * apart from a real zero.
	 */
	public int getTotalResult(){
		try {
			return response.getJSONObject("data").getInt("total_result");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	public int getNumPages(){
		try {
			return response.getJSONObject("data").getInt("num_pages");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	public int getOffset(){
		try {
			return response.getJSONObject("data").getInt("offset");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	public int getCurrentPage(){
		try {
			return response.getJSONObject("data").getInt("current_page");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	public int getCurrentPageResult(){
		try {
			return response.getJSONObject("data").getInt("current_page_result");
		} catch (JSONException e) {
		}
		return 0;
	}

	/**
	 * Returns true only when meta's code equals SUCCESS. For DATA_NOT_FOUND it toasts the error
	 * message and returns false. Every other code, including UNAUTHORIZED, and any parse failure
	 * also returns false.
	 */
	public boolean check(){
		try {
			JSONObject meta = response.getJSONObject("meta");
			int code = meta.getInt(API.RESPONSE.CODE);
			if (code == API.RESPONSE.SUCCESS){
				return true;
			} else if (code == API.RESPONSE.DATA_NOT_FOUND){
				// optString does not throw when the key is absent.
				String errorMessage = meta.optString("error_message");
				if (errorMessage == null) errorMessage = meta.getJSONArray("error_message").getString(0);
				app.shortToast(errorMessage);
				return false;
			} else if (code == API.RESPONSE.UNAUTHORIZED){
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getErrorMessageString(){
		try {
			return response.getJSONObject("meta").getString("error_message");
		} catch (JSONException e) {
		}
		return app.getString(R.string.error_occured);
	}

	/**
	 * Handles responses whose error_message is an array by returning its first element, and falls
	 * back to error_occured.
	 */
	public String getErrorMessageArray(){
		try {
			return getMeta().getJSONArray("error_message").getString(0);
		} catch (JSONException e) {
		}
		return app.getString(R.string.error_occured);
	}

}
