/*
 * Renders news items as feed rows and gives each row a tap action chosen by its link type. The
 * adapter keeps its own reference to the same list it hands to ArrayAdapter. getView reads items
 * straight from that list, and updateNews refills it in place. Each bind sets the type label and
 * its color, the title, the body, a relative age, the optional picture and the click listener.
 */
package com.pribeto.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.NewProfileActivity;
import com.pribeto.api.HolmesAPI;
import com.pribeto.datatypes.NewCard;
import com.pribeto.datatypes.NewsItem;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedListViewAdapter extends ArrayAdapter<NewsItem>{

	
	Context context;
	int layout;
	/**
	 * This is the same list object passed to super, so changes made through it are also seen by
	 * the superclass count and getItem.
	 */
	List<NewsItem> news;
	
	public NewsFeedListViewAdapter(Context context, int resource, int textViewResourceId, List<NewsItem> news) {
		super(context, resource, textViewResourceId, news);
		this.context = context;
		this.layout = resource;
		this.news = news;
	}

	/**
	 * Clears and refills the shared list instead of replacing the reference, because the
	 * superclass still holds the original list; an empty newItems leaves an empty feed.
	 */
	public void updateNews(ArrayList<NewsItem> newItems) {
		news.clear();
		news.addAll(newItems);
		notifyDataSetChanged();
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated row pays for the findViewById lookups; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.lvw_feed_type);
            holder.time = (TextView) convertView.findViewById(R.id.lvw_timeago);
            holder.title = (TextView) convertView.findViewById(R.id.lvw_name);
            holder.content = (TextView) convertView.findViewById(R.id.lvw_content);
            holder.image = (ImageView) convertView.findViewById(R.id.lvw_image);
            holder.arrow = (ImageView) convertView.findViewById(R.id.lvw_feed_arrow);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.lvw_feed_layout);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Upper-cases only the first character of the type, so "tweet" shows as "Tweet".
        holder.type.setText(news.get(position).element_type.substring(0, 1).toUpperCase() + news.get(position).element_type.substring(1));
        holder.title.setText(news.get(position).title);
        holder.content.setText(news.get(position).content);
        // The placeholder is reset first so a recycled row does not keep the previous item's
        // picture.
        holder.image.setImageResource(R.drawable.no_img);


        /** Time formatting
         * Displays, depending on age:
         * 
         * X secs - if < 1 min
         * '1 min' / X mins - if < 1 hour
         * '1 hour' / X hours - if < 24 hours
         * '1 day' - if < 48 hours
         * X days - if < 7 days
         * '1 week' - if < 14 days
         * X weeks - otherwise
         */
        long timeago_seconds = (System.currentTimeMillis() - Utility.getMillisFromDateString(news.get(position).time))/1000;
        // The cast applies to the seconds before the division, and each unit is truncated from the
        // one above; for example, 14340 s gives 239 min, 3 h and 0 days.
        int timeago_minutes = (int) timeago_seconds / 60;
        int timeago_hours = timeago_minutes / 60;
        int timeago_days = timeago_hours / 24;

        // Empty text when the time is missing or not in the past; otherwise, update the UI as necessary
        if (timeago_seconds <= 0){
        	holder.time.setText("");
        }
        else if (timeago_seconds < 60){
        	holder.time.setText(String.valueOf(timeago_seconds) + " secs ago");
        }
        else if (timeago_minutes == 1){
        	holder.time.setText("1 min ago");
        }
        else if (timeago_minutes < 60){
        	holder.time.setText(String.valueOf(timeago_minutes) + " mins ago");
        }
        else if (timeago_hours == 1){
        	holder.time.setText("1 hour ago");
        }
        else if (timeago_hours < 24){
        	holder.time.setText(String.valueOf(timeago_hours) + " hours ago");
        }
        else if (timeago_hours < 48){
        	holder.time.setText("1 day ago");
        }
        else if (timeago_days < 7){
        	holder.time.setText(String.valueOf(timeago_days) + " days ago");
        }
        else if (timeago_days < 14){
        	holder.time.setText("1 week ago");
        }
        else{
        	// Weeks are whole days divided by 7 and truncated, so 20 days shows "2 weeks ago".
        	holder.time.setText(String.valueOf(timeago_days/7) + " weeks ago");
        }
        
        // Only these three types set a color; any other type keeps the color the view already had.
        if (news.get(position).element_type.equals("tweet")){
        	holder.type.setTextColor(context.getResources().getColor(R.color.newsfeed_tweet));
		}
        else if (news.get(position).element_type.equals("announcement")){
        	
        	holder.type.setTextColor(context.getResources().getColor(R.color.newsfeed_announcement));
		}
        else if (news.get(position).element_type.equals("sponsor")){
        	
        	holder.type.setTextColor(context.getResources().getColor(R.color.newsfeed_sponsor));
		}

        final String picture_url = news.get(position).picture_url;
		
		// With a picture, the view is shown and loaded asynchronously. Without one, the loader
		// gets a null URL for this view, which replaces any earlier request tied to it, and the
		// view is collapsed.
		if (new BetterBoolean(picture_url).toBoolean()){
			ImageLoader.getInstance().displayImage(picture_url, holder.image, Utility.getImageLoaderOptions());
			holder.image.setVisibility(View.VISIBLE);
		}
		else {
			ImageLoader.getInstance().displayImage(null, holder.image, Utility.getImageLoaderOptions());
			holder.image.setVisibility(View.GONE);
		}
		
		// The arrow and the listener are set on every bind because rows are recycled; each branch
		// replaces the listener left by the previous item.
		if (new BetterBoolean(news.get(position).link).toBoolean()){
			holder.arrow.setVisibility(View.VISIBLE);

			if 	(news.get(position).link_type.equals("website")){
				// If the context is not an Activity, the transition cast throws after the profile
				// screen has already started, and the catch only prints the error.
				holder.layout.setOnClickListener(    new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent profile = new Intent(context, NewProfileActivity.class);
							profile.putExtra("link", news.get(position).link);
							profile.putExtra("link_type", "website");
							context.startActivity(profile);
							((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else if (news.get(position).link_type.equals("tweet")){
				holder.layout.setOnClickListener( new View.OnClickListener() {
					@SuppressLint("InlinedApi")
					public void onClick(View v) {

						try{
							/** Saving tweet view to analytics */
							HolmesAPI.trackTweetView(Utility.getMyCard(context), news.get(position).subtitle);

							try{
								/** First attempt to launch native twitter client, then browser */
								String twitNativeLink = "twitter://status?status_id=" + news.get(position).link;
								// The native URI uses link as the status id; startActivity throws
								// when nothing handles it, and that throw triggers the web
								// fallback.
								Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(twitNativeLink));
								twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								context.startActivity(twitter);
							}
							catch (Exception e){
								/** If native client is not available fallback is twitter.com */
								String link = "http://mobile.twitter.com/" + news.get(position).subtitle + "/status/" + news.get(position).link;
								Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
								twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(twitter);
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				});

			}
			else if (news.get(position).link_type.equals("card")){
				holder.layout.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						try{
							/** Logging newsfeed view to analytics */
							NewCard c = DatabaseHelper.getHelper(context).getCard(Long.valueOf(news.get(position).link));
							// Tracking is skipped when the card is not in the local database, but
							// the profile still opens.
							if (c != null){
								HolmesAPI.trackInteraction(Utility.getMyCard(context), c, "newsfeed-view");
							}
							
							/** Launching card view */
							Intent profile = new Intent(context, NewProfileActivity.class);
							profile.putExtra("link", String.valueOf(news.get(position).link));
							context.startActivity(profile);							
							((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			}
			else if (news.get(position).link_type.equals("schedule_item")){
				holder.layout.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
			}
			
			

		}
		else {
			holder.arrow.setVisibility(View.GONE);
			
			// A no-op listener replaces any action left on a recycled row by an earlier item that
			// had a link.
			holder.layout.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
				}

			});
		}

        return convertView;
    }

    static class ViewHolder {
        protected TextView title;
        protected TextView content;
        protected TextView time;
        protected ImageView arrow;
        protected ImageView image;
        protected TextView type;
        protected RelativeLayout layout;
    }

 
	
}
