/*
 * Lets the user rate one schedule item. onCreate reads the item id and title from the intent,
 * loads any stored rating from DatabaseHelper into the seek bar and comment box, and tracks the
 * anonymity switch in anon. Submitting sends the bar value times five, the comment text and anon
 * through EventAPI.submitRating. The back button, the back key or a rightward swipe on the scroll
 * view closes the screen with a slide animation.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribeto.api.APIHandler;
import com.pribeto.api.EventAPI;
import com.pribeto.datatypes.Rating;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.Utility;

public class RatingActivity extends Activity {
	
	long id;
	/**
	 * Starts true and changes only when the switch is toggled; the switch's initial checked state
	 * is never read.
	 */
	boolean anon = true;
	SeekBar rate_bar; 
	EditText comments_box;
	
	String title;
	
	/**
	 * A distance in the units Utility.getPixels converts; it is compared with the converted value,
	 * not with raw touch coordinates.
	 */
	static final int MIN_DISTANCE = 125;
	private float downX, downY, upX, upY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating_view);
		
		APIHandler.init(this);
		
		// Falls back to 0 when the extra is missing, and that id is then used for both the lookup
		// and the submission.
		id = getIntent().getLongExtra("id", 0);
		title = getIntent().getStringExtra("title");
		
		if (title != null)
		{
			TextView title_text = (TextView) findViewById(R.id.schedule_title);
			title_text.setText(title);
		}
		
		rate_bar = (SeekBar) findViewById(R.id.rate_bar);
		comments_box = (EditText) findViewById(R.id.comments_edit);
		Rating rating = DatabaseHelper.getHelper(this).getScheduleRating(id);
		if (rating != null)
		{
			// Stored values are five times the bar position, the reverse of the scaling in
			// btn_submit_clicked, so dividing restores the position.
			rate_bar.setProgress(rating.value / 5);
			comments_box.setText(rating.comments);
		}
		
		final CompoundButton switch_anon = (CompoundButton) findViewById(R.id.switch_anon);
		
		switch_anon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	               
	            if (switch_anon.isChecked())
	            {
	            	anon = true;
	            } else {
	            	anon = false;
	            }
	           
	        }
	    });
		
		initScrollView(this);
	}
	
	public void initScrollView(final Context context)
	{
		ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview_schedule);
		scrollview.smoothScrollTo(0, 0);
		scrollview.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;
	            switch(event.getAction())
	            {
	                // Returning true for ACTION_DOWN keeps this listener receiving the rest of the
	                // gesture, including the ACTION_UP that is measured below.
	                case MotionEvent.ACTION_DOWN: {
	                    downX = event.getX();
	                    downY = event.getY();
	                    result = true;
	                    break;
	                }
	                case MotionEvent.ACTION_UP: {
	                    upX = event.getX();
	                    upY = event.getY();

	                    // Example: down at x 100 and up at x 400 gives deltaX -300. If that
	                    // exceeds the converted MIN_DISTANCE and the vertical drift is under the
	                    // converted 85, the screen goes back.
	                    float deltaX = downX - upX;
	                    float deltaY = downY - upY;

	                    if (Math.abs(deltaX) > Utility.getPixels(context, MIN_DISTANCE))
	                    {
	                        // mostly horizontal swipe to the right goes back
	                        if (deltaX < 0 && Math.abs(deltaY) < Utility.getPixels(context, 85))
	                        {
	                        	onBackPressed();
	                        	result = true;
	                            break;
	                        }
	                        // top or down
	                        if (Math.abs(deltaY) > Utility.getPixels(context, MIN_DISTANCE))
	                        {
	                        	result = false;
	                        	break;
	                        }
	                    }
	                    // Every ACTION_UP that neither goes back nor hits the vertical break ends
	                    // here, including long leftward swipes.
	                    Log.i("swipe", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + Utility.getPixels(context, MIN_DISTANCE));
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
	
	public void btn_submit_clicked(View v)
	{
		// Multiplying by five undoes the division in onCreate, so a bar at 7 is sent as 35; the
		// active event from APIHandler scopes the rating.
		EventAPI.submitRating(this, APIHandler.getActiveEvent(), id, rate_bar.getProgress()*5, comments_box.getText().toString(), anon);
	}

	@Override
	public void onBackPressed()
	{
		// finish plus the slide-out-right transition reverses the slide-in-right that ScheduleView
		// uses when it opens this screen.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
