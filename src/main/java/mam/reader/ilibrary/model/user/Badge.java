/*
 * Parses a badge's code and name, optionally with its achievements, and passes it between
 * components as a Parcelable. parse leaves achievements null, while parseWithAchievement reuses
 * parse and then always sets a list.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Badge implements Parcelable {

	private String code;
	private String name;
	private ArrayList<Achievement> achievements;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Achievement> getAchievements() {
		return achievements;
	}

	public static Badge parse(JSONObject json) {
		Badge badge = new Badge();
		badge.code = json.optString("code");
		badge.name = json.optString("name");
		return badge;
	}

	public static Badge parseWithAchievement(JSONObject json) {
		Badge badge = parse(json);
		// The list is created before the array is read, so a missing achievements key gives an
		// empty list, not null.
		badge.achievements = new ArrayList<>();
		JSONArray array = json.optJSONArray("achievements");
		for (int i = 0; array != null && i < array.length(); i++) {
			badge.achievements.add(Achievement.parse(array.optJSONObject(i)));
		}
		return badge;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		// writeTypedList and createTypedArrayList keep a null list null, so a badge from plain
		// parse round-trips with no list.
		dest.writeTypedList(achievements);
	}

	public static final Creator<Badge> CREATOR = new Creator<Badge>() {
		public Badge createFromParcel(Parcel in) {
			Badge badge = new Badge();
			badge.code = in.readString();
			badge.name = in.readString();
			badge.achievements = in.createTypedArrayList(Achievement.CREATOR);
			return badge;
		}

		public Badge[] newArray(int size) {
			return new Badge[size];
		}
	};
}
