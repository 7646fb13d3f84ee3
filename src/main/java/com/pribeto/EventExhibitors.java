/*
 * Shows the exhibitors of the event passed to setEvent in a cursor-backed list and keeps the
 * scroll position across stops. onAttach configures the shared ImageLoader, onStart records the
 * scroll spot and rebuilds the list, and onResume scrolls back to it. setEvent must run before
 * onStart, since initExhibitors reads event.id.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pribeto.adapters.ExhibitorsCursorAdapter;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.LoadImageCache;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

// Init exhibitor-specific data and display.
public class EventExhibitors extends Fragment{
	
	Context context;
	Activity activity;
	Event event;
	
	int savedPosition = 0;
	View firstVisibleView = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		context = activity.getApplicationContext();
		
		// Initializes the process-wide ImageLoader singleton so later displayImage calls use the
		// cache options from LoadImageCache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
			.build();
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.event_fragment_exhibitors, container, false); 
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }
	
	@Override
	public void onStart(){
		super.onStart();
		ListView lvw_exhibitors = (ListView) activity.findViewById(R.id.lvw_exhibitors);
		// On a first start the list has no children, so firstVisibleView stays null and onResume
		// scrolls with a zero offset; a list view that is not found makes the call on null throw,
		// which is caught here.
		try{
			savedPosition = lvw_exhibitors.getFirstVisiblePosition();
			firstVisibleView = lvw_exhibitors.getChildAt(0);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs after the capture because setting a new adapter resets the scroll.
		initExhibitors();
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "EventExhibitors");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		ListView lvw_exhibitors = (ListView) activity.findViewById(R.id.lvw_exhibitors);
		// Pixel offset of the first visible row, so a partly scrolled row comes back at the same
		// offset.
		int positionTop = firstVisibleView == null ? 0 : firstVisibleView.getTop();
		if(savedPosition >=0){
			lvw_exhibitors.setSelectionFromTop(savedPosition, positionTop);
		}
	}
	
	public void setEvent(Event event){
		this.event = event;
	}
	
	public void initExhibitors(){
		ListView lvw_exhibitors = (ListView) activity.findViewById(R.id.lvw_exhibitors);
		// Fetches the event's exhibitor ids first, then a cursor for those ids and the event.
		ArrayList<Integer> ids = DatabaseHelper.getHelper(context).getExhibitorIdsForEvent(event.id);
		Cursor cursor = DatabaseHelper.getHelper(context).getExhibitorsLvwCursor(ids, event.id);
		
		// The "first_name" column of each row fills the sponsor_name view of the lvw_sponsors row
		// layout.
		String[] columns = { "first_name" };
	    int[] to = { R.id.sponsor_name };
	    
	    ExhibitorsCursorAdapter cursorAdapter = new ExhibitorsCursorAdapter(activity, R.layout.lvw_sponsors, cursor, columns, to, 0);
	    // On a later start, the adapter this one replaces releases its cursor.
	    if (lvw_exhibitors.getAdapter() != null) ((ExhibitorsCursorAdapter) lvw_exhibitors.getAdapter()).getCursor().close();
	    lvw_exhibitors.setAdapter(cursorAdapter);
	} 
}
