/*
 * Runs Twitter's three-legged OAuth flow inside a WebView and hands the resulting account back to
 * the calling activity. onResume starts TwitterAsync, which gets a temporary token with an HMAC
 * signer and loads the authorize page. When the WebView starts loading the callback redirect, the
 * verifier is cut from the URL and TwitterCallback exchanges it for access credentials, stores
 * them in shared prefs, and reads profile data through twitter4j. The signer, requestToken and
 * verifier fields carry state between the two tasks, so TwitterCallback relies on TwitterAsync
 * having set them first. The "login" extra read in onStart decides whether
 * TwitterAPI.loginWithTwitter is called or profile extras are returned through nextActivity.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pribeto.api.APIHandler;
import com.pribeto.api.TwitterAPI;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterOAuth extends FragmentActivity {

	private static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	private static final String OAUTH_CALLBACK_URL = "http://api.eventapp.example/v1/twitter";
	
	WebView webview;
	String requestToken;
	OAuthHmacSigner signer;
	String verifier;
	/**
	 * True when the activity is started with the "login" extra; it selects the dialog text,
	 * whether loginWithTwitter is called, and which extras nextActivity puts in the result.
	 */
	Boolean login = false;
	
	/**
	 * Profile values are filled in by TwitterCallback on a background thread and read by
	 * nextActivity; any that a failed lookup never set stay null.
	 */
	String imgString, twitterScreenName, pic_url, user_id, bio, name, location, website;
	Bitmap twitterBitmap;
	
	SharedPreferences.Editor editor;
	
	public void onStart() {
		super.onStart();

		APIHandler.init(this);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		FlurryAgent.setUserId(String.valueOf(APIHandler.getActiveCardId()));
		HashMap<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("page_name","TwitterOAuth");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
		
		// onStart runs before onResume, so the flag is set before either task is created.
		login = getIntent().getBooleanExtra("login", false);
	}
	
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		
		webview = new WebView(this);
		webview.setVisibility(View.VISIBLE);
		setContentView(webview);
		
		TwitterAsync twitAsync = new TwitterAsync();
		
		// From Honeycomb on, execute() runs tasks one at a time on a single thread; the thread
		// pool lets this task run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			twitAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			twitAsync.execute();

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading web page");
		progressDialog.setCancelable(true);
		
		// One spinner dialog follows page-load progress from 0 to 100 and is closed once progress
		// reaches 100.
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				try {
					progressDialog.show();
					progressDialog.setProgress(0);
					// Activity.setProgress takes a 0 to 10000 range, so the 0 to 100 value is
					// scaled by 1000; 50 becomes 5000.
					setProgress(progress * 1000);
					progressDialog.incrementProgressBy(progress);
					if(progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (Exception e)
				{
					// Showing or updating the dialog can throw, so the dismiss at 100 is repeated
					// here to keep a failure above from leaving the dialog open.
					if(progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Twitter redirects to the callback URL with the verifier once the user has authorized
				if (url.startsWith("http://api.eventapp.example/v1/twitter?oauth_token"))
				{
					// Everything after "oauth_verifier=" is taken as the verifier, so it must be
					// the last query parameter; "...?oauth_token=abc&oauth_verifier=xyz" gives
					// "xyz".
					verifier = url.split("oauth_verifier=")[1];
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new TwitterCallback().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new TwitterCallback().execute();
				}
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class TwitterAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String redirect_url;
			try
			{
				// The signer is kept in a field because the access-token request must be signed
				// with the same consumer secret plus the temporary token secret set below.
				signer = new OAuthHmacSigner();
				signer.clientSharedSecret = getString(R.string.consumer_secret); 

				OAuthGetTemporaryToken temp_token = new OAuthGetTemporaryToken(REQUEST_URL);
				temp_token.transport = new ApacheHttpTransport();
				temp_token.signer = signer;
				temp_token.consumerKey = getString(R.string.consumer_key);
				temp_token.callback = OAUTH_CALLBACK_URL;
				OAuthCredentialsResponse temp_cred = temp_token.execute();
				signer.tokenSharedSecret = temp_cred.tokenSecret;
				
				OAuthAuthorizeTemporaryTokenUrl authorizeUrl = new OAuthAuthorizeTemporaryTokenUrl(AUTHORIZE_URL);
				authorizeUrl.temporaryToken = temp_cred.token;
				redirect_url = authorizeUrl.build();
				// The request token is recovered from the built authorize URL by taking the text
				// after "oauth_token="; ".../authorize?oauth_token=abc" yields "abc". It is needed
				// again as the temporary token in the access-token exchange.
				requestToken = redirect_url.split("oauth_token=")[1];
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// No authorize page to load: onPostExecute reports the error instead.
				redirect_url = null;
			}
			return redirect_url;
		}

		@Override
		protected void onPostExecute(String url) {
			if (url != null)
				webview.loadUrl(url);
			else
				errorOccurred(null);
		}

	}
	
	private class TwitterCallback extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Created when the task is constructed in onPageStarted, using the activity as its
		 * context.
		 */
		private ProgressDialog dialog = new ProgressDialog(TwitterOAuth.this);

		@Override
		protected void onPreExecute()
		{
			if (login)
				dialog.setMessage("Logging in... please wait");
			else
				dialog.setMessage("Adding Twitter account... please wait");
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// A failure to show the dialog is only logged, so the token exchange still goes ahead.
			try
			{
				dialog.show();
			}
			catch (Exception e)
			{	e.printStackTrace();	}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The signer still holds the temporary token secret from TwitterAsync, which the
			// access-token request must be signed with.
			signer.clientSharedSecret = getString(R.string.consumer_secret);
			OAuthGetAccessToken access_token = new OAuthGetAccessToken(ACCESS_URL);
			access_token.transport = new ApacheHttpTransport();
			access_token.temporaryToken = requestToken;
			access_token.signer = signer;
			access_token.consumerKey = getString(R.string.consumer_key);
			access_token.verifier = verifier;

			// If the exchange fails, nothing is saved and the task is cancelled, so credentials
			// that shared prefs already held are not used in their place.
			try {
			  OAuthCredentialsResponse access_token_response = access_token.execute();
			  APIHandler.saveToSharedPrefs("twitter_cred_token", access_token_response.token);
			  APIHandler.saveToSharedPrefs("twitter_cred_token_secret", access_token_response.tokenSecret);
			} catch (IOException e) {
				Log.e("twitter", e.toString());
				cancel(false);
				return null;
			}
			
			// The token pair is read back from shared prefs, where the lines above have just
			// written it.
			String cred_token = APIHandler.getFromSharedPrefs("twitter_cred_token");
			String cred_token_secret = APIHandler.getFromSharedPrefs("twitter_cred_token_secret");
			AccessToken twitter_token = new AccessToken(cred_token, cred_token_secret);
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(getString(R.string.consumer_key), getString(R.string.consumer_secret));
			twitter.setOAuthAccessToken(twitter_token);
			
			try{
				// An empty screen name stands in when twitter4j returns null.
				twitterScreenName = twitter.getScreenName() != null ? twitter.getScreenName() : "";
				pic_url = twitter.showUser(twitterScreenName).getBiggerProfileImageURLHttps() != null ? twitter.showUser(twitterScreenName).getBiggerProfileImageURLHttps() : "";
				// The numeric account id is stored as a string and read back into user_id, which
				// is what loginWithTwitter and the result intent receive.
				APIHandler.saveToSharedPrefs("twitter_id", String.valueOf(twitter.showUser(twitterScreenName).getId()));
				user_id = APIHandler.getFromSharedPrefs("twitter_id");
				
				// In login mode onPostExecute below neither dismisses the dialog nor calls
				// nextActivity; loginWithTwitter receives this activity and the dialog instead.
				if(login)
					TwitterAPI.loginWithTwitter(TwitterOAuth.this, user_id, dialog);
			}
			catch(Exception e){
				Log.e("twitter", e.toString());
				// No loginWithTwitter answer will end login mode, so it ends in onCancelled.
				if (login)
					cancel(false);
			}
			
			try {
				// If pic_url is empty, new URL throws MalformedURLException, so twitterBitmap and
				// imgString keep their earlier values.
				try (InputStream in = (InputStream) new URL(pic_url).getContent()) {
					twitterBitmap = BitmapFactory.decodeStream(in);
				}
				// The picture is Base64-encoded so it can travel as a string extra in the result
				// intent.
				imgString = Base64.encodeToString(Utility.getBitmapAsByteArray(twitterBitmap), Base64.DEFAULT);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused)
	    {
	    	// Only the non-login path closes the dialog and returns a result here.
	    	if (!login)
	    	{
	    		try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				nextActivity(false);
	    	}
	    }
		
		@Override
		protected void onCancelled()
		{
			// After cancel(false) this runs on the UI thread instead of onPostExecute; it closes
			// the dialog and shows the generic error, which also finishes the activity.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			errorOccurred(null);
		}
		
	}
	
	/**
	 * Both branches set RESULT_OK and finish; login mode returns only the first_login_ever flag,
	 * otherwise the screen name, id, picture URL and encoded image are returned.
	 */
	public void nextActivity(boolean first_login_ever) {
		if(login)
		{
			Intent done = new Intent();
			done.putExtra("first_login_ever", first_login_ever);
			setResult(RESULT_OK, done);
			finish();
		}
		else
		{
			Intent done = new Intent();
			done.putExtra("screenName", twitterScreenName);
			done.putExtra("user_id", user_id);
			done.putExtra("pic_url", pic_url);
			done.putExtra("imgString", imgString);
			setResult(RESULT_OK, done);
			finish();
		}
	}
	
	public void errorOccurred(final String error) {
		// TwitterAPI reports from its HTTP threads, which cannot show a toast.
		runOnUiThread(new Runnable() {
			public void run() {
				// A generic message replaces the error text whenever
				// BetterBoolean(error).toBoolean() is false; the activity finishes in either case.
				Toast.makeText(TwitterOAuth.this, !new BetterBoolean(error).toBoolean() ? "An error occurred" : error, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
}
