/*
 * Holds a payment method's numeric id and name. It is parsed from elements of a donation's payment
 * methods array and parcelled as an int followed by a string.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DonationPaymentMethod implements Parcelable {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Package-private; Donation.Parse calls it for each object element of the Payment_methods
	 * array. An absent id gives 0 and an absent name gives an empty string.
	 */
	static DonationPaymentMethod parse(JSONObject json) {
		DonationPaymentMethod method = new DonationPaymentMethod();
		method.id = json.optInt("id");
		method.name = json.optString("name");
		return method;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	public static final Creator<DonationPaymentMethod> CREATOR = new Creator<DonationPaymentMethod>() {
		@Override
		public DonationPaymentMethod createFromParcel(Parcel in) {
			DonationPaymentMethod method = new DonationPaymentMethod();
			method.id = in.readInt();
			method.name = in.readString();
			return method;
		}

		@Override
		public DonationPaymentMethod[] newArray(int size) {
			return new DonationPaymentMethod[size];
		}
	};
}
