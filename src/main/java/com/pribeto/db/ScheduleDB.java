/*
 * Caches schedule items per event and keeps two local flags, is_rated and is_joined, beside data
 * that is refreshed in bulk. updateScheduleItems rewrites each given item while copying
 * description and both flags from its stored row. setRated, addEvent and removeEvent change only
 * those flags on rows that already exist. cleanUpOrphanedScheduleItems deletes an event's rows
 * that are missing from a fresh id list. The readers rebuild ScheduleItem objects from rows,
 * filtering by event, by start text or by the joined flag.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.ScheduleItem;

import java.util.ArrayList;

public class ScheduleDB {
    private final static String TABLE_NAME = "schedule";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_SCHEDULE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (id INTEGER PRIMARY KEY, event_id INTEGER, " +
                "title TEXT, time_start TEXT, time_end TEXT, description TEXT, location TEXT, " +
                "links_group_title TEXT, is_rateable BOOLEAN, is_rated INTEGER, is_joined INTEGER)";

        db.execSQL(CREATE_SCHEDULE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Tries an UPDATE by id and inserts only when no row changed, so the columns from
     * toContentValues overwrite the stored ones. Any exception is printed and swallowed, so
     * callers see no failure.
     */
    public static void update(SQLiteDatabase db, ScheduleItem schedule) {
        try {
            if (db.update(TABLE_NAME, schedule.toContentValues(), "id=" + schedule.id, null) == 0) {
                db.insert(TABLE_NAME, null, schedule.toContentValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateScheduleItems(ArrayList<ScheduleItem> items, SQLiteDatabase db) {
        // The selects below supply only some of the table's columns. REPLACE deletes the old row,
        // so description, is_rated and is_joined are carried over from it by the join.
        String query = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, event_id, title, time_start, " +
                "time_end, location, links_group_title, is_rateable, description, is_rated, is_joined) " +
                "SELECT item.*, stored.description, stored.is_rated, stored.is_joined FROM (";

        // An empty list runs no SQL at all.
        if (items.size() != 0) {
            for (ScheduleItem item : items) {
                // Only the first item's SELECT carries column aliases. In a compound SELECT the
                // column names come from the first SELECT, so later items only need to supply
                // values in the same order.
                if (item.equals(items.get(0))) {
                    // Text fields go through sqlEscapeString, which wraps each in single quotes
                    // and doubles any quote inside. id, event_id and is_rateable are concatenated
                    // as Java prints them.
                    query = query.concat(" SELECT " + item.id + " AS 'id', " + item.event_id +
                            " AS 'event_id', " + DatabaseUtils.sqlEscapeString(item.title) +
                            " AS 'title', " + DatabaseUtils.sqlEscapeString(item.time_start) +
                            " AS 'time_start', " + DatabaseUtils.sqlEscapeString(item.time_end) +
                            " AS 'time_end', " + DatabaseUtils.sqlEscapeString(item.location) +
                            " AS 'location', " +
                            DatabaseUtils.sqlEscapeString(item.links_group_title) +
                            " AS 'links_group_title', " + item.is_rateable + " AS 'is_rateable'");
                } else {
                    // UNION, unlike UNION ALL, drops rows that are identical in all eight columns,
                    // so an exact duplicate item is written once.
                    query = query.concat(" UNION SELECT " + item.id + ", " + item.event_id + ", " +
                            DatabaseUtils.sqlEscapeString(item.title) + ", " + DatabaseUtils
                            .sqlEscapeString(item.time_start) + ", " + DatabaseUtils
                            .sqlEscapeString(item.time_end) + ", "
                            + DatabaseUtils.sqlEscapeString(item.location)
                            + ", " + DatabaseUtils.sqlEscapeString(item.links_group_title) + ", " +
                            item.is_rateable);
                }
            }

            // The LEFT JOIN keeps items that have no stored row; for those items, description,
            // is_rated and is_joined come out null.
            query = query.concat(") AS item LEFT JOIN " + TABLE_NAME + " AS stored ON stored.id=item.id");
            db.execSQL(query);
        }
    }

    /**
     * Sets only is_rated on an existing row, and a missing id changes nothing. Because
     * updateScheduleItems copies is_rated over, the flag survives bulk refreshes.
     */
    public static void setRated(SQLiteDatabase db, long id) {
        ContentValues values = new ContentValues();
        values.put("is_rated", 1);

        db.update(TABLE_NAME, values, "id=" + id, null);
    }

    public static void addEvent(SQLiteDatabase db, long id) {
        ContentValues values = new ContentValues();
        values.put("is_joined", 1);

        db.update(TABLE_NAME, values, "id=" + id, null);
    }

    /**
     * Writes 0 rather than null, and getMySchedule keeps only rows whose value equals 1.
     */
    public static void removeEvent(SQLiteDatabase db, long id) {
        ContentValues values = new ContentValues();
        values.put("is_joined", 0);

        db.update(TABLE_NAME, values, "id=" + id, null);
    }

    /**
     * Returns null when no row has this id.
     */
    public static ScheduleItem getItem(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id='" + id + "';", null);

        ScheduleItem item = null;
        if (cursor.moveToFirst()) {
            item = new ScheduleItem(cursor);
        }

        cursor.close();
        return item;
    }

    /**
     * Skips rows with a null time_start. The rest are ordered by comparing time_start as text,
     * then by title.
     */
    public static ArrayList<ScheduleItem> getAllItemsForEvent(SQLiteDatabase db, long event_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE event_id='" + event_id +
                "' ORDER BY time_start ASC, title ASC;", null);

        ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            ScheduleItem scheduleItem = new ScheduleItem(cursor);
            if (scheduleItem.time_start != null) {
                items.add(scheduleItem);
            }
        }

        cursor.close();
        return items;
    }

    /**
     * Matches by substring: a row is kept when date appears anywhere in its time_start text, so
     * the caller's date must use that column's format.
     */
    public static ArrayList<ScheduleItem> getItemsByDate(SQLiteDatabase db, long event_id, String date) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE event_id='" + event_id +
                "' ORDER BY time_start ASC, title ASC;", null);

        ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("time_start")) != null &&
                    cursor.getString(cursor.getColumnIndex("time_start")).contains(date)) {
                items.add(new ScheduleItem(cursor));
            }
        }

        cursor.close();
        return items;
    }

    /**
     * Keeps rows whose is_joined is exactly 1. getInt reads a null is_joined as 0, so items that
     * were never joined are excluded.
     */
    public static ArrayList<ScheduleItem> getMySchedule(SQLiteDatabase db, long event_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE event_id='" + event_id +
                "' ORDER BY time_start ASC;", null);

        ArrayList<ScheduleItem> my_schedule = new ArrayList<ScheduleItem>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("is_joined")) == 1) {
                my_schedule.add(new ScheduleItem(cursor));
            }
        }

        cursor.close();
        return my_schedule;
    }

    /**
     * Builds "(id, id, ...)" the same way the card cleanup does. For example, [12, 15] deletes the
     * event's rows with any other id, and an empty list deletes every row of the event.
     */
    public static void cleanUpOrphanedScheduleItems(SQLiteDatabase db, long event_id, ArrayList<Integer> items) {
        StringBuilder item_set = new StringBuilder();
        item_set.append('(');
        for (int item_id : items) {
            if (item_set.length() > 1) {
                item_set.append(", ");
            }

            item_set.append(item_id);
        }
        item_set.append(")");

        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE event_id='" + event_id + "' AND id NOT IN "
                + item_set.toString());
    }

}
