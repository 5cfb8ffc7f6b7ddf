/*
 * Parcelable table-of-contents entry holding a title, a page and a nesting level; it has no
 * setters, so its values come only from a parcel.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Chapter implements Parcelable {

	private String title;
	private int page;
	private int level;

	public String getTitle() {
		return title;
	}

	public int getPage() {
		return page;
	}

	public int getLevel() {
		return level;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(page);
		dest.writeInt(level);
	}

	public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
		public Chapter createFromParcel(Parcel in) {
			// The read order title, page, level mirrors writeToParcel; a new field must be added
			// at the same position in both.
			Chapter chapter = new Chapter();
			chapter.title = in.readString();
			chapter.page = in.readInt();
			chapter.level = in.readInt();
			return chapter;
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
