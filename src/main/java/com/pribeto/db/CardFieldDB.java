/*
 * Static helpers for the card_field table, which holds at most one row per (card_id, type) pair,
 * each with a value and optional social URL, username and user id. Single fields are replaced or
 * deleted one at a time. updateFields rewrites all fields of a batch of cards in one transaction.
 * The lookups return one card's fields, or the card ids whose Twitter or LinkedIn data match a
 * given set. createTable must run first.
 */
package com.pribeto.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.CardField;

import java.util.ArrayList;

public class CardFieldDB {

	private static final String TABLE_NAME = "card_field";
	
	// ******************************************************************************
	// Table creation
	// ******************************************************************************
	public static void createTable(SQLiteDatabase db) {
		// The composite primary key lets replace and INSERT OR REPLACE overwrite an existing field
		// of the same type on the same card.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME 
			+ " (card_id INTEGER, "
			+ "type TEXT, "
			+ "value TEXT, "
			+ "social_url TEXT, "
			+ "social_username TEXT, "
			+ "social_userid TEXT, "
			+ "PRIMARY KEY (card_id, type));";
		db.execSQL(CREATE_TABLE);
	}
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	// ******************************************************************************
	// Insert into table
	// ******************************************************************************
	public static void updateField(CardField field, SQLiteDatabase db) {
    	db.replace(TABLE_NAME, null, field.toContentValues());
    }
	public static void deleteField(CardField field, SQLiteDatabase db) {
		// String.valueOf turns a null type into the text null, so such a field matches only a row
		// whose type is literally that word.
		db.delete(TABLE_NAME, "card_id=" + field.card_id + " AND type=" + DatabaseUtils.sqlEscapeString(String.valueOf(field.type)), null);
    }
	/**
	 * Replaces each listed card's fields in full. Every existing field of every card named in the
	 * list is deleted first, so a field type missing from the new list disappears, while cards not
	 * in the list are untouched. An empty list returns at once.
	 */
	public static void updateFields(ArrayList<CardField> fields, SQLiteDatabase db) {
    	if(fields.size() != 0) {
			db.beginTransaction();
			db.execSQL("BEGIN");
			try {
				// Builds the card id set. For example, fields for cards 3, 3 and 5 give "(3, 3,
				// 5)", and repeated ids are harmless inside IN.
				StringBuilder card_set = new StringBuilder();
				card_set.append('(');
				for (CardField field : fields) {
					if (card_set.length() > 1)
						card_set.append(", ");
					card_set.append(field.card_id);
				}
				card_set.append(")");
				db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE card_id IN " + card_set.toString());
				for(CardField field : fields) {
					// If the list holds two fields with the same card_id and type, INSERT OR
					// REPLACE keeps the later one.
					String query = "INSERT OR REPLACE INTO " + TABLE_NAME + " (card_id, type, value, social_url, social_username, social_userid) VALUES ";
					query += "(" + field.card_id + ", " + DatabaseUtils.sqlEscapeString(field.type) + ", " + DatabaseUtils.sqlEscapeString(field.value) + ", " + 
						DatabaseUtils.sqlEscapeString(field.social_url) + ", " + DatabaseUtils.sqlEscapeString(field.social_username) + ", " +  DatabaseUtils.sqlEscapeString(field.social_userid) + ");";
					db.execSQL(query);
				}
				db.execSQL("COMMIT");
				db.setTransactionSuccessful();
			} catch(RuntimeException e) {
				// ROLLBACK ends the inner BEGIN and endTransaction the outer one, so neither stays
				// open and the deleted fields come back.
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
	public static ArrayList<CardField> getFieldsByCardId(long card_id, SQLiteDatabase db) {
		// Returns an empty list when the card has no fields.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE card_id = \'" + card_id + "\';", null);
		
		ArrayList<CardField> fields = new ArrayList<CardField>();
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			fields.add(new CardField(cursor));
		}
		
		cursor.close();
		return fields;
	}
	public static CardField getFieldByCardId(String field_type, long card_id, SQLiteDatabase db) {
		// The composite key allows at most one matching row, so the loop runs at most once, and
		// null means the card has no field of that type.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE card_id=\'" + card_id + "\' AND type=" + DatabaseUtils.sqlEscapeString(String.valueOf(field_type)) + ";", null);
		CardField field = null;
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			field = new CardField(cursor);
		}
		cursor.close();
		return field;
	}
	
	// ******************************************************************************
	// Select from table for specific fields
	// ******************************************************************************
	public static ArrayList<Integer> getMatchingTwitterCardIds(long[] twitter_ids, SQLiteDatabase db) {
    	// Twitter ids go into the IN list as bare numbers, for example {11, 22} gives "(11, 22)".
    	// An empty array gives "()", which matches nothing.
    	StringBuilder id_set = new StringBuilder();
		id_set.append('(');
		for (long twitter_id : twitter_ids) {
			if (id_set.length() > 1)
				id_set.append(", ");
			id_set.append(twitter_id);
		}
		id_set.append(")");
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE type=\'twitter\' AND social_userid IN " + id_set.toString(), null);
    	
    	// Each card has at most one twitter row, so a card id appears at most once in the result.
    	ArrayList<Integer> card_ids = new ArrayList<Integer>();
    	for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    		card_ids.add(cursor.getInt(cursor.getColumnIndex("card_id")));
    	}
		
    	cursor.close();
		return card_ids;
	}
	public static ArrayList<Integer> getMatchingLinkedInCardIds(ArrayList<String> linkedin_urls, SQLiteDatabase db) {
    	StringBuilder url_set = new StringBuilder();
		url_set.append('(');
		for (String url : linkedin_urls) {
			if (url_set.length() > 1)
				url_set.append(", ");
			// Each URL is quoted and escaped, and a null entry becomes the text null through
			// String.valueOf.
			url_set.append(DatabaseUtils.sqlEscapeString(String.valueOf(url)));
		}
		url_set.append(")");
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE type=\'linkedin\' AND social_url IN " + url_set.toString(), null);
    	
    	ArrayList<Integer> card_ids = new ArrayList<Integer>();
    	for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    		card_ids.add(cursor.getInt(cursor.getColumnIndex("card_id")));
    	}
		
    	cursor.close();
		return card_ids;
	}
	public static ArrayList<Integer> getMatchingLinkedInCompanyCardIds(ArrayList<Integer> company_ids, SQLiteDatabase db) {
    	StringBuilder id_set = new StringBuilder();
		id_set.append('(');
		for (Integer company_id : company_ids) {
			if (id_set.length() > 1)
				id_set.append(", ");
			// Company ids are quoted as text before being compared with social_userid. For
			// example, [12, 40] gives "('12', '40')", and a null entry is written as 'null'.
			id_set.append("\'" + company_id + "\'");
		}
		id_set.append(")");
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE type=\'linkedin\' AND social_userid IN " + id_set.toString(), null);
    	
    	ArrayList<Integer> card_ids = new ArrayList<Integer>();
    	for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    		card_ids.add(cursor.getInt(cursor.getColumnIndex("card_id")));
    	}
		
    	cursor.close();
		return card_ids;
	}
}
