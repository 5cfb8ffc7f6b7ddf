/*
 * Holds a store's name and logo string from JSON and parcels them as two strings in that order.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Store implements Parcelable {

	private String name;
	private String logo;

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	/**
	 * optString gives an empty string for an absent key, so neither field is null right after
	 * parsing.
	 */
	public static Store parse(JSONObject json) {
		Store store = new Store();
		store.name = json.optString("name");
		store.logo = json.optString("logo");
		return store;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// name goes before logo, and createFromParcel reads in the same order. Swapping either
		// side would exchange the two values.
		dest.writeString(name);
		dest.writeString(logo);
	}

	public static final Creator<Store> CREATOR = new Creator<Store>() {
		public Store createFromParcel(Parcel in) {
			Store store = new Store();
			store.name = in.readString();
			store.logo = in.readString();
			return store;
		}

		public Store[] newArray(int size) {
			return new Store[size];
		}
	};
}
