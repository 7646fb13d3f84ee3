/*
 * Fills the event info screen from the Event passed to setEvent: banner logo, date and time,
 * address and description, each hidden when BetterBoolean rejects its field. onAttach sets up the
 * shared ImageLoader and onStart writes every field, so setEvent must run before onStart.
 * agenda_clicked and address_clicked hand the event to a calendar editor and a maps app.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribeto.datatypes.Event;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

//Info for a particular event. Event description, time, location, etc.
public class EventInfo extends Fragment{
	
	Context context;
	Activity activity;
	Event event;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		context = activity.getApplicationContext();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
			.build();
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.event_fragment_info, container, false);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }
	
	@Override
	public void onStart(){
		super.onStart();
		
		//Banner Logo
		ImageView banner = (ImageView) activity.findViewById(R.id.event_info_banner);
		if(new BetterBoolean(event.logo_url).toBoolean()){
			ImageLoader.getInstance().displayImage(event.logo_url, banner);
			banner.setVisibility(View.VISIBLE);
		}else{
			banner.setVisibility(View.GONE);
		}
		
		//Event Date/Time
		TextView date = (TextView) activity.findViewById(R.id.event_info_agenda_date);
		TextView time = (TextView) activity.findViewById(R.id.event_info_agenda_time);
		// Start and end strings are read as yyyy-MM-dd HH:mm:ss and shown as short weekday, short
		// month and day.
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		DateFormat stringFormatter = new SimpleDateFormat("EEE, MMM d", Locale.US);
		try {
			Date convertedDate = dateFormatter.parse(event.time_start);
			// The literal "None" is treated like an absent end time.
			if(new BetterBoolean(event.time_end).toBoolean() && !event.time_end.equals("None")){
				Date convertedDateEnd = dateFormatter.parse(event.time_end);
				// Compares the first ten characters, the yyyy-MM-dd part, to choose between
				// one-day and multi-day display.
				if(event.time_start.substring(0,10).equals(event.time_end.substring(0,10))){//Single day
					date.setText(stringFormatter.format(convertedDate));
					time.setText(Utility.getTimeFromDateString(event.time_start) + " - " + Utility.getTimeFromDateString(event.time_end));
				}else{//Multi Day
					date.setText(stringFormatter.format(convertedDate) + " - " + stringFormatter.format(convertedDateEnd));
					// The first three characters of the formatted start are the EEE weekday
					// abbreviation, passed with the start time into the event_begin_time format
					// string.
					time.setText(String.format(getString(R.string.event_begin_time), stringFormatter.format(convertedDate).substring(0, 3), Utility.getTimeFromDateString(event.time_start)));
				}
			}else{ //No end date string
				date.setText(stringFormatter.format(convertedDate));
				time.setText(Utility.getTimeFromDateString(event.time_start));
			}
		} catch (ParseException e) {
			e.printStackTrace();
			date.setText(event.time_start);
		}
		
		//Event Address Text
		TextView address = (TextView) activity.findViewById(R.id.event_info_address_text);
		if(new BetterBoolean(event.address).toBoolean()){
			address.setText(event.address);
		}else{
			address.setVisibility(View.GONE);
		}
		
		//Event about
		TextView about = (TextView) activity.findViewById(R.id.event_about);
		if(new BetterBoolean(event.about).toBoolean()){
			about.setText(event.about);
		}else{
			about.setVisibility(View.GONE);
		}
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "EventInfo"); 
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}
	
	public void setEvent(Event event){
		this.event = event;
	}
	
	// Initiate adding the event to your phone's calendar. 
	public void agenda_clicked(){
		Intent calendar = new Intent(Intent.ACTION_EDIT);
		calendar.setType("vnd.android.cursor.item/event"); 
		calendar.putExtra("title", event.title);
		calendar.putExtra("eventLocation", event.address); 
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			// beginTime and endTime are milliseconds since the epoch, parsed in the device's
			// default time zone.
			calendar.putExtra("beginTime", dateFormatter.parse(event.time_start).getTime());
			// If the start parses but the end does not, the editor still opens with only beginTime
			// set.
			calendar.putExtra("endTime", dateFormatter.parse(event.time_end).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		startActivity(calendar);
	}
	
	// Initiate opening an appropriate maps application to view the address location. 
	public void address_clicked(){
		if(new BetterBoolean(event.address).toBoolean()){
			// A geo URI at 0,0 with a q query makes the maps app search for the address text,
			// encoded so that characters such as # & ? stay part of it.
			String uri = String.format("geo:0,0?q=%s",Uri.encode(event.address));
			Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// NEW_TASK starts the maps app in its own task.
			maps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(maps);
		}
	}
	
}
