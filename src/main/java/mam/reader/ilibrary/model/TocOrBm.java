/*
 * Immutable entry built only through its constructor; its parcel form is the page number followed
 * by the title.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One table-of-contents or bookmark row of a PDF: a zero-based page and its title.
 */
public class TocOrBm implements Parcelable {

	private int pageNo;
	private String title;

	public TocOrBm(int pageNo, String title) {
		this.pageNo = pageNo;
		this.title = title;
	}

	public int getPageNo() {
		return pageNo;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pageNo);
		dest.writeString(title);
	}

	public static final Creator<TocOrBm> CREATOR = new Creator<TocOrBm>() {
		public TocOrBm createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so readInt takes the page before readString
			// takes the title, matching writeToParcel.
			return new TocOrBm(in.readInt(), in.readString());
		}

		public TocOrBm[] newArray(int size) {
			return new TocOrBm[size];
		}
	};
}
