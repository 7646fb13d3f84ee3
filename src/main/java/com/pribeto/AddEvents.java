/*
 * Lists upcoming events the user can still add and closes with a fade and slide-down animation.
 * onCreate fills the list from the database helper through the events adapter, then logs a page
 * view to Flurry. The back button, the joined callback and the system back key all end in the same
 * finish path.
 */
package com.pribeto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pribeto.adapters.EventsListViewAdapter;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import com.pribeto.handheld_20131127.R;

// Allow people to add events!
public class AddEvents extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_events);
		init_events();
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "AddEvents");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}
	
	public void init_events() {
		ArrayList<Event> events = DatabaseHelper.getHelper(this).getUpcomingEventsToAdd();
		ListView lvw = (ListView) findViewById(R.id.lvw_add_events);
		
		EventsListViewAdapter adapter = new EventsListViewAdapter(this, R.layout.lvw_events, R.id.event_title, events, true);
		lvw.setAdapter(adapter); 
	}
	
	public void btn_back_clicked(View v) {
		onBackPressed();
	}
	
	public void joined_event(){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
	}

}
