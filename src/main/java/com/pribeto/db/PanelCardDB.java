/*
 * Links cards to panels with an ordering weight in the panel_card table. update upserts one pair,
 * and getCardsForPanel returns a panel's card ids in weight order. cleanUpOrphanedCards removes a
 * panel's pairs whose card is not in a list of ids to keep.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PanelCardDB {
	private static final String TABLE_NAME = "panel_card";
	
	public static void createTable(SQLiteDatabase db) {
		// The (panel_id, card_id) key lets a card sit on several panels but only once per panel.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (panel_id INTEGER, card_id INTEGER, " +
									"weight INTEGER, PRIMARY KEY (panel_id, card_id))";
		
		db.execSQL(CREATE_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}
	
	/**
	 * Calling again for an existing pair replaces the row, which is how a card's weight changes.
	 */
	public static void update(SQLiteDatabase db, long panel_id, long card_id, int weight) {
		ContentValues values = new ContentValues();
		
		values.put("panel_id", panel_id);
		values.put("card_id", card_id);
		values.put("weight", weight);
		
		db.replace(TABLE_NAME, null, values);
	}
	
	public static ArrayList<Integer> getCardsForPanel(long panel_id, SQLiteDatabase db) {
		// Lower weights come first, so cards stored with weights 3, 1 and 2 return in the order of
		// weights 1, 2, 3.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE panel_id='"+panel_id+"' ORDER BY weight ASC;", 
				null);
		ArrayList<Integer> cards = new ArrayList<Integer>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			cards.add(cursor.getInt(cursor.getColumnIndex("card_id")));
		}
		
		cursor.close();
		return cards;
	}
	
	/**
	 * Only this panel's rows are checked. An empty list gives "()", which removes all of its
	 * cards.
	 */
	public static void cleanUpOrphanedCards(SQLiteDatabase db, long panel_id, ArrayList<Integer> ids) {
		StringBuilder card_set = new StringBuilder();
		card_set.append('(');
		for (int id : ids) {
			if (card_set.length() > 1) {
				card_set.append(", ");
			}
			card_set.append(id);
		}
		card_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE panel_id='"+panel_id+"' AND card_id NOT IN "+card_set.toString());
	}
}
