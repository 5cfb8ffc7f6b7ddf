/*
 * Holds one book together with the related sections a server response carries about it; parse
 * builds it from JSON, and as a Parcelable it can be passed between Android components. parse
 * fills a field only when its top-level key holds an object, or an array for authors and
 * libraries, so any absent section stays null. writeToParcel and CREATOR.createFromParcel must
 * keep one field order: five single parcelables, two typed lists, three more parcelables, then a
 * two-element boolean array for the flags. The nested DiscountPromotion, Pricing and Queue types
 * are created only by parse or by their own creators; Pricing and Queue share a long-id base whose
 * id is all they parcel.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A book with everything served around it; any section missing from the JSON stays null.
 */
public class BookItem implements Parcelable {

	/**
	 * Top-level JSON keys read by parse(); the first five are also the Bundle keys of the saved
	 * sections.
	 */
	public static final String BOOK = "Book";
	public static final String ITEM = "Item";
	public static final String STATISTIC = "Statistic";
	public static final String STORE = "Store";
	public static final String PUBLISHER = "Publisher";
	public static final String AUTHORS = "Authors";
	public static final String LIBRARIES = "Libraries";
	public static final String DISCOUNT_PROMOTION = "DiscountPromotion";
	public static final String PRICING = "Pricing";
	public static final String QUEUE = "Queue";

	private Book book;
	private Item item;
	private Statistic statistic;
	private Store store;
	private Publisher publisher;
	private ArrayList<Author> authors;
	private ArrayList<ELibrary> libraries;
	private DiscountPromotion discountPromotion;
	private Pricing pricing;
	private Queue queue;
	/**
	 * Neither flag is read by parse, so a freshly parsed item has both false; they change only
	 * through their setters and survive parcelling as the trailing boolean array.
	 */
	private boolean isDLSBook;
	private boolean inEditMode;

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public ArrayList<Author> getAuthors() {
		return authors;
	}

	public ArrayList<ELibrary> getLibraries() {
		return libraries;
	}

	public DiscountPromotion getDiscountPromotion() {
		return discountPromotion;
	}

	public Pricing getPricing() {
		return pricing;
	}

	public Queue getQueue() {
		return queue;
	}

	public boolean isDLSBook() {
		return isDLSBook;
	}

	public void setIsDLSBook(boolean isDLSBook) {
		this.isDLSBook = isDLSBook;
	}

	public boolean isInEditMode() {
		return inEditMode;
	}

	public void setInEditMode(boolean inEditMode) {
		this.inEditMode = inEditMode;
	}

	/**
	 * Each section is parsed only when its key holds a JSON object, or an array for the two lists,
	 * so a missing key or a value of another type leaves that field null; for example
	 * {"Book":{...},"Authors":[]} gives a set book, an empty authors list and null everywhere
	 * else.
	 */
	public static BookItem parse(JSONObject json) {
		BookItem b = new BookItem();
		// optJSONObject is called twice per key; the first call only tests that the key holds an
		// object.
		if (json.optJSONObject(BOOK) != null)
			b.book = Book.parse(json.optJSONObject(BOOK));
		if (json.optJSONObject(ITEM) != null)
			b.item = Item.parse(json.optJSONObject(ITEM));
		if (json.optJSONObject(STATISTIC) != null)
			b.statistic = Statistic.parse(json.optJSONObject(STATISTIC));
		if (json.optJSONObject(STORE) != null)
			b.store = Store.parse(json.optJSONObject(STORE));
		if (json.optJSONObject(PUBLISHER) != null)
			b.publisher = Publisher.parse(json.optJSONObject(PUBLISHER));
		JSONArray array = json.optJSONArray(AUTHORS);
		// The list is created even for an empty array, so a null list means the key was absent,
		// while an empty list means the server sent none.
		if (array != null) {
			b.authors = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				b.authors.add(Author.parse(array.optJSONObject(i)));
		}
		array = json.optJSONArray(LIBRARIES);
		if (array != null) {
			b.libraries = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				b.libraries.add(ELibrary.Parse(array.optJSONObject(i)));
		}
		JSONObject o = json.optJSONObject(DISCOUNT_PROMOTION);
		if (o != null)
			b.discountPromotion = new DiscountPromotion(o.optString("value"), o.optString("background"), o.optString("end"));
		if (json.optJSONObject(PRICING) != null)
			b.pricing = new Pricing(json.optJSONObject(PRICING).optLong("id"));
		if (json.optJSONObject(QUEUE) != null)
			b.queue = new Queue(json.optJSONObject(QUEUE).optLong("id"));
		return b;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null sections are written as null markers by writeParcelable and writeTypedList, so they
		// come back as null in createFromParcel; any reordering here must be mirrored there.
		dest.writeParcelable(book, flags);
		dest.writeParcelable(item, flags);
		dest.writeParcelable(statistic, flags);
		dest.writeParcelable(store, flags);
		dest.writeParcelable(publisher, flags);
		dest.writeTypedList(authors);
		dest.writeTypedList(libraries);
		dest.writeParcelable(discountPromotion, flags);
		dest.writeParcelable(pricing, flags);
		dest.writeParcelable(queue, flags);
		// Index 0 is isDLSBook and index 1 is inEditMode, matching the reads in createFromParcel.
		dest.writeBooleanArray(new boolean[] {isDLSBook, inEditMode});
	}

