/*
 * Holds one event's times, media, description and venue details and converts it to and from
 * database rows. Each of the three constructors fills the fields and then builds the same display
 * string, address, from the venue parts. toContentValues never writes address, so it is rebuilt
 * whenever a row is read back. is_joined uses -1 to mean unknown, and toContentValues turns that
 * into a missing key.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.pribeto.misc.BetterBoolean;

public class Event {
    public long   id;
    public String title;
    public String time_start;
    public String time_end;
    public String picture_url;
    public String logo_url;
    public String about;
    public String hashtag;
    /**
     * The joined flag as stored in the database; -1 marks that no value was supplied.
     */
    public int    is_joined;
    public String sections;

    public String latitude;
    public String longitude;
    public String venue_name;
    public String street;
    public String city;
    public String state;
    public String zip_code;
    public String country;
    /**
     * Derived in each constructor from venue_name, street, city, state, zip_code and country, and
     * not persisted.
     */
    public String address;

    /**
     * Used when the joined state is not known. is_joined is set to -1, so toContentValues leaves
     * that key out.
     */
    public Event(long id, String title, String time_start, String time_end, String picture_url, String logo_url, String about, String hashtag, String sections, String latitude, String longitude, String venue_name, String street, String city, String state, String zip_code, String country) {
        this.id = id;
        this.title = title;
        this.time_start = time_start;
        this.time_end = time_end;
        this.picture_url = picture_url;
        this.logo_url = logo_url;
        this.about = about;
        this.hashtag = hashtag;
        this.is_joined = -1;    // Has no value.
        this.sections = sections;
        this.latitude = latitude;
        this.longitude = longitude;
        this.venue_name = venue_name;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip_code = zip_code;
        this.country = country;

        // Format the address text.
        String address = "";
        // An address is built only when street or city passes the BetterBoolean test; otherwise it
        // stays empty even when a venue name is present. Each part is added only if it passes the
        // same test, with its own separator. Venue "Hall A", street "1 Main St", city
        // "Springfield", state "IL", zip "62701" and country "USA" give "Hall A, 1 Main St,
        // Springfield, IL 62701, USA".
        if(new BetterBoolean(street).toBoolean() || new BetterBoolean(city).toBoolean()) {
            if(new BetterBoolean(venue_name).toBoolean()) {
                address+=venue_name+", ";
            }
            if(new BetterBoolean(street).toBoolean()) {
                address+=street+", ";
            }
            if(new BetterBoolean(city).toBoolean()) {
                address+=city;
            }
            if(new BetterBoolean(state).toBoolean()) {
                address+=", "+state;
            }
            if(new BetterBoolean(zip_code).toBoolean()) {
                address+=" "+zip_code;
            }
            if(new BetterBoolean(country).toBoolean()) {
                address+=", "+country;
            }
        }
        this.address = address;
    }

    /**
     * Same as the first constructor, but takes is_joined as given. A -1 passed here is also left
     * out by toContentValues.
     */
    public Event(long id, String title, String time_start, String time_end, String picture_url, String logo_url, String about, String hashtag, int is_joined, String sections, String latitude, String longitude, String venue_name, String street, String city, String state, String zip_code, String country) {
        this.id = id;
        this.title = title;
        this.time_start = time_start;
        this.time_end = time_end;
        this.picture_url = picture_url;
        this.logo_url = logo_url;
        this.about = about;
        this.hashtag = hashtag;
        this.is_joined = is_joined;
        this.sections = sections;
        this.latitude = latitude;
        this.longitude = longitude;
        this.venue_name = venue_name;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip_code = zip_code;
        this.country = country;

        // Format the address text.
        String address = "";
        // Same address rules as the first constructor, so both constructors give identical text
        // for identical venue parts.
        if(new BetterBoolean(street).toBoolean() || new BetterBoolean(city).toBoolean()) {
            if(new BetterBoolean(venue_name).toBoolean()) {
                address+=venue_name+", ";
            }
            if(new BetterBoolean(street).toBoolean()) {
                address+=street+", ";
            }
            if(new BetterBoolean(city).toBoolean()) {
                address+=city;
            }
            if(new BetterBoolean(state).toBoolean()) {
                address+=", "+state;
            }
            if(new BetterBoolean(zip_code).toBoolean()) {
                address+=" "+zip_code;
            }
            if(new BetterBoolean(country).toBoolean()) {
                address+=", "+country;
            }
        }
        this.address = address;
    }

    /**
     * Reads each column by name from the cursor's current row, including is_joined, then builds
     * address by the same rules as the other constructors.
     */
    public Event(Cursor event) {
        this.id = event.getInt(event.getColumnIndex("id"));
        this.title = event.getString(event.getColumnIndex("title"));
        this.time_start = event.getString(event.getColumnIndex("time_start"));
        this.time_end = event.getString(event.getColumnIndex("time_end"));
        this.picture_url = event.getString(event.getColumnIndex("picture_url"));
        this.logo_url = event.getString(event.getColumnIndex("logo_url"));
        this.about = event.getString(event.getColumnIndex("about"));
        this.hashtag = event.getString(event.getColumnIndex("hashtag"));
        this.is_joined = event.getInt(event.getColumnIndex("is_joined"));
        this.sections = event.getString(event.getColumnIndex("sections"));
        this.latitude = event.getString(event.getColumnIndex("latitude"));
        this.longitude = event.getString(event.getColumnIndex("longitude"));
        this.venue_name = event.getString(event.getColumnIndex("venue_name"));
        this.street = event.getString(event.getColumnIndex("street"));
        this.city = event.getString(event.getColumnIndex("city"));
        this.state = event.getString(event.getColumnIndex("state"));
        this.zip_code = event.getString(event.getColumnIndex("zip_code"));
        this.country = event.getString(event.getColumnIndex("country"));

        // Format the address text.
        String address = "";
        // A row with neither street nor city yields an empty address.
        if(new BetterBoolean(street).toBoolean() || new BetterBoolean(city).toBoolean()) {
            if(new BetterBoolean(venue_name).toBoolean()) {
                address+=venue_name+", ";
            }
            if(new BetterBoolean(street).toBoolean()) {
                address+=street+", ";
            }
            if(new BetterBoolean(city).toBoolean()) {
                address+=city;
            }
            if(new BetterBoolean(state).toBoolean()) {
                address+=", "+state;
            }
            if(new BetterBoolean(zip_code).toBoolean()) {
                address+=" "+zip_code;
            }
            if(new BetterBoolean(country).toBoolean()) {
                address+=", "+country;
            }
        }
        this.address = address;
    }

    /**
     * Writes every stored column under the names the Cursor constructor reads. address is left out
     * because it is derived.
     */
    public ContentValues toContentValues() {
        ContentValues event = new ContentValues();
        event.put("id", this.id);
        event.put("title", this.title);
        event.put("time_start", this.time_start);
        event.put("time_end", this.time_end);
        event.put("picture_url", this.picture_url);
        event.put("logo_url", this.logo_url);
        event.put("about", this.about);
        event.put("hashtag", this.hashtag);
        // Leaves the key out when is_joined is -1, so the values carry no is_joined entry instead
        // of the -1 marker.
        if(this.is_joined!=-1)
            event.put("is_joined", this.is_joined);
        event.put("sections", this.sections);
        event.put("latitude", this.latitude);
        event.put("longitude", this.longitude);
        event.put("venue_name", this.venue_name);
        event.put("street", this.street);
        event.put("city", this.city);
        event.put("state", this.state);
        event.put("zip_code", this.zip_code);
        event.put("country", this.country);
        return event;
    }
}
