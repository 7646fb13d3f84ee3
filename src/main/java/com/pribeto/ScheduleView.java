/*
 * Shows a single schedule item, looked up by the id from the intent. onStart rebuilds the whole
 * view from DatabaseHelper each time the activity becomes visible: it fills in the time, location,
 * first track colour, description and links, and hides any section whose data is empty. The item
 * loaded there is kept in item and is read and changed by the click handlers. my_schedule_clicked
 * toggles membership in the database and restyles the button in place, and rate_clicked opens
 * RatingActivity with the id and title. The back button or a rightward swipe finishes the screen
 * with a slide transition.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pribeto.adapters.LinksListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.Link;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.datatypes.Track;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Locale;

public class ScheduleView extends Activity {
	
	static final int MIN_DISTANCE = 125;
	private float downX, downY, upX, upY;
	
	/**
	 * Reloaded in every initView; my_schedule_clicked and rate_clicked read it and so depend on
	 * onStart having run.
	 */
	ScheduleItem item;
	long id;
	RelativeLayout my_schedule;
	ImageView my_schedule_image;
	TextView my_schedule_text;
	RelativeLayout rate;
	ImageView rate_image;
	TextView rate_text;
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_view);
		
		APIHandler.init(this);
		
		//ImageLoader - for loading images asynchronously. (Background processes)
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
		.build();
		// The shared ImageLoader is configured in onCreate with the cache options from
		// LoadImageCache, before onStart builds the links list.
		ImageLoader.getInstance().init(config);
		
		//Get the id from the previous activity
		id = getIntent().getLongExtra("id", 0);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so coming back from RatingActivity reloads the item from the
		// database and restyles the actions to match.
		initView();
		initScrollView();
	}
	
	public void initView()
	{
		// The lines below dereference item without a null check, so the id must match a stored
		// row.
		item = DatabaseHelper.getHelper(this).getScheduleItemById(id);
		
		TextView title = (TextView) findViewById(R.id.schedule_title);
		title.setText(item.title);
		
		TextView time_text = (TextView) findViewById(R.id.schedule_time_text);
		// Example: with an end time the text reads "start - end, date"; when BetterBoolean of
		// time_end is false it reads "start, date".
		String time = Utility.getTimeFromDateString(item.time_start);
		if (new BetterBoolean(item.time_end).toBoolean())
			time += " - " + Utility.getTimeFromDateString(item.time_end);
		time += ", " + Utility.getTinyDateFromDateString(item.time_start);
		time_text.setText(time);
		
		ImageView location_image = (ImageView) findViewById(R.id.schedule_location_image);
		TextView location_text = (TextView) findViewById(R.id.schedule_location_text);
		
		if (new BetterBoolean(item.location).toBoolean())
		{
			location_text.setText(item.location);
		} else {
			location_image.setVisibility(View.GONE);
			location_text.setVisibility(View.GONE);
		}
		
		ImageView track_bubble = (ImageView) findViewById(R.id.schedule_track_image);
		TextView track_name = (TextView) findViewById(R.id.schedule_track_text);
		
		// Only the first track id is used, even if the item belongs to several tracks.
		ArrayList<Integer> track_ids = DatabaseHelper.getTracksForScheduleItem(id);
		if (track_ids.size() > 0)
		{
			Track track = DatabaseHelper.getHelper(this).getScheduleTrack(track_ids.get(0));
			
			try {
				// Example: "3366CC" becomes "#3366CC", which Integer.decode reads as 0x3366CC;
				// OR-ing 0xFF000000 forces full opacity, giving 0xFF3366CC. A colour that fails to
				// parse is printed, the bubble image is left unset and the track name is still
				// shown.
				if (!track.color.startsWith("#"))
				{
					track.color = "#"+track.color;
				}
				int colorval = Integer.decode(track.color) | 0xFF000000;
				track_bubble.setImageBitmap(Utility.getScheduleTrackBubble(this, colorval));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			track_name.setText(track.name);
		} else {
			track_bubble.setVisibility(View.GONE);
			track_name.setVisibility(View.GONE);
		}
		
		my_schedule = (RelativeLayout) findViewById(R.id.action_my_schedule);
		my_schedule_image = (ImageView) findViewById(R.id.action_my_schedule_image);
		my_schedule_text = (TextView) findViewById(R.id.action_my_schedule_text);
		
		// When is_joined is not 1, the button keeps the styling from the layout.
		if (item.is_joined == 1)
		{
			my_schedule.setBackgroundResource(R.drawable.buckets_left_selected);
			my_schedule_image.setImageResource(R.drawable.action_schedule_active);
			my_schedule_text.setTextColor(getResources().getColor(android.R.color.white));
		}
		
		rate = (RelativeLayout) findViewById(R.id.action_rate);
		rate_image = (ImageView) findViewById(R.id.action_rate_image);
		rate_text = (TextView) findViewById(R.id.action_rate_text);
		
		// Non-rateable items are handled before is_rated is checked. The action is made
		// unclickable and dimmed to alpha 50 out of 255.
		if (!item.is_rateable)
		{
			rate.setClickable(false);
			rate.setBackgroundResource(R.drawable.action_sheet_greyed_out);
			rate_image.setAlpha(50);
			rate_text.setTextColor(rate_text.getTextColors().withAlpha(50));
		} else if (item.is_rated == 1)
		{
			rate.setBackgroundResource(R.drawable.buckets_right_selected);
			rate_image.setImageResource(R.drawable.white);
			rate_text.setTextColor(getResources().getColor(android.R.color.white));
		}
		
		TextView about = (TextView) findViewById(R.id.bucket_about);
		if (new BetterBoolean(item.description).toBoolean())
		{
			about.setText(item.description);
		} else {
			findViewById(R.id.about_spacing).setVisibility(View.GONE);
			findViewById(R.id.about_text).setVisibility(View.GONE);
			about.setVisibility(View.GONE);
		}
		
		TextView links_text = (TextView) findViewById(R.id.links_text);
		
		ListView lvw_links = (ListView) findViewById(R.id.lvw_links);
		ArrayList<Link> links = DatabaseHelper.getHelper(this).getAllLinksForScheduleItem(id);
		// Both branches set visibility explicitly because initView runs again on each onStart and
		// the list can change between runs.
		if (links.size() == 0)
		{
			findViewById(R.id.links_spacing).setVisibility(View.GONE);
			links_text.setVisibility(View.GONE);
			lvw_links.setVisibility(View.GONE);
		} else {
			
			findViewById(R.id.links_spacing).setVisibility(View.VISIBLE);
			links_text.setVisibility(View.VISIBLE);
			lvw_links.setVisibility(View.VISIBLE);
			
			// Uppercasing with Locale.US keeps the result independent of the device locale;
			// without a group title the heading keeps its layout text.
			if (new BetterBoolean(item.links_group_title).toBoolean())
				links_text.setText(item.links_group_title.toUpperCase(Locale.US));
			
			LinksListViewAdapter adapter = new LinksListViewAdapter(this, 
					R.layout.lvw_representatives,
					R.id.lvw_representatives_name, 
					links);
			lvw_links.setAdapter(adapter);
			
			// The list sits inside the scroll view, so its height is set explicitly to the value
			// Utility.getListViewHeight computes after the adapter is attached.
			lvw_links.getLayoutParams().height = Utility.getListViewHeight(lvw_links);
		}		
	}
	
	public void initScrollView()
	{
		// Same swipe handling as RatingActivity, with this activity as the context for converting
		// the thresholds.
		ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview_schedule);
		scrollview.smoothScrollTo(0, 0);
		scrollview.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;
	            switch(event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN: {
	                    downX = event.getX();
	                    downY = event.getY();
	                    result = true;
	                    break;
	                }
	                case MotionEvent.ACTION_UP: {
	                    upX = event.getX();
	                    upY = event.getY();

	                    float deltaX = downX - upX;
	                    float deltaY = downY - upY;

	                    // Example: a 300-unit rightward move with little vertical drift goes back,
	                    // while the same move to the left falls through to the log and returns
	                    // false.
	                    if (Math.abs(deltaX) > Utility.getPixels(ScheduleView.this, MIN_DISTANCE))
	                    {
	                        // mostly horizontal swipe to the right goes back
	                        if (deltaX < 0 && Math.abs(deltaY) < Utility.getPixels(ScheduleView.this, 85))
	                        {
	                        	onBackPressed();
	                        	result = true;
	                            break;
	                        }
	                        // top or down
	                        if (Math.abs(deltaY) > Utility.getPixels(ScheduleView.this, MIN_DISTANCE))
	                        {
	                        	result = false;
	                        	break;
	                        }
	                    }
	                    Log.i("swipe", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + Utility.getPixels(ScheduleView.this, MIN_DISTANCE));
	                    result = false;
	                    break;
	                }
	            }
	            return result;
	    	}
		});
	}
	
	public void btn_back_clicked(View v)
	{
		onBackPressed();
	}
	
	public void my_schedule_clicked(View v)
	{
		
		// Each branch updates the database, is_joined and the button styling, so a second tap
		// undoes the first.
		if (item.is_joined == 1)
		{
			// The database changes first, then item.is_joined is updated so the next tap takes the
			// opposite branch.
			DatabaseHelper.getHelper(this).removeEventFromMySchedule(id);
			item.is_joined = 0;
			my_schedule.setBackgroundResource(R.drawable.buckets_left);
			my_schedule_image.setImageResource(R.drawable.violet);
			my_schedule_text.setTextColor(getResources().getColor(android.R.color.black));

		} else {
			DatabaseHelper.getHelper(this).addEventToMySchedule(id);
			item.is_joined = 1;
			my_schedule.setBackgroundResource(R.drawable.buckets_left_selected);
			my_schedule_image.setImageResource(R.drawable.action_schedule_active);
			my_schedule_text.setTextColor(getResources().getColor(android.R.color.white));
		}
	}
	
	public void rate_clicked(View v)
	{
		// Passes the id and title that RatingActivity reads; the slide-in-right transition pairs
		// with that screen's slide-out-right on back.
		Intent rating_activity = new Intent(this, RatingActivity.class);
		rating_activity.putExtra("id", id);
		rating_activity.putExtra("title", item.title);
		startActivity(rating_activity);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed()
	{
		// Finishing with slide-in-left and slide-out-right reverses the forward transition used
		// for this screen.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
