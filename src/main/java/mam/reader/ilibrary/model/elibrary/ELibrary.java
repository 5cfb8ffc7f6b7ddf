/*
 * Assembles a library entry from up to four optional JSON sections: profile, join settings,
 * counters and the reader's membership flag. It also carries a local selected flag that JSON never
 * sets. Parse hands each section to its own parser. The Parcel code writes three sections as
 * nested Parcelables and the membership as one int, and reading must follow the same order.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.model.book.Statistic;

import org.json.JSONObject;

/**
 * A library with its join settings, its counters and the reader's membership; any section
 * missing from the JSON stays null.
 */
public class ELibrary implements Parcelable {

	public static final String LIBRARY = "Library";
	public static final String CONFIG = "LibraryConfig";
	public static final String STATISTIC = "Statistic";
	public static final String LIBRARY_BOOK_USER = "LibraryBookUser";

	private Library library;
	private LibraryConfig config;
	private Statistic statistic;
	private LibraryBookUser libraryBookUser;
	private boolean selected;

	public ELibrary() {
	}

	/**
	 * selected arrives as an int and only 1 means true, so 0, 2 or -1 all give false. The
	 * statistic and membership stay null.
	 */
	public ELibrary(Library library, int selected, LibraryConfig config) {
		this.library = library;
		this.selected = selected == 1;
		this.config = config;
	}

	public Library getLibrary() {
		return library;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	public LibraryConfig getConfig() {
		return config;
	}

	public void setConfig(LibraryConfig config) {
		this.config = config;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	public LibraryBookUser getLibraryBookUser() {
		return libraryBookUser;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public static ELibrary Parse(JSONObject json) {
		ELibrary e = new ELibrary();
		if (!json.isNull(LIBRARY))
			e.library = Library.parse(json.optJSONObject(LIBRARY));
		if (!json.isNull(CONFIG))
			e.config = LibraryConfig.parse(json.optJSONObject(CONFIG));
		if (!json.isNull(STATISTIC))
			e.statistic = Statistic.parse(json.optJSONObject(STATISTIC));
		// A has_member key missing inside the section gives a LibraryBookUser with false, not a
		// null membership.
		if (!json.isNull(LIBRARY_BOOK_USER))
			e.libraryBookUser = new LibraryBookUser(json.optJSONObject(LIBRARY_BOOK_USER).optBoolean("has_member"));
		return e;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(library, flags);
		dest.writeParcelable(config, flags);
		dest.writeParcelable(statistic, flags);
		// LibraryBookUser is not Parcelable, so it is encoded as -1 for null, 1 for a member and 0
		// otherwise. For example, a non-member writes 0 and reads back as a non-null
		// LibraryBookUser with hasMember false.
		dest.writeInt(libraryBookUser == null ? -1 : libraryBookUser.hasMember ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Creator<ELibrary> CREATOR = new Creator<ELibrary>() {
		public ELibrary createFromParcel(Parcel in) {
			// One loader serves all three readParcelable calls and must resolve Library,
			// LibraryConfig and Statistic by their stored class names.
			ClassLoader loader = ELibrary.class.getClassLoader();
			ELibrary e = new ELibrary();
			e.library = in.readParcelable(loader);
			e.config = in.readParcelable(loader);
			e.statistic = in.readParcelable(loader);
			int hasMember = in.readInt();
			if (hasMember != -1)
				e.libraryBookUser = new LibraryBookUser(hasMember == 1);
			e.selected = in.readInt() == 1;
			return e;
		}

		public ELibrary[] newArray(int size) {
			return new ELibrary[size];
		}
	};

	/**
	 * The reader's standing in this library.
	 */
	public static class LibraryBookUser {

		private final boolean hasMember;

		LibraryBookUser(boolean hasMember) {
			this.hasMember = hasMember;
		}

		public boolean isHasMember() {
			return hasMember;
		}
	}
}
