/*
 * Shows the active event's schedule one day at a time, with arrows that step between days and a
 * filter that swaps in the user's own schedule. onStart looks up views through the host activity,
 * records the scroll spot and calls initAgenda, which picks the day and builds the list; onResume
 * restores the scroll spot. The current day lives in agendaDate and is saved under "agenda_date"
 * on each day change and on stop, so reopening returns to the same day. setEvent must run before
 * filter_my_schedule, which reads event.id.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.adapters.AgendaListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.AgendaDate;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

//Fragment displaying the event agenda, one day at a time.
public class EventAgenda extends Fragment {
	
	/**
	 * Application context, used for strings and database access; view lookups and adapters use the
	 * activity.
	 */
	Context context;
	Activity activity;
	Event event;
	
	//Filter
	TextView bigtext_agenda;
	ImageView btn_filter;
	LinearLayout filter;
	
	ListView lvw_agenda;
	AgendaListViewAdapter adapter;
	TextView agenda_date;
	
	/**
	 * Day on screen; stays null until initAgenda finds a day, and both arrow handlers do nothing
	 * while it is null.
	 */
	AgendaDate agendaDate;
	String date_string;
	/**
	 * Whole schedule of the active event; its first and last items mark the earliest and latest
	 * days the arrows reach.
	 */
	ArrayList<ScheduleItem> all_items;
	
	int savedPosition = 0;
	View firstVisibleView = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		context = activity.getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.event_fragment_agenda, container, false); 
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

	@Override
	public void onStart(){
		super.onStart();
		bigtext_agenda = (TextView) activity.findViewById(R.id.bigtext_event_agenda);
		btn_filter = (ImageView) activity.findViewById(R.id.btn_filter);
		filter = (LinearLayout) activity.findViewById(R.id.filter);
		
		lvw_agenda = (ListView) activity.findViewById(R.id.lvw_agenda);
		// On a first start the list has no children, so getChildAt(0) returns null and onResume
		// uses a zero offset; if the list view is not found, the call on null throws and is caught
		// here.
		try{
			savedPosition = lvw_agenda.getFirstVisiblePosition();
			firstVisibleView = lvw_agenda.getChildAt(0);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs after the capture because initAgenda sets a new adapter, which resets the scroll.
		initAgenda();
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "EventAgenda");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Pixel offset of the first visible row, so a partly scrolled row comes back at the same
		// offset.
		int positionTop = firstVisibleView == null ? 0 : firstVisibleView.getTop();
		if(savedPosition >=0){
			lvw_agenda.setSelectionFromTop(savedPosition, positionTop);
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		
		if(agendaDate != null){
			// Saves only a string BetterBoolean accepts that is longer than 8 characters, the same
			// test initAgenda applies when reading it back.
			if(new BetterBoolean(agendaDate.total_date_str).toBoolean() && agendaDate.total_date_str.length() > 8){
				APIHandler.saveToSharedPrefs("agenda_date", agendaDate.total_date_str);
			}
		}
	}
	
	public void setEvent(Event event){
		this.event = event;
	}
	
	public void initAgenda(){
		// Restores the header and hides the empty-schedule views that filter_my_schedule may have
		// shown.
		activity.findViewById(R.id.agenda_header).setVisibility(View.VISIBLE);
		bigtext_agenda.setText(context.getString(R.string.agenda_header));
		
		ImageView no_schedule_image = (ImageView) activity.findViewById(R.id.no_schedule_image);
		RelativeLayout no_schedule_text = (RelativeLayout) activity.findViewById(R.id.no_schedule_text);
		no_schedule_image.setVisibility(View.GONE);
		no_schedule_text.setVisibility(View.GONE);
		
		all_items = DatabaseHelper.getHelper(context).getScheduleForEvent(APIHandler.getActiveEvent());
		// With no items the list and arrows are left as they were and agendaDate is not set.
		if(all_items.size() == 0){ 
			return;
		}

		// Day choice order: the saved day if it passes the length check, else the first ten
		// characters of the first item's start, else a day kept from an earlier call; with none of
		// these the method stops.
		String date = APIHandler.getFromSharedPrefs("agenda_date");
		if(new BetterBoolean(date).toBoolean() && date.length() > 8){
			 agendaDate = new AgendaDate(date);
		}else if(new BetterBoolean(all_items.get(0).time_start).toBoolean()){ 
			agendaDate = new AgendaDate(all_items.get(0).time_start.substring(0, 10));
		}else if(agendaDate == null){ 
			return;
		}
		
		ArrayList<ScheduleItem> current_day = DatabaseHelper.getHelper(context).getScheduleForEventByDay(APIHandler.getActiveEvent(), agendaDate.total_date_str);
		agenda_date = (TextView) activity.findViewById(R.id.agenda_date);
		agenda_date.setText(agendaDate.display_date);
		
		lvw_agenda = (ListView) activity.findViewById(R.id.lvw_agenda);
		adapter = new AgendaListViewAdapter(activity, R.layout.lvw_agenda, R.id.lvw_agenda_title, current_day);
		lvw_agenda.setAdapter(adapter);
		
		// When the shown day holds every item, the arrows and separator lines are hidden.
		if(all_items.size() == current_day.size()){
			activity.findViewById(R.id.btn_left).setVisibility(View.GONE);
			activity.findViewById(R.id.btn_right).setVisibility(View.GONE);
			activity.findViewById(R.id.line1).setVisibility(View.GONE);
			activity.findViewById(R.id.line2).setVisibility(View.GONE);
			activity.findViewById(R.id.line3).setVisibility(View.GONE);
			activity.findViewById(R.id.line4).setVisibility(View.GONE);
		}
		//Remove bounding arrows at the top and bottom
		else if(all_items.get(0).time_start == null || agendaDate.total_date_str.equals(all_items.get(0).time_start.substring(0, 10))){
			activity.findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_left_inactive).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_right_inactive).setVisibility(View.GONE);
		}
		else if(all_items.get(0).time_start == null || agendaDate.total_date_str.equals(all_items.get(all_items.size() - 1).time_start.substring(0,10))){
			activity.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_left_inactive).setVisibility(View.GONE);
			activity.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_right_inactive).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Steps back one day: re-enables the right arrow, reloads the list for the new day, saves it,
	 * and greys out the left arrow on reaching the first item's day. Relies on initAgenda having
	 * filled all_items and agenda_date.
	 */
	public void btn_left_clicked(){
		if(agendaDate == null){
			return;
		}
		activity.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btn_right_inactive).setVisibility(View.GONE);
		agendaDate = agendaDate.previous_day();
		agenda_date.setText(agendaDate.display_date);
		
		// Scrolls to the top so the new day starts at its first item.
		lvw_agenda.setSelectionAfterHeaderView();
		
		
		ArrayList<ScheduleItem> previous_day = DatabaseHelper.getHelper(context).getScheduleForEventByDay(APIHandler.getActiveEvent(), agendaDate.total_date_str);
		adapter = new AgendaListViewAdapter(activity, R.layout.lvw_agenda, R.id.lvw_agenda_title, previous_day, true);
		lvw_agenda.setAdapter(adapter);

		if(new BetterBoolean(agendaDate.total_date_str).toBoolean() && agendaDate.total_date_str.length() > 8){
			APIHandler.saveToSharedPrefs("agenda_date", agendaDate.total_date_str);
		}
		if(all_items.get(0).time_start == null || agendaDate.total_date_str.equals(all_items.get(0).time_start.substring(0, 10))){
			activity.findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_left_inactive).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mirror of btn_left_clicked for the following day, greying out the right arrow on reaching
	 * the last item's day.
	 */
	public void btn_right_clicked(){ 
		if(agendaDate == null){
			return;
		}
		activity.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btn_left_inactive).setVisibility(View.GONE);
		agendaDate = agendaDate.next_day();
		agenda_date.setText(agendaDate.display_date);
		
		lvw_agenda.setSelectionFromTop(0, 0);
		
		ArrayList<ScheduleItem> next_day = DatabaseHelper.getHelper(context).getScheduleForEventByDay(APIHandler.getActiveEvent(), agendaDate.total_date_str);
		adapter = new AgendaListViewAdapter(activity, R.layout.lvw_agenda, R.id.lvw_agenda_title, next_day, true);
		lvw_agenda.setAdapter(adapter);
		if(new BetterBoolean(agendaDate.total_date_str).toBoolean() && agendaDate.total_date_str.length() > 8){
			APIHandler.saveToSharedPrefs("agenda_date", agendaDate.total_date_str);
		}
		if(all_items.get(0).time_start == null || agendaDate.total_date_str.equals(all_items.get(all_items.size() - 1).time_start.substring(0,10))){
			activity.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_right_inactive).setVisibility(View.VISIBLE);
		}
	}
	
	// Display/hide filter menu
	public void filter_clicked(){
		// Any state other than GONE, including INVISIBLE, closes the menu.
		if(filter.getVisibility() == View.GONE){
			filter.setVisibility(View.VISIBLE);
		}else{
			filter.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the day view from scratch, which also restores the header and arrow states.
	 */
	public void filter_full_schedule(){
		initAgenda();
		filter.setVisibility(View.GONE);
		btn_filter.setImageResource(R.drawable.schedule_menu_full);
	}
	
	/**
	 * Replaces the day view with the user's own items for the event set by setEvent, loaded
	 * without a day argument, and hides the day header.
	 */
	public void filter_my_schedule(){
		activity.findViewById(R.id.agenda_header).setVisibility(View.GONE);
		bigtext_agenda.setText(context.getString(R.string.my_schedule));
		
		ArrayList<ScheduleItem> my_schedule = DatabaseHelper.getHelper(activity).getMySchedule(event.id);
		adapter = new AgendaListViewAdapter(activity, R.layout.lvw_agenda, R.id.lvw_agenda_title, my_schedule, false);
		lvw_agenda.setAdapter(adapter);
		filter.setVisibility(View.GONE);
		btn_filter.setImageResource(R.drawable.schedule_menu_my);
		
		ImageView no_schedule_image = (ImageView) activity.findViewById(R.id.no_schedule_image);
		RelativeLayout no_schedule_text = (RelativeLayout) activity.findViewById(R.id.no_schedule_text);
		// An empty personal schedule shows the placeholder image and text instead of a blank list.
		if(my_schedule.size() == 0){
			no_schedule_image.setVisibility(View.VISIBLE);
			no_schedule_text.setVisibility(View.VISIBLE);
		}else{
			no_schedule_image.setVisibility(View.GONE);
			no_schedule_text.setVisibility(View.GONE);
		}
	}
}
