/*
 * Mutable holder with a setter for every field; callers fill only the fields that fit the row's
 * type. SearchActivity, for a library, sets type, key, name, image, description, added and
 * eLibrary, and leaves profile and authorItem null.
 */
package mam.reader.ilibrary.model;

import mam.reader.ilibrary.model.author.AuthorItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.Profile;

/**
 * One row of MObjectAdapter: a user, an author or a library, told apart by its type.
 */
public class MObject {

	/**
	 * These are plain strings compared against type; setType accepts any string.
	 */
	public static final String TYPE_USER = "User";
	public static final String TYPE_AUTHOR = "Author";
	public static final String TYPE_LIBRARY = "Library";

	private String type;
	private String name;
	private String description;
	private String image;
	/**
	 * The id of whatever entity the row stands for; for library rows it is the library id.
	 */
	private long key;
	/**
	 * For library rows this mirrors whether the user follows the library.
	 */
	private boolean added;
	private ELibrary eLibrary;
	private Profile profile;
	private AuthorItem authorItem;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public ELibrary getELib() {
		return eLibrary;
	}

	public void setELibrary(ELibrary eLibrary) {
		this.eLibrary = eLibrary;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public AuthorItem getAuthorItem() {
		return authorItem;
	}

	public void setAuthorItem(AuthorItem authorItem) {
		this.authorItem = authorItem;
	}
}
