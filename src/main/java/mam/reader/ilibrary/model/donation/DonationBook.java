/*
 * Holds one book entry of a donation list: box and book ids, title, authors, cover, price,
 * quantity, and the epustaka_id and to_epustaka values. It is read from JSON and parcelled field
 * by field.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DonationBook implements Parcelable {

	private int donationBoxId;
	private int bookId;
	private String title;
	private String authors;
	private String cover;
	private int price;
	private int qty;
	private int epustakaId;
	private String toEpustaka;

	public int getDonationBoxId() {
		return donationBoxId;
	}

	public int getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthors() {
		return authors;
	}

	public String getCover() {
		return cover;
	}

	public int getPrice() {
		return price;
	}

	public int getQty() {
		return qty;
	}

	public int getEpustakaId() {
		return epustakaId;
	}

	public String getToEpustaka() {
		return toEpustaka;
	}

	/**
	 * Absent or non-numeric integer keys give 0 and absent string keys give empty strings, so an
	 * object holding only book_id still parses.
	 */
	public static DonationBook Parse(JSONObject json) {
		DonationBook book = new DonationBook();
		book.donationBoxId = json.optInt("donation_box_id");
		book.bookId = json.optInt("book_id");
		book.title = json.optString("title");
		book.authors = json.optString("authors");
		book.cover = json.optString("cover");
		book.price = json.optInt("price");
		book.qty = json.optInt("qty");
		book.epustakaId = json.optInt("epustaka_id");
		book.toEpustaka = json.optString("to_epustaka");
		return book;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nine values in this order: donation box id, book id, title, authors, cover, price, qty,
		// epustaka id, to_epustaka. The creator reads ints and strings at the same positions, and
		// a mismatch would shift every later field.
		dest.writeInt(donationBoxId);
		dest.writeInt(bookId);
		dest.writeString(title);
		dest.writeString(authors);
		dest.writeString(cover);
		dest.writeInt(price);
		dest.writeInt(qty);
		dest.writeInt(epustakaId);
		dest.writeString(toEpustaka);
	}

	public static final Creator<DonationBook> CREATOR = new Creator<DonationBook>() {
		@Override
		public DonationBook createFromParcel(Parcel in) {
			DonationBook book = new DonationBook();
			book.donationBoxId = in.readInt();
			book.bookId = in.readInt();
			book.title = in.readString();
			book.authors = in.readString();
			book.cover = in.readString();
			book.price = in.readInt();
			book.qty = in.readInt();
			book.epustakaId = in.readInt();
			book.toEpustaka = in.readString();
			return book;
		}

		@Override
		public DonationBook[] newArray(int size) {
			return new DonationBook[size];
		}
	};
}
