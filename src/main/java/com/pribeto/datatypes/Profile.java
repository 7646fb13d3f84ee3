/*
 * Holds one profile record and moves it between three forms: explicit constructor arguments, the
 * current row of a database Cursor, and a ContentValues map for writing. Every constructor derives
 * name from first_name, appending a space and last_name only when new
 * BetterBoolean(last_name).toBoolean() is true. toContentValues never writes name, so it is
 * rebuilt on each read. The short constructor marks the event-specific fields as unset with -1 and
 * empty strings, and toContentValues uses those markers to leave columns out of the map.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.pribeto.misc.BetterBoolean;

public class Profile {
	public long id;
	public String first_name;
	public String last_name;
	public String name;
	public String type;
	
	public String title;
	public String about;
	public String executive_summary;
	public String slide_deck;
	public String website;
	public String twitter;
	public String linkedin;
	public String facebook;
	public String phone;
	public String email;
	public String picture_url;
	
	/**
	 * Event-specific fields. A -1 in event_id or is_promoted means unset, and toContentValues then
	 * skips that column.
	 */
	public long event_id;
	public int is_promoted;
	public String display_location;
	public String section_name;
	
	public Profile(
    	long p_id, 
    	String p_first_name, 
    	String p_last_name, 
    	String p_type, 
		String p_title, 
		String p_about, 
		String p_executive_summary, 
		String p_slide_deck, 
		String p_website, 
		String p_twitter, 
		String p_linkedin, 
		String p_facebook, 
		String p_phone, 
		String p_email, 
		String p_picture_url
		) {
    	
    	this.id = p_id;
    	this.first_name = p_first_name;
    	this.last_name = p_last_name;
		// Example: first_name "X" and last_name "Y" give "X Y" when the check is true. Otherwise
		// name is just "X", while last_name keeps its value.
		if(new BetterBoolean(this.last_name).toBoolean())
			this.name = this.first_name + " " + this.last_name;
		else
			this.name = this.first_name;
		
    	this.type = p_type;
    	
		this.title = p_title;
		this.about = p_about;
		this.executive_summary = p_executive_summary;
		this.slide_deck = p_slide_deck;
		this.website = p_website;
		this.twitter = p_twitter;
		this.linkedin = p_linkedin;
		this.facebook = p_facebook;
		this.phone = p_phone;
		this.email = p_email;
		this.picture_url = p_picture_url;

		// These markers keep an object built here from writing event_id or is_promoted in
		// toContentValues. The two empty strings are skipped only if BetterBoolean reports them
		// false.
		this.event_id = -1;
		this.is_promoted = -1;
		this.display_location = "";
		this.section_name = "";
    }
	
	/**
	 * Same as the short constructor but also sets the event-specific fields, so toContentValues
	 * includes event_id and is_promoted unless the caller passes -1.
	 */
	public Profile(
    	long p_id, 
    	String p_first_name, 
    	String p_last_name, 
    	String p_type, 
		String p_title, 
		String p_about, 
		String p_executive_summary, 
		String p_slide_deck, 
		String p_website, 
		String p_twitter, 
		String p_linkedin, 
		String p_facebook, 
		String p_phone, 
		String p_email, 
		String p_picture_url, 
		
    	long p_event_id, 
    	int p_is_promoted, 
		String p_display_location, 
    	String p_section_name
		) {
    	
    	this.id = p_id;
    	this.first_name = p_first_name;
    	this.last_name = p_last_name;
		if(new BetterBoolean(this.last_name).toBoolean())
			this.name = this.first_name + " " + this.last_name;
		else
			this.name = this.first_name;
		
    	this.type = p_type;
    	
		this.title = p_title;
		this.about = p_about;
		this.executive_summary = p_executive_summary;
		this.slide_deck = p_slide_deck;
		this.website = p_website;
		this.twitter = p_twitter;
		this.linkedin = p_linkedin;
		this.facebook = p_facebook;
		this.phone = p_phone;
		this.email = p_email;
		this.picture_url = p_picture_url;

		this.event_id = p_event_id;
		this.is_promoted = p_is_promoted;
		this.display_location = p_display_location;
		this.section_name = p_section_name;
    }
	
	/**
	 * Reads the row the cursor currently points at, so the caller must first position it on a row,
	 * for example with moveToFirst. Every column, including the four event-specific ones, is
	 * looked up by name.
	 */
	public Profile(Cursor profile) {
    	this.id = profile.getInt(profile.getColumnIndex("id"));
    	this.first_name = profile.getString(profile.getColumnIndex("first_name"));
    	this.last_name = profile.getString(profile.getColumnIndex("last_name"));
		if(new BetterBoolean(this.last_name).toBoolean())
			this.name = this.first_name + " " + this.last_name;
		else
			this.name = this.first_name;
		
    	this.type = profile.getString(profile.getColumnIndex("type"));
    	
		this.title = profile.getString(profile.getColumnIndex("title"));
		this.about = profile.getString(profile.getColumnIndex("about"));
		this.executive_summary = profile.getString(profile.getColumnIndex("executive_summary"));
		this.slide_deck = profile.getString(profile.getColumnIndex("slide_deck"));
		this.website = profile.getString(profile.getColumnIndex("website"));
		this.twitter = profile.getString(profile.getColumnIndex("twitter"));
		this.linkedin = profile.getString(profile.getColumnIndex("linkedin"));
		this.facebook = profile.getString(profile.getColumnIndex("facebook"));
		this.phone = profile.getString(profile.getColumnIndex("phone"));
		this.email = profile.getString(profile.getColumnIndex("email"));
		this.picture_url = profile.getString(profile.getColumnIndex("picture_url"));

		this.event_id = profile.getInt(profile.getColumnIndex("event_id"));
		this.is_promoted = profile.getInt(profile.getColumnIndex("is_promoted"));
		this.display_location = profile.getString(profile.getColumnIndex("display_location"));
		this.section_name = profile.getString(profile.getColumnIndex("section_name"));
    }
	
	/**
	 * Builds a column-to-value map whose keys match the names the Cursor constructor reads, except
	 * that name is left out.
	 */
	public ContentValues toContentValues() {
    	ContentValues rowValues = new ContentValues();
    	
    	rowValues.put("id", this.id);
    	rowValues.put("first_name", this.first_name);
    	rowValues.put("last_name", this.last_name);
    	rowValues.put("type", this.type);
    	
    	rowValues.put("title", this.title);
    	rowValues.put("about", this.about);
    	rowValues.put("executive_summary", this.executive_summary);
    	rowValues.put("slide_deck", this.slide_deck);
    	rowValues.put("website", this.website);
    	rowValues.put("twitter", this.twitter);
    	rowValues.put("linkedin", this.linkedin);
    	rowValues.put("facebook", this.facebook);
    	rowValues.put("phone", this.phone);
    	rowValues.put("email", this.email);
    	rowValues.put("picture_url", this.picture_url);
    	
    	// -1 means the value was never set, as in the short constructor, so the column is omitted
    	// rather than stored as -1.
    	if(this.event_id != -1)
    		rowValues.put("event_id", this.event_id);
    	
    	if(this.is_promoted != -1)
    		rowValues.put("is_promoted", this.is_promoted);
    	
    	// The two text fields are added only when BetterBoolean treats them as true. Otherwise
    	// their keys are absent from the map.
    	if(new BetterBoolean(this.display_location).toBoolean())
    		rowValues.put("display_location", this.display_location);
    	
    	if(new BetterBoolean(this.section_name).toBoolean())
    		rowValues.put("section_name", this.section_name);
    	
    	return rowValues;
    }
}
