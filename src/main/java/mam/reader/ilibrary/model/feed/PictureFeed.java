/*
 * Holds the media reference of one picture attached to a status and carries it between Android
 * components as a Parcelable; StatusItem builds it from JSON.
 */
package mam.reader.ilibrary.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PictureFeed implements Parcelable {

	private String media;

	public String getMedia() {
		return media;
	}

	static PictureFeed parse(JSONObject json) {
		PictureFeed picture = new PictureFeed();
		// optString never yields null here, so media is non-null after parsing even when the key
		// is missing.
		picture.media = json.optString("media");
		return picture;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(media);
	}

	public static final Creator<PictureFeed> CREATOR = new Creator<PictureFeed>() {
		@Override
		public PictureFeed createFromParcel(Parcel in) {
			PictureFeed picture = new PictureFeed();
			picture.media = in.readString();
			return picture;
		}

		@Override
		public PictureFeed[] newArray(int size) {
			return new PictureFeed[size];
		}
	};
}
