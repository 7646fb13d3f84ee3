/*
 * Keeps per-item flags (remembered, followed, connected, emailed, downloaded, completed),
 * free-text notes and an event id in one table keyed by id. Every setter follows the same upsert:
 * an UPDATE that touches only its own column, then an insert of just id and that column when no
 * row matched. Because of this, flags set earlier survive later writes to other columns. Each flag
 * getter reads its column from the matching row as text and hands it to BetterBoolean.
 * getAllRemembered and getAllCompleted scan the whole table to build lists of ids.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.misc.BetterBoolean;

import java.util.ArrayList;

public class RememberedDB {
    private final static String TABLE_NAME = "remembered";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_REMEMBERED_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (id INTEGER PRIMARY KEY, my_user_id INTEGER, remembered BOOLEAN, " +
                "followed BOOLEAN, connected BOOLEAN, emailed BOOLEAN, downloaded BOOLEAN, " +
                "completed BOOLEAN, notes TEXT, event_id INTEGER)";

        db.execSQL(CREATE_REMEMBERED_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Also records event_id, which getAllRemembered sorts by and getEventId returns. The other
     * setters leave event_id untouched.
     */
    public static void updateRemembered(long id, boolean remembered, long event_id, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("remembered", remembered);
        values.put("event_id", event_id);

        // db.update returns the number of changed rows, and zero means no row exists for this id
        // yet. A new row is then inserted holding only id, remembered and event_id, with every
        // other column null. CONFLICT_REPLACE turns a clash on the id key into a replacement
        // rather than an error.
        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * When no row matches, the initial empty string is what reaches BetterBoolean. When a row
     * exists but its remembered column is NULL, getString yields null instead.
     */
    public static Boolean isRemembered(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, remembered FROM " + TABLE_NAME + " WHERE id='" + id
                + "';", null);

        String remembered = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            remembered = cursor.getString(cursor.getColumnIndex("remembered"));
        }

        cursor.close();
        return new BetterBoolean(remembered).toBoolean();
    }

    /**
     * Same upsert as updateRemembered but for followed only. A row first created here has a null
     * event_id and null values in the other flags.
     */
    public static void updateFollowed(long id, boolean followed, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("followed", followed);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Reads followed the same way isRemembered reads remembered, with the same empty default when
     * the id is absent.
     */
    public static Boolean isFollowed(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, followed FROM " + TABLE_NAME + " WHERE id='" + id
                + "';", null);

        String followed = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            followed = cursor.getString(cursor.getColumnIndex("followed"));
        }

        cursor.close();
        return new BetterBoolean(followed).toBoolean();
    }

    /**
     * Upserts only the connected column, so the other flags of an existing row stay as they were.
     */
    public static void updateConnected(long id, boolean connected, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("connected", connected);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static Boolean isConnected(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, connected FROM " + TABLE_NAME + " WHERE id='" + id +
                "'", null);

        String connected = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            connected = cursor.getString(cursor.getColumnIndex("connected"));
        }

        cursor.close();
        return new BetterBoolean(connected).toBoolean();
    }

    /**
     * Same upsert pattern, applied to the emailed column.
     */
    public static void updateEmailed(long id, boolean emailed, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("emailed", emailed);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static Boolean isEmailed(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, emailed FROM " + TABLE_NAME + " WHERE id='" + id + "';", null);

        String emailed = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            emailed = cursor.getString(cursor.getColumnIndex("emailed"));
        }

        cursor.close();
        return new BetterBoolean(emailed).toBoolean();
    }

    /**
     * Same upsert pattern, applied to the downloaded column.
     */
    public static void updateDownloaded(long id, boolean downloaded, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("downloaded", downloaded);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static Boolean isDownloaded(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, downloaded FROM " + TABLE_NAME + " WHERE id='" + id + "';", null);

        String downloaded = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            downloaded = cursor.getString(cursor.getColumnIndex("downloaded"));
        }

        cursor.close();
        return new BetterBoolean(downloaded).toBoolean();
    }

    /**
     * Marking an item completed removes it from getAllRemembered's result even while remembered
     * stays true, and adds it to getAllCompleted's result.
     */
    public static void updateCompleted(long id, boolean completed, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("completed", completed);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static Boolean isCompleted(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, completed FROM " + TABLE_NAME + " WHERE id='" + id + "';",
                null);

        String completed = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            completed = cursor.getString(cursor.getColumnIndex("completed"));
        }

        cursor.close();
        return new BetterBoolean(completed).toBoolean();
    }

    /**
     * Returns ids of rows that are remembered but not completed, ordered by event_id. Example:
     * rows 5 (remembered, completed), 6 (remembered, not completed) and 7 (not remembered) give
     * [6].
     */
    public static ArrayList<Integer> getAllRemembered(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT id, remembered, completed, event_id FROM " + TABLE_NAME +
                " ORDER BY event_id ASC;", null);

        ArrayList<Integer> remembered = new ArrayList<Integer>();
        // moveToFirst returns false on an empty result, so the loop body never runs and an empty
        // list is returned.
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("remembered"))).toBoolean()
                    && !new BetterBoolean(cursor.getString(cursor.getColumnIndex("completed")))
                    .toBoolean()) {
                remembered.add(cursor.getInt(cursor.getColumnIndex("id")));
            }
        }

        cursor.close();
        return remembered;
    }

    /**
     * Returns the id of every completed row. The query has no ORDER BY, so the order is whatever
     * SQLite yields.
     */
    public static ArrayList<Integer> getAllCompleted(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT id, completed FROM " + TABLE_NAME, null);

        ArrayList<Integer> completed = new ArrayList<Integer>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("completed"))).toBoolean()) {
                completed.add(cursor.getInt(cursor.getColumnIndex("id")));
            }
        }

        cursor.close();
        return completed;
    }

    /**
     * Same upsert applied to notes; a null notes argument is stored as SQL NULL.
     */
    public static void updateNotes(long id, String notes, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("notes", notes);

        if (db.update(TABLE_NAME, values, "id ='" + id + "';", null) == 0) {
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns the empty string when no row exists, and null when the row exists but notes was
     * never set, since getString returns null for NULL.
     */
    public static String getNotes(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, notes FROM " + TABLE_NAME + " WHERE id='" + id + "';",
                null);

        String notes = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            notes = cursor.getString(cursor.getColumnIndex("notes"));
        }

        cursor.close();
        return notes;
    }

    /**
     * Returns -1 when no row matches id. A row created by any setter other than updateRemembered
     * holds a null event_id.
     */
    public static long getEventId(SQLiteDatabase db, long id) {
        Cursor cursor = db.rawQuery("SELECT id, event_id FROM " + TABLE_NAME + " WHERE id='" + id + "'",
                null);

        long event_id = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
        }

        cursor.close();
        return event_id;
    }

}
