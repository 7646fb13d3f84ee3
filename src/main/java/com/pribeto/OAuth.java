/*
 * Runs a LinkedIn OAuth 2 authorization-code login inside a WebView. onCreate builds the
 * authorization URL from string resources, shows a spinner and loads the page, and the
 * WebViewClient from setUpWebView checks every page start for the callback URL. When the callback
 * carries a code and the returned state matches, a get_access_token task passes the code to
 * APIHandler on a background thread, along with this activity and the task's own progress dialog.
 * An error callback or a state mismatch just finishes the activity. nextActivity, addLinkedIn and
 * errorOccurred all finish it; the first two set a RESULT_OK intent first, nextActivity only when
 * login is true.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class OAuth extends Activity{
	/**
	 * Read from the "login" intent extra at the end of onCreate, defaulting to true; it picks the
	 * progress message in get_access_token and decides whether nextActivity sets a result.
	 */
	public boolean login = true;
	
	WebView webview;
	/**
	 * STATE, REDIRECT_URI and CALLBACK_URL are static. onCreate refills them each time, and the
	 * WebViewClient and the background task read them later.
	 */
	private static String STATE;
	private static String REDIRECT_URI;
	private static String CALLBACK_URL;

	Activity activity;
	String verifier;
	ProgressDialog dialog;

	/**
	 * Set from the callback URL in onPageStarted before the task starts; doInBackground uses its
	 * argument only while this is still null.
	 */
	String authorization_code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STATE has to be read before the URL is built because it is both sent in the query and
		// compared against the callback's state parameter.
		STATE = getString(R.string.li_state);
		CALLBACK_URL = getString(R.string.li_callback);
		// Scopes are joined with %20. CALLBACK_URL goes in last and unencoded, and it is also the
		// prefix that onPageStarted matches.
		REDIRECT_URI = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id="+getString(R.string.api_key)+"&scope=r_fullprofile%20r_emailaddress%20r_network%20w_messages&state="+STATE+"&redirect_uri="+CALLBACK_URL;

		//WebView
		webview = new WebView(this);
		webview.setVisibility(View.VISIBLE);
		webview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setContentView(webview);
		// Kept so the background task can hand the activity to APIHandler.
		activity = this;

		//Progress dialog.
		dialog = new ProgressDialog(this);
		// Showing the spinner is guarded, so a failure only logs under li_spinner and onCreate
		// carries on; onPageFinished dismisses it.
		try {
			dialog.setMessage("Loading... Please wait.");
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
		} catch (Exception e) {
			Log.e("li_spinner", e.toString());
		}

		// The client must be installed before loadUrl, otherwise the first navigation would not be
		// watched.
		setUpWebView(webview);
		//The WebView is now set up. Let's load the content!
		webview.loadUrl(REDIRECT_URI);
		
		HashMap<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("page_name", "OAuth");
		FlurryAgent.logEvent("PageView",flurryParams);
		FlurryAgent.onPageView();

		login = getIntent().getBooleanExtra("login", true);
	}
	
	@SuppressLint("NewApi") 
	public void setUpWebView(WebView webview)
	{
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				// Example: with a callback of C, a page start of C?code=abc&state=s takes this
				// branch, C?error=x takes the else-if branch, and any other URL is ignored.
				if (url.startsWith(CALLBACK_URL+"?code")){
					// Authorization code received; it only counts if the state matches the one we sent.
					String returned_state = Uri.parse(url).getQueryParameter("state");
					if (STATE == null || !STATE.equals(returned_state)){
						finish();
						return;
					}
					// Index 1 of the split is all the text after the first "code=". It is stored
					// in the field and also passed to the task.
					authorization_code = url.split("code=")[1];
					// executeOnExecutor is only available from API 11; older versions use execute().
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new get_access_token().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authorization_code);
					} else {
						new get_access_token().execute(authorization_code);
					}
				} else if (url.startsWith(CALLBACK_URL+"?error")){
					// No result is set here, so a caller that started this activity for a result
					// receives the default canceled result.
					finish();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				// The onCreate spinner is dismissed only when the finished URL contains the full
				// authorization URL. The dismiss is guarded so that a failure only logs.
				if (url.contains(REDIRECT_URI)){
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.e("li_spinner", e.toString());
					}
				}
			}
		});
	}

	/**
	 * With login false, nothing is set before finishing and the caller gets the default canceled
	 * result. With login true, the caller gets RESULT_OK and the first_login_ever flag.
	 */
	public void nextActivity(boolean first_login_ever)
	{
		if(login)
		{
			Intent done = new Intent();
			done.putExtra("first_login_ever", first_login_ever);
			setResult(Activity.RESULT_OK, done);
		}
		finish();
	}
	
	/**
	 * Returns the profile fields as RESULT_OK extras under fixed keys (the id goes under
	 * "user_id") and closes the screen.
	 */
	public void addLinkedIn(String email, String url, String id, String pic_url, String imgString)
	{
		Intent done = new Intent();
		done.putExtra("email", email);
		done.putExtra("url", url);
		done.putExtra("user_id", id);
		done.putExtra("pic_url", pic_url);
		done.putExtra("imgString", imgString);
		setResult(Activity.RESULT_OK, done);
		finish();
	}

	public void errorOccurred(final String error_msg)
	{
		// LinkedInAPI reports from its HTTP threads, which cannot show a toast.
		runOnUiThread(new Runnable() {
			public void run() {
				// When BetterBoolean of error_msg is false, the generic text is shown instead;
				// finish runs on the UI thread once the toast is queued.
				Toast.makeText(OAuth.this, new BetterBoolean(error_msg).toBoolean() ? error_msg : "An error occurred", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/****************************************************************
	 * Use the authorization code to obtain an access token. Do this
	 * using AsyncTask so we don't ever block the UI thread.
	 ****************************************************************/
	private class get_access_token extends
	AsyncTask<String, Void, Void>{

		/**
		 * Each task creates its own dialog and passes it to APIHandler in doInBackground; this
		 * class never dismisses it.
		 */
		ProgressDialog pd = new ProgressDialog(OAuth.this);

		@Override
		protected void onPreExecute(){
			// The message depends on login. Any error while showing the dialog is printed and
			// ignored, so the task still runs.
			try
			{
				if (login){
					pd.setMessage("Logging in... Please wait.");
				} else {
					pd.setMessage("Adding LinkedIn... Please wait.");
				}
				pd.setCancelable(true);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(String... code) {
			if (authorization_code == null){
				authorization_code = code[0];
			}
			// Runs synchronously on the worker thread using the key and secret from resources. The
			// task returns null and has no onPostExecute, so any outcome reaches the UI only
			// through the activity passed in.
			APIHandler.getLinkedInAccessToken(authorization_code, CALLBACK_URL, getString(R.string.api_key), getString(R.string.api_secret), activity, pd, login);
			return null;
		}
	}
}
