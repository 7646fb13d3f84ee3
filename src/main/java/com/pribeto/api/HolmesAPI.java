/*
 * Reports interactions between people to the Holmes service as fire-and-forget POSTs to
 * "interactions". Each person is sent as an array of identifier objects, each with a "type" and a
 * "value", built from whichever fields of a NewCard are non-null. Replies are ignored and failures
 * are only logged.
 */
package com.pribeto.api;

import android.util.Log;

import com.pribeto.datatypes.NewCard;
import com.pribeto.http.AsyncHttpRequest;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HolmesAPI {

	/**
	 * The source is described by name, twitter and email; the target by name, twitter, facebook
	 * and email. type names the interaction.
	 */
	public static void trackInteraction(NewCard source_card, NewCard target_card, String type) {
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			JSONArray source = new JSONArray();
			if ( source_card.name != null ) {
				JSONObject name = new JSONObject().put("type", "name").put("value", source_card.name);
				source.put(name);
			}
			if ( source_card.twitter != null ) {
				JSONObject twitter = new JSONObject().put("type", "twitter").put("value", source_card.twitter.social_username);
				source.put(twitter);
			}
			if ( source_card.email != null ) {
				JSONObject email = new JSONObject().put("type", "email").put("value", source_card.email.value);
				source.put(email);
			}
			// If the card has none of these fields, an empty array is sent as the source.
			params.put("source", source);
			
			JSONArray target = new JSONArray();
			if ( target_card.name != null ) {
				JSONObject name = new JSONObject().put("type", "name").put("value", target_card.name);
				target.put(name);
			}
			if ( target_card.twitter != null ) {
				JSONObject twitter = new JSONObject().put("type", "twitter").put("value", target_card.twitter.social_username);
				target.put(twitter);
			}
			if ( target_card.facebook != null ) {
				// A facebook username is preferred. Without one, the numeric user id is sent under
				// the key "id" instead of "value", and with neither no facebook entry is added.
				if ( (new BetterBoolean(target_card.facebook.social_username)).toBoolean() ) {
					JSONObject facebook = new JSONObject().put("type", "facebook").put("value", target_card.facebook.social_username);
					target.put(facebook);
				} else if ( (new BetterBoolean(target_card.facebook.social_userid)).toBoolean() ) {
					JSONObject facebook = new JSONObject().put("type", "facebook").put("id", target_card.facebook.social_userid);
					target.put(facebook);
				}
			}
			if ( target_card.email != null ) {
				JSONObject email = new JSONObject().put("type", "email").put("value", target_card.email.value);
				target.put(email);
			}
			params.put("target", target);
			
			params.put("type", type);
			se = new StringEntity(params.toString());
		} catch (Exception e) { e.printStackTrace(); Log.d("holmes","error");}
		AsyncHttpRequest.POST(Utility.HOLMES_API_URL+"interactions", se, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess( String response ) {
		    }
		    @Override
			public void onFailure(Throwable e, String errorResponse) {
		    	Log.d("response holmes", "error");
			}
		});
	}
	
	/**
	 * Records that the source card's owner viewed tweets of screen_name. The target is that single
	 * twitter identifier, and the type is fixed as "tweet-view".
	 */
	public static void trackTweetView(NewCard source_card, String screen_name) {
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			JSONArray source = new JSONArray();
			if ( source_card.name != null ) {
				JSONObject name = new JSONObject().put("type", "name").put("value", source_card.name);
				source.put(name);
			}
			if ( source_card.twitter != null ) {
				JSONObject twitter = new JSONObject().put("type", "twitter").put("value", source_card.twitter.social_username);
				source.put(twitter);
			}
			if ( source_card.email != null ) {
				JSONObject email = new JSONObject().put("type", "email").put("value", source_card.email.value);
				source.put(email);
			}
			params.put("source", source);
			
			JSONArray target = new JSONArray();
			JSONObject twitter = new JSONObject().put("type", "twitter").put("value", screen_name);
			target.put(twitter);
			params.put("target", target);
			
			params.put("type", "tweet-view");
			se = new StringEntity(params.toString());
		} catch (Exception e) { e.printStackTrace(); Log.d("holmes","error");}
		AsyncHttpRequest.POST(Utility.HOLMES_API_URL+"interactions", se, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess( String response ) {
		    }
		    @Override
			public void onFailure(Throwable e, String errorResponse) {
		    	Log.d("response holmes", "error track tweet view");
			}
		});
	}
	
}
