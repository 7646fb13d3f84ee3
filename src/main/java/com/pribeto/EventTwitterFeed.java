/*
 * Shows a Twitter search feed for an event's hashtag inside a fragment, and can open a dialog for
 * posting a tweet with the user's photo and name. setEvent must be called before onStart, because
 * onStart reads event.hashtag for the header, the first search and the pull-to-refresh behaviour.
 * onStart builds the shared Twitter client from string resources and stored access tokens.
 * get_tweets then runs the getTweets task, which searches in the background, stores the list in
 * the tweets field and fills the list view on the UI thread. compose_tweet's send button runs
 * ComposeTweet, and GetTwitPic fills the dialog's photo; both use the shared client.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeto.adapters.TwitterFeedListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Query;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class EventTwitterFeed extends Fragment {

	Activity activity;
	Context context;

	Event event;
	Twitter twitter;
	List<twitter4j.Status> tweets;
	PullToRefreshListView lvw_twitter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The application context is kept for the image loader configuration and for toasts, while
		// the activity is used for views and strings.
		this.context = activity.getApplicationContext();

		// Universal Image Loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();
		// The image loader singleton is initialised here, before GetTwitPic calls displayImage on
		// it.
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_fragment_twitterfeed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Takes the activity from getActivity, replacing the one stored in onAttach.
		activity = this.getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Setup Twitter Feed
		get_twitter_user();
		// The client built just above is the one ComposeTweet and GetTwitPic use; get_tweets
		// starts no search when BetterBoolean treats the hashtag as false.
		get_tweets(event.hashtag);
		
		// Header: hashtag or Twitter Feed
		TextView header = (TextView) activity.findViewById(R.id.bigtext_event_twitterfeed);
		// A hashtag that BetterBoolean accepts becomes the header; otherwise a fixed title is
		// shown.
		if(new BetterBoolean(event.hashtag).toBoolean()) {
			header.setText(event.hashtag);
		}
		else {
			header.setText("Twitter Feed");
		}

		// Setup Twitter Refresher
		lvw_twitter = (PullToRefreshListView) activity.findViewById(R.id.lvw_twitterfeed);
		// A pull re-runs the search only when there is a hashtag; otherwise the refresh is ended
		// at once so the indicator does not stay in its refreshing state.
		lvw_twitter.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(new BetterBoolean(event.hashtag).toBoolean()) {
					// Pull Down to Refresh AsyncTask
					get_tweets(event.hashtag);
				}
				else {
					lvw_twitter = (PullToRefreshListView) activity.findViewById(R.id.lvw_twitterfeed);
					lvw_twitter.onRefreshComplete();
				}
			}
		});
				
		// FLURRY
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "EventTwitterFeed");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}

	/**
	 * Must be called before the fragment starts, since onStart and compose_tweet read
	 * event.hashtag.
	 */
	public void setEvent(Event event) {
		this.event = event;
	}

	// Get Twitter user
	public void get_twitter_user() {
	    // Get Twitter credentials
	    ConfigurationBuilder cb = new ConfigurationBuilder();
	    // Consumer key and secret come from string resources; the user's access token pair comes
	    // from shared preferences through APIHandler.
	    cb.setOAuthConsumerKey(activity.getString(R.string.consumer_key));
	    cb.setOAuthConsumerSecret(activity.getString(R.string.consumer_secret));
	    cb.setOAuthAccessToken(APIHandler.getFromSharedPrefs("twitter_cred_token"));
	    cb.setOAuthAccessTokenSecret(APIHandler.getFromSharedPrefs("twitter_cred_token_secret"));

	    // Create Twitter instance
	    twitter = new TwitterFactory(cb.build()).getInstance();
	}

	// Get tweets
	@SuppressLint("NewApi")
	public void get_tweets(String hashtag) {
		if(new BetterBoolean(hashtag).toBoolean()) {
			// On Honeycomb and later, AsyncTask runs tasks one at a time by default, so the thread
			// pool executor keeps the search from waiting behind other queued tasks.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new getTweets().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hashtag);
			}
			else {
				new getTweets().execute(hashtag);
			}
		}
	}

	// AsyncTask: Get Tweets
	public class getTweets extends AsyncTask<String, Void, List<twitter4j.Status>> {

		/**
		 * The progress dialog is created along with the task object, on the thread that calls
		 * get_tweets, using the fragment's activity.
		 */
		private ProgressDialog dialog = new ProgressDialog(EventTwitterFeed.this.getActivity());

		// before
		protected void onPreExecute() {
			// A failure while showing the dialog is printed and ignored, so the search still runs.
			try {
				dialog.setMessage(getString(R.string.tweet_load));
				dialog.setCancelable(true);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		// during
		protected List<twitter4j.Status> doInBackground(String... strings) {
			try {
				// Create twitter instance
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setOAuthConsumerKey(activity.getString(R.string.consumer_key));
				cb.setOAuthConsumerSecret(activity.getString(R.string.consumer_secret));
				cb.setOAuthAccessToken(APIHandler.getFromSharedPrefs("twitter_cred_token"));
				cb.setOAuthAccessTokenSecret(APIHandler.getFromSharedPrefs("twitter_cred_token_secret"));
				twitter = new TwitterFactory(cb.build()).getInstance();

				// GET tweets
				// Query: search_term
				Query query = new Query(strings[0]);
				// The hashtag is the query text, and the search asks for up to 50 tweets.
				query.count(50);
				// The list is kept in the tweets field, which onPostExecute reads instead of its
				// result argument; a failed search leaves the field holding the previous list.
				tweets = twitter.search(query).getTweets(); 

				// Return tweets
				return tweets;
			}
			catch(TwitterException e) {
				dialog.dismiss();
				Log.e("twit", e.toString());
				e.printStackTrace();

				// Toast: Twitter Error
				if(activity != null) {
					// Toasts must be shown on the UI thread, so the error toast is posted there
					// from the background thread.
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							Toast.makeText(context, getString(R.string.twitter_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			return null;
		}

		// after
		@Override
		protected void onPostExecute(List<twitter4j.Status> result) {
			try {
				// An empty result hides the list and shows the no-tweets image and text; a
				// non-empty one gets a fresh adapter each time, and the list is shown again.
				if(tweets!=null) {
					if(tweets.size()==0) {
						// Display no tweets found image
						activity.findViewById(R.id.no_tweets_image).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.no_tweets_text).setVisibility(View.VISIBLE);
						lvw_twitter.setVisibility(View.GONE);
					}
					else {
						// Hide no tweets found image
						activity.findViewById(R.id.no_tweets_image).setVisibility(View.GONE);
						activity.findViewById(R.id.no_tweets_text).setVisibility(View.GONE);

						TwitterFeedListViewAdapter adapter = new TwitterFeedListViewAdapter(activity, R.layout.lvw_twitterfeed, R.id.lvw_tweet, tweets);
						lvw_twitter = (PullToRefreshListView) activity.findViewById(R.id.lvw_twitterfeed);
						lvw_twitter.getRefreshableView().setAdapter(adapter);
						lvw_twitter.setVisibility(View.VISIBLE);
					}
				}
				// Ends any pull-to-refresh that started this search, whether it found tweets or not.
				lvw_twitter.onRefreshComplete();

				dialog.dismiss();
			}
			catch(Exception e) {
				// Any exception while updating the views is printed, and the task ends without
				// further handling.
				e.printStackTrace();
			}
		} 
	}

	@SuppressLint("NewApi")
	public void compose_tweet() {
		// Setup
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_compose_tweet);
		// The dialog spans the full width and wraps its height, has a transparent window
		// background, and opens with the soft keyboard showing.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Get user photo and username
		String screen_name = DatabaseHelper.getHelper(context).getCardField("twitter", APIHandler.getActiveCardId()).social_username;
		// The screen name comes from the stored twitter card of the active card, and the photo and
		// "@name" are filled only when BetterBoolean accepts it.
		if(new BetterBoolean(screen_name).toBoolean()) {
			// User photo
			try {
				GetTwitPic gtp = new GetTwitPic();
				// The target view is set before the task starts because onPostExecute draws the
				// photo into it.
				gtp.image = (ImageView) dialog.findViewById(R.id.tweet_photo);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					gtp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, screen_name);
				}
				else {
					gtp.execute(screen_name);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// Username
			TextView username = (TextView) dialog.findViewById(R.id.tweet_username);
			username.setText("@" + screen_name);
		}
				
		// Text Field
		final EditText tweet_reply_edittext = (EditText) dialog.findViewById(R.id.tweet_reply_edittext);
		// Prefilled with a space and then the hashtag, so the cursor text comes before the tag,
		// for example " #launch".
		tweet_reply_edittext.setText(" " + event.hashtag);

		// Yes
		Button btn_yes = (Button) dialog.findViewById(R.id.tweet_reply_ok);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send Tweet
				ComposeTweet tweet = new ComposeTweet();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The tweet text is read when the button is clicked, not when the dialog
					// opened.
					tweet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tweet_reply_edittext.getText().toString());
				}
				else {
					tweet.execute(tweet_reply_edittext.getText().toString());
				}

				// The dialog closes at once; ComposeTweet reports the outcome with a toast when it
				// finishes.
				dialog.dismiss();
			}
		});

		// No
		Button btn_no = (Button) dialog.findViewById(R.id.tweet_reply_cancel);
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// AsyncTask: Compose Tweet
	private class ComposeTweet extends AsyncTask<String, Void, Boolean> {
		
		protected Boolean doInBackground(String... tweet_text) {
			try {
				StatusUpdate status = new StatusUpdate(tweet_text[0]);
				// Posts through the shared client built in get_twitter_user or rebuilt by the
				// latest search.
				twitter.updateStatus(status);
				return true;
			} 
			catch (TwitterException e) {
				e.printStackTrace();
			}
			
			// Returned only when posting threw TwitterException, which leads to the error toast.
			return false;
		}

		// Toasts
		@Override
		protected void onPostExecute(Boolean sent) {
			// Verified
			if(sent) {
				Toast.makeText(context, activity.getString(R.string.tweet_success), Toast.LENGTH_SHORT).show();
			}
			// Couldn't Verify
			else {
				Toast.makeText(context, activity.getString(R.string.tweet_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// AsyncTask: Get Twitter Photo
	private class GetTwitPic extends AsyncTask<String, Void, String> {

		ImageView image;

		protected String doInBackground(String... screen_name) {
			// Looks the user up, and does so a second time to return the bigger profile image URL
			// when the first lookup gave a non-null one.
			try {
				// Get Photo
				return (twitter.showUser(screen_name[0]).getBiggerProfileImageURLHttps()!=null)?twitter.showUser(screen_name[0]).getBiggerProfileImageURLHttps():"";
			}
			catch (TwitterException e) {
				e.printStackTrace();
			}

			return "";
		}

		// An empty URL comes back when the lookup fails or there is no bigger image.
		@Override
		protected void onPostExecute(String photo_url) {
			// Draws the photo with the options from Utility into the view set by compose_tweet.
			ImageLoader.getInstance().displayImage(photo_url, image, Utility.getImageLoaderOptions());
		}
	}
	
}
