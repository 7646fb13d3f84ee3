/*
 * Stores suggestions keyed by id. Suggestion supplies the column values through toContentValues
 * and rebuilds itself from a cursor row.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Suggestion;

public class SuggestionDB {
    private final static String TABLE_NAME = "suggestion";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (id INTEGER PRIMARY KEY, card_id INTEGER, tags TEXT, " +
                "rating INTEGER, is_for_me INTEGER)";

        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void update(SQLiteDatabase db, Suggestion suggestion) {
        // REPLACE on the primary key overwrites a stored suggestion with the same key instead of
        // adding another.
        db.replace(TABLE_NAME, null, suggestion.toContentValues());
    }

    /**
     * Returns null when no row has this id.
     */
    public static Suggestion getSuggestion(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id='" + id + "';",
                null);

        Suggestion suggestion = null;
        if (cursor.moveToFirst()) {
            suggestion = new Suggestion(cursor);
        }

        cursor.close();
        return suggestion;
    }

}
