/*
 * Author profile parsed from JSON and passed between screens as a Parcelable. parse fills every
 * field with opt getters, so absent keys become 0, empty strings or false instead of errors. about
 * and address have no setters and come only from parse or a parcel.
 */
package mam.reader.ilibrary.model.author;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Author implements Parcelable {

	private long id;
	private String name;
	private String avatar;
	private String about;
	private String address;
	private boolean followed;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public static Author parse(JSONObject json) {
		Author author = new Author();
		author.id = json.optLong("id");
		author.name = json.optString("name");
		author.avatar = json.optString("avatar");
		author.about = json.optString("about");
		author.address = json.optString("address");
		// Read from the key "is_followed"; a missing key reads as not followed.
		author.followed = json.optBoolean("is_followed");
		return author;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeString(about);
		dest.writeString(address);
		// Stored as an int, 1 for followed and 0 otherwise; createFromParcel treats only 1 as
		// true.
		dest.writeInt(followed ? 1 : 0);
	}

	public static final Creator<Author> CREATOR = new Creator<Author>() {
		public Author createFromParcel(Parcel in) {
			Author author = new Author();
			author.id = in.readLong();
			author.name = in.readString();
			author.avatar = in.readString();
			author.about = in.readString();
			author.address = in.readString();
			author.followed = in.readInt() == 1;
			return author;
		}

		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
}
