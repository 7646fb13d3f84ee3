/*
 * Talks to the LinkedIn REST API over OAuth2 through static methods. Each method fires one
 * asynchronous request through AsyncHttpRequest and does its work in the callbacks. Login runs as
 * a chain: getAccessToken exchanges an authorization code for a token, stores it in APIHandler and
 * hands it to APIHandler.getLinkedInUserInfo. getUser, when login is true, saves the LinkedIn id
 * to shared preferences, and sendToFeathr posts the id and token to the backend login endpoint.
 * The connect and follow methods read the stored token, set the local card database's connected
 * flag on success and reset the profile screen's action button on failure. The two update methods
 * sync connected flags from LinkedIn lists, and getCompanyId fills in a card field's company id.
 */
package com.pribeto.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeto.NewProfileActivity;
import com.pribeto.OAuth;
import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.http.AsyncHttpRequest;
import com.pribeto.misc.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; the access token lives in APIHandler, so every call after login
 * depends on getAccessToken having stored it.
 */
public class LinkedInAPI
{
	/**
	 * Exchanges an OAuth2 authorization code for an access token; context must be an OAuth
	 * activity because the failure path casts it.
	 */
	public static void getAccessToken(final String authorization_code, final String callback_url, final String api_key,
			final String api_secret, final Context context, final Dialog dialog, final boolean login)
	{
		// The parameters are concatenated into the query string exactly as passed in, with no
		// encoding step in this method.
		String ACCESS_URL = "https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code&code="
				+ authorization_code + "&redirect_uri=" + callback_url + "&client_id=" + api_key + "&client_secret="
				+ api_secret;

		AsyncHttpRequest.POST(ACCESS_URL, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				try
				{
					String access_token = response.getString("access_token");
					// Stored before the user lookup so that later calls reading
					// APIHandler.getLinkedInAccessToken, such as sendToFeathr, find it.
					APIHandler.setLinkedInAccessToken(access_token);

					// Continues the login chain with the same dialog and login flag; the dialog
					// stays open until a later step dismisses it.
					APIHandler.getLinkedInUserInfo(access_token, context, dialog, login);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				Log.d("response", errorResponse.toString());

				// The error is only reported while the progress dialog is still showing; with a
				// null or already dismissed dialog the failure is only logged.
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					((OAuth) context).errorOccurred("An error occurred while logging into Linkedin");
				}
			}
		});
	}

	/**
	 * Fetches the signed-in member's id, public profile URL, email and picture URL. With login
	 * true it finishes app login; otherwise it attaches the LinkedIn account to the OAuth context
	 * through addLinkedIn.
	 */
	public static void getUser(String access_token, final Context context, final Dialog dialog, final boolean login)
	{
		String url = "https://api.linkedin.com/v1/people/~:(id,public-profile-url,email-address,picture-url)?"
				+ "oauth2_access_token=" + access_token + "&format=json";

		AsyncHttpRequest.GET(url, new JsonHttpResponseHandler()
		{
			public void onSuccess(final JSONObject response)
			{
				try
				{
					if (login)
					{
						// Saved before sendToFeathr is called because that method reads the id
						// back from shared preferences under the same key.
						String id = response.getString("id");

						APIHandler.saveToSharedPrefs("linkedin_id", id);

						Log.d("linkedin id", id);

						sendToFeathr(context, dialog);
					}
					else
					{
						// Downloading the picture is blocking network I/O, so it runs on its own
						// thread. Any failure here, such as a missing pictureUrl, skips
						// addLinkedIn entirely and is only printed.
						new Thread(new Runnable()
						{
							public void run()
							{
								try
								{
									Bitmap linkedinBitmap;
									// The response keys are camelCase (pictureUrl,
									// publicProfileUrl) although the request's field selectors are
									// hyphenated. Try-with-resources closes the stream once it has
									// been decoded.
									try (InputStream in = (InputStream) new URL(response.getString("pictureUrl")).getContent())
									{
										linkedinBitmap = BitmapFactory.decodeStream(in);
									}
									// The picture is passed twice: as its URL and as the Base64
									// text of the bytes that Utility.getBitmapAsByteArray
									// produces.
									String imgString = Base64.encodeToString(Utility.getBitmapAsByteArray(linkedinBitmap), Base64.DEFAULT);
									
									((OAuth) context).addLinkedIn(response.getString("emailAddress"), response.getString("publicProfileUrl"), response.getString("id"),
											response.getString("pictureUrl"), imgString);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				Log.d("response", errorResponse.toString());

				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					((OAuth) context).errorOccurred("An error occurred while logging into Linkedin");
				}
			}
		});
	}

	/**
	 * Logs into the app's backend with the LinkedIn id and token saved earlier. It must run after
	 * getUser has stored linkedin_id and getAccessToken has stored the token.
	 */
	public static void sendToFeathr(final Context context, final Dialog dialog)
	{
		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try
		{
			params.put("login_method", "linkedin");
			params.put("user_id", APIHandler.getFromSharedPrefs("linkedin_id"));
			params.put("token", APIHandler.getLinkedInAccessToken());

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
					// JsonParser.login consumes the backend response first; login_type is recorded
					// only if that call returned without a JSONException.
					JsonParser.login(context, response);

					APIHandler.saveToSharedPrefs("login_type", "linkedin");

					// A missing last_login key and the literal string "null" both count as a first
					// login. For example, {"last_login":"null"} passes true to nextActivity, while
					// any other value passes false.
					String last_login = response.has("last_login") ? response.getString("last_login") : null;

					((OAuth) context).nextActivity(last_login == null || last_login.equals("null"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();

					Log.d("response", "json error here");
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
				Log.d("response login", response.toString());

				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					((OAuth) context).errorOccurred(context.getString(R.string.login_error));
				}
			}
		});
	}

	/**
	 * Sends a LinkedIn connection invitation to the person with the given email; user_id is the
	 * local record whose connected flag is set on success.
	 */
	public static void connect(final Activity activity, final String first_name, final String last_name, final String email,
			final String event, final long user_id)
	{
		String url = "https://api.linkedin.com/v1/people/~/mailbox?oauth2_access_token=" + APIHandler.getLinkedInAccessToken() + "&format=json";

		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try
		{
			JSONObject recipients = new JSONObject();
			JSONArray values = new JSONArray();
			JSONObject value = new JSONObject();
			JSONObject person = new JSONObject();
			JSONObject item_content = new JSONObject();
			JSONObject invitation_request = new JSONObject();

			// The recipient is addressed by email through the _path form, which gives the payload
			// shape recipients.values[0].person.
			person.put("_path", "/people/email=" + email);
			person.put("first-name", first_name);
			person.put("last-name", last_name);

			value.put("person", person);

			values.put(value);

			recipients.put("values", values);

			invitation_request.put("connect-type", "friend");

			item_content.put("invitation-request", invitation_request);

			// The message is signed with the active card's details, so APIHandler.getActiveCardId
			// must resolve to a stored card here.
			NewCard me = DatabaseHelper.getHelper(activity).getCard(APIHandler.getActiveCardId());

			params.put("recipients", recipients);
			params.put("subject", "Invitation to connect on Linkedin");
			// The format arguments fill the connect_default_message resource in this order:
			// recipient first name, own first name, own title, event, then me.name.
			params.put("body", String.format(activity.getString(R.string.connect_default_message), first_name,
					me.first_name, me.title, event, me.name));
			params.put("item-content", item_content);

			entity = new StringEntity(params.toString());
		}
		catch (JSONException | UnsupportedEncodingException e)
		{}

		AsyncHttpRequest.POST(url, entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				// Only the database flag changes on success; the profile screen's button is
				// touched only in the failure path.
				DatabaseHelper.getHelper(activity).updateConnected(user_id, true);

				// runOnUiThread keeps the toast and any view changes on the main thread, whichever
				// thread delivers the callback.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity,
								String.format(activity.getString(R.string.connect_complete), first_name + " " + last_name),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFailure(Throwable e, String errorResponse)
			{
				e.printStackTrace();

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity,
								String.format(activity.getString(R.string.connect_error), first_name + " " + last_name),
								Toast.LENGTH_SHORT).show();

						try
						{
							// Reverts the connect button to its unconnected look and clears
							// NewProfileActivity.connected. The surrounding catch absorbs a failed
							// cast or a missing view when the activity is a different screen.
							RelativeLayout connect = (RelativeLayout) activity.findViewById(R.id.profile_action_connect);
							ImageView connect_image = (ImageView) activity.findViewById(R.id.action_connect_image);
							TextView connect_text = (TextView) activity.findViewById(R.id.action_connect_text);

							connect.setBackgroundResource(R.drawable.white_blue_selector);
							connect_image.setImageResource(R.drawable.action_linkedin);
							connect_text.setTextColor(activity.getResources().getColor(android.R.color.black));

							((NewProfileActivity) activity).connected = false;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Follows a company by id; card_id, not company_id, is the local record that gets marked
	 * connected on success.
	 */
	public static void followCompany(final Activity activity, final long company_id, final String company_name, final long card_id)
	{
		String url = "https://api.linkedin.com/v1/people/~/following/companies?oauth2_access_token=" + APIHandler.getLinkedInAccessToken() + "&format=json";

		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try
		{
			// The request body is only {"id": company_id}.
			params.put("id", company_id);

			entity = new StringEntity(params.toString());
		}
		catch (JSONException | UnsupportedEncodingException e)
		{}

		AsyncHttpRequest.POST(url, entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				DatabaseHelper.getHelper(activity).updateConnected(card_id, true);

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity,
								String.format(activity.getString(R.string.company_follow_complete), company_name),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFailure(Throwable e, String errorResponse)
			{
				e.printStackTrace();

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity, String.format(activity.getString(R.string.company_follow_error), company_name),
								Toast.LENGTH_SHORT).show();

						try
						{
							// Restores the unfollowed look of the button and sets connected to
							// false, matching the failure handling in connect.
							RelativeLayout connect = (RelativeLayout) activity.findViewById(R.id.profile_action_connect);
							ImageView connect_image = (ImageView) activity.findViewById(R.id.action_connect_image);
							TextView connect_text = (TextView) activity.findViewById(R.id.action_connect_text);

							connect.setBackgroundResource(R.drawable.white_blue_selector);
							connect_image.setImageResource(R.drawable.action_linkedin);
							connect_text.setTextColor(activity.getResources().getColor(android.R.color.black));

							((NewProfileActivity) activity).connected = false;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Unfollows by putting the company id in the DELETE path; no request body is sent.
	 */
	public static void unfollowCompany(final Activity activity, final long company_id, final String company_name, final long card_id)
	{
		String url = "https://api.linkedin.com/v1/people/~/following/companies/id=" + company_id + "?oauth2_access_token="
				+ APIHandler.getLinkedInAccessToken() + "&format=json";

		AsyncHttpRequest.DELETE(url, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				// This is the only place in the class that sets a connected flag to false.
				DatabaseHelper.getHelper(activity).updateConnected(card_id, false);

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity,
								String.format(activity.getString(R.string.company_unfollow_complete), company_name),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFailure(Throwable e, String errorResponse)
			{
				e.printStackTrace();

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity, String.format(activity.getString(R.string.company_unfollow_error), company_name),
								Toast.LENGTH_SHORT).show();

						try
						{
							RelativeLayout connect = (RelativeLayout) activity.findViewById(R.id.profile_action_connect);
							ImageView connect_image = (ImageView) activity.findViewById(R.id.action_connect_image);
							TextView connect_text = (TextView) activity.findViewById(R.id.action_connect_text);

							// The unfollow did not take effect, so the button returns to its
							// active look and connected is set back to true, the reverse of the
							// follow failure path.
							connect.setBackgroundResource(R.drawable.white_blue_selected);
							connect_image.setImageResource(R.drawable.action_linkedin_active);
							connect_text.setTextColor(activity.getResources().getColor(android.R.color.white));

							((NewProfileActivity) activity).connected = true;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Marks local cards as connected when their LinkedIn URL appears among the member's
	 * connections. It only ever sets flags to true, and request failures are ignored.
	 */
	public static void updateConnections(final Context context)
	{
		String url = "https://api.linkedin.com/v1/people/~/connections:(id,public-profile-url)?oauth2_access_token="
				+ APIHandler.getLinkedInAccessToken() + "&format=json";

		AsyncHttpRequest.GET(url, new JsonHttpResponseHandler()
		{
			public void onSuccess(JSONObject response)
			{
				try
				{
					// A response without a values array throws here, and the whole sync is
					// skipped, leaving existing flags as they were.
					JSONArray values = response.getJSONArray("values");
					ArrayList<String> connected_urls = new ArrayList<String>();

					for (int i = 0; i < values.length(); i++)
					{
						try
						{
							// An entry without publicProfileUrl is skipped instead of aborting the
							// loop, so one bad connection does not drop the rest.
							connected_urls.add(values.getJSONObject(i).getString("publicProfileUrl"));
						}
						catch (JSONException e)
						{
						}
					}

					// DatabaseHelper maps the collected URLs to card ids, and each match is then
					// updated with its own call.
					ArrayList<Integer> card_ids = DatabaseHelper.getHelper(context).getMatchingLinkedInCardIds(connected_urls);

					for (Integer id : card_ids)
						DatabaseHelper.getHelper(context).updateConnected(id, true);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse)
			{}
		});
	}

	/**
	 * Runs the same sync as updateConnections but for followed companies, matched by numeric
	 * company id.
	 */
	public static void updateCompanyConnections(final Context context)
	{
		String url = "https://api.linkedin.com/v1/people/~/following/companies?oauth2_access_token="
				+ APIHandler.getLinkedInAccessToken() + "&format=json";

		AsyncHttpRequest.GET(url, new JsonHttpResponseHandler()
		{
			public void onSuccess(JSONObject response)
			{
				try
				{
					Log.d("response", response.toString());

					JSONArray values = response.getJSONArray("values");

					Log.d("values", values.toString());

					ArrayList<Integer> followed_ids = new ArrayList<Integer>();

					for (int i = 0; i < values.length(); i++)
					{
						try
						{
							// getInt throws on an id that cannot be read as a number, and that
							// entry is skipped like a missing one.
							followed_ids.add(values.getJSONObject(i).getInt("id"));
						}
						catch (JSONException e)
						{
						}
					}

					ArrayList<Integer> card_ids = DatabaseHelper.getHelper(context).getMatchingLinkedInCompanyCardIds(followed_ids);

					for (Integer id : card_ids)
						DatabaseHelper.getHelper(context).updateConnected(id, true);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				Log.d("response error", errorResponse.toString());
			}
		});
	}

	/**
	 * Resolves a LinkedIn company URL to its numeric id, stores it in cardField.social_userid and
	 * returns the same object.
	 */
	public static CardField getCompanyId(final Context context, final CardField cardField)
	{
		String company_name = "";

		try
		{
			// Trace: .../company/12345?trk=x becomes 12345?trk=x, then 12345 after the ? split; it
			// matches the digits pattern and is stored at once. By contrast,
			// .../company/acme-corp/ becomes acme-corp and falls through to the API lookup.
			if (cardField.social_url.contains("company/"))
				company_name = cardField.social_url.split("company/")[1];

			if (company_name.contains("?"))
				company_name = company_name.split("\\?")[0];

			if (company_name.contains("/"))
				company_name = company_name.split("\\/")[0];

			Log.d("company name", company_name);

			if (company_name.matches("[0-9]+"))
			{
				Log.d("company id", company_name);

				cardField.social_userid = company_name;

				return cardField;
			}
		}
		catch (Exception e)
		{
			// LI url wasn't parsed, return it unedited
			e.printStackTrace();

			return cardField;
		}

		// we didn't find the id in the url so get it using the API
		String url = "https://api.linkedin.com/v1/companies/universal-name=" + company_name + "?oauth2_access_token="
				+ APIHandler.getLinkedInAccessToken() + "&format=json";

		// The lookup is asynchronous: the method returns cardField before the response arrives,
		// and social_userid is written into that same object later, if at all.
		AsyncHttpRequest.GET(url, new JsonHttpResponseHandler()
		{
			public void onSuccess(JSONObject response)
			{
				try
				{
					Log.d("response", response.toString());

					long company_id = response.getLong("id");

					Log.d("response id", String.valueOf(company_id));

					cardField.social_userid = String.valueOf(company_id);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				Log.d("response error", errorResponse.toString());
			}
		});

		return cardField;
	}
}
