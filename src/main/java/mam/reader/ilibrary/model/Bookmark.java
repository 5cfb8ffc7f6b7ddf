/*
 * Parcelable pair of a caption and a page number. Fields are written and read in the same order,
 * caption then page, and both methods must change together.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Bookmark implements Parcelable {

	private String caption;
	private int page;

	public String getCaption() {
		return caption;
	}

	public int getPage() {
		return page;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(caption);
		dest.writeInt(page);
	}

	public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
		public Bookmark createFromParcel(Parcel in) {
			// Fields are set directly because the class has no setters and only the default
			// constructor.
			Bookmark bookmark = new Bookmark();
			bookmark.caption = in.readString();
			bookmark.page = in.readInt();
			return bookmark;
		}

		public Bookmark[] newArray(int size) {
			return new Bookmark[size];
		}
	};
}
