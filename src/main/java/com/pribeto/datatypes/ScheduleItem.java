/*
 * Holds one schedule entry that Gson fills from JSON through the SerializedName mappings, and that
 * is also read from and written to a database row. The JSON keys start_time and end_time land in
 * time_start and time_end. Those field names, not the JSON keys, are used as database column
 * names. is_rated and is_joined are local flags, with -1 meaning unset.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class ScheduleItem {
	
    @SerializedName("id") public long id;
    @SerializedName("event_id") public long event_id;
    @SerializedName("title") public String title;
    //start_time and end_time are mapped onto differently named fields
    @SerializedName("start_time") public String time_start;
    @SerializedName("end_time") public String time_end;
    @SerializedName("description") public String description;
    @SerializedName("location") public String location;
    @SerializedName("links_group_title") public String links_group_title;
    @SerializedName("is_rateable") public boolean is_rateable;
	
    /**
     * Flags kept beside the JSON data. The explicit constructor sets both to -1.
     */
    public int is_rated;
    public int is_joined;
	
    /**
     * Takes int ids, which are widened into the long fields.
     */
    public ScheduleItem(
		int p_id, 
		int p_event_id,
		String p_title, 
		String p_start_time, 
		String p_end_time, 
		String p_description,
		String p_location, 
		String p_links_group_title,
		boolean p_is_rateable
		) {
    	
		this.id = p_id;
		this.event_id = p_event_id;
    	this.title = p_title;
		this.time_start = p_start_time;
		this.time_end = p_end_time;
    	this.description = p_description;
		this.location = p_location;
		this.links_group_title = p_links_group_title;
		this.is_rateable = p_is_rateable;

		this.is_rated = -1;
		this.is_joined = -1;
    }
	
	public ScheduleItem(Cursor schedule_item) {
    	this.id = schedule_item.getInt(schedule_item.getColumnIndex("id"));
    	this.event_id = schedule_item.getInt(schedule_item.getColumnIndex("event_id"));
    	this.title = schedule_item.getString(schedule_item.getColumnIndex("title"));
		this.time_start = schedule_item.getString(schedule_item.getColumnIndex("time_start"));
		this.time_end = schedule_item.getString(schedule_item.getColumnIndex("time_end"));
		this.description = schedule_item.getString(schedule_item.getColumnIndex("description"));
		this.location = schedule_item.getString(schedule_item.getColumnIndex("location"));
		this.links_group_title = schedule_item.getString(schedule_item.getColumnIndex("links_group_title"));
		// The stored value counts as true only when the column holds 1.
		this.is_rateable = (schedule_item.getInt(schedule_item.getColumnIndex("is_rateable")) == 1);
		
		this.is_rated = schedule_item.getInt(schedule_item.getColumnIndex("is_rated"));
		this.is_joined = schedule_item.getInt(schedule_item.getColumnIndex("is_joined"));
    }
	
	public ContentValues toContentValues() {
    	ContentValues rowValues = new ContentValues();
    	
		rowValues.put("id", this.id);
		rowValues.put("event_id", this.event_id);
		rowValues.put("title", this.title);
		rowValues.put("time_start", this.time_start);
		rowValues.put("time_end", this.time_end);
		rowValues.put("description", this.description);
		rowValues.put("location", this.location);
		rowValues.put("links_group_title", this.links_group_title);
		rowValues.put("is_rateable", this.is_rateable);
		
		// is_joined is written only once it holds something other than -1. is_rated is never
		// written by this method, so a map built from a fresh object carries neither flag.
		if(this.is_joined != -1)
			rowValues.put("is_joined", this.is_joined);
    	
    	return rowValues;
    }
}
