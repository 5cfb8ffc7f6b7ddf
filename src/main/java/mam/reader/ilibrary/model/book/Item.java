/*
 * The reader's copy record, parsed from JSON and passed as a Parcelable. out and pass can be
 * replaced later through setters; all other fields come only from parse or a parcel. Both parcel
 * methods use the order id, out, pass, securityVersion, end, remainingDays, elapsedTime,
 * readPrecentage.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The reader's own copy of a book: where to download it, its password and the loan period.
 */
public class Item implements Parcelable {

	private long id;
	private String out;
	private String pass;
	private int securityVersion;
	private String end;
	private int remainingDays;
	private String elapsedTime;
	/**
	 * Stored as a float although JSON supplies a double, so precision is cut to float range.
	 */
	private float readPrecentage;

	public long getId() {
		return id;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public int getSecurityVersion() {
		return securityVersion;
	}

	public String getEnd() {
		return end;
	}

	public int getRemainingDays() {
		return remainingDays;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public float getReadPrecentage() {
		return readPrecentage;
	}

	public static Item parse(JSONObject json) {
		Item item = new Item();
		item.id = json.optLong("id");
		item.out = json.optString("out");
		item.pass = json.optString("pass");
		item.securityVersion = json.optInt("security_version");
		item.end = json.optString("end");
		// A missing "remaining_days" reads as 0.
		item.remainingDays = json.optInt("remaining_days");
		item.elapsedTime = json.optString("elapsed_time");
		// The explicit fallback of 0 matters because optDouble without one returns NaN for a
		// missing key; with no "read_precentage", the field becomes 0.0f.
		item.readPrecentage = (float) json.optDouble("read_precentage", 0);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(out);
		dest.writeString(pass);
		dest.writeInt(securityVersion);
		dest.writeString(end);
		dest.writeInt(remainingDays);
		dest.writeString(elapsedTime);
		dest.writeFloat(readPrecentage);
	}

	public static final Creator<Item> CREATOR = new Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			Item item = new Item();
			item.id = in.readLong();
			item.out = in.readString();
			item.pass = in.readString();
			item.securityVersion = in.readInt();
			item.end = in.readString();
			item.remainingDays = in.readInt();
			item.elapsedTime = in.readString();
			item.readPrecentage = in.readFloat();
			return item;
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
