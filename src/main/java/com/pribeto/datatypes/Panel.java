/*
 * Holds one panel's title, subtitle, summary and member group title, and maps it to and from a
 * database row using the same column names both ways.
 */
package com.pribeto.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

public class Panel {
    public long id;
    public String title;
    public String subtitle;
    public String summary;
    public String  member_group_title;

    public Panel(long id, String title, String subtitle, String summary, String member_group_title) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.member_group_title = member_group_title;
    }

    /**
     * Reads by column name from the cursor's current row, so column order in the query does not
     * matter.
     */
    public Panel(Cursor panel) {
        this.id = panel.getInt(panel.getColumnIndex("id"));
        this.title = panel.getString(panel.getColumnIndex("title"));
        this.subtitle = panel.getString(panel.getColumnIndex("subtitle"));
        this.summary = panel.getString(panel.getColumnIndex("summary"));
        this.member_group_title = panel.getString(panel.getColumnIndex("member_group_title"));
    }

    /**
     * Includes id, so the stored row carries the panel's own id.
     */
    public ContentValues toContentValues() {
        ContentValues panel = new ContentValues();
        panel.put("id", this.id);
        panel.put("title", this.title);
        panel.put("subtitle", this.subtitle);
        panel.put("summary", this.summary);
        panel.put("member_group_title", this.member_group_title);
        return panel;
    }
}
