/*
 * Stores events in the event table and answers list queries for all, upcoming, past, joined and
 * upcoming-to-add events. Upcoming and past are decided in Java rather than SQL. Each row's end
 * time is parsed, or its start time when BetterBoolean rejects the end string, and the result is
 * compared with the current clock. Rows whose date fails to parse are logged and left out.
 * joinEvent and leaveEvent set the is_joined flag, which the "my" queries read.
 * cleanUpOrphanedEvents prunes the whole table against a list of ids to keep.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Event;
import com.pribeto.misc.BetterBoolean;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventDB {
	private static final String TABLE_NAME = "event";
	
	public static void createTable(SQLiteDatabase db) {
		String CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER PRIMARY KEY, " +
									"title TEXT, picture_url TEXT, time_start TEXT, time_end TEXT, " +
									"logo_url TEXT, about TEXT, hashtag TEXT, is_joined INTEGER, sections TEXT, " +
									"latitude TEXT, longitude TEXT, venue_name TEXT, street TEXT, city TEXT, " +
									"state TEXT, zip_code TEXT, country TEXT)";
		
		db.execSQL(CREATE_EVENT_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);		
	}
	
	/**
	 * Tries an UPDATE first, so columns missing from the ContentValues keep their stored values.
	 * Only when no row has this id does it insert, with is_joined as the null-column hack and
	 * REPLACE on conflict.
	 */
	public static void update(SQLiteDatabase db, Event event) {
		if (db.update(TABLE_NAME, event.toContentValues(), "id ='"+event.id+"'", null) == 0) {
			db.insertWithOnConflict(TABLE_NAME, "is_joined", event.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	/**
	 * Sets is_joined to 1 for the matching id. An unknown id updates nothing, and no row is
	 * created.
	 */
	public static void joinEvent(SQLiteDatabase db, long event_id) {
		ContentValues values = new ContentValues();
		values.put("is_joined", 1);
		db.update(TABLE_NAME, values, "id="+event_id, null);
	}
	
	/**
	 * Clears the joined flag to 0; like joinEvent, it never inserts.
	 */
	public static void leaveEvent(SQLiteDatabase db, long event_id) {
		ContentValues values = new ContentValues();
		values.put("is_joined", 0);
		db.update(TABLE_NAME, values, "id="+event_id, null);
	}
	
	/**
	 * Returns null when no row has this id.
	 */
	public static Event getEvent(SQLiteDatabase db, long id) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE id='"+id+"';", null);
		Event event = null;
		if (cursor.moveToFirst()) {
			event = new Event(cursor);
		}
		cursor.close();
		return event;
	}
	
	public static ArrayList<Event> getAllEvents(SQLiteDatabase db) {
		// Orders by the time_start text. For the yyyy-MM-dd HH:mm:ss form parsed elsewhere here,
		// that text order matches chronological order.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			events.add(new Event(cursor));
		}
		
		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getUpcomingEvents(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			try {
		        String date;
		        // The end time decides when BetterBoolean accepts it, so a multi-day event stays
		        // upcoming until it ends. Otherwise the start time is used instead.
		        if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("time_end"))).toBoolean()) {
		            date = cursor.getString(cursor.getColumnIndex("time_end"));
                } else {
		            date = cursor.getString(cursor.getColumnIndex("time_start"));
                }
				// The pattern carries no zone, so the string is read in the device's default time
				// zone before it is compared with System.currentTimeMillis.
				DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date event_date = dateFormatter.parse(date);
				// An event dated exactly now counts as upcoming. getPastEvents uses the strict
				// opposite test.
				if (event_date.getTime() >= System.currentTimeMillis()) {
					events.add(new Event(cursor));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getPastEvents(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			try {
                String date;
                if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("time_end"))).toBoolean()) {
                    date = cursor.getString(cursor.getColumnIndex("time_end"));
                } else {
                    date = cursor.getString(cursor.getColumnIndex("time_start"));
                }
				DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date event_date = dateFormatter.parse(date);
				if (event_date.getTime() < System.currentTimeMillis()) {
					events.add(new Event(cursor));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getMyEvents(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			// Joined status alone decides here; dates are not checked.
			if (cursor.getInt(cursor.getColumnIndex("is_joined")) == 1) {
				events.add(new Event(cursor));
			}
		}

		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getMyUpcomingEvents(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			try {
                String date;
                if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("time_end"))).toBoolean()) {
                    date = cursor.getString(cursor.getColumnIndex("time_end"));
                } else {
                    date = cursor.getString(cursor.getColumnIndex("time_start"));
                }
				DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date event_date = dateFormatter.parse(date);
				// Both tests must hold: the date is now or later, and is_joined is 1.
				if ((event_date.getTime() >= System.currentTimeMillis()) &&
						(cursor.getInt(cursor.getColumnIndex("is_joined")) == 1)) {
					events.add(new Event(cursor));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getMyPastEvents(SQLiteDatabase db) {
		// Unlike the other queries, descending order puts the most recently started joined events
		// first.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start DESC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			try {
                String date;
                if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("time_end"))).toBoolean()) {
                    date = cursor.getString(cursor.getColumnIndex("time_end"));
                } else {
                    date = cursor.getString(cursor.getColumnIndex("time_start"));
                }
				DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date event_date = dateFormatter.parse(date);
				if ((event_date.getTime() < System.currentTimeMillis()) &&
						(cursor.getInt(cursor.getColumnIndex("is_joined")) == 1))  {
					events.add(new Event(cursor));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return events;
	}
	
	public static ArrayList<Event> getUpcomingEventsToAdd(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time_start ASC;", null);
		ArrayList<Event> events = new ArrayList<Event>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			try {
                String date;
                if (new BetterBoolean(cursor.getString(cursor.getColumnIndex("time_end"))).toBoolean()) {
                    date = cursor.getString(cursor.getColumnIndex("time_end"));
                } else {
                    date = cursor.getString(cursor.getColumnIndex("time_start"));
                }
				DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date event_date = dateFormatter.parse(date);
				// 86400000 ms is 24 hours, so an event stays in this list until a day after its
				// date. One ending at 10:00 yesterday is still included at 09:00 today but drops
				// out after 10:00.
				if ((event_date.getTime() >= System.currentTimeMillis() - 86400000)) {
					events.add(new Event(cursor));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		cursor.close();
		return events;
	}
	
	/**
	 * Not scoped to any parent, so every event whose id is missing from the list is deleted. Ids
	 * are joined as in "(4, 9)", and an empty list gives "()", which removes all events.
	 */
	public static void cleanUpOrphanedEvents(SQLiteDatabase db, ArrayList<Integer> ids) {
		StringBuilder id_set = new StringBuilder();
		id_set.append('(');
		for (int id : ids) {
			if (id_set.length() > 1) {
				id_set.append(", ");
			}
			id_set.append(id);
		}
		id_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE id NOT IN "+id_set.toString());	
	}
}
