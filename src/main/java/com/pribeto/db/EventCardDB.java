/*
 * Keeps the event_card table as static methods over a caller-supplied SQLiteDatabase. Each row
 * ties a card id to an event, with a type string and optional sponsor level fields. Writers upsert
 * rows on the (event_id, card_id) key through REPLACE, and readers return card ids filtered by
 * card_type. Each cleanup method deletes an event's rows whose card id is absent from a list of
 * ids to keep. Nothing is held between calls except the table name, so every call works on the
 * database handle passed in.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pribeto.datatypes.NewCard;

import java.util.ArrayList;

public class EventCardDB {
	private static final String TABLE_NAME = "event_card";
	
	public static void createTable(SQLiteDatabase db) {
		// The composite primary key lets one card belong to many events but only once per event,
		// which is what makes the REPLACE calls below act as upserts.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (event_id INTEGER, card_id INTEGER, card_type TEXT, " +
									"sponsor_level_id INTEGER, sponsor_level_sort INTEGER, sponsor_level_label TEXT, " +
									"PRIMARY KEY (event_id, card_id));";
		
		db.execSQL(CREATE_TABLE);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}
	
	/**
	 * Sets sponsor_level_id to 0 and leaves the sort and label out. Because REPLACE deletes the
	 * old row before inserting, any sort or label stored earlier for this pair becomes NULL.
	 */
	public static void update(SQLiteDatabase db, long event_id, long card_id, String card_type) {
		ContentValues values = new ContentValues();
		
		values.put("event_id", event_id);
		values.put("card_id", card_id);
		values.put("card_type", card_type);
		values.put("sponsor_level_id", 0);
		
		db.replace(TABLE_NAME, null, values);
	}
	
	/**
	 * All six columns are written, so a later call for the same event and card overwrites every
	 * field.
	 */
	public static void update(SQLiteDatabase db, long event_id, long card_id, String card_type, long sponsor_level_id, 
			int sponsor_level_sort, String sponsor_level_label) {
		ContentValues values = new ContentValues();
		
		values.put("event_id", event_id);
		values.put("card_id", card_id);
		values.put("card_type", card_type);
		values.put("sponsor_level_id", sponsor_level_id);
		values.put("sponsor_level_sort", sponsor_level_sort);
		values.put("sponsor_level_label", sponsor_level_label);
		
		db.replace(TABLE_NAME, null, values);
	}
	
	public static void updateCards(SQLiteDatabase db, long event_id, ArrayList<NewCard> cards) {
        // Inserts all non-sponsor cards with raw SQL inside a single transaction; the card type is
        // escaped with DatabaseUtils. Sponsor cards are skipped here.
        if (cards.size() != 0) {
            final String BEGIN_TRANSACTION = "BEGIN";
            final String END_TRANSACTION = "COMMIT";

            String columnString = "event_id, card_id, card_type, sponsor_level_id";

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT OR REPLACE INTO " + TABLE_NAME + " (" + columnString + ") VALUES ");

            db.beginTransaction();
            db.execSQL(BEGIN_TRANSACTION);
            try {
                // Each non-sponsor card runs as its own INSERT OR REPLACE built from the shared
                // prefix, so event 5, card 12, type attendee gives VALUES (5, 12, 'attendee', 0).
                // The sort and label columns stay NULL.
                for (NewCard card : cards) {
                    if (!card.type.equals("sponsor")) {
                        String insertString = sql.toString();

                        insertString += "(" + event_id + ", " + card.id + ", " + DatabaseUtils.sqlEscapeString(card.type) + ", " + 0 + ");";

                        db.execSQL(insertString);
                    }
                }

                db.execSQL(END_TRANSACTION);
                db.setTransactionSuccessful();
            } catch (RuntimeException e) {
                // ROLLBACK ends the inner BEGIN and endTransaction the outer one, so neither stays
                // open.
                db.execSQL("ROLLBACK");
                // Rethrown so the caller still learns the batch failed after the rollback.
                throw e;
            } finally {
                db.endTransaction();
            }
        }
	}
	
	/**
	 * Only attendee and presenter rows are returned. The quoted id still matches the INTEGER
	 * column through SQLite's numeric affinity. Row order is whatever SQLite yields, and an event
	 * with no rows gives an empty list.
	 */
	public static ArrayList<Integer> getCardIdsForEvent(long event_id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' " +
						"AND (card_type='attendee' OR card_type='presenter');", null);
		ArrayList<Integer> cards = new ArrayList<Integer>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			cards.add(cursor.getInt(cursor.getColumnIndex("card_id")));
		}
		
		cursor.close();
		return cards;
	}
	
	/**
	 * Unlike the sponsor and exhibitor variants, this deletes rows of every card_type for the
	 * event. A comma goes before every id but the first, so [3, 7] becomes "(3, 7)". An empty list
	 * becomes "()", which SQLite accepts, so all of the event's rows are deleted.
	 */
	public static void cleanUpOrphanedCards(SQLiteDatabase db, long event_id, ArrayList<Integer> cards) {
		StringBuilder card_set = new StringBuilder();
		card_set.append('(');
		for (int i : cards) {
			if (card_set.length() > 1) {
				card_set.append(", ");
			}
			card_set.append(i);
		}
		card_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' AND card_id NOT IN "+card_set.toString());
	}
	
	public static ArrayList<Integer> getSponsorIdsForEvent(long event_id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' " +
						"AND card_type='sponsor';", null);
		ArrayList<Integer> cards = new ArrayList<Integer>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			cards.add(cursor.getInt(cursor.getColumnIndex("card_id")));
		}
		
		cursor.close();
		return cards;
	}
	
	/**
	 * Limited to sponsor rows, so the event's other card types survive even when their ids are
	 * missing from the list.
	 */
	public static void cleanUpOrphanedSponsors(SQLiteDatabase db, long event_id, ArrayList<Integer> cards) {
		StringBuilder card_set = new StringBuilder();
		card_set.append('(');
		for (int i : cards) {
			if (card_set.length() > 1) {
				card_set.append(", ");
			}
			card_set.append(i);
		}
		card_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' AND card_type='sponsor' " +
						"AND card_id NOT IN "+card_set.toString());
	}

	public static ArrayList<Integer> getExhibitorIdsForEvent(long event_id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' " +
				"AND card_type='exhibitor';", null);
		ArrayList<Integer> cards = new ArrayList<Integer>();
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			cards.add(cursor.getInt(cursor.getColumnIndex("card_id")));
		}
		
		cursor.close();
		return cards;
	}
	
	/**
	 * Same as the sponsor cleanup but limited to exhibitor rows, with the same "()" result for an
	 * empty list.
	 */
	public static void cleanUpOrphanedExhibitors(SQLiteDatabase db, long event_id, ArrayList<Integer> cards) {
		StringBuilder card_set = new StringBuilder();
		card_set.append('(');
		for (int i : cards) {
			if (card_set.length() > 1) {
				card_set.append(", ");
			}
			card_set.append(i);
		}
		card_set.append(")");
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' AND card_type='exhibitor' " +
						"AND card_id NOT IN "+card_set.toString());
	}

	/**
	 * Every matching row overwrites ad_id, so the result is the card id of the last advertiser row
	 * the cursor yields, or 0 when the event has none.
	 */
	public static int getAdvertiserIdForEvent(long event_id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE event_id='"+event_id+"' " +
				"AND card_type='advertiser';", null);
		int ad_id = 0;
		
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			ad_id = cursor.getInt(cursor.getColumnIndex("card_id"));
		}
		
		cursor.close();
		return ad_id;
	}
}
