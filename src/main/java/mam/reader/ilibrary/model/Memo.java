/*
 * Read-only memo parsed from JSON. optLong and optString give 0 and an empty string for missing
 * keys, so parse does not fail on absent fields.
 */
package mam.reader.ilibrary.model;

import org.json.JSONObject;

public class Memo {

	private long id;
	private String title;
	private String description;
	private String elapsedTime;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public static Memo parse(JSONObject json) {
		Memo memo = new Memo();
		memo.id = json.optLong("id");
		memo.title = json.optString("title");
		memo.description = json.optString("description");
		memo.elapsedTime = json.optString("elapsed_time");
		return memo;
	}
}
