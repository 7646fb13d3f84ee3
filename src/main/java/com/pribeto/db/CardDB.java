/*
 * Static helpers that create, fill, query and prune the card table in SQLite, turning rows into
 * NewCard objects. createTable must run before the other methods. Writes go through replace,
 * update or a batch of INSERT OR REPLACE statements keyed on id, so a card with an existing id
 * overwrites that row. The sponsor and exhibitor lists join the event_card table, which this class
 * neither creates nor drops.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.NewCard;

import java.util.ArrayList;
import java.util.Locale;

public class CardDB {

	private static final String TABLE_NAME = "card";
	
	// ******************************************************************************
	// Table creation
	// ******************************************************************************
	public static void createTable(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY, so a second row with the same id replaces the first under
		// replace or INSERT OR REPLACE.
		String CREATE_CARD_TABLE = "CREATE TABLE IF NOT EXISTS card "
				+ "(id INTEGER PRIMARY KEY, "
				+ "type TEXT, "
				+ "first_name TEXT, "
				+ "last_name TEXT, "
				+ "title TEXT, "
				+ "picture_url TEXT, "
				
				+ "suggestion_id INTEGER, "
				+ "isCompany INTEGER)";
		db.execSQL(CREATE_CARD_TABLE);
	}
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	// ******************************************************************************
	// Insert into table
	// ******************************************************************************
	public static void update(SQLiteDatabase db, NewCard card) {
		// Inserts the card or overwrites the row with the same id, taking every column from
		// NewCard.toContentValues.
		db.replace(TABLE_NAME, null, card.toContentValues());
	}
	/**
	 * Changes only suggestion_id on the existing row with this id, and id is put back with its own
	 * value. If no row has that id, nothing changes.
	 */
	public static void updateSuggested(SQLiteDatabase db, long card_id, int suggestion_id) {
		ContentValues rowValues = new ContentValues();
    	rowValues.put("id", card_id);
    	rowValues.put("suggestion_id", suggestion_id);
    	// The id is compared as quoted text. SQLite applies the column's INTEGER affinity to it,
    	// so '7' still matches id 7.
    	db.update(TABLE_NAME, rowValues, "id " + "=\'" + card_id + "\';", null);
	}
	/**
	 * An empty list does nothing and opens no transaction. Otherwise each card becomes one INSERT
	 * OR REPLACE statement: text values are quoted and escaped by sqlEscapeString, while id,
	 * suggestion_id and isCompany are inserted unquoted.
	 */
	public static void updateCards(SQLiteDatabase db, ArrayList<NewCard> cards) {
		if(cards.size() != 0) {
			db.beginTransaction();
			db.execSQL("BEGIN");
			try {
				for(NewCard card : cards) {
					String query = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id, type, first_name, last_name, title, picture_url, suggestion_id, isCompany) VALUES ";
					query += "(" + card.id + ", " + DatabaseUtils.sqlEscapeString(card.type) + ", " + DatabaseUtils.sqlEscapeString(card.first_name) + ", " + 
							DatabaseUtils.sqlEscapeString(card.last_name) + ", " + DatabaseUtils.sqlEscapeString(card.title) + ", " + 
							DatabaseUtils.sqlEscapeString(card.picture_url) + ", " + card.suggestion_id + ", " + card.isCompany + ");";
					db.execSQL(query);
				}
				db.execSQL("COMMIT");
				db.setTransactionSuccessful();
			} catch(RuntimeException e) {
				// ROLLBACK ends the inner BEGIN and endTransaction the outer one, so neither stays open.
				db.execSQL("ROLLBACK");
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}
	
	// ******************************************************************************
	// Select from table
	// ******************************************************************************
	public static NewCard getCard(SQLiteDatabase db, long id) {
		// Returns null when no card has this id.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id = \'" + id + "\';", null);
		NewCard card = null;
		if(cursor.moveToFirst())
			card = new NewCard(cursor);
		cursor.close();
		return card;
	}
	public static ArrayList<NewCard> getAllCards(SQLiteDatabase db) {
		// Returns only attendee cards, sorted by first_name, and fetches only the six listed
		// columns.
		Cursor cursor = db.rawQuery("SELECT id, type, first_name, last_name, title, picture_url FROM " + TABLE_NAME + " WHERE type = \'attendee\' ORDER BY first_name ASC;", null);
		ArrayList<NewCard> cards = new ArrayList<NewCard>();
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			cards.add(new NewCard(cursor));
		}
		cursor.close();
		return cards;
	}
	public static ArrayList<NewCard> searchAllCards(SQLiteDatabase db, String search_query) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY first_name ASC;", null);
		ArrayList<NewCard> cards = new ArrayList<NewCard>();
		// Matching runs in Java as a case-insensitive substring test on first name, last name and
		// title, over every card type. A NULL one of the three never matches.
		search_query = search_query.toLowerCase(Locale.US);
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			if((cursor.getString(cursor.getColumnIndex("first_name")) != null && cursor.getString(cursor.getColumnIndex("first_name")).toLowerCase(Locale.US).contains(search_query))
				|| (cursor.getString(cursor.getColumnIndex("last_name")) != null && cursor.getString(cursor.getColumnIndex("last_name")).toLowerCase(Locale.US).contains(search_query))
				|| (cursor.getString(cursor.getColumnIndex("title")) != null && cursor.getString(cursor.getColumnIndex("title")).toLowerCase(Locale.US).contains(search_query))
			) {
				cards.add(new NewCard(cursor));
			}
		}
		cursor.close();
		return cards;
	}
	/**
	 * Returns null unless the id exists and belongs to a sponsor card.
	 */
	public static NewCard getSponsor(SQLiteDatabase db, long id) {
    	Cursor cursor = db.rawQuery("SELECT id, type, first_name, last_name, title, picture_url FROM " + TABLE_NAME +
    	" WHERE id = \'" + id + "\' AND type = \'" + "sponsor\';", null);
    	NewCard card = null;
		if(cursor.moveToFirst()) {
    		card = new NewCard(cursor);
    	}
    	cursor.close();
    	return card;
    }
	public static ArrayList<NewCard> getAllSponsors(SQLiteDatabase db, long event_id) {
		ArrayList<NewCard> cards = new ArrayList<NewCard>();
		try {
    		// The event filter sits in the ON clause, so event_card rows of other events join no
    		// card and get a NULL type. The WHERE on type then drops them, leaving only the
    		// sponsor cards linked to event_id.
    		Cursor cursor = db.rawQuery("SELECT id, type, first_name, last_name, title, picture_url, sponsor_level_sort, sponsor_level_label FROM event_card LEFT OUTER JOIN " + TABLE_NAME +
    				" ON event_card.event_id=" + event_id + " AND " + TABLE_NAME + ".id=event_card.card_id" +
    				" WHERE type = \'" + "sponsor\'" +
            		" ORDER BY sponsor_level_sort ASC, first_name ASC;", null);
    		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    			NewCard card = new NewCard(cursor);
    			// The two sponsor level values come from the joined event_card columns and are set
    			// here after the card is built.
    			card.sponsor_level = cursor.getInt(cursor.getColumnIndex("sponsor_level_sort"));
    			card.sponsor_level_label = cursor.getString(cursor.getColumnIndex("sponsor_level_label"));
    			cards.add(card);
    		}
    		cursor.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		return cards;
	}
	public static ArrayList<NewCard> getAllExhibitors(SQLiteDatabase db, long event_id) {
		ArrayList<NewCard> cards = new ArrayList<NewCard>();
		try {
    		// Uses the same join and filtering as getAllSponsors, but with type exhibitor.
    		// Ordering still uses sponsor_level_sort, though that column is not read back.
    		Cursor cursor = db.rawQuery("SELECT id, type, first_name, last_name, title, picture_url FROM event_card LEFT OUTER JOIN " + TABLE_NAME +
    				" ON event_card.event_id=" + event_id + " AND " + TABLE_NAME + ".id=event_card.card_id" +
    				" WHERE type = \'" + "exhibitor\'" +
            		" ORDER BY sponsor_level_sort ASC, first_name ASC;", null);
    		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    			cards.add(new NewCard(cursor));
    		}
    		cursor.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
		return cards;
	}
	
	// ******************************************************************************
	// Deletion
	// ******************************************************************************
	public static void cleanUpOrphanedDirectoryCards(SQLiteDatabase db, ArrayList<Integer> cards) {
		StringBuilder card_set = new StringBuilder();
		card_set.append('(');
		for (int card_id : cards) {
			if (card_set.length() > 1)
				card_set.append(", ");
			card_set.append(card_id);
		}
		card_set.append(")");
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE type = \'attendee\' AND id NOT IN " + card_set.toString());
	}
}
