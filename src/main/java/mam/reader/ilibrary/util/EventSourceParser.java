package mam.reader.ilibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the data of a server-sent event, a JSON object holding one text per message kind; the
 * "default" text is the message itself.
 */
public class EventSourceParser {
	JSONObject messages;

	/**
	 * Throws JSONException when data is not a JSON object.
	 */
	public EventSourceParser(String data) throws JSONException {
		messages = new JSONObject(data);
	}

	public String getDefaultMessage(){
		// optString gives an empty string when the "default" key is absent.
		return messages.optString("default");
	}
}
