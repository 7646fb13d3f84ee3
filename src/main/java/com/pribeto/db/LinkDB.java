/*
 * Stores links attached to schedule items in the link table. Rows are upserted whole by id, read
 * singly or per schedule item, and pruned per schedule item against a list of ids to keep.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Link;

import java.util.ArrayList;

public class LinkDB {
	private static final String TABLE_NAME = "link";
	
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER PRIMARY KEY, " +
									"schedule_item_id INTEGER, type TEXT, value TEXT, picture_url TEXT, " +
									"title TEXT, subtitle TEXT)";
		
		db.execSQL(CREATE_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}
	
	public static void update(SQLiteDatabase db, Link link) {
		// REPLACE on the id primary key swaps the whole row, so a column not carried in the
		// ContentValues becomes NULL.
		db.replace(TABLE_NAME, null, link.toContentValues());
	}
	
	public static Link getLink(SQLiteDatabase db, long id) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE id='"+id+"';", null);
		Link link = null;
		if (cursor.moveToFirst()) {
			link = new Link(cursor);
		}
		cursor.close();
		return link;
	}
	
	/**
	 * Sorted by the type text, so links of the same type come back together; an item with no links
	 * gives an empty list.
	 */
	public static ArrayList<Link> getAllLinksForScheduleItem(SQLiteDatabase db, long schedule_item_id) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE schedule_item_id='"+schedule_item_id+"' " +
				"ORDER BY type ASC;", null);
		ArrayList<Link> links = new ArrayList<Link>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			links.add(new Link(cursor));
		}
		
		cursor.close();
		return links;
	}
	
	/**
	 * Only links of this schedule item are touched. Ids are joined as "(3, 7)", and an empty list
	 * gives "()", which deletes all of the item's links.
	 */
	public static void cleanUpOrphanedLinks(SQLiteDatabase db, ArrayList<Integer> items, long schedule_item_id) {
		StringBuilder item_set = new StringBuilder();
		item_set.append('(');
		for (int item : items) {
			if (item_set.length() > 1) {
				item_set.append(", ");
			}
			item_set.append(item);
		}
		item_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE schedule_item_id = '"+schedule_item_id+"' AND id NOT IN "+
                item_set.toString());
	}
}
