/*
 * Groups a message with the users who sent and received it, parsed from the Message, Sender and
 * Recipient sections of one JSON entry.
 */
package mam.reader.ilibrary.model.message;

import mam.reader.ilibrary.model.user.User;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem {

	private static final String MESSAGE = "Message";
	private static final String SENDER = "Sender";
	private static final String RECIPIENT = "Recipient";

	private Message message;
	private User sender;
	private User recipient;

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}

	public User getRecipient() {
		return recipient;
	}

	public void setRecipient(User recipient) {
		this.recipient = recipient;
	}

	public static MessageItem parse(JSONObject json) {
		MessageItem item = new MessageItem();
		try {
			// Each section is optional; getJSONObject throws when a section is present but not an
			// object, which skips the sections after it and leaves them null while the item is
			// still returned.
			if (json.has(MESSAGE)) item.message = Message.parse(json.getJSONObject(MESSAGE));
			if (json.has(SENDER)) item.sender = User.parse(json.getJSONObject(SENDER));
			if (json.has(RECIPIENT)) item.recipient = User.parse(json.getJSONObject(RECIPIENT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
}
