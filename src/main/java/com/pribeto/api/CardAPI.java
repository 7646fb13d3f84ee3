/*
 * Sends card edits, photo uploads and field changes to the server, loads the directory cards, and
 * keeps parts of the local database in step. Bodies are built as JSON or as multipart params and
 * sent through FeathrHttpRequest with the token from APIHandler, and the results arrive in
 * callbacks. The field calls build their URLs from APIHandler.getActiveCardId, so that id must be
 * set first. Local rows change in different places: updateCard removes dropped phone and email
 * fields before the request and writes the card only on success, and uploadPhoto stores the
 * returned picture URL. addCardField and deleteCardField only log.
 */
package com.pribeto.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.http.FeathrHttpRequest;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardAPI {
	/**
	 * Replaces the card on the server with one PUT that carries its basic attributes and a fields
	 * array.
	 */
	public static void updateCard(final Activity activity,
			final NewCard card) {

		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {

			params.put("id", card.id);
			params.put("first_name", card.first_name);
			params.put("last_name", card.last_name);
			// The server's headline comes from card.title.
			params.put("headline", card.title);
			params.put("picture_url", card.picture_url);
			params.put("type", card.type);

			// isCompany is held as a number, and any nonzero value is sent as true.
			if (card.isCompany != 0)
				params.put("is_company", true);
			else
				params.put("is_company", false);

			JSONArray fields = new JSONArray();
			JSONObject field;

			// PHONE
			if (card.phone != null
					&& new BetterBoolean(card.phone.value).toBoolean()) {
				field = new JSONObject();
				field.put("type", "phone");
				field.put("value", card.phone.value);
				fields.put(field);
				
				// The local phone row is updated at once, before the server has answered.
				DatabaseHelper.getHelper(activity).updateField(card.phone);
			} else {
				try {
					// When there is no phone to send, the active card's stored phone field is
					// looked up and deleted locally. If the lookup or delete throws, the error is
					// printed and the card is still sent without a phone.
					CardField c_field = DatabaseHelper.getHelper(activity)
							.getCardField(
									"phone",
									APIHandler.getActiveCardId());
					DatabaseHelper.getHelper(activity).deleteCardField(c_field);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// EMAIL ADDRESS
			if (card.email != null
					&& new BetterBoolean(card.email.value).toBoolean()) {
				field = new JSONObject();
				field.put("type", "email");
				field.put("value", card.email.value);
				fields.put(field);
				
				DatabaseHelper.getHelper(activity).updateField(card.email);
			} else {
				try {
					// The same local removal for a missing or rejected email.
					CardField c_field = DatabaseHelper.getHelper(activity)
							.getCardField(
									"email",
									APIHandler.getActiveCardId());
					DatabaseHelper.getHelper(activity).deleteCardField(c_field);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// TWITTER
			if (card.twitter != null) {
				// Twitter and LinkedIn fields are sent whenever present, with no check on the
				// value, and are not written to the local database here.
				field = new JSONObject();
				field.put("type", "twitter");
				field.put("value", card.twitter.value);
				field.put("social_username",
						card.twitter.social_username);
				field.put("social_userid", card.twitter.social_userid);
				field.put("social_url",
						card.twitter.social_url);
				fields.put(field);
			}

			// LINKEDIN
			if (card.linkedin != null) {
				field = new JSONObject();
				field.put("type", "linkedin");
				field.put("value", card.linkedin.value);
				field.put("social_username",
						card.linkedin.social_username);
				field.put("social_userid", card.linkedin.social_userid);
				field.put("social_url",
						card.linkedin.social_url);
				fields.put(field);
			}
			
			params.put("fields", fields);
			Log.d("params", params.toString());
			// The body is sent as a string entity with a JSON content type.
			entity = new StringEntity(params.toString());
			entity.setContentType("application/json");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		FeathrHttpRequest.PUT(Utility.FEATHR_API_URL + "user/card", entity,
				APIHandler.getAuthToken(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response update card", response);
						
						// The local card row is written only after the server accepts the update,
						// so a failed save leaves that row as it was.
						DatabaseHelper.getHelper(activity).updateCard(card);
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										activity,
										activity.getString(R.string.card_save_success),
										Toast.LENGTH_SHORT).show();
								
								// The save button exists only on some screens. When findViewById
								// returns null, the exception is caught and printed and the toast
								// still shows.
								try {
									activity.findViewById(R.id.btn_save)
											.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onFailure(Throwable e, String response) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										activity,
										activity.getString(R.string.card_save_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	public static void uploadPhoto(Bitmap uploaded_photo, String auth_token,
			final Context context) {
		RequestParams params = new RequestParams();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output. The whole
		// encoded image is held in memory as a byte array.
		uploaded_photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] myByteArray = stream.toByteArray();

		try {
			params.put("picture", new ByteArrayInputStream(myByteArray),
					"asdf.png");
			// The token is sent both as a form field and as the token argument of the POST below.
			params.put("auth_token", auth_token);
		} catch (Exception e) {
			e.printStackTrace();
		}

		FeathrHttpRequest.POST(Utility.FEATHR_API_URL + "user/card/picture",
				params, APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.d("response picture", response.toString());

							String picture_url = response
									.getString("picture_url");
							Log.d("response picture_url", picture_url);

							// The returned URL is stored on the local copy of the user's card. A
							// response without picture_url throws JSONException, which is printed,
							// and the card is left unchanged.
							NewCard card = Utility.getMyCard(context);
							card.picture_url = picture_url;
							DatabaseHelper.getHelper(context).updateCard(card);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						Log.d("response picture failure", response.toString());
					}
				});
	}

	public static void addCardField(CardField cardField) {
		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("type", cardField.type);
			params.put("value", cardField.value);
			params.put("social_username", cardField.social_username);
			params.put("social_url", cardField.social_url);
			params.put("social_userid", cardField.social_userid);

			entity = new StringEntity(params.toString());
			entity.setContentType("application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Adds the field to the active card. The response is only logged, and the local database
		// is not touched here.
		FeathrHttpRequest.POST(Utility.FEATHR_API_URL + "cards/"
				+ APIHandler.getActiveCardId() + "/fields/", entity,
				APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("response add card field", response.toString());
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						Log.d("response add card field failure",
								response.toString());
					}
				});
	}

	public static void deleteCardField(CardField cardField) {
		// Names the field by its type rather than by an id, for example cards/<active
		// id>/fields/?type=phone.
		FeathrHttpRequest.DELETE(Utility.FEATHR_API_URL + "cards/"
				+ APIHandler.getActiveCardId() + "/fields/" + "?type="
				+ cardField.type, APIHandler.getAuthToken(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("response delete card field", response.toString());
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						Log.d("response delete card field failure",
								response.toString());
					}
				});
	}

	public static void getDirectoryCards(final Context context,
			boolean isAsync) {
		// isAsync chooses between a callback request and FeathrHttpRequest.SyncGET, which hands
		// the response back to this thread.
		if (isAsync)
			FeathrHttpRequest.GET(Utility.FEATHR_API_URL
					+ "cards/?types[]=attendee",
					APIHandler.getAuthToken(), new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							if (response.has("cards"))
								JsonParser.allCards(context, response);
						}

						@Override
						public void onFailure(Throwable e, JSONObject response) {
							Log.d("response all cards failure",
									response.toString());
						}
					});
		else {
			JSONObject response = FeathrHttpRequest.SyncGET(
					Utility.FEATHR_API_URL + "cards/?types[]=attendee",
					APIHandler.getAuthToken());

			// A null response is skipped, as is one without a cards key; otherwise
			// JsonParser.allCards receives it, as in the async branch.
			if (response != null)
				if (response.has("cards"))
					JsonParser.allCards(context, response);
		}
	}
}
