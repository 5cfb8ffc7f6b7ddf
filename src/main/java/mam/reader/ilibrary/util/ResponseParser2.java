package mam.reader.ilibrary.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only accessors over a global search response shaped as
 * {"result": total, "page": current page, "data": [{"type": ..., "data": {...}}, ...]}.
 */
public class ResponseParser2 {
	JSONObject response;

	public ResponseParser2(JSONObject response){
		this.response = response;
	}

	public JSONArray getDataArray(){
		// Null when "data" is absent or is not an array.
		return response.optJSONArray("data");
	}

	public int getPage(){
		// Like getResult, this gives 0 when the key is missing.
		return response.optInt("page");
	}

	public int getResult(){
		return response.optInt("result");
	}
}
