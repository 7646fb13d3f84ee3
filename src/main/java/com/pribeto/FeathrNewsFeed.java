/*
 * Shows the news feed for one event in a pull-to-refresh list. The caller sets the event through
 * setEventId. onActivityCreated wires the refresh gesture and calls init_newsfeed, which first
 * shows items already in the database, then on a background thread asks APIHandler for the event's
 * feed and rereads the database, and finally swaps in the new list and ends the refresh indicator.
 * A second method fills the list with four hard-coded sample items instead.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pribeto.adapters.NewsFeedListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.NewsItem;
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

public class FeathrNewsFeed extends Fragment {
	
	Activity activity;
	Context context;
	
	NewsFeedListViewAdapter adapter;
	public PullToRefreshListView lvw_newsfeed;
	
	/**
	 * Stays 0 until setEventId is called; init_newsfeed reads it on each run, so setting it after
	 * the first load only affects later refreshes.
	 */
	long event_id;
	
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
		return inflater.inflate(R.layout.feathr_fragment_newsfeed, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
		
		lvw_newsfeed = (PullToRefreshListView)activity.findViewById(R.id.lvw_newsfeed);
		// Each pull runs init_newsfeed again, whose onPostExecute calls onRefreshComplete to stop
		// the indicator.
		lvw_newsfeed.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) 
            {
            	FeathrNewsFeed.this.init_newsfeed();
            }
		});
		
		init_newsfeed();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "NewsFeed");
		FlurryAgent.logEvent("PageView", flurryParams);
 		FlurryAgent.onPageView();
	}
	
	public void setEventId(long event_id)
	{
		this.event_id = event_id;
	}
	
	/**
	 * populate the news feed listview
	 */
	public void init_newsfeed()
	{
		// onPreExecute and onPostExecute run on the UI thread; only the fetch and the second
		// database read run in doInBackground.
		new AsyncTask<Void, Void, ArrayList<NewsItem>>()
		{
			@Override
			protected void onPreExecute()
			{
				//set initial data from database in case we can't get anything from server
	    		ArrayList<NewsItem> news = DatabaseHelper.getHelper(activity).getAllNewsItems(event_id);
	    		// Stored items are shown at once, so the list is filled even if the server returns
	    		// nothing.
	    		adapter = new NewsFeedListViewAdapter(activity, R.layout.lvw_newsfeed, R.id.lvw_name, news);
	            lvw_newsfeed.setAdapter(adapter);
			}
			@Override
			protected ArrayList<NewsItem> doInBackground(Void... nothing)
			{
				//fetch the news feed, then reload it from the database
	           	APIHandler.getEventNewsFeed(context, event_id, false);
	            // The fetch's own result is not returned; what the fetch stored in the database
	            // for event_id is read back instead.
	            return DatabaseHelper.getHelper(activity).getAllNewsItems(event_id);
			}
			
			@Override
	        protected void onPostExecute(ArrayList<NewsItem> news)
			{
				adapter = new NewsFeedListViewAdapter(activity, R.layout.lvw_newsfeed, R.id.lvw_name, news);
	            // This adapter goes on the inner ListView from getRefreshableView, while
	            // onPreExecute sets its adapter on the pull-to-refresh wrapper.
	            lvw_newsfeed.getRefreshableView().setAdapter(adapter);
	            lvw_newsfeed.onRefreshComplete();
			}
			
		}.execute();
	}
	
	public void init_newsfeed_with_fake_items_for_screenshots()
	{
		// Four fixed items built with the active event and literal fields: two tweets, one
		// announcement and one sponsor, none taken from the database or the server.
		NewsItem item1 = new NewsItem(1, APIHandler.getActiveEvent(), "tweet", "title", "@subtitle", "content", "2013-09-04 16:23:15", "pic_url", "tweet", "status_id", "");
		NewsItem item2 = new NewsItem(2, APIHandler.getActiveEvent(), "announcement", "title", "", "content", "2013-09-03 21:23:15", "pic_url", "", "", "");
		NewsItem item3 = new NewsItem(3, APIHandler.getActiveEvent(), "tweet", "title", "@subtitle", "content", "2013-09-03 16:23:15", "pic_url", "tweet", "status_id", "");
		NewsItem item4 = new NewsItem(4, APIHandler.getActiveEvent(), "sponsor", "title", "", "content", "2013-08-31 16:23:15", "pic_url", "", "", "");
		
		ArrayList<NewsItem> news = new ArrayList<NewsItem>();
		news.add(item1);
		news.add(item2);
		news.add(item3);
		news.add(item4);
		
		// Replaces the adapter without touching the database, so the next refresh brings the
		// stored items back.
		adapter = new NewsFeedListViewAdapter(activity, R.layout.lvw_newsfeed, R.id.lvw_name, news);
        lvw_newsfeed.setAdapter(adapter);
	}
	
}
