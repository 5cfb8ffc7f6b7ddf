package mam.reader.ilibrary.model.book;

/**
 * One row of CategoryAdapter: a book category and whether it is the active one.
 */
public class Category {

	private String name;
	/**
	 * False by default, so a row counts as inactive unless something sets it.
	 */
	private boolean active;

	public String getName() {
		return name;
	}

	public boolean getActive() {
		return active;
	}
}
