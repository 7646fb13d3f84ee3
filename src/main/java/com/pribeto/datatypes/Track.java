/*
 * Holds one track of an event (id, event_id, name and color) and copies it between constructor
 * arguments, the current row of a Cursor, and a ContentValues map whose keys equal the column
 * names the Cursor constructor reads.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class Track {
	public long id;
	public long event_id;
	public String name;
	public String color;
	
	public Track(
    	long p_id, 
    	long p_event_id, 
    	String p_name, 
		String p_color
		) {
    	this.id = p_id;
    	this.event_id = p_event_id;
		this.name = p_name;
		this.color = p_color;
    }
	
	public Track(Cursor track) {
    	this.id = track.getInt(track.getColumnIndex("id"));
    	this.event_id = track.getInt(track.getColumnIndex("event_id"));
		this.name = track.getString(track.getColumnIndex("name"));
		this.color = track.getString(track.getColumnIndex("color"));
    }
	
	public ContentValues toContentValues() {
    	ContentValues rowValues = new ContentValues();
    	
    	rowValues.put("id", this.id);
    	rowValues.put("event_id", this.event_id);
    	rowValues.put("name", this.name);
    	rowValues.put("color", this.color);
    	
    	return rowValues;
    }
}
