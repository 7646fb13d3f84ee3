/*
 * Stores panels in the panel table: rows are replaced whole by id and read back one at a time, and
 * getPanel returns null when the id is absent.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.Panel;

public class PanelDB {
	private static final String TABLE_NAME = "panel";
	
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER PRIMARY KEY, " +
									"title TEXT, subtitle TEXT, summary TEXT, member_group_title TEXT)";
		
		db.execSQL(CREATE_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}
	
	public static void update(SQLiteDatabase db, Panel panel) {
		// REPLACE on the id key swaps the whole row, leaving NULL in any column absent from the
		// ContentValues.
		db.replace(TABLE_NAME, null, panel.toContentValues());
	}
	
	public static Panel getPanel(SQLiteDatabase db, long id) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE id='"+id+"';", null);
		Panel panel = null;
		
		if (cursor.moveToFirst()) {
			panel = new Panel(cursor);
		}
		
		cursor.close();
		return panel;
	}
}
