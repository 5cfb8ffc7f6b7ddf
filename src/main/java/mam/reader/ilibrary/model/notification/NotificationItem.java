/*
 * Builds a notification entry in order: the Notification record, then a sender and an object whose
 * classes are chosen from that record's sender and object types, then an optional list of other
 * recipients. sender and object are typed Object, so readers must test their class. Any
 * JSONException ends parsing at that point and the partly filled item is still returned.
 */
package mam.reader.ilibrary.model.notification;

import java.util.ArrayList;

import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.comment.ReviewItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {

	private static final String NOTIFICATION = "Notification";
	private static final String SENDER = "Sender";
	private static final String OBJECT = "Object";
	private static final String OTHER_RECIPIENTS = "OtherRecipients";

	private Notification notification;
	private Object sender;
	private Object object;
	private ArrayList<User> otherRecipients;

	public Notification getNotification() {
		return notification;
	}

	public Object getSender() {
		return sender;
	}

	public Object getObject() {
		return object;
	}

	public ArrayList<User> getOtherRecipients() {
		return otherRecipients;
	}

	public static NotificationItem parse(JSONObject json) {
		NotificationItem item = new NotificationItem();
		try {
			if (json.has(NOTIFICATION)) item.notification = Notification.parse(json.getJSONObject(NOTIFICATION));
			// Without the Notification section there are no type strings to choose parsers, so
			// everything else stays null.
			if (item.notification == null) return item;
			if (json.has(SENDER)) {
				JSONObject s = json.getJSONObject(SENDER);
				String type = item.notification.getSenderType();
				// Types are compared ignoring case; an unlisted sender type leaves sender null.
				if (type.equalsIgnoreCase("User")) item.sender = Profile.parse(s);
				else if (type.equalsIgnoreCase("Library")) item.sender = ELibrary.Parse(s);
				else if (type.equalsIgnoreCase("Store")) item.sender = Store.parse(s);
			}
			if (json.has(OBJECT)) {
				JSONObject o = json.getJSONObject(OBJECT);
				String type = item.notification.getObjectType();
				// Unlike FeedItem, an unlisted object type has no fallback and leaves object null.
				if (type.equalsIgnoreCase("Book")) item.object = BookItem.parse(o);
				else if (type.equalsIgnoreCase("Library")) item.object = ELibrary.Parse(o);
				else if (type.equalsIgnoreCase("User")) item.object = Profile.parse(o);
				else if (type.equalsIgnoreCase("Message")) item.object = MessageItem.parse(o);
				else if (type.equalsIgnoreCase("Review")) item.object = ReviewItem.parse(o);
				else if (type.equalsIgnoreCase("Comment")) item.object = CommentItem.Parse(o);
			}
			if (json.has(OTHER_RECIPIENTS)) {
				JSONArray array = json.getJSONArray(OTHER_RECIPIENTS);
				// The list is created before the loop, so a bad entry mid-array keeps the
				// recipients parsed before it; getJSONObject throws on an entry that is not an
				// object.
				item.otherRecipients = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					item.otherRecipients.add(User.parse(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
}
