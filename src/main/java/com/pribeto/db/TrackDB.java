/*
 * Caches tracks (id, event_id, name, color) keyed by id. update writes a Track through REPLACE,
 * overwriting a row with the same primary key, and getTrack rebuilds one from the matching row.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Track;

public class TrackDB {
    private final static String TABLE_NAME = "track";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, color TEXT)";

        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void update(SQLiteDatabase db, Track track) {
        db.replace(TABLE_NAME, null, track.toContentValues());
    }

    /**
     * Returns null when no track with this id is stored.
     */
    public static Track getTrack(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id='" + id + "';",null);

        Track track = null;
        if (cursor.moveToFirst()) {
            track = new Track(cursor);
        }

        cursor.close();
        return track;
    }

}
