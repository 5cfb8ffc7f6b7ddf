/*
 * Parses one achievement, its name and whether it has been reached, and passes it between Android
 * components as a Parcelable; Badge builds lists of them.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Achievement implements Parcelable {

	private String name;
	private boolean hasReached;

	public String getName() {
		return name;
	}

	public boolean isHasReached() {
		return hasReached;
	}

	public static Achievement parse(JSONObject json) {
		Achievement a = new Achievement();
		a.name = json.optString("name");
		a.hasReached = json.optBoolean("has_reached");
		return a;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// The flag travels as an int, 1 for true and 0 for false, and createFromParcel treats only
		// 1 as reached.
		dest.writeInt(hasReached ? 1 : 0);
	}

	public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
		public Achievement createFromParcel(Parcel in) {
			Achievement a = new Achievement();
			a.name = in.readString();
			a.hasReached = in.readInt() == 1;
			return a;
		}

		public Achievement[] newArray(int size) {
			return new Achievement[size];
		}
	};
}
