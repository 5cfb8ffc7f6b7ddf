/*
 * Holds a publisher's name. It is read from a JSON object and passed between Android components as
 * a Parcelable that writes and reads that single string.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Publisher implements Parcelable {

	private String name;

	public String getName() {
		return name;
	}

	/**
	 * optString returns an empty string when "name" is absent, so name is never null right after
	 * parsing.
	 */
	public static Publisher parse(JSONObject json) {
		Publisher publisher = new Publisher();
		publisher.name = json.optString("name");
		return publisher;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	public static final Creator<Publisher> CREATOR = new Creator<Publisher>() {
		public Publisher createFromParcel(Parcel in) {
			Publisher publisher = new Publisher();
			publisher.name = in.readString();
			return publisher;
		}

		public Publisher[] newArray(int size) {
			return new Publisher[size];
		}
	};
}
