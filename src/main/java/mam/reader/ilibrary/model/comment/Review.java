/*
 * Holds one review's id, text, creation and elapsed time and status from JSON. Key, type and user
 * id are filled only through setters, and the class has no getters for them.
 */
package mam.reader.ilibrary.model.comment;

import org.json.JSONObject;

public class Review {

	private long id;
	private long key;
	private String type;
	private String content;
	private String created;
	private String elapsedTime;
	private int status;
	private int userId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Package-private, so only classes in this package, such as ReviewItem, can call it. Absent
	 * keys give 0 or an empty string.
	 */
	static Review parse(JSONObject json) {
		Review review = new Review();
		review.id = json.optLong("id");
		review.content = json.optString("content");
		review.created = json.optString("created");
		review.elapsedTime = json.optString("elapsed_time");
		review.status = json.optInt("status");
		return review;
	}
}
