/*
 * Holds a user's account and profile fields parsed from JSON and carries them between Android
 * components as a Parcelable. parse fills every field except added, which starts false and changes
 * only through its setter or a parcel. writeToParcel and CREATOR must list the fields in the same
 * order and types, or reading shifts every later value.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class User implements Parcelable {

	private int id;
	private String username;
	private String name;
	private String avatar;
	private String about;
	private String address;
	private String phone;
	private String badgeName;
	private int totalCopy;
	private boolean followed;
	/**
	 * Never read from JSON; only setAdded and the parcel round trip change it.
	 */
	private boolean added;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAbout() {
		return about;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getBadgeName() {
		return badgeName;
	}

	public int getTotalCopy() {
		return totalCopy;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	/**
	 * Missing keys give 0, false or a non-null string through the opt getters, so parse never
	 * throws.
	 */
	public static User parse(JSONObject json) {
		User user = new User();
		user.id = json.optInt("id");
		user.username = json.optString("username");
		user.name = json.optString("name");
		user.avatar = json.optString("avatar");
		user.about = json.optString("about");
		user.address = json.optString("address");
		user.phone = json.optString("phone");
		user.badgeName = json.optString("badge_name");
		user.totalCopy = json.optInt("total_copy");
		user.followed = json.optBoolean("is_followed");
		return user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(username);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeString(about);
		dest.writeString(address);
		dest.writeString(phone);
		dest.writeString(badgeName);
		dest.writeInt(totalCopy);
		// Both flags go as one boolean array in the order followed, added; the reader below relies
		// on that order and length.
		dest.writeBooleanArray(new boolean[] {followed, added});
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel in) {
			User user = new User();
			user.id = in.readInt();
			user.username = in.readString();
			user.name = in.readString();
			user.avatar = in.readString();
			user.about = in.readString();
			user.address = in.readString();
			user.phone = in.readString();
			user.badgeName = in.readString();
			user.totalCopy = in.readInt();
			// createBooleanArray reads back the length written above, so flags[0] is followed and
			// flags[1] is added.
			boolean[] flags = in.createBooleanArray();
			user.followed = flags[0];
			user.added = flags[1];
			return user;
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