	public static final Creator<BookItem> CREATOR = new Creator<BookItem>() {
		public BookItem createFromParcel(Parcel in) {
			BookItem b = new BookItem();
			// readParcelable needs a class loader to find each nested type's CREATOR; BookItem's
			// own loader is used for all of them.
			ClassLoader loader = BookItem.class.getClassLoader();
			b.book = in.readParcelable(loader);
			b.item = in.readParcelable(loader);
			b.statistic = in.readParcelable(loader);
			b.store = in.readParcelable(loader);
			b.publisher = in.readParcelable(loader);
			// The lists are read through the element types' CREATORs directly, pairing with
			// writeTypedList above.
			b.authors = in.createTypedArrayList(Author.CREATOR);
			b.libraries = in.createTypedArrayList(ELibrary.CREATOR);
			b.discountPromotion = in.readParcelable(loader);
			b.pricing = in.readParcelable(loader);
			b.queue = in.readParcelable(loader);
			boolean[] flags = in.createBooleanArray();
			b.isDLSBook = flags[0];
			b.inEditMode = flags[1];
			return b;
		}

		public BookItem[] newArray(int size) {
			return new BookItem[size];
		}
	};

	/**
	 * A running price cut of the book; its texts go to DiscountPromotionDialog as they are.
	 */
	public static class DiscountPromotion implements Parcelable {

		private final String value;
		private final String background;
		private final String end;

		/**
		 * Package-private, so instances come only from parse or from the CREATOR below.
		 */
		DiscountPromotion(String value, String background, String end) {
			this.value = value;
			this.background = background;
			this.end = end;
		}

		public String getValue() {
			return value;
		}

		public String getBackground() {
			return background;
		}

		public String getEnd() {
			return end;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(value);
			dest.writeString(background);
			dest.writeString(end);
		}

		public static final Creator<DiscountPromotion> CREATOR = new Creator<DiscountPromotion>() {
			public DiscountPromotion createFromParcel(Parcel in) {
				// Java evaluates arguments left to right, so the three reads land in value,
				// background and end, the order writeToParcel wrote them in.
				return new DiscountPromotion(in.readString(), in.readString(), in.readString());
			}

			public DiscountPromotion[] newArray(int size) {
				return new DiscountPromotion[size];
			}
		};
	}

	/**
	 * The price chosen for the book; its id is sent as "price_id".
	 */
	public static class Pricing extends Id {

		Pricing(long id) {
			super(id);
		}

		public static final Creator<Pricing> CREATOR = new Creator<Pricing>() {
			public Pricing createFromParcel(Parcel in) {
				// Id.writeToParcel writes only the long, so one readLong restores the whole
				// object.
				return new Pricing(in.readLong());
			}

			public Pricing[] newArray(int size) {
				return new Pricing[size];
			}
		};
	}

	/**
	 * The reader's place in the waiting list for the book.
	 */
	public static class Queue extends Id {

		Queue(long id) {
			super(id);
		}

		public static final Creator<Queue> CREATOR = new Creator<Queue>() {
			public Queue createFromParcel(Parcel in) {
				return new Queue(in.readLong());
			}

			public Queue[] newArray(int size) {
				return new Queue[size];
			}
		};
	}

	/**
	 * Base for Pricing and Queue: an immutable long id that is the entire parcelled state, with
	 * each subclass supplying its own CREATOR.
	 */
	abstract static class Id implements Parcelable {

		private final long id;

		Id(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
		}
	}
}
