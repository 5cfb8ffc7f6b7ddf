/*
 * Turns one feed entry from the server's JSON into a FeedItem whose sender and object are built by
 * model classes picked from the entry's Feed record. parse reads Feed and Statistic first, then
 * uses the feed's sender type to choose the parser for Sender and its action type to choose the
 * parser for Object. sender and object are typed Object, so readers must test their runtime class
 * against those same types.
 */
package mam.reader.ilibrary.model.feed;

import mam.reader.ilibrary.model.author.AuthorItem;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.book.Store;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.model.user.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {

	private static final String FEED = "Feed";
	private static final String SENDER = "Sender";
	private static final String OBJECT = "Object";
	private static final String STATISTIC = "Statistic";

	private Feed feed;
	private Object sender;
	private Object object;
	private FeedStatistic statistic;
	/**
	 * Client-side flag only; parse never sets it, so every parsed item starts unfrozen.
	 */
	private boolean freeze;

	public Feed getFeed() {
		return feed;
	}

	public Object getSender() {
		return sender;
	}

	public Object getObject() {
		return object;
	}

	public FeedStatistic getStatistic() {
		return statistic;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public static FeedItem parse(JSONObject json) {
		FeedItem item = new FeedItem();
		try {
			if (json.has(FEED)) item.feed = Feed.parse(json.getJSONObject(FEED));
			// Statistic is read before the feed check below, so an entry without Feed still keeps
			// its counts.
			if (json.has(STATISTIC)) {
				JSONObject s = json.getJSONObject(STATISTIC);
				item.statistic = new FeedStatistic();
				// optInt gives 0 for a missing count; has_like is kept as a number, not a boolean.
				item.statistic.hasLike = s.optInt("has_like");
				item.statistic.totalLikes = s.optInt("total_likes");
				item.statistic.totalComments = s.optInt("total_comments");
			}
			// Without a Feed there is no sender or action type to choose a parser, so Sender and
			// Object are left null.
			if (item.feed == null) return item;
			if (json.has(SENDER)) {
				JSONObject s = json.getJSONObject(SENDER);
				String type = item.feed.getSenderType();
				// Only the store type is matched ignoring case; a type that matches none of the
				// four leaves sender null.
				if (type.equals(Feed.SENDER_USER)) item.sender = Profile.parse(s);
				else if (type.equals(Feed.SENDER_AUTHOR)) item.sender = AuthorItem.parse(s);
				else if (type.equals(Feed.SENDER_LIBRARY)) item.sender = ELibrary.Parse(s);
				else if (type.equalsIgnoreCase(Feed.SENDER_STORE)) item.sender = Store.parse(s);
			}
			if (json.has(OBJECT)) {
				JSONObject o = json.getJSONObject(OBJECT);
				String action = item.feed.getActionType();
				// Unlike the sender, any action not listed here falls back to parsing the object
				// as a book.
				if (action.equals(Feed.ACTION_FOLLOW_USER)) item.object = Profile.parse(o);
				else if (action.equals(Feed.ACTION_FOLLOW_AUTHOR)) item.object = AuthorItem.parse(o);
				else if (action.equals(Feed.ACTION_FOLLOW_EPUSTAKA) || action.equals(Feed.ACTION_JOIN)) item.object = ELibrary.Parse(o);
				else if (action.equals(Feed.ACTION_NEW_BADGE)) item.object = Badge.parse(o);
				else if (action.equals(Feed.ACTION_STATUS)) item.object = StatusItem.parse(o);
				else item.object = BookItem.parse(o);
			}
		} catch (JSONException e) {
			// The item is still returned below, carrying whatever fields were set before the
			// failure.
			e.printStackTrace();
		}
		return item;
	}

	public static class FeedStatistic {

		private int hasLike;
		private int totalLikes;
		private int totalComments;

		public int getHasLike() {
			return hasLike;
		}

		public void setHasLike(int hasLike) {
			this.hasLike = hasLike;
		}

		public int getTotalLikes() {
			return totalLikes;
		}

		public void setTotalLikes(int totalLikes) {
			this.totalLikes = totalLikes;
		}

		public int getTotalComments() {
			return totalComments;
		}

		public void setTotalComments(int totalComments) {
			this.totalComments = totalComments;
		}
	}
}
