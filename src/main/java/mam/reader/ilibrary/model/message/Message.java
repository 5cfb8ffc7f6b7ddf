/*
 * Holds one direct message read from its JSON section, with setters for changing it after parsing.
 */
package mam.reader.ilibrary.model.message;

import org.json.JSONObject;

public class Message {

	private long id;
	private String message;
	private String created;
	private String elapsedTime;
	private int senderId;
	private int recipientId;
	private boolean read;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreated() {
		return created;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setRecipiendId(int recipientId) {
		this.recipientId = recipientId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Fills id, text, creation time, sender and read flag from their snake_case keys; elapsedTime
	 * and recipientId are never read here and keep null and 0 until their setters run. Missing
	 * numbers become 0 and a missing is_read becomes false.
	 */
	static Message parse(JSONObject json) {
		Message message = new Message();
		message.id = json.optLong("id");
		message.message = json.optString("message");
		message.created = json.optString("created");
		message.senderId = json.optInt("sender_id");
		message.read = json.optBoolean("is_read");
		return message;
	}
}
