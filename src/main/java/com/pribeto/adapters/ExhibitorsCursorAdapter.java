/*
 * Binds exhibitor rows from a cursor, each showing a full name and picture and opening the
 * exhibitor profile on tap. getView moves the shared cursor to the row before reading columns. The
 * click handler moves it again, because binding other rows moves the same cursor.
 */
package com.pribeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.NewProfileActivity;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ExhibitorsCursorAdapter extends SimpleCursorAdapter {
    Context context;
    View row;
    Cursor c;
    int layout;

    public ExhibitorsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.c = c;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, so every field below is set again on each bind.
        if (convertView == null) {
            row = View.inflate(context, layout, null);
        } else {
            row = convertView;
        }

        if (c.moveToPosition(position)) {
            // Only the first row gets top padding of 10, giving the list a top margin; every row
            // keeps 12 on each side and 10 below, all passed through Utility.getPixels.
            if(position == 0) {
                row.setPadding(Utility.getPixels(context, 12), Utility.getPixels(context, 10), Utility.getPixels(context, 12), Utility.getPixels(context, 10));
            } else{
                row.setPadding(Utility.getPixels(context, 12), 0, Utility.getPixels(context, 12), Utility.getPixels(context, 10));

            }

            TextView name = (TextView) row.findViewById(R.id.sponsor_name);
            String full_name;
            // The name is first_name, a space and last_name, or first_name alone when last_name
            // fails the BetterBoolean check.
            if (new BetterBoolean(c.getString(c.getColumnIndex("last_name"))).toBoolean()) {
                full_name = c.getString(c.getColumnIndex("first_name")) + " " + c.getString(c.getColumnIndex("last_name"));

            } else {
                full_name = c.getString(c.getColumnIndex("first_name"));

            }

            name.setText(full_name);

            ImageView image = (ImageView) row.findViewById(R.id.sponsor_picture);
            // The placeholder is set first so a recycled row does not show the previous
            // exhibitor's picture while the new one loads.
            image.setImageResource(R.drawable.no_img);
            String picture_url = c.getString(c.getColumnIndex("picture_url"));
            if (new BetterBoolean(picture_url).toBoolean()) {
                ImageLoader.getInstance().displayImage(picture_url, image, Utility.getImageLoaderOptions());
            } else {
                ImageLoader.getInstance().displayImage(null, image, Utility.getImageLoaderOptions());
                image.setImageResource(R.drawable.no_img);
            }

            RelativeLayout content = (RelativeLayout) row.findViewById(R.id.lvw_sponsor_content);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cursor is shared and moved by every bind, so it is moved back to this
                    // row before _id is read.
                    c.moveToPosition(position);
                    Intent profile = new Intent(context, NewProfileActivity.class);
                    profile.putExtra("link", String.valueOf(c.getInt(c.getColumnIndex("_id"))));
                    profile.putExtra("link_type", "exhibitor");
                    context.startActivity(profile);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }
            });
        }
        // If moveToPosition fails, the row is returned as inflated or recycled, without new data.
        return row;
    }


}
