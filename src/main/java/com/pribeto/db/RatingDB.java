/*
 * Stores at most one rating per schedule item, keyed by schedule_item_id. update writes a Rating
 * through SQLite REPLACE, and getRating rebuilds a Rating from the matching row.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Rating;

public class RatingDB {
    private final static String TABLE_NAME = "rating";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (schedule_item_id INTEGER PRIMARY KEY, value INTEGER, comments TEXT, " +
                "is_anonymous BOOLEAN)";

        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * REPLACE deletes any row with the same schedule_item_id before inserting. Saving again
     * therefore overwrites value, comments and the anonymity flag instead of adding a second
     * rating.
     */
    public static void update(SQLiteDatabase db, Rating rating) {
        ContentValues values = new ContentValues();
        values.put("schedule_item_id", rating.schedule_item_id);
        values.put("value", rating.value);
        values.put("comments", rating.comments);
        values.put("is_anonymous", rating.is_anon);
        db.replace(TABLE_NAME, null, values);
    }

    /**
     * Returns null when the item has no stored rating, so callers must check for it.
     */
    public static Rating getRating(SQLiteDatabase db, long schedule_item_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE schedule_item_id='" +
                schedule_item_id + "';", null);
        Rating rating = null;
        if (cursor.moveToFirst()) {
            rating = new Rating(cursor);
        }

        cursor.close();
        return rating;
    }

}
