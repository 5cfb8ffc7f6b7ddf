// Stand-in for the Radaee PDF SDK's BMDatabase: bookmark records per PDF path, kept in an SQLite file.
package com.radaee.pdf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class BMDatabase {

    SQLiteDatabase db;

    public boolean OpenOrCreate(String path) {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (SQLiteException e) {
            return false;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS rec (id INTEGER PRIMARY KEY, path TEXT UNIQUE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS item (id INTEGER PRIMARY KEY, rec INTEGER, name TEXT, page INTEGER)");
        return true;
    }

    public long RecOpen(String path) {
        Cursor c = db.rawQuery("SELECT id FROM rec WHERE path = ?", new String[]{path});
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("path", path);
        return db.insert("rec", null, values);
    }

    // A record here is a row id, so closing one has nothing to release.
    public void RecClose(long rec) {
    }

    public int RecGetCount(long rec) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM item WHERE rec = ?", new String[]{String.valueOf(rec)});
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    public int RecItemGetPage(long rec, int index) {
        Cursor c = item(rec, index);
        try {
            return c.moveToFirst() ? c.getInt(2) : -1;
        } finally {
            c.close();
        }
    }

    public String RecItemGetName(long rec, int index) {
        Cursor c = item(rec, index);
        try {
            return c.moveToFirst() ? c.getString(1) : null;
        } finally {
            c.close();
        }
    }

    public boolean RecItemInsert(long rec, String name, int page) {
        ContentValues values = new ContentValues();
        values.put("rec", rec);
        values.put("name", name);
        values.put("page", page);
        return db.insert("item", null, values) != -1;
    }

    public boolean RecItemRemove(long rec, int index) {
        Cursor c = item(rec, index);
        try {
            return c.moveToFirst() && db.delete("item", "id = ?", new String[]{c.getString(0)}) > 0;
        } finally {
            c.close();
        }
    }

    Cursor item(long rec, int index) {
        return db.rawQuery("SELECT id, name, page FROM item WHERE rec = ? ORDER BY page, id LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(rec), String.valueOf(index)});
    }
}
