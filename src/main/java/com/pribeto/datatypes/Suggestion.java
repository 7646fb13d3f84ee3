/*
 * Holds one suggestion row that links a card_id to tags, a rating and an is_for_me flag. It
 * converts between constructor arguments, the current Cursor row and ContentValues, all using the
 * same column names.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class Suggestion {
	public long id;
	public long card_id;
	public String tags;
	public int rating;
	public boolean is_for_me;
	
	public Suggestion(
    	long p_id, 
    	long p_card_id, 
    	String p_tags, 
		int p_rating, 
		boolean p_is_for_me
		) {
    	this.id = p_id;
    	this.card_id = p_card_id;
		this.tags = p_tags;
		this.rating = p_rating;
		this.is_for_me = p_is_for_me;
    }
	
	public Suggestion(Cursor suggestion) {
    	// Reads from the row the cursor is on. The ids pass through getInt before being widened to
    	// long.
    	this.id = suggestion.getInt(suggestion.getColumnIndex("id"));
    	this.card_id = suggestion.getInt(suggestion.getColumnIndex("card_id"));
		this.tags = suggestion.getString(suggestion.getColumnIndex("tags"));
		this.rating = suggestion.getInt(suggestion.getColumnIndex("rating"));
		
		// Only 0 maps to false. Any other value, for example 1 or -1, maps to true, which is
		// looser than the == 1 test in Rating.
		if(suggestion.getInt(suggestion.getColumnIndex("is_for_me")) == 0)
			this.is_for_me = false;
		else
			this.is_for_me = true;
    }
	
	public ContentValues toContentValues() {
    	ContentValues rowValues = new ContentValues();
    	
    	rowValues.put("id", this.id);
    	rowValues.put("card_id", this.card_id);
    	rowValues.put("tags", this.tags);
    	rowValues.put("rating", this.rating);
    	rowValues.put("is_for_me", this.is_for_me);
    	
    	return rowValues;
    }
}
