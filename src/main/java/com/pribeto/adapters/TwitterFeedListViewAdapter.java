package com.pribeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import twitter4j.Status;

public class TwitterFeedListViewAdapter extends ArrayAdapter<Status> {
	Context context;
	ViewHolder viewHolder;
	int layout;

	List<Status> tweets;

	public TwitterFeedListViewAdapter(Context ctx, int layout, int textViewResourceId,
			List<Status> tweets) {
		super(ctx, layout, textViewResourceId, tweets);
		this.context = ctx;
		this.layout = layout;
		this.tweets = tweets;
	}

	/**
	 * Callers that change the shared tweets list in place call this so the list view runs getView
	 * again with the new contents.
	 */
	public void updateList() {
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's child views looked up in getView; a new one is filled on every call and is
	 * not kept on the row.
	 */
	static class ViewHolder {
		protected RelativeLayout row;

		protected ImageView image;
		protected TextView name;
		protected TextView tweet;
		protected TextView timeago;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);

		viewHolder.row = (RelativeLayout) view
				.findViewById(R.id.twitter_listview);
		// Only the first row gets top padding, so the list starts with a gap; later rows are
		// spaced by the bottom padding of the row above.
		if (position == 0)
			view.setPadding(
					Utility.getPixels(context, 12),
					Utility.getPixels(context, 10),
					Utility.getPixels(context, 12),
					Utility.getPixels(context, 10));
		else
			view.setPadding(Utility.getPixels(context, 12), 0,
					Utility.getPixels(context, 12),
					Utility.getPixels(context, 10));

		viewHolder.image = (ImageView) view.findViewById(R.id.lvw_image);
		viewHolder.name = (TextView) view.findViewById(R.id.lvw_name);
		viewHolder.tweet = (TextView) view.findViewById(R.id.lvw_tweet);
		viewHolder.timeago = (TextView) view.findViewById(R.id.lvw_timeago);

		// The placeholder is set first so the row shows a rounded default image until ImageLoader
		// finishes loading the profile picture URL.
		viewHolder.image.setImageBitmap(Utility.getRoundedCorners(BitmapFactory
				.decodeResource(context.getResources(), R.drawable.no_img)));

		String pic_url = tweets.get(position).getUser()
				.getBiggerProfileImageURLHttps();
		ImageLoader.getInstance().displayImage(pic_url, viewHolder.image,
				Utility.getImageLoaderOptions());
		viewHolder.name
				.setText(tweets.get(position).getUser().getScreenName());
		viewHolder.tweet.setText(tweets.get(position).getText());

		// set timeago
		long timeago_seconds = (System.currentTimeMillis() - tweets.get(
				position).getCreatedAt().getTime()) / 1000;
		// The seconds are truncated to whole minutes and hours. For example, 150 s gives 2 minutes
		// and 0 hours, and the chain below prints "2 mins ago".
		int timeago_minutes = (int) timeago_seconds / 60;
		int timeago_hours = timeago_minutes / 60;

		// The branches run from the smallest unit up. For example, 90 s is 1 minute and prints "1
		// min ago", 30 hours is under 48 and prints "1 day ago", and 50 hours prints 50 / 24 = "2
		// days ago". A creation time ahead of the device clock gives a negative count and lands in
		// the seconds branch.
		if (timeago_seconds < 60)
			viewHolder.timeago.setText(String.valueOf(timeago_seconds)
					+ " secs ago");
		else if (timeago_minutes == 1)
			viewHolder.timeago.setText("1 min ago");
		else if (timeago_minutes < 60)
			viewHolder.timeago.setText(String.valueOf(timeago_minutes)
					+ " mins ago");
		else if (timeago_hours == 1)
			viewHolder.timeago.setText("1 hour ago");
		else if (timeago_hours < 24)
			viewHolder.timeago.setText(String.valueOf(timeago_hours)
					+ " hours ago");
		else if (timeago_hours < 48)
			viewHolder.timeago.setText("1 day ago");
		else
			viewHolder.timeago.setText(String.valueOf(timeago_hours / 24)
					+ " days ago");

		// Because position is final, the listener opens the tweet at the position this row was
		// built for.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String twitNativeLink = "twitter://status?status_id="
							+ tweets.get(position).getId();
					Intent twitter = new Intent(Intent.ACTION_VIEW, Uri
							.parse(twitNativeLink));
					twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(twitter);
					((Activity) context).overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);

				} catch (Exception e) {

					// The fallback URL is built from the author's screen name and the status id.
					String link = "http://mobile.twitter.com/"
							+ tweets.get(position).getUser().getScreenName()
							+ "/status/" + tweets.get(position).getId();
					Intent twitter = new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(twitter);
					((Activity) context).overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		};

		viewHolder.row.setOnClickListener(listener);
		return view;
	}
}
