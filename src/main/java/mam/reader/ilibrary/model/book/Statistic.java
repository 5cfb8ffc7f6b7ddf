/*
 * Parses a flat set of counters, an average rating and a queue flag from JSON. It packs them into
 * a Parcel as one float followed by an eleven-slot int array. After parsing, only the borrow and
 * queue counts can be changed. The write and read sides must agree on slot order, because the
 * array carries no names.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Counters of a book, a user or a library; each kind fills the counters it has and leaves the
 * others 0.
 */
public class Statistic implements Parcelable {

	private float rating;
	private int totalBorrow;
	private int totalQueues;
	private int totalReading;
	private int totalHasRead;
	private int totalReviews;
	private int totalWishlist;
	private boolean hasQueue;
	private int totalFollowers;
	private int totalBooks;
	private int totalCopies;
	private int totalMembers;

	public float getRating() {
		return rating;
	}

	public int getTotalBorrow() {
		return totalBorrow;
	}

	public void setTotalBorrow(int totalBorrow) {
		this.totalBorrow = totalBorrow;
	}

	public int getTotalQueues() {
		return totalQueues;
	}

	public void setTotalQueues(int totalQueues) {
		this.totalQueues = totalQueues;
	}

	public int getTotalReading() {
		return totalReading;
	}

	public int getTotalHasRead() {
		return totalHasRead;
	}

	public int getTotalReviews() {
		return totalReviews;
	}

	public int getTotalWishlist() {
		return totalWishlist;
	}

	public boolean isHasQueue() {
		return hasQueue;
	}

	public int getTotalFollowers() {
		return totalFollowers;
	}

	public int getTotalBooks() {
		return totalBooks;
	}

	public int getTotalCopies() {
		return totalCopies;
	}

	public int getTotalMembers() {
		return totalMembers;
	}

	public static Statistic parse(JSONObject json) {
		Statistic s = new Statistic();
		// optDouble yields a double, so a value such as 4.25 is narrowed to 4.25f. An absent or
		// non-numeric rating falls back to 0.
		s.rating = (float) json.optDouble("rating", 0);
		s.totalBorrow = json.optInt("total_borrow");
		s.totalQueues = json.optInt("total_queues");
		s.totalReading = json.optInt("total_reading");
		s.totalHasRead = json.optInt("total_has_read");
		s.totalReviews = json.optInt("total_reviews");
		s.totalWishlist = json.optInt("total_wishlist");
		// A missing has_queue key reads as false, just as a missing counter reads as 0.
		s.hasQueue = json.optBoolean("has_queue");
		s.totalFollowers = json.optInt("total_followers");
		s.totalBooks = json.optInt("total_books");
		s.totalCopies = json.optInt("total_copies");
		s.totalMembers = json.optInt("total_members");
		return s;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(rating);
		// Slot order is borrow, queues, reading, has read, reviews, wishlist, the queue flag as 1
		// or 0, followers, books, copies, members. A new field must be appended as a slot both
		// here and in createFromParcel.
		dest.writeIntArray(new int[] {totalBorrow, totalQueues, totalReading, totalHasRead, totalReviews,
				totalWishlist, hasQueue ? 1 : 0, totalFollowers, totalBooks, totalCopies, totalMembers});
	}

	public static final Creator<Statistic> CREATOR = new Creator<Statistic>() {
		public Statistic createFromParcel(Parcel in) {
			Statistic s = new Statistic();
			s.rating = in.readFloat();
			// Indexes match the slots written in writeToParcel. hasQueue true travels as v[6] = 1,
			// and only exactly 1 reads back as true.
			int[] v = in.createIntArray();
			s.totalBorrow = v[0];
			s.totalQueues = v[1];
			s.totalReading = v[2];
			s.totalHasRead = v[3];
			s.totalReviews = v[4];
			s.totalWishlist = v[5];
			s.hasQueue = v[6] == 1;
			s.totalFollowers = v[7];
			s.totalBooks = v[8];
			s.totalCopies = v[9];
			s.totalMembers = v[10];
			return s;
		}

		public Statistic[] newArray(int size) {
			return new Statistic[size];
		}
	};
}
