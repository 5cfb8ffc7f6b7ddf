/*
 * Book metadata parsed from a JSON object and passed between screens as a Parcelable. parse reads
 * every field with opt getters, so missing keys give 0 or empty strings. Only id and extension can
 * be set afterwards; every other field comes from parse or a parcel. writeToParcel and
 * createFromParcel list all fifteen fields in the same declared order, and a field added to one
 * must go at the same position in the other.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Book implements Parcelable {

	private long id;
	private String title;
	private String authors;
	private String cover;
	private String coverOrigin;
	private String description;
	private String extension;
	private String isbn;
	private int pages;
	private int price;
	private int availableCopy;
	private String publishedDate;
	private String publisherName;
	private String size;
	private String urlProfile;

	public long getId() {
		return id;
	}

	/**
	 * One of the only two setters; id and extension are also the two values SearchActivity passes
	 * to openBookDetail.
	 */
	public void setId(long id) {
		this.id = id;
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

	public String getCoverOrigin() {
		return coverOrigin;
	}

	public String getDescription() {
		return description;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getIsbn() {
		return isbn;
	}

	public int getPages() {
		return pages;
	}

	public int getPrice() {
		return price;
	}

	public int getAvailableCopy() {
		return availableCopy;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getSize() {
		return size;
	}

	public String getUrlProfile() {
		return urlProfile;
	}

	public static Book parse(JSONObject json) {
		Book book = new Book();
		// Read as a long; an absent key gives 0.
		book.id = json.optLong("id");
		book.title = json.optString("title");
		book.authors = json.optString("authors");
		book.cover = json.optString("cover");
		book.coverOrigin = json.optString("cover_origin");
		book.description = json.optString("description");
		book.extension = json.optString("extension");
		book.isbn = json.optString("isbn");
		// optInt gives 0 for a missing or non-numeric value, so pages, price and availableCopy
		// default to 0.
		book.pages = json.optInt("pages");
		book.price = json.optInt("price");
		book.availableCopy = json.optInt("available_copy");
		book.publishedDate = json.optString("published_date");
		book.publisherName = json.optString("publisher_name");
		// size is kept as text, unlike pages, which is parsed as a number.
		book.size = json.optString("size");
		book.urlProfile = json.optString("url_profile");
		return book;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(authors);
		dest.writeString(cover);
		dest.writeString(coverOrigin);
		dest.writeString(description);
		dest.writeString(extension);
		dest.writeString(isbn);
		// The three int fields sit between isbn and publishedDate in the stream, so reading must
		// switch from readString to readInt at exactly the same point.
		dest.writeInt(pages);
		dest.writeInt(price);
		dest.writeInt(availableCopy);
		dest.writeString(publishedDate);
		dest.writeString(publisherName);
		dest.writeString(size);
		dest.writeString(urlProfile);
	}

	public static final Creator<Book> CREATOR = new Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			Book book = new Book();
			book.id = in.readLong();
			book.title = in.readString();
			book.authors = in.readString();
			book.cover = in.readString();
			book.coverOrigin = in.readString();
			book.description = in.readString();
			book.extension = in.readString();
			book.isbn = in.readString();
			book.pages = in.readInt();
			book.price = in.readInt();
			book.availableCopy = in.readInt();
			book.publishedDate = in.readString();
			book.publisherName = in.readString();
			book.size = in.readString();
			book.urlProfile = in.readString();
			return book;
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
}
