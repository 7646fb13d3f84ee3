/*
 * Holds one rating of a schedule item and converts it to and from a database row, where the
 * is_anon field is stored under the column name is_anonymous.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class Rating {
	public long schedule_item_id;
	public int value;
	public String comments;
	public boolean is_anon;
	
	public Rating(
    	long p_schedule_item_id, 
    	int p_value, 
		String p_comments, 
		boolean p_is_anon
		) {
    	
		this.schedule_item_id = p_schedule_item_id;
		this.value = p_value;
		this.comments = p_comments;
		this.is_anon = p_is_anon;
    }
	
	public Rating(Cursor rating) {
    	this.schedule_item_id = rating.getInt(rating.getColumnIndex("schedule_item_id"));
    	this.value = rating.getInt(rating.getColumnIndex("value"));
    	this.comments = rating.getString(rating.getColumnIndex("comments"));
		// Only a stored 1 reads as true. Any other number, such as 0 or 2, gives false.
		this.is_anon = (rating.getInt(rating.getColumnIndex("is_anonymous")) == 1);
    }
	
	public ContentValues toContentValues() {
    	ContentValues rowValues = new ContentValues();
    	
		rowValues.put("schedule_item_id", this.schedule_item_id);
		rowValues.put("value", this.value);
		rowValues.put("comments", this.comments);
		// The boolean is put under is_anonymous, the same name the Cursor constructor reads.
		rowValues.put("is_anonymous", this.is_anon);
    	
    	return rowValues;
    }
}
