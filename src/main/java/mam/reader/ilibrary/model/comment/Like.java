/*
 * Holds the reader's like and report values and the like and dislike counters. They are filled by
 * the package-private parse, which CommentItem and ReviewItem call for their Like sections.
 */
package mam.reader.ilibrary.model.comment;

import org.json.JSONObject;

public class Like {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_HAS_LIKE = 1;
	public static final int STATUS_HAS_DISLIKE = 2;

	private int hasLike;
	private int hasReport;
	private int totalLikes;
	private int totalDislikes;

	public int getHasLlike() {
		return hasLike;
	}

	public void setHasLlike(int hasLike) {
		this.hasLike = hasLike;
	}

	public int getHasReport() {
		return hasReport;
	}

	public void setHasReport(int hasReport) {
		this.hasReport = hasReport;
	}

	public int getTotalLikes() {
		return totalLikes;
	}

	public void setTotalLikes(int totalLikes) {
		this.totalLikes = totalLikes;
	}

	public int getTotalDislikes() {
		return totalDislikes;
	}

	public void setTotalDislikes(int totalDislikes) {
		this.totalDislikes = totalDislikes;
	}

	static Like parse(JSONObject json) {
		Like like = new Like();
		// Missing keys read as 0, which equals STATUS_NONE for has_like.
		like.hasLike = json.optInt("has_like");
		like.hasReport = json.optInt("has_report");
		like.totalLikes = json.optInt("total_likes");
		like.totalDislikes = json.optInt("total_dislikes");
		return like;
	}
}
