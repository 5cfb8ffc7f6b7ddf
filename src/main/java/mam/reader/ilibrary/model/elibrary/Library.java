/*
 * Maps a library's JSON fields, including the is_followed and is_member flags, to a Parcelable;
 * followed can also change locally through its setter. The Parcel form writes the id, six strings
 * and the available copy count, then both flags packed in one boolean array.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A digital library (e-pustaka) as a row or a profile.
 */
public class Library implements Parcelable {

	private int id;
	private String name;
	private String logo;
	private String about;
	private String address;
	private String categoryName;
	private String urlProfile;
	private int availableCopy;
	private boolean followed;
	private boolean member;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getAbout() {
		return about;
	}

	public String getAddress() {
		return address;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getUrlProfile() {
		return urlProfile;
	}

	public int getAvailableCopy() {
		return availableCopy;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public boolean isMember() {
		return member;
	}

	/**
	 * Absent ints read as 0, absent strings as empty strings and absent flags as false. The JSON
	 * names is_followed and is_member differ from the field names.
	 */
	public static Library parse(JSONObject json) {
		Library library = new Library();
		library.id = json.optInt("id");
		library.name = json.optString("name");
		library.logo = json.optString("logo");
		library.about = json.optString("about");
		library.address = json.optString("address");
		library.categoryName = json.optString("category_name");
		library.urlProfile = json.optString("url_profile");
		library.availableCopy = json.optInt("available_copy");
		library.followed = json.optBoolean("is_followed");
		library.member = json.optBoolean("is_member");
		return library;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(about);
		dest.writeString(address);
		dest.writeString(categoryName);
		dest.writeString(urlProfile);
		dest.writeInt(availableCopy);
		// The two flags travel as one boolean array of length 2, with followed at index 0 and
		// member at index 1. createFromParcel indexes it the same way.
		dest.writeBooleanArray(new boolean[] {followed, member});
	}

	public static final Creator<Library> CREATOR = new Creator<Library>() {
		public Library createFromParcel(Parcel in) {
			Library library = new Library();
			library.id = in.readInt();
			library.name = in.readString();
			library.logo = in.readString();
			library.about = in.readString();
			library.address = in.readString();
			library.categoryName = in.readString();
			library.urlProfile = in.readString();
			library.availableCopy = in.readInt();
			// createBooleanArray returns an array of the written length, so flags[0] and flags[1]
			// exist only as long as writeToParcel keeps writing both flags.
			boolean[] flags = in.createBooleanArray();
			library.followed = flags[0];
			library.member = flags[1];
			return library;
		}

		public Library[] newArray(int size) {
			return new Library[size];
		}
	};
}
