/*
 * Reads a follower count from the total_followers key; the opt getter makes it 0 when the key is
 * missing.
 */
package mam.reader.ilibrary.model.userfollowing;

import org.json.JSONObject;

public class UserFollowing {

	private int totalFollowers;

	public int getTotalFollowers() {
		return totalFollowers;
	}

	public static UserFollowing parse(JSONObject json) {
		UserFollowing following = new UserFollowing();
		following.totalFollowers = json.optInt("total_followers");
		return following;
	}
}
