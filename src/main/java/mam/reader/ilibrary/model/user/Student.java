/*
 * Reads only the library id, from the library_id key; the opt getter makes it 0 when the key is
 * absent.
 */
package mam.reader.ilibrary.model.user;

import org.json.JSONObject;

/**
 * The user's membership of one library.
 */
public class Student {

	private int libraryId;

	public int getLibraryId() {
		return libraryId;
	}

	public static Student parse(JSONObject json) {
		Student student = new Student();
		student.libraryId = json.optInt("library_id");
		return student;
	}
}
