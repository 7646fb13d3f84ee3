package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeto.adapters.PeopleCursorAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.LoadImageCache;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeathrDirectory extends Fragment {
	
	Activity activity;
	Context context; 
	
	String[] columns;	   
	int[] to; 
	PeopleCursorAdapter cursorAdapter;
	public PullToRefreshListView lvw_people;
	ImageView btn_filter;

	ArrayList<Integer> ids;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
	    // Universal Image Loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();
		ImageLoader.getInstance().init(config);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflate the layout for this fragment 
	return inflater.inflate(R.layout.event_fragment_people, container, false);
	
	}
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
		
		activity = this.getActivity();
		context = activity.getApplicationContext();
		
		// The view is found through the activity, so the fragment's layout must already be
		// attached. onCreateView runs before this callback.
		lvw_people = (PullToRefreshListView) activity.findViewById(R.id.lvw_people);
		lvw_people.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	refreshPeople();
		    }
		});
		
		
		// Create Lvw from the stored cards, then fetch the directory and show it
		initLvw();
		refreshPeople();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Restore Feed Position
				int savedPosition = lvw_people.getRefreshableView().getFirstVisiblePosition();
				View firstVisibleView = lvw_people.getChildAt(0);
				// With no child laid out yet, the offset falls back to 0.
				int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
				// The position is applied again only when it is not negative.
				if(savedPosition>=0) {
				    lvw_people.getRefreshableView().setSelectionFromTop(savedPosition, top);
				}
				
				// FLURRY
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("page_name", "MemberDirectory");
						FlurryAgent.logEvent("PageView", flurryParams);
						FlurryAgent.onPageView();
	}

	
	
	
	// methods that load people lvw
	public void initLvw() {

		TextView bigtext = (TextView) activity.findViewById(R.id.bigtext_event_people);
		
		bigtext.setText(activity.getString(R.string.directory));
		

		btn_filter = (ImageView) activity.findViewById(R.id.btn_filter);

		// Get cursor
		Cursor cursor = DatabaseHelper.getHelper(context).getDirectoryLvwCursor();
		
		//Make Filter button invisible
		btn_filter.setVisibility(View.GONE);
		//Specify the columns we want to display in the result
	    columns = new String[] {
	    		"first_name",	
	    		"title",
				};			
	    //Specify the Corresponding layout elements where we want the columns to go
	    to = new int[] { 
	    		R.id.lvw_people_name,
	    		R.id.lvw_people_title,  
			    };
	    //Create a cursor Adapter and set it to display
	    cursorAdapter = new PeopleCursorAdapter(activity, R.layout.lvw_people, cursor, columns, to, 0, true);
	    
		lvw_people.setAdapter(cursorAdapter);

	}
	
	public void refreshPeople() {
		new AsyncTask<Void, Void, Cursor>() {
			
			@Override
			protected void onPreExecute() {

			}
			
			@Override
			protected Cursor doInBackground(Void... params) {
			    // Fetches directory cards from the API off the main thread, then re-queries the
			    // local database so the list shows the fetched data.
			    APIHandler.getDirectoryCards(context,false);

				return DatabaseHelper.getHelper(context).getDirectoryLvwCursor();
			}
			
			@Override
			protected void onPostExecute(Cursor cursor) {
				// A new adapter over the new cursor replaces the old one, whose cursor is closed, and
				// onRefreshComplete releases the pull indicator.
				PeopleCursorAdapter adapter = new PeopleCursorAdapter(activity, R.layout.lvw_people, cursor, columns, to, 0, true);
				
				lvw_people.getRefreshableView().setAdapter(adapter);
				cursorAdapter.getCursor().close();
				cursorAdapter = adapter;
				lvw_people.onRefreshComplete();
			}
			    
		}.execute();
	}
	
}
