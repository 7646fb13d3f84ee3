/*
 * Shows the user's events in a list, upcoming first and then past, and swaps to an empty-state
 * image and text when there are none. onActivityCreated stores the list and empty-state views in
 * static fields and builds the adapter. onStart then calls the static updateEventList, which any
 * code holding a Context can call to refresh the list, and onResume sets visibility again from the
 * full event list. updateEventList relies on those statics having been set by onActivityCreated.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeto.adapters.EventsListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.LoadImageCache;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class FeathrMyEvents extends Fragment {
	
	Activity activity;
	Context context;
	
	/**
	 * Static so updateEventList can reach it without an instance; it holds the adapter that
	 * init_events sets on lvw_events.
	 */
	static EventsListViewAdapter adapter;
	public static ListView lvw_events;
	public static ImageView events_no_img;
	public static TextView events_no_text;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();	 	
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.feathr_fragment_my_events, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		this.activity = getActivity();
		// The views are stored in statics here, before init_events and onStart use them.
		lvw_events = (ListView)activity.findViewById(R.id.lvw_events);
		events_no_img = (ImageView)activity.findViewById(R.id.lvw_events_no_image);
		events_no_text = (TextView)activity.findViewById(R.id.lvw_events_no_text);
		
		init_events();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		updateEventList(activity);
				
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "MyEvents");
		FlurryAgent.logEvent("PageView", flurryParams);
 		FlurryAgent.onPageView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Visibility here comes from getMyEvents, a different query from the upcoming-plus-past
		// list that updateEventList shows.
		ArrayList<Event> my_events = DatabaseHelper.getHelper(this.context).getMyEvents();
		if(my_events.size() == 0)
		{
			events_no_img.setVisibility(View.VISIBLE);
			events_no_text.setVisibility(View.VISIBLE);
			lvw_events.setVisibility(View.GONE);
		}
		else
		{
			events_no_img.setVisibility(View.GONE);
			events_no_text.setVisibility(View.GONE);
			lvw_events.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void init_events()
	{
		//get events list, and all events for Add events
		APIHandler.getMyEvents(this.activity);
		// Both APIHandler requests are made before the database is read. For example, 2 upcoming
		// and 3 past events give 5 rows, with the 2 upcoming on top.
		APIHandler.getAllEvents(this.activity);
		
		//upcoming events first, then past events
		ArrayList<Event> my_events = DatabaseHelper.getHelper(this.context).getMyUpcomingEvents();
		my_events.addAll(DatabaseHelper.getHelper(this.context).getMyPastEvents());
		
		//set adapter
		adapter = new EventsListViewAdapter(activity, R.layout.lvw_events, R.id.event_title, my_events, false);
        lvw_events.setAdapter(adapter);
	}
	
	public static void updateEventList(Context context)
	{
		ArrayList<Event> my_events = DatabaseHelper.getHelper(context).getMyUpcomingEvents();
		ArrayList<Event> past_events = DatabaseHelper.getHelper(context).getMyPastEvents();
		// Merges as init_events does: with no upcoming events the past list is used as is,
		// otherwise past events are appended after the upcoming ones.
		if(my_events.size() == 0)
			my_events = past_events;
		else if(past_events.size() > 0)			
			my_events.addAll(past_events);
		
		// An adapter is created here only when none exists yet, and this one is not set on
		// lvw_events.
		if(adapter == null)
		{
			adapter = new EventsListViewAdapter(context, R.layout.lvw_events, R.id.event_title, my_events, false);
		}
		
		if(my_events.size() == 0)
		{
			events_no_img.setVisibility(View.VISIBLE);
			events_no_text.setVisibility(View.VISIBLE);
			lvw_events.setVisibility(View.GONE);
		}
		else
		{
			events_no_img.setVisibility(View.GONE);
			events_no_text.setVisibility(View.GONE);
			lvw_events.setVisibility(View.VISIBLE);
			
			// The adapter is only refreshed in the non-empty case; with no events it keeps its
			// previous items while the list is hidden.
			adapter.updateEvents(my_events);
		}
	}
	
	
	public void add_events_clicked()
	{
		startActivity(new Intent(this.context, AddEvents.class));
		// Gives the AddEvents start a slide-up entry and a fade-out exit.
		activity.overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

}
