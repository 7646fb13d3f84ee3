/*
 * Performs Twitter actions through a twitter4j Twitter client and logs into the app backend with
 * Twitter credentials. follow, unfollow and updateFollowedCardIds each run their blocking
 * twitter4j call on a new thread and record the result in the local card database's followed flag.
 * They return to the UI thread through runOnUiThread for toasts and button changes.
 * loginWithTwitter instead posts asynchronously through AsyncHttpRequest, reading the token key
 * and secret from shared preferences, so both must be saved before it is called.
 */
package com.pribeto.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeto.NewProfileActivity;
import com.pribeto.TwitterOAuth;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.http.AsyncHttpRequest;
import com.pribeto.misc.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.CursorSupport;
import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterAPI
{
	/**
	 * Follows screen_name; user_id is the local record whose followed flag is set once
	 * createFriendship returns without a TwitterException.
	 */
	public static void follow(final Activity activity, final Twitter twitter, final String screen_name, final long user_id)
	{
		// twitter http request has to be on a new thread
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					twitter.createFriendship(screen_name, false);

					// Runs only after the friendship call has returned, so a follow that throws
					// leaves the database unchanged.
					DatabaseHelper.getHelper(activity).updateFollowed(user_id, true);

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(activity, String.format(activity.getString(R.string.follow_complete), screen_name),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch (TwitterException e)
				{
					e.printStackTrace();

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(activity, String.format(activity.getString(R.string.follow_error), screen_name),
									Toast.LENGTH_SHORT).show();

							try
							{
								// Restores the unfollowed look and clears
								// NewProfileActivity.followed. The catch absorbs a failed cast or
								// a missing view if the activity is a different screen.
								RelativeLayout follow = (RelativeLayout) activity.findViewById(R.id.profile_action_follow);
								ImageView follow_image = (ImageView) activity.findViewById(R.id.action_follow_image);
								TextView follow_text = (TextView) activity.findViewById(R.id.action_follow_text);

								follow.setBackgroundResource(R.drawable.white_blue_selector);
								follow_image.setImageResource(R.drawable.action_twitter);
								follow_text.setTextColor(activity.getResources().getColor(android.R.color.black));

								((NewProfileActivity) activity).followed = false;
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Mirror of follow: clears the followed flag only after destroyFriendship returns without an
	 * exception.
	 */
	public static void unfollow(final Activity activity, final Twitter twitter, final String screen_name, final long user_id)
	{
		// twitter http request has to be on a new thread
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					twitter.destroyFriendship(screen_name);

					DatabaseHelper.getHelper(activity).updateFollowed(user_id, false);

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(activity, String.format(activity.getString(R.string.unfollow_complete), screen_name),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch (TwitterException e)
				{
					e.printStackTrace();

					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(activity, String.format(activity.getString(R.string.unfollow_error), screen_name),
									Toast.LENGTH_SHORT).show();

							try
							{
								RelativeLayout follow = (RelativeLayout) activity.findViewById(R.id.profile_action_follow);
								ImageView follow_image = (ImageView) activity.findViewById(R.id.action_follow_image);
								TextView follow_text = (TextView) activity.findViewById(R.id.action_follow_text);

								// The unfollow failed, so the button returns to its active look
								// and followed is set back to true.
								follow.setBackgroundResource(R.drawable.white_blue_selected);
								follow_image.setImageResource(R.drawable.action_twitter_active);
								follow_text.setTextColor(activity.getResources().getColor(android.R.color.white));

								((NewProfileActivity) activity).followed = true;
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Marks local cards whose Twitter ids are among the user's friends as followed. It only sets
	 * flags to true and does nothing when Utility.getTwitterUser returns null.
	 */
	public static void updateFollowedCardIds(final Context context)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Twitter twitter = Utility.getTwitterUser(context);

					if (twitter != null)
					{
						// Only the page at the starting cursor is fetched; no further cursor pages
						// are requested, so ids beyond that page are not matched.
						IDs ids = twitter.getFriendsIDs(CursorSupport.START);
						long[] id_array = ids.getIDs();
						ArrayList<Integer> card_ids = DatabaseHelper.getHelper(context).getMatchingTwitterCardIds(id_array);

						for (Integer id : card_ids)
							DatabaseHelper.getHelper(context).updateFollowed(id, true);
					}
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Logs into the backend with the Twitter id plus the token key and secret saved in shared
	 * preferences; context must be a TwitterOAuth because both outcomes cast it.
	 */
	public static void loginWithTwitter(final Context context, final String twitter_id, final Dialog dialog)
	{
		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try
		{
			params.put("login_method", "twitter");
			params.put("user_id", twitter_id);
			params.put("token_key", APIHandler.getFromSharedPrefs("twitter_cred_token"));
			params.put("token_secret", APIHandler.getFromSharedPrefs("twitter_cred_token_secret"));

			entity = new StringEntity(params.toString());
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
		}

		AsyncHttpRequest.POST(Utility.FEATHR_API_URL + "user/login", entity, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				try
				{
					JsonParser.login(context, response);

					APIHandler.saveToSharedPrefs("login_type", "twitter");

					// Applies the same first-login rule as the LinkedIn login: a missing key or
					// the string "null" passes true to nextActivity.
					String last_login = response.has("last_login") ? response.getString("last_login") : null;

					((TwitterOAuth) context).nextActivity(last_login == null || last_login.equals("null"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// dismiss the progress dialog
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
			}

			public void onFailure(Throwable e, JSONObject response)
			{
				Log.d("response login error", response.toString());

				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					((TwitterOAuth) context).errorOccurred(context.getString(R.string.login_error));
				}
			}

			// This second overload handles an error body that is not JSON, with the same dialog
			// and error handling as the JSON overload.
			public void onFailure(Throwable e, String response)
			{
				Log.d("response login error", response.toString());

				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					((TwitterOAuth) context).errorOccurred(context.getString(R.string.login_error));
				}
			}
		});
	}
}
