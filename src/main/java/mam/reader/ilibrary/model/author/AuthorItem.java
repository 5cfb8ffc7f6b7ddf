/*
 * Groups an Author, its User and its UserFollowing, each parsed from its own sibling JSON section:
 * "Author", "User" and "UserFollowing".
 */
package mam.reader.ilibrary.model.author;

import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.userfollowing.UserFollowing;

import org.json.JSONObject;

/**
 * An author with the user account behind it and its follower count; missing sections stay null.
 */
public class AuthorItem {

	private Author author;
	private User user;
	private UserFollowing uFollowing;

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public User getUser() {
		return user;
	}

	public UserFollowing getuFollowing() {
		return uFollowing;
	}

	public static AuthorItem parse(JSONObject json) {
		AuthorItem item = new AuthorItem();
		// Each section is guarded by json.has, so a missing section leaves its field null, and
		// callers must check for null before using it.
		if (json.has("Author"))
			item.author = Author.parse(json.optJSONObject("Author"));
		if (json.has("User"))
			item.user = User.parse(json.optJSONObject("User"));
		if (json.has("UserFollowing"))
			item.uFollowing = UserFollowing.parse(json.optJSONObject("UserFollowing"));
		return item;
	}
}
