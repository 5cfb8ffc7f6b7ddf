/*
 * Reads a library's membership charge and two join permission flags from JSON and parcels them as
 * an int followed by a two-element boolean array.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * How a library lets readers join: the membership charge and the allowed ways to pay it.
 */
public class LibraryConfig implements Parcelable {

	private int membershipCharge;
	private boolean allowPointJoin;
	private boolean allowUniqueCodeJoin;

	public int getMembershipCharge() {
		return membershipCharge;
	}

	public boolean isAllowPointJoin() {
		return allowPointJoin;
	}

	public boolean isAllowUniqueCodeJoin() {
		return allowUniqueCodeJoin;
	}

	/**
	 * A missing membership_charge gives 0 and missing flags give false, so a config parsed from an
	 * empty object allows neither way of joining.
	 */
	public static LibraryConfig parse(JSONObject json) {
		LibraryConfig config = new LibraryConfig();
		config.membershipCharge = json.optInt("membership_charge");
		config.allowPointJoin = json.optBoolean("allow_point_join");
		config.allowUniqueCodeJoin = json.optBoolean("allow_unique_code_join");
		return config;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(membershipCharge);
		// Index 0 holds allowPointJoin and index 1 holds allowUniqueCodeJoin; createFromParcel
		// reads them back by the same indexes.
		dest.writeBooleanArray(new boolean[] {allowPointJoin, allowUniqueCodeJoin});
	}

	public static final Creator<LibraryConfig> CREATOR = new Creator<LibraryConfig>() {
		public LibraryConfig createFromParcel(Parcel in) {
			LibraryConfig config = new LibraryConfig();
			// The int must be read before the boolean array, matching the write order.
			config.membershipCharge = in.readInt();
			boolean[] flags = in.createBooleanArray();
			config.allowPointJoin = flags[0];
			config.allowUniqueCodeJoin = flags[1];
			return config;
		}

		public LibraryConfig[] newArray(int size) {
			return new LibraryConfig[size];
		}
	};
}
