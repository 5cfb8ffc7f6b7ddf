/*
 * Saves PDF reading positions to SQLite through two calls. insertPdf adds a row, and
 * getLastReadPdf returns all of one book's rows in insertion order. Each call opens its own
 * database connection and closes it before returning.
 */
package mam.reader.ilibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import mam.reader.ilibrary.model.LastRead;

/**
 * Local store of saved PDF reading positions: one row per save, oldest first when read back.
 */
public class DBLastRead extends SQLiteOpenHelper {
	static final String DB_NAME = "last_read.db";
	static final String TABLE_PDF = "last_read_pdf";

	public DBLastRead(Context context) {
		// The schema version is 1. onUpgrade does nothing, so raising this number leaves the
		// existing table unchanged.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_PDF + " (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, page INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns an empty list when the book has no rows. Each LastRead is built from the book_id and
	 * page columns, in that order.
	 */
	public ArrayList<LastRead> getLastReadPdf(long bookId) {
		ArrayList<LastRead> lastReads = new ArrayList<LastRead>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_PDF, new String[]{"book_id", "page"}, "book_id = ?",
				new String[]{String.valueOf(bookId)}, null, null, "id ASC");
		while (cursor.moveToNext()) {
			LastRead lastRead = new LastRead();
			lastRead.setBookId(cursor.getLong(0));
			lastRead.setPage(cursor.getInt(1));
			lastReads.add(lastRead);
		}
		cursor.close();
		db.close();
		return lastReads;
	}

	public long insertPdf(LastRead lastRead) {
		ContentValues values = new ContentValues();
		values.put("book_id", lastRead.getBookId());
		values.put("page", lastRead.getPage());
		SQLiteDatabase db = getWritableDatabase();
		// The result is the new row id, or -1 when the insert fails.
		long id = db.insert(TABLE_PDF, null, values);
		db.close();
		return id;
	}
}
