/*
 * Links schedule items to tracks in a many-to-many table keyed by the (schedule_item_id,
 * schedule_track_id) pair. update records one link through REPLACE, so recording the same pair
 * twice leaves one row. getTracksForScheduleItem returns every track id linked to an item, or an
 * empty list when none exist.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ScheduleItemTrackDB {
    private final static String TABLE_NAME = "schedule_track";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (schedule_item_id " +
                "INTEGER, schedule_track_id INTEGER, PRIMARY KEY (schedule_item_id, " +
                "schedule_track_id));";

        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void update(SQLiteDatabase db, long schedule_item_id, long schedule_track_id) {
        ContentValues values = new ContentValues();
        values.put("schedule_item_id", schedule_item_id);
        values.put("schedule_track_id", schedule_track_id);
        db.replace(TABLE_NAME, null, values);
    }

    /**
     * The query has no ORDER BY, so the ids come back in whatever order SQLite yields.
     */
    public static ArrayList<Integer> getTracksForScheduleItem(SQLiteDatabase db, long schedule_item_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE schedule_item_id='"
                + schedule_item_id + "';", null);

        ArrayList<Integer> track_ids = new ArrayList<Integer>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            track_ids.add(cursor.getInt(cursor.getColumnIndex("schedule_track_id")));
        }

        cursor.close();
        return track_ids;
    }

}
