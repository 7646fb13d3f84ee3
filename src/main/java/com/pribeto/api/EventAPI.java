/*
 * Static calls that fetch event data from the API and hand the JSON to JsonParser for storage,
 * plus joining, leaving and rating. Async methods pass a JsonHttpResponseHandler to
 * FeathrHttpRequest.GET or POST and do their work in its callbacks. The others block on SyncGET or
 * SyncPOST and must not be called where blocking matters. The methods share state through
 * APIHandler: the auth token, the active card and event ids, and the "modified_since" preference
 * that limits which people getEventPeople fetches.
 */
package com.pribeto.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.pribeto.FeathrMyEvents;
import com.pribeto.datatypes.Rating;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.http.FeathrHttpRequest;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAPI {

	/**
	 * Fetches every event and parses it with the third JsonParser argument false, while
	 * getMyEvents parses the same kind of response with true.
	 */
	public static void getAllEvents(final Context context) {
		FeathrHttpRequest.GET(Utility.FEATHR_API_URL+"events/", APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess( JSONObject response ) {
				JsonParser.events(context, response, false);
			}
			
			@Override
			public void onFailure( Throwable e, JSONObject response ) {
				Log.d("response events",response.toString());
			}
		});
	}
	
	public static void getMyEvents(final Context context) {
		FeathrHttpRequest.GET(Utility.FEATHR_API_URL+"user/events/?auth_token="+APIHandler.getAuthToken(), APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess( JSONObject response ) {
				JsonParser.events(context, response, true);
				// Runs only after parsing, so the list is refreshed from the events just stored.
				FeathrMyEvents.updateEventList(context);
			}
			@Override
			public void onFailure( Throwable e, JSONObject response ) {
				Log.d("response my events failure",response.toString());
			}
		});
	}
	
	/**
	 * Loads an event's full bundle, limited to sponsor, exhibitor, presenter and advertiser types.
	 * Each section is parsed only if its key is present. Both branches do the same parsing and
	 * then refresh connection and follow data; isAsync only chooses whether the caller waits.
	 */
	public static void getEventById(final Context context, final long event_id, boolean isAsync) {
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess( JSONObject response ) {
				if ( response.has("event") ) JsonParser.event(context, event_id, response);
				if ( response.has("schedule") ) JsonParser.eventSchedule(context, event_id, response);
				if ( response.has("tracks") ) JsonParser.eventTracks(context, event_id, response);
				if ( response.has("cards") ) JsonParser.eventCards(context, event_id, response, null);
				if ( response.has("advertisers") ) JsonParser.eventAdvertisers(context, event_id, response);
				if ( response.has("panels") ) JsonParser.eventPanels(context, event_id, response);
				if ( response.has("newsfeed") ) JsonParser.eventNewsfeed(context, event_id, response);
				// Refresh failures are caught so they cannot undo or interrupt the parsing already
				// done.
				try {
					LinkedInAPI.updateCompanyConnections(context);
					APIHandler.updateConnectedCardIds(context);
					APIHandler.updateFollowedCardIds(context);
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			@Override
			public void onFailure( Throwable e, JSONObject response ) {
				Log.d("response event failure",response.toString());
			}
		};
		
		if ( isAsync ) {
			FeathrHttpRequest.GET(Utility.FEATHR_API_URL+"events/"+event_id+"/all?types%5B%5D=sponsor&types%5B%5D=exhibitor&types%5B%5D=presenter&types%5B%5D=advertiser", APIHandler.getAuthToken(), responseHandler);
		} else {
			// Blocks until the reply arrives; a null reply skips parsing, but the refresh below
			// still runs.
			JSONObject response = FeathrHttpRequest.SyncGET(Utility.FEATHR_API_URL+"events/"+event_id+"/all?types%5B%5D=sponsor&types%5B%5D=exhibitor&types%5B%5D=presenter&types%5B%5D=advertiser", APIHandler.getAuthToken());
			if ( response != null ) {
				if ( response.has("event") ) JsonParser.event(context, event_id, response);
				if ( response.has("schedule") ) JsonParser.eventSchedule(context, event_id, response);
				if ( response.has("tracks") ) JsonParser.eventTracks(context, event_id, response);
				if ( response.has("cards") ) JsonParser.eventCards(context, event_id, response, null);
				if ( response.has("advertisers") ) JsonParser.eventAdvertisers(context, event_id, response);
				if ( response.has("panels") ) JsonParser.eventPanels(context, event_id, response);
				if ( response.has("newsfeed") ) JsonParser.eventNewsfeed(context, event_id, response);
			}
			try {
				LinkedInAPI.updateCompanyConnections(context);
				APIHandler.updateConnectedCardIds(context);
				APIHandler.updateFollowedCardIds(context);
			} catch ( Exception e ) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Downloads an event's people page by page and collects their card ids across pages. It then
	 * prunes the event's cards that were not returned and records the time of this sync. It uses
	 * blocking requests, so it runs as long as all pages take.
	 */
	public static void getEventPeople(Context context, final long event_id) {
		ArrayList<Integer> card_ids = new ArrayList<Integer>();
		int cur_page = 1;
		// Starts above cur_page so the first page is always requested; each reply then sets the
		// real page count from metadata. With total_pages 3, pages 1, 2 and 3 are fetched; with
		// total_pages 1, cur_page becomes 2 and the loop ends.
		int num_pages = 2;
		while ( cur_page <= num_pages ) {
			String modified_since = APIHandler.getFromSharedPrefs("modified_since");
			try {
				// The stored timestamp contains a space and colons, so it is form-encoded: the
				// space becomes "+" and each colon "%3A".
				modified_since = URLEncoder.encode(modified_since,"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				modified_since = "";
				e.printStackTrace();
			}
			
			JSONObject response = getRequestEventPeople(context, event_id, Utility.PAGE_SIZE, cur_page, modified_since);
			if ( response != null ) Log.d("response get people","page"+cur_page);
			// eventCards receives the running list and returns it, so ids from every page pile up
			// in card_ids.
			card_ids = JsonParser.eventCards(context, event_id, response, card_ids);
			try {
				// A reply without metadata is treated as the last page.
				if ( !response.isNull("metadata") ) {
					JSONObject metadata = response.getJSONObject("metadata");
					num_pages = metadata.getInt("total_pages");
					cur_page++;
				} else {
					break;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
				break;
			}
		}
		// Cleanup and the new timestamp happen only when at least one card came back. An empty
		// result therefore keeps the old "modified_since" and prunes nothing.
		if ( card_ids != null && card_ids.size() > 0 ) {
			DatabaseHelper.getHelper(context).cleanUpOrphanedEventCards(event_id, card_ids);
			APIHandler.updateConnectedCardIds(context);
			APIHandler.updateFollowedCardIds(context);
			// Written in Locale.US so the digits and pattern match what the next request sends
			// back as modified_since.
			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date date = new Date();
			String modified_since = dateFormatter.format(date);
			APIHandler.saveToSharedPrefs("modified_since", modified_since);
		}
	}
	
	/**
	 * A blocking request for one page of an event's cards changed since modified_since. It returns
	 * the parsed reply, or whatever SyncGET yields on failure.
	 */
	public static JSONObject getRequestEventPeople( Context context, final long event_id, int page_size, int cur_page, String modified_since ) {
		return FeathrHttpRequest.SyncGET(Utility.FEATHR_API_URL+"events/"+event_id+"/cards/?page_size="+page_size+"&current_page="+cur_page+"&modified_since="+modified_since, APIHandler.getAuthToken());
	}
	
	public static void getEventPanels(final Context context, final long event_id) {
		FeathrHttpRequest.GET(Utility.FEATHR_API_URL+"events/"+event_id+"/panels/?authtoken="+APIHandler.getAuthToken(), APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess( JSONObject response ) {
				JsonParser.eventPanels(context, event_id, response);
			}
			
			@Override
			public void onFailure( Throwable e, JSONObject response ) {
				Log.d("response event panels failure",response.toString());
			}
		});
	}
	
	/**
	 * Uses event id 0, so the request goes to events/0/newsfeed/ and is parsed under id 0.
	 */
	public static void getAppNewsFeed(final Context context, boolean isAsync) {
		getEventNewsFeed(context, 0, isAsync);
	}
	
	/**
	 * The async path parses any successful reply and ignores failures. The blocking path parses
	 * only when the reply has a "newsfeed" key.
	 */
	public static void getEventNewsFeed(final Context context, final long event_id, boolean isAsync) {
		if ( isAsync ) {

			FeathrHttpRequest.GET(Utility.FEATHR_API_URL+"events/"+event_id+"/newsfeed/", APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess( JSONObject response ) {
					JsonParser.eventNewsfeed(context, event_id, response);
				}
				
				@Override
				public void onFailure( Throwable e, JSONObject response ) {
					
				}
			});

		} else {

			JSONObject response = FeathrHttpRequest.SyncGET(Utility.FEATHR_API_URL+"events/"+event_id+"/newsfeed/", APIHandler.getAuthToken());
			if ( response != null && response.has("newsfeed") ) JsonParser.eventNewsfeed(context, event_id, response);

		}
	}
	
	/**
	 * Blocking join that reports the outcome by toast and dismisses progress. Toasts go through
	 * runOnUiThread, so context must be an Activity, and the call may come from a background
	 * thread. The reply is returned so the caller can read status_code, for example 407.
	 */
	public static JSONObject addMyCardToEvent(final Dialog progress, final Context context, final long event_id, String key) {
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			params.put("card_id", APIHandler.getActiveCardId());
			// The key is sent only when BetterBoolean judges it true, so a join without a key
			// omits the field.
			if ( (new BetterBoolean(key)).toBoolean() ) params.put("key", key);
			se = new StringEntity(params.toString());
		} catch (JSONException | UnsupportedEncodingException e) {}
		JSONObject response = FeathrHttpRequest.SyncPOST(Utility.FEATHR_API_URL+"events/"+event_id+"/join", APIHandler.getAuthToken(), se);
		try {
			if ( response != null ) {
				int status_code = response.getInt("status_code");
				if ( status_code >= 200 && status_code <= 299 ) {
					// The finally block shows the success toast and dismisses progress even if
					// reading the id or the database step throws.
					try {
						final int id = response.getInt("id");
						// Joining another event clears what was kept for the previous one, as
						// the event list does when it switches events.
						if ( APIHandler.getActiveEvent() != id ) {
							context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit().remove("agenda_date").remove("modified_since").commit();
						}
						APIHandler.setActiveEvent(id);
						DatabaseHelper.getHelper(context).addMyCardToEvent(id);
					} catch ( Exception e ) { e.printStackTrace(); }
					finally {
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, context.getString(R.string.join_success), Toast.LENGTH_SHORT).show();
							}
						});
						if ( progress != null && progress.isShowing() ) {
							progress.dismiss();
						}
					}
				} else {
					// Progress is dismissed before the error toast, including for 407, so the
					// caller's key prompt is not hidden behind it.
					if ( progress != null && progress.isShowing() ) {
						progress.dismiss();
					}
					// 407 asks for the event's key, which the caller prompts for; any other status
					// failed.
					if ( status_code != 407 ) {
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, context.getString(R.string.join_error), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			} else {
				if ( progress != null && progress.isShowing() ) {
					progress.dismiss();
				}
				
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, context.getString(R.string.join_error), Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch ( Exception e ) { e.printStackTrace(); }
		// Returned even when it is null or an error, so the caller decides what to do next.
		return response;
	}
	
	/**
	 * Fire-and-forget leave request; the reply is only logged, and no local state is changed here.
	 */
	public static void removeMyCardFromEvent(long event_id) {
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			params.put("card_id", APIHandler.getActiveCardId());
			// The token is sent in the JSON body as well as through the request's token argument.
			params.put("auth_token", APIHandler.getAuthToken());
			se = new StringEntity(params.toString());
		} catch (JSONException | UnsupportedEncodingException e) {}
		FeathrHttpRequest.POST(Utility.FEATHR_API_URL+"events/"+event_id+"/leave", se, APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("response remove card",response.toString());
			}
			@Override
			public void onFailure(Throwable e) { e.printStackTrace(); }
			@Override
			public void onFailure(Throwable e, String response) { Log.d("response remove card",response); }
			@Override
			public void onFailure(Throwable e, JSONObject response) { Log.d("response remove card",response.toString()); }
		});
	}
	
	/**
	 * Posts a rating for one schedule item and stores it locally only after the server accepts it,
	 * so a failed post leaves the item unrated.
	 */
	public static void submitRating(final Context context, final long event_id, final long schedule_item_id, final int rate_value, final String comments, final boolean is_anon) {
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			params.put("value", rate_value);
			params.put("comments", comments);
			params.put("is_anonymous", is_anon);
			se = new StringEntity(params.toString());
		} catch (JSONException | UnsupportedEncodingException e) { }
		FeathrHttpRequest.POST(Utility.FEATHR_API_URL+"events/"+event_id+"/schedule/"+schedule_item_id+"/rate", se, APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("rating response",response.toString());
				try {
					Rating rating = new Rating(schedule_item_id, rate_value, comments, is_anon);
					DatabaseHelper.getHelper(context).updateScheduleRating(rating);
					DatabaseHelper.getHelper(context).setScheduleRated(schedule_item_id);
					Toast.makeText(context, "Rating submitted successfully!", Toast.LENGTH_SHORT).show();
					
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			@Override
			public void onSuccess(String response) {
				Log.d("rating response",response.toString());
				try {
					Rating rating = new Rating(schedule_item_id, rate_value, comments, is_anon);
					DatabaseHelper.getHelper(context).updateScheduleRating(rating);
					DatabaseHelper.getHelper(context).setScheduleRated(schedule_item_id);
					Toast.makeText(context, "Rating submitted successfully!", Toast.LENGTH_SHORT).show();
					
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			@Override
			public void onFailure(Throwable e, JSONObject response) {
				Log.d("rating response error",response.toString());
				try {
					Toast.makeText(context, "Rating submission failed.\nPlease try again.", Toast.LENGTH_SHORT).show();
				} catch ( Exception ex ) { ex.printStackTrace(); }
			}
			@Override
			public void onFailure(Throwable e, String response) {
				Log.d("rating response error",response.toString());
				try {
					Toast.makeText(context, "Rating submission failed.\nPlease try again.", Toast.LENGTH_SHORT).show();
				} catch ( Exception ex ) { ex.printStackTrace(); }
			}
		});
	}

}
