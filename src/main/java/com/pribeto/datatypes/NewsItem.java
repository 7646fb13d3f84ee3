/*
 * Holds one news feed entry tied to an event (display text, time, picture, a link with its type,
 * and tags) and maps it to and from a database row under matching column names.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class NewsItem {
    public long   id;
    public long   event_id;
    public String element_type;
    public String title;
    public String subtitle;
    public String content;
    public String time;
    public String picture_url;
    public String link_type;
    public String link;
    public String tags;

    public NewsItem(long id, long event_id, String element_type, String title, String subtitle, String content, String time, String picture_url, String link_type, String link, String tags) {
        this.id = id;
        this.event_id = event_id;
        this.element_type = element_type;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.time = time;
        this.picture_url = picture_url;
        this.link_type = link_type;
        this.link = link;
        this.tags = tags;
    }

    /**
     * For entries built without a database row. id stays 0, tags stays null and event_id is set to
     * 0, so toContentValues writes those values as they are.
     */
    public NewsItem(String element_type, String title, String subtitle, String content, String time, String picture_url, String link_type, String link) {
        this.event_id = 0;
        this.element_type = element_type;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.time = time;
        this.picture_url = picture_url;
        this.link_type = link_type;
        this.link = link;
    }

    /**
     * Reads from the cursor's current row by column name; id and event_id come from getInt and are
     * widened to long.
     */
    public NewsItem(Cursor item) {
        this.id = item.getInt(item.getColumnIndex("id"));
        this.event_id = item.getInt(item.getColumnIndex("event_id"));
        this.element_type = item.getString(item.getColumnIndex("element_type"));
        this.title = item.getString(item.getColumnIndex("title"));
        this.subtitle = item.getString(item.getColumnIndex("subtitle"));
        this.content = item.getString(item.getColumnIndex("content"));
        this.time = item.getString(item.getColumnIndex("time"));
        this.picture_url = item.getString(item.getColumnIndex("picture_url"));
        this.link_type = item.getString(item.getColumnIndex("link_type"));
        this.link = item.getString(item.getColumnIndex("link"));
        this.tags = item.getString(item.getColumnIndex("tags"));
    }

    /**
     * Writes all eleven fields, id included, under the names the Cursor constructor reads, so an
     * entry read back matches what was stored.
     */
    public ContentValues toContentValues() {
        ContentValues item = new ContentValues();
        item.put("id", this.id);
        item.put("event_id", this.event_id);
        item.put("element_type", this.element_type);
        item.put("title", this.title);
        item.put("subtitle", this.subtitle);
        item.put("content", this.content);
        item.put("time", this.time);
        item.put("picture_url", this.picture_url);
        item.put("link_type", this.link_type);
        item.put("link", this.link);
        item.put("tags", this.tags);
        return item;
    }
}
