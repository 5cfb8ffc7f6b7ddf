/*
 * Holds one comment's id, text, creation time, status and key as read from JSON. Elapsed time,
 * type and user id are never read from JSON; they get values only through their setters. A parsed
 * comment therefore keeps null for those strings and 0 for the user id until a caller fills them.
 */
package mam.reader.ilibrary.model.comment;

import org.json.JSONObject;

public class Comment {

	private long id;
	private String comment;
	private String created;
	private String elapsedTime;
	private String type;
	private long key;
	private int status;
	private int userId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreated() {
		return created;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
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
	 * Missing numeric keys give 0 and missing string keys give empty strings.
	 */
	public static Comment parse(JSONObject json) {
		Comment comment = new Comment();
		comment.id = json.optLong("id");
		comment.comment = json.optString("comment");
		comment.created = json.optString("created");
		comment.status = json.optInt("status");
		comment.key = json.optLong("key");
		return comment;
	}
}
