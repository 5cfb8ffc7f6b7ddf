/*
 * Bundles a review with its like counts, its author and its comment thread, all parsed from one
 * JSON entry. The Comments array becomes CommentItem objects in array order. expand is not read
 * from JSON; it is set through its setter and starts false.
 */
package mam.reader.ilibrary.model.comment;

import java.util.ArrayList;

import mam.reader.ilibrary.model.user.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewItem {

	private static final String REVIEW = "Review";
	private static final String USER = "User";
	private static final String LIKE = "Like";
	private static final String COMMENTS = "Comments";

	private Review review;
	/**
	 * Starts as an empty list, so parse can append to it and an entry without Comments yields an
	 * empty thread, not null.
	 */
	private ArrayList<CommentItem> comments = new ArrayList<>();
	private Like like;
	private User user;
	private boolean expand;

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
	}

	public ArrayList<CommentItem> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CommentItem> comments) {
		this.comments = comments;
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

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public static ReviewItem parse(JSONObject json) {
		ReviewItem item = new ReviewItem();
		item.like = new Like();
		try {
			if (json.has(REVIEW)) item.review = Review.parse(json.getJSONObject(REVIEW));
			if (json.has(LIKE)) item.like = Like.parse(json.getJSONObject(LIKE));
			if (json.has(USER)) item.user = User.parse(json.getJSONObject(USER));
			// A JSONException here, for example from a non-object element, ends the loop and the
			// whole try. Comments already added stay, and the remaining elements are dropped.
			if (json.has(COMMENTS)) {
				JSONArray array = json.getJSONArray(COMMENTS);
				for (int i = 0; i < array.length(); i++) {
					item.comments.add(CommentItem.Parse(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
}
