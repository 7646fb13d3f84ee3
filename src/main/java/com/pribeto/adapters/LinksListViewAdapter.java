/*
 * Binds Link objects to rows using the view-holder pattern: views are looked up once per inflated
 * row, kept in its tag and refilled on every bind. Each row shows a picture or a placeholder
 * chosen by link type, a title and an optional subtitle, and opens the linked profile on tap.
 */
package com.pribeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.NewProfileActivity;
import com.pribeto.datatypes.Link;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for displaying links
 *
 */
public class LinksListViewAdapter extends ArrayAdapter<Link> {
    Context context;
    int layout;
    /**
     * The same list given to ArrayAdapter; updateLinks edits it in place.
     */
    ArrayList<Link> links;

    public LinksListViewAdapter(Context context, int layout, int resource, ArrayList<Link> objects) {
        super(context, layout, resource, objects);
        this.context = context;
        this.layout = layout;
        this.links = objects;
    }

    /**
     * Refills the shared list in place; passing links itself would leave it empty, because clear
     * runs before addAll.
     */
    public void updateLinks(ArrayList<Link> link_list) {
        links.clear();
        links.addAll(link_list);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        protected ImageView image;
        protected TextView title;
        protected TextView subtitle;

        protected RelativeLayout row;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;

        // Only a new row is inflated and has its views looked up; a recycled row brings its holder
        // back through getTag.
        if (row == null) {
            row = View.inflate(context, layout, null);
            holder = new ViewHolder();

            holder.image = (ImageView) row.findViewById(R.id.lvw_representatives_picture);
            holder.title = (TextView) row.findViewById(R.id.lvw_representatives_name);
            holder.subtitle = (TextView) row.findViewById(R.id.lvw_representatives_title);

            holder.row = (RelativeLayout) row.findViewById(R.id.lvw_representatives_row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Type "card" gets the no_img placeholder and any other type gets the website drawable, so
        // a recycled row never keeps an older picture while the new one loads.
        if (links.get(position).type.equals("card")) {//No picture for attendee
            holder.image.setImageResource(R.drawable.no_img);
        } else {
            holder.image.setImageResource(R.drawable.profile_website);
        }

        //Display the link's picture
        String picture_url = links.get(position).picture_url;
        // With no URL, the ImageLoader call with null comes before the placeholder is set again,
        // so the placeholder is what stays.
        if (new BetterBoolean(picture_url).toBoolean()) {
            ImageLoader.getInstance().displayImage(picture_url, holder.image, Utility.getImageLoaderOptions());
        } else {
            ImageLoader.getInstance().displayImage(null, holder.image, Utility.getImageLoaderOptions());
            if (links.get(position).type.equals("card")) {//No picture for attendee
                holder.image.setImageResource(R.drawable.no_img);
            } else {
                holder.image.setImageResource(R.drawable.profile_website);
            }
        }

        holder.title.setText(links.get(position).title);

        //Check if our optional subtitle needs to be displayed
        if(new BetterBoolean(links.get(position).subtitle).toBoolean()){
            // Visibility is set in both branches because a recycled row may arrive with the
            // subtitle either hidden or shown.
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(links.get(position).subtitle);
        }else{
            holder.subtitle.setVisibility(View.GONE);
        }

        //Click to go to the profile view
        holder.row.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View v) {

                // The listener is replaced on every bind, so it uses the position this row now
                // shows; value is sent as a string under link, and the type under link_type.
                Intent profile = new Intent(context, NewProfileActivity.class);
                profile.putExtra("link", String.valueOf(links.get(position).value));
                profile.putExtra("link_type", links.get(position).type);
                context.startActivity(profile);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }

        });

        return row;
    }


}
