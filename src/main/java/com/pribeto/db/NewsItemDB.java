/*
 * Holds news entries in the news table, each tied to an event by event_id. Entries are upserted
 * whole by id and read singly, across all events or for one event, sorted by the time text
 * descending. They are pruned per event against a list of ids to keep.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.NewsItem;

import java.util.ArrayList;

public class NewsItemDB {
	private static final String TABLE_NAME = "news";
	
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER PRIMARY KEY, " +
									"event_id INTEGER, element_type TEXT, title TEXT, subtitle TEXT, " +
									"content TEXT, time TEXT, picture_url TEXT, link_type TEXT, " +
									"link TEXT, tags TEXT)";
		
		db.execSQL(CREATE_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}
	
	public static void update(SQLiteDatabase db, NewsItem item) {
		// REPLACE deletes any row with the same id before inserting, so fields omitted from the
		// ContentValues are not carried over.
		db.replace(TABLE_NAME, null, item.toContentValues());
	}
	
	/**
	 * Returns null when no entry has this id.
	 */
	public static NewsItem getNewsItem(SQLiteDatabase db, long id) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE id='"+id+"';", null);
		NewsItem item = null;
		
		if (cursor.moveToFirst()) {
			item = new NewsItem(cursor);
		}
		
		cursor.close();
		return item;
	}
	
	public static ArrayList<NewsItem> getAllNewsItems(SQLiteDatabase db) {
		// Sorts by the time column as text, descending, across every event, so ordering depends on
		// how the time strings compare lexically.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" ORDER BY time DESC;", null);
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			items.add(new NewsItem(cursor));
		}
		
		cursor.close();
		return items;
	}
	
	public static ArrayList<NewsItem> getNewsItemsByEvent(SQLiteDatabase db, long event_id) {
		// Same ordering as getAllNewsItems but restricted to one event; here the id is compared
		// unquoted.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE event_id = "+
                event_id+" ORDER BY time DESC;", null);
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			items.add(new NewsItem(cursor));
		}
		
		cursor.close();
		return items;
	}
	
	/**
	 * Items of other events are untouched. An empty list gives "()", which deletes every item of
	 * this event.
	 */
	public static void cleanUpOrphanedNewsItems(SQLiteDatabase db, ArrayList<Integer> items, long event_id) {
		StringBuilder item_set = new StringBuilder();
		item_set.append('(');
		for (int item : items) {
			if (item_set.length() > 1) {
				item_set.append(", ");
			}
			item_set.append(item);
		}
		item_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE event_id = '"+event_id+"' AND id NOT IN "+item_set.toString());
	}
}
