/*
 * Shows people rows from a database cursor and opens a profile when a row is tapped. Each row gets
 * a name, an optional title, a picture, suggestion tags and status icons. getView builds every row
 * itself and never calls the superclass, so it does not use the from and to mapping given to the
 * constructor. Binding and clicks share the one cursor in c: getView positions it, setLittleIcons
 * reads the row at that position, and each click listener moves it back before reading.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.EventPeople;
import com.pribeto.NewProfileActivity;
import com.pribeto.datatypes.Suggestion;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Rows are read from the field c, not from the superclass cursor. updateCursor swaps both, so the
 * row count follows the new cursor.
 */
public class PeopleCursorAdapter extends SimpleCursorAdapter {

	Context context;
	View convertView;
	int layout;
	/**
	 * Passed unchanged to the profile screen; the shorter constructor sets it to false.
	 */
	boolean from_directory;
	Cursor c;

	public PeopleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.c = c;
		from_directory = false;
	}
	public PeopleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean from_directory) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.c = c;
		this.from_directory = from_directory;
	}
	
	/**
	 * swapCursor returns the previous cursor without closing it, so the caller stays responsible
	 * for closing the old one.
	 */
	public void updateCursor(Cursor c) {
		this.c = c;
		swapCursor(c);
		notifyDataSetChanged();
	}

	/**
	 * Child views are found once per inflated row and kept as its tag; the tags view is not among
	 * them and is looked up again on each bind.
	 */
	static class ViewHolder {
		protected TextView name;
		protected TextView title;
		protected ImageView image;
		protected ImageView arrow;
		protected LinearLayout lvw_header;
		protected TextView lvw_header_text;
		protected RelativeLayout lvw_row;


		protected ImageView followed;
		protected ImageView connected;
		protected ImageView emailed;
		protected ImageView downloaded;

		protected ImageView remembered;
		protected ImageView noted;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(context, layout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.lvw_people_name);
			holder.title = (TextView) convertView.findViewById(R.id.lvw_people_title);
			holder.image = (ImageView) convertView.findViewById(R.id.lvw_people_picture);
			holder.arrow = (ImageView) convertView.findViewById(R.id.lvw_people_arrow);
			holder.lvw_row = (RelativeLayout) convertView.findViewById(R.id.lvw_people_row);

			holder.followed = (ImageView) convertView.findViewById(R.id.action_followed);
			holder.connected = (ImageView) convertView.findViewById(R.id.action_connected);
			holder.emailed = (ImageView) convertView.findViewById(R.id.action_emailed);
			holder.downloaded = (ImageView) convertView.findViewById(R.id.action_downloaded);

			holder.remembered = (ImageView) convertView.findViewById(R.id.action_remembered);
			holder.noted = (ImageView) convertView.findViewById(R.id.action_notes);


			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// If the cursor cannot reach position, the row is returned without rebinding and keeps
		// whatever an earlier bind left in a recycled view.
		if (c.moveToPosition(position)) {

			// Only the last row gets bottom padding. With 5 rows, position 4 gets 10 at the bottom
			// and positions 0 to 3 get 0, so the list ends with a margin.
			if (position == c.getCount()-1 ){
				convertView.setPadding(Utility.getPixels(context, 12), Utility.getPixels(context, 10), Utility.getPixels(context, 12), Utility.getPixels(context, 10)); 
			}
			else{
				convertView.setPadding(Utility.getPixels(context, 12), Utility.getPixels(context, 10), Utility.getPixels(context, 12), 0); 
			}

			// Set the TextViews
			String full_name;
			// The cursor must carry every column read here and in setLittleIcons. The last name is
			// appended only when its test passes, so a row with only a first name has no trailing
			// space.
			if(new BetterBoolean(c.getString(c.getColumnIndex("last_name"))).toBoolean()){
				full_name = c.getString(c.getColumnIndex("first_name")) + " " + c.getString(c.getColumnIndex("last_name"));
			}
			else{
				full_name = c.getString(c.getColumnIndex("first_name"));
			}
			holder.name.setText(full_name);
			
			if(new BetterBoolean(c.getString(c.getColumnIndex("title"))).toBoolean()){
				holder.title.setText(c.getString(c.getColumnIndex("title")));
				holder.title.setVisibility(View.VISIBLE);
			}else{
				// The title view is collapsed when there is no title, so the name takes its space.
				holder.title.setVisibility(View.GONE);
			}

			String picture_url = c.getString(c.getColumnIndex("picture_url"));
			


			// The placeholder goes in before the asynchronous load so a recycled row does not show
			// the previous person's picture.
			holder.image.setImageResource(R.drawable.no_img);
			if (new BetterBoolean(picture_url).toBoolean()){
				ImageLoader.getInstance().displayImage(picture_url, holder.image, Utility.getImageLoaderOptions());
			}
			else {
				ImageLoader.getInstance().displayImage(null, holder.image, Utility.getImageLoaderOptions());
				holder.image.setImageResource(R.drawable.no_img);
			}


			TextView tags = (TextView)convertView.findViewById(R.id.lvw_people_tags);
			// A suggestion_id of 0, which an SQLite cursor also returns for NULL, hides the tags;
			// otherwise the suggestion is read from the database on every bind.
			if (c.getInt(c.getColumnIndex("suggestion_id")) != 0) {
				Suggestion sug = DatabaseHelper.getHelper(context).getSuggestion( c.getInt(c.getColumnIndex("suggestion_id")));
				tags.setVisibility(View.VISIBLE);
				tags.setText(sug.tags);
			} else {
				tags.setVisibility(View.GONE);
			}

			// This must run while c is still on this row, because the icons are read from the
			// cursor's current row.
			setLittleIcons(holder, position);

			holder.lvw_row.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// Other binds move the shared cursor, so the listener returns it to this row
					// first; the values sent are the ones current at tap time.
					c.moveToPosition(position);

					Intent profile = new Intent(context, NewProfileActivity.class);
					profile.putExtra("link", String.valueOf(c.getInt(c.getColumnIndex("_id"))));
					profile.putExtra("from_directory", from_directory);
					profile.putExtra("has_extras", true);
					// The "saved" extra below is filled from the downloaded column, not from a
					// saved column.
					profile.putExtra("followed", new BetterBoolean(c.getString(c.getColumnIndex("followed"))).toBoolean().booleanValue());
					profile.putExtra("connected", new BetterBoolean(c.getString(c.getColumnIndex("connected"))).toBoolean().booleanValue());
					profile.putExtra("emailed", new BetterBoolean(c.getString(c.getColumnIndex("emailed"))).toBoolean().booleanValue());
					profile.putExtra("saved", new BetterBoolean(c.getString(c.getColumnIndex("downloaded"))).toBoolean().booleanValue());
					profile.putExtra("current_filter", EventPeople.current_filter);

					context.startActivity(profile);
					

					((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		return convertView;
	}

	/**
	 * Every icon is hidden first because holders are recycled, so only the current row's flags
	 * show. Promoted rows, where is_promoted is not 0, keep all six icons hidden.
	 */
	public void setLittleIcons(ViewHolder holder, int position){

		holder.followed.setVisibility(View.GONE);
		holder.connected.setVisibility(View.GONE);
		holder.emailed.setVisibility(View.GONE);
		holder.downloaded.setVisibility(View.GONE);

		holder.remembered.setVisibility(View.GONE);
		holder.noted.setVisibility(View.GONE);


		if (c.getInt(c.getColumnIndex("is_promoted")) == 0) {
			if (new BetterBoolean(c.getString(c.getColumnIndex("twitter"))).toBoolean()) {
				holder.followed.setImageResource(R.drawable.remembered_twitter_available);
				holder.followed.setVisibility(View.VISIBLE);
			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("linkedin"))).toBoolean()) {
				holder.connected.setImageResource(R.drawable.remembered_linkedin_available);
				holder.connected.setVisibility(View.VISIBLE);
			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("email"))).toBoolean()) {
				holder.emailed.setImageResource(R.drawable.remembered_email_available);
				holder.emailed.setVisibility(View.VISIBLE);
			}




			// The done icons are applied after the availability icons and overwrite them. A row
			// with a twitter value and followed set shows the twitter done icon; followed set
			// without a twitter value still shows it.
			if (new BetterBoolean(c.getString(c.getColumnIndex("followed"))).toBoolean()) {

				holder.followed.setImageResource(R.drawable.remembered_twitter_done);
				holder.followed.setVisibility(View.VISIBLE);

			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("connected"))).toBoolean()) {

				holder.connected.setImageResource(R.drawable.remembered_linkedin_done);
				holder.connected.setVisibility(View.VISIBLE);

			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("emailed"))).toBoolean()) {

				holder.emailed.setImageResource(R.drawable.remembered_email_done);
				holder.emailed.setVisibility(View.VISIBLE);

			}

			// These three icons only toggle visibility and keep whatever image the layout gives
			// them.
			if (new BetterBoolean(c.getString(c.getColumnIndex("downloaded"))).toBoolean()) {

				holder.downloaded.setVisibility(View.VISIBLE);
			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("remembered"))).toBoolean()) {

				holder.remembered.setVisibility(View.VISIBLE);
			}

			if (new BetterBoolean(c.getString(c.getColumnIndex("notes"))).toBoolean()) {

				holder.noted.setVisibility(View.VISIBLE);
			}


		}

	}




}
