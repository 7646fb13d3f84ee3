/*
 * Maintains a company-to-card link table whose composite key makes each (company_id, card_id) pair
 * unique. update adds a pair, getCardsForCompany lists a company's card ids, and
 * cleanUpOrphanedCards deletes that company's pairs missing from a given list. Calling update for
 * each current card and then the cleanup leaves exactly the current set for that company.
 */
package com.pribeto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RepresentativeCardDB {
    private final static String TABLE_NAME = "rep_card";

    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (company_id INTEGER, card_id INTEGER, PRIMARY KEY (company_id, card_id))";

        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void update(SQLiteDatabase db, long company_id, long card_id) {
        ContentValues values = new ContentValues();
        values.put("company_id", company_id);
        values.put("card_id", card_id);

        // Replacing on the composite key means re-adding an existing pair leaves a single row.
        db.replace(TABLE_NAME, null, values);
    }

    public static ArrayList<Integer> getCardsForCompany(long company_id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE company_id='" +
                company_id + "';", null);

        ArrayList<Integer> cards = new ArrayList<Integer>();
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            cards.add(cursor.getInt(cursor.getColumnIndex("card_id")));
        }

        cursor.close();
        return cards;
    }

    /**
     * Example: cards [4, 9] build "(4, 9)" and delete the company's other rows. An empty list
     * builds "()", which SQLite accepts, so every row for that company is removed.
     */
    public static void cleanUpOrphanedCards(SQLiteDatabase db, long company_id, ArrayList<Integer> cards) {
        StringBuilder card_set = new StringBuilder();
        card_set.append('(');
        for (int card_id : cards) {
            if (card_set.length() > 1) {
                card_set.append(", ");
            }

            card_set.append(card_id);
        }
        card_set.append(")");

        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE company_id='" + company_id + "'" +
                " AND card_id NOT IN " + card_set.toString());
    }

}
