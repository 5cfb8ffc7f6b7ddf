/*
 * Holds one notification record parsed from JSON; NotificationItem reads senderType and objectType
 * from it to decide how to parse the rest of the entry.
 */
package mam.reader.ilibrary.model.notification;

import org.json.JSONObject;

public class Notification {

	public static final String TYPE_RECOMMEND = "RECOMMEND";

	private long id;
	private String actionType;
	private String objectType;
	private String senderType;
	private String message;
	private String created;
	private int feedId;
	private boolean read;

	public long getId() {
		return id;
	}

	public String getActionType() {
		return actionType;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getSenderType() {
		return senderType;
	}

	public String getMessage() {
		return message;
	}

	public String getCreated() {
		return created;
	}

	public int getFeedId() {
		return feedId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Every field is read with opt getters, so missing keys give 0, false or a non-null string
	 * instead of an exception; parse therefore never fails and never returns null. id is read as a
	 * long while feedId is an int.
	 */
	static Notification parse(JSONObject json) {
		Notification notification = new Notification();
		notification.id = json.optLong("id");
		notification.actionType = json.optString("action_type");
		notification.objectType = json.optString("object_type");
		notification.senderType = json.optString("sender_type");
		notification.message = json.optString("message");
		notification.created = json.optString("created");
		notification.feedId = json.optInt("feed_id");
		notification.read = json.optBoolean("is_read");
		return notification;
	}
}
