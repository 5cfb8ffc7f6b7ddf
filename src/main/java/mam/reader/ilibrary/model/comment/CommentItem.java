/*
 * Combines a comment, its like counts and its author, each parsed from a named sub-object of one
 * JSON entry.
 */
package mam.reader.ilibrary.model.comment;

import mam.reader.ilibrary.model.user.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem {

	private static final String COMMENT = "Comment";
	private static final String USER = "User";
	private static final String LIKE = "Like";

	private Comment comment;
	private Like like;
	private User user;

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public Like getLike() {
		return like;
	}

	public void setLike(Like like) {
		this.like = like;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * like starts as an empty Like, so an entry without a Like section still gives zero counts
	 * rather than null. comment and user stay null when their sections are absent. A JSONException
	 * stops the remaining sections and is printed, and the partly filled item is still returned.
	 */
	public static CommentItem Parse(JSONObject json) {
		CommentItem item = new CommentItem();
		item.like = new Like();
		try {
			if (json.has(COMMENT)) item.comment = Comment.parse(json.getJSONObject(COMMENT));
			if (json.has(LIKE)) item.like = Like.parse(json.getJSONObject(LIKE));
			if (json.has(USER)) item.user = User.parse(json.getJSONObject(USER));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
}
