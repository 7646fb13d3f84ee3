/*
 * A static facade that the app calls for stored settings and for remote calls. The settings
 * methods read and write string and long keys in one private SharedPreferences file, named by the
 * shared_prefs string resource. They reach that file through the Activity stored by init, so init
 * must run before any of them or the static field is null. The remaining methods forward their
 * arguments unchanged to TwitterAPI, LinkedInAPI, EventAPI and CardAPI. CardAPI reads the auth
 * token and the active card id back from here.
 */
package com.pribeto.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.NewCard;
import com.pribeto.handheld_20131127.R;

import org.json.JSONObject;

import twitter4j.Twitter;

public class APIHandler {
	/**
	 * Every preferences method reads this field, and each init call replaces it, so the Activity
	 * passed in last is the one used.
	 */
	public static Activity activity;

	public static void init(Activity activity) {
		APIHandler.activity = activity;
	}

	// SHARED PREFS
	public static void setAuthToken(String auth_token) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("auth_token", auth_token);
		editor.commit();
	}

	public static String getAuthToken() {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		// An unset token comes back as the empty string rather than null.
		return preferences.getString("auth_token", "");
	}

	public static void setLinkedInAccessToken(String access_token) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("access_token", access_token);
		editor.commit();
	}

	/**
	 * Reads the stored token. The overload with arguments below starts a token exchange through
	 * LinkedInAPI instead.
	 */
	public static String getLinkedInAccessToken() {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		return preferences.getString("access_token", "");
	}

	public static void setActiveEvent(long event_id) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("active_event", event_id);
		editor.commit();
	}

	public static long getActiveEvent() {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		// 0 is returned when nothing has been stored under this key.
		return preferences.getLong("active_event", 0);
	}

	public static void setActiveCardId(long card_id) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("active_card_id", card_id);
		editor.commit();
	}

	public static long getActiveCardId() {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		// CardAPI builds its field URLs and local field lookups from this id, and uses 0 until
		// setActiveCardId has run.
		return preferences.getLong("active_card_id", 0);
	}

	/**
	 * Generic access to the same file, so a name that matches one of the keys above, such as
	 * auth_token, reads or overwrites that entry.
	 */
	public static void saveToSharedPrefs(String name, String value) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static String getFromSharedPrefs(String name) {
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getString(R.string.shared_prefs),
				activity.MODE_PRIVATE);
		return preferences.getString(name, "");
	}

	// TWITTER
	public static void followOnTwitter(Activity activity, Twitter twitter,
			String screen_name, long user_id) {
		TwitterAPI.follow(activity, twitter, screen_name, user_id);
	}

	public static void unfollowOnTwitter(Activity activity, Twitter twitter,
			String screen_name, long user_id) {
		TwitterAPI.unfollow(activity, twitter, screen_name, user_id);
	}

	public static void updateFollowedCardIds(Context context) {
		TwitterAPI.updateFollowedCardIds(context);
	}

	// LINKEDIN
	public static void getLinkedInAccessToken(String authorization_code,
			String callback_url, String api_key, String api_secret,
			Context context, Dialog dialog, boolean login) {
		// Unlike the no-argument getter, this overload reads nothing from preferences. It passes
		// the authorization code and app credentials to LinkedInAPI, with dialog and login
		// forwarded as given.
		LinkedInAPI.getAccessToken(authorization_code, callback_url, api_key,
				api_secret, context, dialog, login);
	}

	public static void getLinkedInUserInfo(String access_token,
			Context context, Dialog dialog, boolean login) {
		LinkedInAPI.getUser(access_token, context, dialog, login);
	}

	public static void sendInvitationToConnect(Activity activity,
			String first_name, String last_name, String email, String event,
			long user_id) {
		LinkedInAPI.connect(activity, first_name, last_name, email, event,
				user_id);
	}

	public static void followCompanyOnLinkedIn(Activity activity,
			long company_id, String company_name, long card_id) {
		LinkedInAPI.followCompany(activity, company_id, company_name, card_id);
	}

	public static void unfollowCompanyOnLinkedIn(Activity activity,
			long company_id, String company_name, long card_id) {
		LinkedInAPI.unfollowCompany(activity, company_id, company_name, card_id);
	}

	public static void updateConnectedCardIds(Context context) {
		LinkedInAPI.updateConnections(context);
	}

	// EVENTS
	public static void getAllEvents(Context context) {
		EventAPI.getAllEvents(context);
	}

	public static void getMyEvents(Context context) {
		EventAPI.getMyEvents(context);
	}

	/**
	 * isAsync is passed through; in the directory call of CardAPI, false means a request that
	 * blocks the caller.
	 */
	public static void getEventById(Context context, long event_id,
			boolean isAsync) {
		EventAPI.getEventById(context, event_id, isAsync);
	}

	public static void getEventPeople(Context context, long event_id) {
		EventAPI.getEventPeople(context, event_id);
	}

	public static void getEventPanels(Context context, long event_id) {
		EventAPI.getEventPanels(context, event_id);
	}

	/**
	 * The only method here that returns a result, the JSONObject produced by EventAPI.
	 */
	public static JSONObject addMyCardToEvent(Dialog dialog, Context context,
			long event_id, String key) {
		return EventAPI.addMyCardToEvent(dialog, context, event_id, key);
	}

	public static void removeMyCardFromEvent(long event_id) {
		EventAPI.removeMyCardFromEvent(event_id);
	}

	public static void getAppNewsFeed(Context context, boolean isAsync) {
		EventAPI.getAppNewsFeed(context, isAsync);
	}

	public static void getEventNewsFeed(Context context, long event_id,
			boolean isAsync) {
		EventAPI.getEventNewsFeed(context, event_id, isAsync);
	}

	// CARDS
	public static void updateCard(Activity activity, NewCard card) {
		CardAPI.updateCard(activity, card);
	}

	public static void addCardField(CardField cardField) {
		CardAPI.addCardField(cardField);
	}

	public static void deleteCardField(CardField cardField) {
		CardAPI.deleteCardField(cardField);
	}

	public static void uploadPhoto(Bitmap uploaded_photo, Context context) {
		// Unlike the other card calls, the token is read here and handed to CardAPI, which also
		// passes getAuthToken to its POST call.
		CardAPI.uploadPhoto(uploaded_photo, getAuthToken(), context);
	}

	public static void getDirectoryCards(Context context, boolean isAsync) {
		CardAPI.getDirectoryCards(context, isAsync);
	}
}
