/*
 * Note read from JSON through Parse and passed between screens as a Parcelable; title and content
 * can be edited, but id and elapsed time cannot.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Note implements Parcelable {

	private long id;
	private String title;
	private String content;
	private String elapsedTime;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Missing keys give id 0 and empty strings, so a note without "id" ends up with id 0.
	 */
	public static Note Parse(JSONObject json) {
		Note note = new Note();
		note.id = json.optLong("id");
		note.title = json.optString("title");
		note.content = json.optString("content");
		note.elapsedTime = json.optString("elapsed_time");
		return note;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as id, title, content, elapsedTime; createFromParcel reads in the same order,
		// and any mismatch would shift every later field.
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(elapsedTime);
	}

	public static final Creator<Note> CREATOR = new Creator<Note>() {
		public Note createFromParcel(Parcel in) {
			Note note = new Note();
			note.id = in.readLong();
			note.title = in.readString();
			note.content = in.readString();
			note.elapsedTime = in.readString();
			return note;
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
}
