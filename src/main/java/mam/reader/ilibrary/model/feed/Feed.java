/*
 * Holds one activity feed entry. It has an action type, an object and a sender, each given as a
 * type string plus a numeric key, along with a message, a creator code and three time strings. The
 * constants name known values of action_type, object_type and sender_type as plain strings, so
 * comparisons with them need equals rather than ==. The entry is parsed from JSON and parcelled in
 * a fixed field order.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Feed implements Parcelable {

	public static final String ACTION_ADD = "ADD";
	public static final String ACTION_ADD_COLLECTION = "ADD_COLLECTION";
	public static final String ACTION_ADD_DONATIONS = "ADD_DONATIONS";
	public static final String ACTION_FOLLOW_AUTHOR = "FOLLOW_AUTHOR";
	public static final String ACTION_FOLLOW_EPUSTAKA = "FOLLOW_EPUSTAKA";
	public static final String ACTION_FOLLOW_USER = "FOLLOW_USER";
	public static final String ACTION_JOIN = "JOIN";
	public static final String ACTION_NEW_BADGE = "NEW_BADGE";
	public static final String ACTION_RECOMMEND = "RECOMMEND";
	public static final String ACTION_RELEASE = "RELEASE";
	public static final String ACTION_REVIEW = "REVIEW";
	public static final String ACTION_STATUS = "STATUS";

	public static final String OBJECT_BOOK = "Book";
	public static final String OBJECT_REVIEW = "Review";

	public static final String SENDER_USER = "User";
	public static final String SENDER_AUTHOR = "Author";
	public static final String SENDER_LIBRARY = "Library";
	public static final String SENDER_STORE = "Store";

	private int id;
	private String actionType;
	private String objectType;
	private long objectKey;
	private String senderType;
	private long senderKey;
	private String message;
	private String creatorCode;
	private String elapsedTime;
	private String created;
	private String modified;

	public int getId() {
		return id;
	}

	public String getActionType() {
		return actionType;
	}

	public String getObjectType() {
		return objectType;
	}

	public long getObjectKey() {
		return objectKey;
	}

	public String getSenderType() {
		return senderType;
	}

	public long getSenderKey() {
		return senderKey;
	}

	public String getMessage() {
		return message;
	}

	public String getCreatorCode() {
		return creatorCode;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public String getCreated() {
		return created;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Package-private parser. Absent keys give 0 for the id and both keys and empty strings for
	 * the text fields. A missing action_type therefore arrives as a non-null string that matches
	 * none of the ACTION constants.
	 */
	static Feed parse(JSONObject json) {
		Feed feed = new Feed();
		feed.id = json.optInt("id");
		feed.actionType = json.optString("action_type");
		feed.objectType = json.optString("object_type");
		// object_key and sender_key are read as long, so values above the int range survive; the
		// id itself is read with optInt.
		feed.objectKey = json.optLong("object_key");
		feed.senderType = json.optString("sender_type");
		feed.senderKey = json.optLong("sender_key");
		feed.message = json.optString("message");
		feed.creatorCode = json.optString("creator_code");
		feed.elapsedTime = json.optString("elapsed_time");
		feed.created = json.optString("created");
		feed.modified = json.optString("modified");
		return feed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Eleven values in a fixed order, with longs at positions four and six. createFromParcel
		// must read an int, two strings, a long, a string, a long and then five strings, or every
		// later field shifts.
		dest.writeInt(id);
		dest.writeString(actionType);
		dest.writeString(objectType);
		dest.writeLong(objectKey);
		dest.writeString(senderType);
		dest.writeLong(senderKey);
		dest.writeString(message);
		dest.writeString(creatorCode);
		dest.writeString(elapsedTime);
		dest.writeString(created);
		dest.writeString(modified);
	}

	public static final Creator<Feed> CREATOR = new Creator<Feed>() {
		@Override
		public Feed createFromParcel(Parcel in) {
			Feed feed = new Feed();
			feed.id = in.readInt();
			feed.actionType = in.readString();
			feed.objectType = in.readString();
			feed.objectKey = in.readLong();
			feed.senderType = in.readString();
			feed.senderKey = in.readLong();
			feed.message = in.readString();
			feed.creatorCode = in.readString();
			feed.elapsedTime = in.readString();
			feed.created = in.readString();
			feed.modified = in.readString();
			return feed;
		}

		@Override
		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};
}
