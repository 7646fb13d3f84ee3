/*
 * Adapts ScheduleItem rows for a sticky-header list, grouping them into sections by two characters
 * of each item's start string and hiding repeated time headers inside the rows. Each row shows the
 * title, times, location and a marker for items joined to the user's schedule. A tap opens
 * ScheduleView for the item, and a long press opens a confirm dialog that adds the item to or
 * removes it from the schedule through DatabaseHelper. The items list is the same object handed to
 * the ArrayAdapter superclass, so updateSchedule changes it in place and then notifies the list.
 * hide_lvw_headers both hides the sticky date headers and decides whether a removal reloads the
 * list or only clears the marker.
 */
package com.pribeto.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.pribeto.ScheduleView;
import com.pribeto.datatypes.AgendaDate;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;

import java.util.ArrayList;

public class AgendaListViewAdapter extends ArrayAdapter<ScheduleItem> implements StickyListHeadersAdapter {
	
	Context context;
	int layout;
	/**
	 * The superclass was given this same list, so its contents are changed in place and never
	 * replaced; this keeps getCount in step with what getView reads.
	 */
	ArrayList<ScheduleItem> items;
	boolean hide_lvw_headers;
	
	public AgendaListViewAdapter(Context context, int layout, int textViewResourceId, ArrayList<ScheduleItem> objects) {
		super(context, layout, textViewResourceId, objects);
		this.context = context;
		this.layout = layout;
		this.items = objects;
		// The shorter constructor hides the sticky date headers.
		this.hide_lvw_headers = true;
	}
	
	public AgendaListViewAdapter(Context context, int layout, int textViewResourceId, ArrayList<ScheduleItem> objects, boolean hide_lvw_headers) {
		super(context, layout, textViewResourceId, objects);
		this.context = context;
		this.layout = layout;
		this.items = objects;
		this.hide_lvw_headers = hide_lvw_headers;
	}
	
	/**
	 * newList must be a different list from items, or clear() would empty both before addAll
	 * copies anything.
	 */
	public void updateSchedule (ArrayList<ScheduleItem> newList, boolean hide_lvw_headers) {
		items.clear();
		items.addAll(newList);
		this.hide_lvw_headers = hide_lvw_headers;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh row, so the visibility changes below start from the layout's
		// own defaults, not from a recycled row.
		final View row = inflater.inflate(layout, parent, false);
		
		LinearLayout header = (LinearLayout)row.findViewById(R.id.lvw_agenda_header);
		final RelativeLayout content = (RelativeLayout)row.findViewById(R.id.lvw_agenda_row);
		
		TextView title = (TextView)row.findViewById(R.id.lvw_agenda_title);
		TextView time_start = (TextView)row.findViewById(R.id.lvw_agenda_start_time);
		TextView time_end = (TextView)row.findViewById(R.id.lvw_agenda_end_time);
		TextView location = (TextView)row.findViewById(R.id.lvw_agenda_location);
		
		title.setText(items.get(position).title);
		time_start.setText(Utility.getTimeFromDateString(items.get(position).time_start));
		
		// End time and location are shown only when BetterBoolean reports them as true; otherwise
		// they keep the visibility set in the layout.
		if (new BetterBoolean(items.get(position).time_end).toBoolean()) {
			time_end.setVisibility(View.VISIBLE);
			time_end.setText("Until " + Utility.getTimeFromDateString(items.get(position).time_end));
		}
		
		if (new BetterBoolean(items.get(position).location).toBoolean()) {
			row.findViewById(R.id.lvw_agenda_location_layout).setVisibility(View.VISIBLE);
			location.setText(items.get(position).location);
		}
		
		// The in-row header is hidden when the previous item has an equal time_start, so three
		// consecutive items starting at the same time show it only on the first.
		if (position != 0 && items.get(position).time_start.equals(items.get(position - 1).time_start)) {
			header.setVisibility(View.GONE);
		}
		
		// is_joined equal to 1 shows the triangle marker; any other value hides it.
		if (items.get(position).is_joined == 1)
			row.findViewById(R.id.lvw_agenda_triangle).setVisibility(View.VISIBLE);
		else
			row.findViewById(R.id.lvw_agenda_triangle).setVisibility(View.GONE);
		
		row.findViewById(R.id.lvw_agenda_arrow).setVisibility(View.VISIBLE);
		
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent schedule_view = new Intent(context, ScheduleView.class);
				schedule_view.putExtra("id", items.get(position).id);
				context.startActivity(schedule_view);
				((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		content.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The dialog_twitter_login layout supplies the text and yes/no buttons for this
				// confirmation.
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.dialog_twitter_login);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView text = (TextView)dialog.findViewById(R.id.dialog_text);
				// is_joined equal to 0 offers to add the item; any other value offers removal.
				if (items.get(position).is_joined == 0) {
					dialog.setTitle(context.getString(R.string.schedule_add_dialog_title));
					text.setText(String.format(context.getString(R.string.schedule_add_dialog_text), items.get(position).title));
					Button btn_yes = (Button)dialog.findViewById(R.id.dialog_yes);
					btn_yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the database insert, the row's marker and the in-memory flag
							// are updated too, so the change shows without reloading the list.
							DatabaseHelper.getHelper(context).addEventToMySchedule(items.get(position).id);
							row.findViewById(R.id.lvw_agenda_triangle).setVisibility(View.VISIBLE);
							items.get(position).is_joined = 1;
							dialog.dismiss();
						}
					});
				}
				else
				{
					dialog.setTitle(context.getString(R.string.schedule_remove_dialog_title));
					text.setText(String.format(context.getString(R.string.schedule_remove_dialog_text), items.get(position).title));
					Button btn_yes = (Button)dialog.findViewById(R.id.dialog_yes);
					btn_yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DatabaseHelper.getHelper(context).removeEventFromMySchedule(items.get(position).id);
							// With date headers shown, the list is reloaded from getMySchedule for
							// this item's event_id, which is read before updateSchedule replaces
							// the contents; with headers hidden, only the marker and the flag are
							// cleared.
							if (!hide_lvw_headers) {
								updateSchedule(DatabaseHelper.getHelper(context).getMySchedule(items.get(position).event_id), hide_lvw_headers);
							}
							else {
								row.findViewById(R.id.lvw_agenda_triangle).setVisibility(View.GONE);
								items.get(position).is_joined = 0;
							}
							dialog.dismiss();
						}
					});
				}
				Button btn_no = (Button)dialog.findViewById(R.id.dialog_no);
				btn_no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});
		
		return row;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = inflater.inflate(R.layout.lvw_header_center, parent, false);
		
		TextView text = (TextView)row.findViewById(R.id.header_text);
		// AgendaDate turns the start string into the display_date shown as the section title.
		AgendaDate date = new AgendaDate(items.get(position).time_start);
		text.setText(date.display_date);
		if (hide_lvw_headers)
			text.setVisibility(View.GONE);
		else
			text.setVisibility(View.VISIBLE);
		
		return row;
	}

	@Override
	public long getHeaderId(int position) {
		// The characters at indexes 8 and 9 are parsed, so "05" gives 5 and items sharing those
		// characters share a section; a short string or non-digits leave -1 through the empty
		// catch.
		long toReturn = -1;
		try
		{
			// Day of month from the start date string
			toReturn = Integer.valueOf(items.get(position).time_start.substring(8, 10));
		}
		catch (Exception e)
		{}
		return toReturn;
	}

}
