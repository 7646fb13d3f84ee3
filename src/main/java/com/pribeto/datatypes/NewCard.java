/*
 * Represents a person or company card: identity fields that go to and from one database row, plus
 * optional CardField entries that setCardFields attaches by type. The two value constructors clean
 * the name parts and always join them with a space. The Cursor constructor adds the space only
 * when there is a last name, and it accepts rows lacking the isCompany or suggestion_id columns.
 * toContentValues writes only the scalar columns, never name or the attached fields.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.pribeto.misc.BetterBoolean;

import java.util.ArrayList;

public class NewCard {
    public long id;
    public long user_id;
    public String type;
    public String first_name;
    public String last_name;
    public String name;
    public String title;
    public String picture_url;
    public String sponsor_level_label;
    public int sponsor_level;
    /**
     * Stored as an int: 1 for a company and 0 otherwise.
     */
    public int isCompany;
    public long suggestion_id;

    /**
     * Filled only by setCardFields; null when no field of that type was given.
     */
    public CardField about;
    public CardField twitter;
    public CardField linkedin;
    public CardField email;
    public CardField phone;
    public CardField website;
    public CardField facebook;
    public CardField executive_summary;
    public CardField slide_deck;

    /**
     * Names are trimmed, and any part failing the BetterBoolean test becomes an empty string, so
     * name is first + " " + last. First name "Ann" with no last name gives "Ann ". isCompany and
     * suggestion_id default to 0.
     */
    public NewCard(long id, String type, String first_name, String last_name, String title, String picture_url) {
        this.id = id;
        this.type = type;
        if(new BetterBoolean(first_name).toBoolean())
            this.first_name = first_name.trim();
        else
            this.first_name = "";
        if(new BetterBoolean(last_name).toBoolean())
            this.last_name = last_name.trim();
        else
            this.last_name = "";
        this.name = this.first_name+" "+this.last_name;
        if(new BetterBoolean(title).toBoolean())
            this.title = title;
        else
            this.title = "";
        this.picture_url = picture_url;
        this.isCompany = 0;
        this.suggestion_id = 0;
    }

    /**
     * Same name and title handling as above, but converts the isCompany flag to 1 or 0 and keeps
     * the given suggestion_id.
     */
    public NewCard(long id, String type, String first_name, String last_name, String title, String picture_url, boolean isCompany, int suggestion_id) {
        this.id = id;
        this.type = type;
        if(new BetterBoolean(first_name).toBoolean())
            this.first_name = first_name.trim();
        else
            this.first_name = "";
        if(new BetterBoolean(last_name).toBoolean())
            this.last_name = last_name.trim();
        else
            this.last_name = "";
        this.name = this.first_name+" "+this.last_name;
        if(new BetterBoolean(title).toBoolean())
            this.title = title;
        else
            this.title = "";
        this.picture_url = picture_url;
        if(isCompany)
            this.isCompany = 1;
        else
            this.isCompany = 0;
        this.suggestion_id = suggestion_id;
    }

    public NewCard(Cursor card) {
        this.id = card.getInt(card.getColumnIndex("id"));
        this.type = card.getString(card.getColumnIndex("type"));
        this.first_name = card.getString(card.getColumnIndex("first_name"));
        this.last_name = card.getString(card.getColumnIndex("last_name"));
        // Names here are not trimmed. The space is added only when last_name passes the test, so
        // "Ann" with no last name gives "Ann".
        if(new BetterBoolean(this.last_name).toBoolean())
            this.name = this.first_name+" "+this.last_name;
        else
            this.name = this.first_name;
        this.title = card.getString(card.getColumnIndex("title"));
        this.picture_url = card.getString(card.getColumnIndex("picture_url"));
        // getColumnIndex returns -1 when the cursor lacks the column, so queries without it still
        // load, with 0 as the value.
        if(card.getColumnIndex("isCompany") == -1)
            this.isCompany = 0;
        else
            this.isCompany = card.getInt(card.getColumnIndex("isCompany"));
        if(card.getColumnIndex("suggestion_id") == -1)
            this.suggestion_id = 0;
        else
            this.suggestion_id = card.getInt(card.getColumnIndex("suggestion_id"));
    }

    /**
     * Works on the card argument, not on this, and returns it. Each field is matched on its type,
     * and unknown types are skipped. A later field of the same type replaces an earlier one, and a
     * field with a null type throws NullPointerException.
     */
    public NewCard setCardFields(NewCard card, ArrayList<CardField> card_fields) {
        for(int i=0;i<card_fields.size();i++) {
            CardField field = card_fields.get(i);
            if(field.type.equals("about"))
                card.about = field;
            else if(field.type.equals("twitter"))
                card.twitter = field;
            else if(field.type.equals("linkedin"))
                card.linkedin = field;
            else if(field.type.equals("email"))
                card.email = field;
            else if(field.type.equals("phone"))
                card.phone = field;
            else if(field.type.equals("website"))
                card.website = field;
            else if(field.type.equals("facebook"))
                card.facebook = field;
            else if(field.type.equals("executive_summary"))
                card.executive_summary = field;
            else if(field.type.equals("slide_deck"))
                card.slide_deck = field;
        }
        return card;
    }

    public ContentValues toContentValues() {
        ContentValues card = new ContentValues();
        card.put("id", this.id);
        card.put("type", this.type);
        card.put("first_name", this.first_name);
        card.put("last_name", this.last_name);
        card.put("title", this.title);
        card.put("picture_url", this.picture_url);
        card.put("isCompany", this.isCompany);
        card.put("suggestion_id", this.suggestion_id);
        return card;
    }
}
