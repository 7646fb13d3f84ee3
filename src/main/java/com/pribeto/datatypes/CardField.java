/*
 * Carries one typed entry of a card (a type, a value and social url, username and id) and moves it
 * between a database Cursor row, a JSON object and ContentValues, using the same key names in all
 * three.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CardField {
    public long   card_id;
    @SerializedName("type")
    public String type;
    @SerializedName("value")
    public String value;
    @SerializedName("social_url")
    public String social_url;
    @SerializedName("social_username")
    public String social_username;
    @SerializedName("social_userid")
    public String social_userid;

    public CardField() {
    }

    public CardField(long card_id, String type) {
        this.card_id = card_id;
        this.type = type;
    }

    public CardField(long card_id, String type, String value, String social_url, String social_username, String social_userid) {
        this.card_id = card_id;
        this.type = type;
        this.value = value;
        this.social_url = social_url;
        this.social_username = social_username;
        this.social_userid = social_userid;
    }

    /**
     * Each column is looked up by name, so the column order in the query does not matter.
     */
    public CardField(Cursor field) {
        this.card_id = field.getInt(field.getColumnIndex("card_id"));
        this.type = field.getString(field.getColumnIndex("type"));
        this.value = field.getString(field.getColumnIndex("value"));
        this.social_url = field.getString(field.getColumnIndex("social_url"));
        this.social_username = field.getString(field.getColumnIndex("social_username"));
        this.social_userid = field.getString(field.getColumnIndex("social_userid"));
    }

    /**
     * card_id is not read from JSON and stays 0 until set. Each getString throws if its key is
     * missing; the exception is caught and printed, and every field after the missing key stays
     * null.
     */
    public CardField(JSONObject field) {
        try {
            this.type = field.getString("type");
            this.value = field.getString("value");
            this.social_url = field.getString("social_url");
            this.social_username = field.getString("social_username");
            this.social_userid = field.getString("social_userid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes under the same column names the Cursor constructor reads, so a stored field reads
     * back with the same values.
     */
    public ContentValues toContentValues() {
        ContentValues field = new ContentValues();
        field.put("card_id", card_id);
        field.put("type", type);
        field.put("value", value);
        field.put("social_url", social_url);
        field.put("social_username", social_username);
        field.put("social_userid", social_userid);
        return field;
    }
}
