/*
 * Holds one link attached to a schedule item (type, value, picture, title and subtitle) and maps
 * it to and from a database row with matching column names.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class Link {
    public long   id;
    public long   schedule_item_id;
    public String type;
    public String value;
    public String picture_url;
    public String title;
    public String subtitle;

    public Link(long id, long schedule_item_id, String type, String value, String picture_url, String title, String subtitle) {
        this.id = id;
        this.schedule_item_id = schedule_item_id;
        this.type = type;
        this.value = value;
        this.picture_url = picture_url;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Reads from the cursor's current row by column name; both ids are read as long.
     */
    public Link(Cursor link) {
        this.id = link.getLong(link.getColumnIndex("id"));
        this.schedule_item_id = link.getLong(link.getColumnIndex("schedule_item_id"));
        this.type = link.getString(link.getColumnIndex("type"));
        this.value = link.getString(link.getColumnIndex("value"));
        this.picture_url = link.getString(link.getColumnIndex("picture_url"));
        this.title = link.getString(link.getColumnIndex("title"));
        this.subtitle = link.getString(link.getColumnIndex("subtitle"));
    }

    /**
     * Puts all seven fields, id included, under the same names the Cursor constructor reads, so a
     * row read back matches what was stored.
     */
    public ContentValues toContentValues() {
        ContentValues link = new ContentValues();
        link.put("id", this.id);
        link.put("schedule_item_id", this.schedule_item_id);
        link.put("type", this.type);
        link.put("value", this.value);
        link.put("picture_url", this.picture_url);
        link.put("title", this.title);
        link.put("subtitle", this.subtitle);
        return link;
    }
}
