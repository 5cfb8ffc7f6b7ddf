package mam.reader.ilibrary.model;

/**
 * One saved reading position: the page a book was left at.
 */
public class LastRead {

	private long bookId;
	private int page;

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Stored as given; no range check is made.
	 */
	public void setPage(int page) {
		this.page = page;
	}
}
