/*
 * Runs the sign-in screen. It shows a splash, prepares the image loader and APIHandler, and on a
 * background task stores the installed version code and prefetches the news feed when an auth
 * token exists. It then asks the server whether this build must or should update. With no update
 * needed it either resends stored credentials through login_through_feathr or routes on the
 * current token. Each of the LinkedIn, Twitter and Google buttons either reuses a stored token
 * through join_app or starts an OAuth or Plus sign-in whose result comes back through
 * onActivityResult or onConnected. Shared state lives in APIHandler's shared preferences
 * (login_type, ids, tokens) and in needs_update, plusClient and connectionResult.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pribeto.api.APIHandler;
import com.pribeto.api.GoogleAPI;
import com.pribeto.api.JsonParser;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.http.AsyncHttpRequest;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.plus.PlusClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the connection callback and the failure listener of plusClient, so each
 * plusClient.connect() ends in onConnected or onConnectionFailed below.
 */
public class Login extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * Null whenever no splash is showing; removeSplashScreen uses null to mean already removed, so
	 * the timer and the routing calls never swap the layout twice.
	 */
	protected Dialog splashDialog;
	
	private PlusClient plusClient;
    /**
     * Keeps the last failed connection so the next Google click can start its resolution; cleared
     * when a resolution returns RESULT_OK.
     */
    private ConnectionResult connectionResult;
    /**
     * A new one is made on each Google click; onConnected and onConnectionFailed dismiss it if it
     * is showing.
     */
    private ProgressDialog connectionProgressDialog;
    /**
     * Shared by Play Services resolutions and GoogleAuthUtil consent intents. checkPlayServices
     * passes it too. onActivityResult handles all of them by
     * reconnecting plusClient.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    
    /**
     * Request codes for the OAuth activities; onActivityResult turns an OK result for either into
     * join_app.
     */
    private static final int TWITTER_OAUTH = 5;
	private static final int LINKEDIN_OAUTH = 6;
    
    /**
     * Set only when check_for_update finishes. While it is true, every login click runs the update
     * check again instead of signing in.
     */
    boolean needs_update = false;
    /**
     * Set to false wherever the Plus account is cleared and disconnected before the Google login
     * is handed to GoogleAPI.
     */
    boolean logout = true;
    
    /**
     * Static reference assigned in each onCreate, so it points at the most recently created Login
     * instance.
     */
    public static Activity login;
    
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		
		// The splash layout is shown as content at once; removeSplashScreen later replaces it with
		// the login layout.
		setContentView(R.layout.splash_screen); 
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
        .build();
		// The image loader singleton must be initialised before any display call uses it; it is
		// configured here with the shared cache options.
		ImageLoader.getInstance().init(config);
		
		// Initialised before background_setup starts, because that task reads the auth token
		// through APIHandler.
		APIHandler.init(this);
		
		login = this;
		
		// Built here but not connected; connect() is first called from login_google_clicked or
		// after a resolution returns.
		plusClient = new PlusClient.Builder(this, this, this)
        .setVisibleActivities("http://schemas.google.com/AddActivity")
        .setScopes(Scopes.PLUS_LOGIN)
        .build();
        
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is named
        // explicitly; older versions already run execute() on a pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new background_setup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			new background_setup().execute();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The Flurry session is bound to onStart/onStop, and a PageView event with page_name Login
		// is logged each time the screen becomes visible.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_app_id));
    	HashMap<String,String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "Login");
		FlurryAgent.logEvent("PageView",flurryParams);
		FlurryAgent.onPageView();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        
        // Dropping the Plus connection on every stop means a sign-in left half done must be
        // restarted; onActivityResult reconnects after a resolution because it runs once the
        // activity is started again.
        try { 
        	plusClient.disconnect();
        }
        catch (NullPointerException e) {}
    }

	
	/**
	 * Runs once from onCreate: the splash is shown on the UI thread, the setup runs in the
	 * background and the update check starts when it finishes.
	 */
	private class background_setup extends AsyncTask<Void, Void, Void> { 
		@Override
		protected void onPreExecute() {
			showSplashScreen();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE);
			// A default of 0 makes a first run differ from any installed version code above 0, so
			// the block below runs on install and on each upgrade.
			int old_version_code = prefs.getInt("version_code", 0);
			int new_version_code = 0;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				new_version_code = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// DatabaseHelper.getHelper is called only when the version changes; the new code is
			// stored afterwards so the next launch skips this block.
			if (old_version_code != new_version_code) {
				DatabaseHelper.getHelper(Login.this);
				
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE).edit();
					edit.putInt("version_code", pInfo.versionCode);
					edit.commit();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// Only users who already have a stored auth token get the news feed request made
			// during the splash.
			if (!APIHandler.getAuthToken().equals(""))
				APIHandler.getAppNewsFeed(Login.this, false);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			// onPostExecute runs on the UI thread, so the update check always starts after the
			// version bookkeeping and the feed request have finished.
			check_for_app_update();
			
		}
	}
	
	/** Shows the splash screen over the full Activity */
    protected void showSplashScreen() {
    	// Uses the same layout as the content behind it; being not cancelable, the Back key cannot
    	// close it.
    	splashDialog = new Dialog(this, R.style.SplashScreen);
    	splashDialog.setContentView(R.layout.splash_screen);
    	splashDialog.setCancelable(false);
    	splashDialog.show();

		// The Handler is made on the UI thread, so after 9000 ms the splash is removed there, even
		// if the login flow has not routed yet; if it is already gone the call does nothing.
		new Handler().postDelayed(new Runnable() { 
		  @Override 
		  public void run() { 
		      removeSplashScreen();
		  } 
		}, 9000);
    }

    /**
     * Removes the Dialog that displays the splash screen
     */
    protected void removeSplashScreen() {
        // Repeated calls are no-ops, since the timer and start_feathr_or_intermediate_login can
        // both reach this method.
        if (splashDialog != null) {
            try {
				splashDialog.dismiss();
				// Nulled before the layout swap so a later call skips it; any exception from the
				// dismiss or the swap is logged and ignored.
				splashDialog = null;
				
				setContentView(R.layout.login);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Returns "force", "nag" or an empty string, and shows the matching dialog from the background
     * thread through runOnUiThread.
     */
    private class check_for_update extends AsyncTask<Void, Void, String> {
    	
    	@Override
		protected void onPreExecute() {
			Log.d("pre", "dialog update");
	    }
    	@Override
    	protected String doInBackground(Void... params) {
    		// The empty default is also what any failure (network, JSON, missing field) returns,
    		// so errors fall through to the normal login path.
    		String update_type = "";
    		try {
    			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    			int current_version = pInfo.versionCode;
    			
    			JSONObject response = AsyncHttpRequest.SyncGET(Utility.FEATHR_API_URL+"client/android/version");
    			
    			int min_nag = response.getInt("min_nag");
    			int min_force = response.getInt("min_force");
    			
    			final String link = response.getString("link");
    			
    			// Both limits are inclusive and force is tested first: with min_force 12 and
    			// min_nag 15, version 12 gives force, 14 gives nag and 16 gives none.
    			if (current_version <= min_force) {
    				update_type = "force";
    				runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
    	    				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
    	                    builder.setTitle(getString(R.string.update_force));
    	                    builder.setMessage(getString(R.string.update_now));
    	                    // The force dialog has no No button and cannot be cancelled, and
    	                    // onPostExecute starts no login for this result, so opening the link
    	                    // is the only way forward.
    	                    builder.setCancelable(false);
    	                    
    	    	    		builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
    	    		                public void onClick(DialogInterface dialog, int which) {
    	    		                	// Opens the server's link in whatever app handles
    	    		                	// ACTION_VIEW for it; needs_update stays true, so the
    	    		                	// login buttons re-run the check instead of signing in.
    	    		                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    	    		    		    	
    	    		    		    	dialog.dismiss();
    	    		                }
    	    		        });
	                    
    	                	builder.create().show();
            			}
    				});
    			}
    			else if (current_version <= min_nag) {
    				update_type = "nag";
    				runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
    	    				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
    	                    builder.setTitle(getString(R.string.update_nag));
    	                    builder.setMessage(getString(R.string.update_now));
    	                    builder.setCancelable(false);
    	                    
    	    	    		builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
    	    		                public void onClick(DialogInterface dialog, int which) {
    	    		                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    	    		    		    	
    	    		    		    	dialog.dismiss();
    	    		                }
    	    		        });
	                    
    	    	    		// Declining the nag only routes on the current auth token; unlike the
    	    	    		// no-update path, it does not resend stored credentials.
    	    	    		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
    	    		                public void onClick(DialogInterface dialog, int which) {
    	    		                	dialog.dismiss();
    	    		                	start_feathr_or_intermediate_login(false);
    	    		                }
    	    		        });
    	                	builder.create().show();
            			}
    				});
    			}
    			else {
    				update_type = "";
    			}
    			
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    			update_type = "";
    		}
    		
    		return update_type;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		Log.d("post", "dialog update");
    		// Force and nag have already shown their dialogs from doInBackground, so login
    		// continues below only when BetterBoolean reads the result as false.
    		needs_update = result.equals("force");
    		if (!new BetterBoolean(result).toBoolean()) {
	    		// When BetterBoolean reads the stored login_type as true, a previous sign-in
	    		// exists and its saved credentials are sent again; otherwise the stored token
	    		// alone decides the route.
	    		if (new BetterBoolean(APIHandler.getFromSharedPrefs("login_type")).toBoolean()) {
	    			login_through_feathr();
	    		}
	    		else {
	    			start_feathr_or_intermediate_login(false);
	    		}
    		}
    	}
    	
    }
    
    @SuppressLint("NewApi")
	public void check_for_app_update() {
    	try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// needs_update is set when the check finishes. It becomes true only for "force".
				new check_for_update().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				new check_for_update().execute();
			}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @SuppressLint("NewApi")
	public void login_through_feathr() {
    	try {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new login_through_feathr(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				new login_through_feathr(this).execute();
			}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @SuppressLint("NewApi")
	public void join_app(String key, boolean first_login_ever) {
    	if (new BetterBoolean(APIHandler.getAuthToken()).toBoolean()) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new join_app(key, first_login_ever).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				new join_app(key, first_login_ever).execute();
			}
    	}
    	else {
    		Toast.makeText(this, "An error occurred while logging in. Please try again.", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Routes after login: a first login opens IntermediateEditCard, a non-empty token opens
     * FeathrFragmentActivity, and with no token the login layout stays. The splash is dismissed
     * before finish() so no dialog stays on the closing window, and finish() keeps Back from
     * returning here.
     */
    public void start_feathr_or_intermediate_login(boolean first_login_ever) {
    	if (first_login_ever) {
			startActivity(new Intent(Login.this, IntermediateEditCard.class));
			removeSplashScreen();
			finish();
    	}
    	else {
    		if (!APIHandler.getAuthToken().equals("")) {
    			startActivity(new Intent(Login.this, FeathrFragmentActivity.class));
    			removeSplashScreen();
    			finish();
    		}
    		else {
    			removeSplashScreen();
    		}
    	}
    }
    
    /**
     * With a stored LinkedIn login_type and a token, no new OAuth runs and join_app is called
     * directly; otherwise OAuth starts and its OK result reaches onActivityResult as
     * LINKEDIN_OAUTH.
     */
    public void login_linkedin_clicked(View view) {
    	
    	if (needs_update)
    		check_for_app_update();
    	else {
    		if (APIHandler.getFromSharedPrefs("login_type").contains("linkedin") && !APIHandler.getAuthToken().equals(""))
    			join_app("", false);
    		else {
		    	HashMap<String,String> flurryParams = new HashMap<String, String>();
				flurryParams.put("login_type", "linkedin");
				FlurryAgent.logEvent("Login", flurryParams);
				
	    		Intent oauth = new Intent(Login.this, OAuth.class);
	    		startActivityForResult(oauth, LINKEDIN_OAUTH);
    		}
    	}
    }
    
    /**
     * Same flow as LinkedIn, but TwitterOAuth also gets the extra login=true and returns with
     * TWITTER_OAUTH.
     */
    public void login_twitter_clicked(View view) {
    	if (needs_update)
    		check_for_app_update();
    	else {
    		if (APIHandler.getFromSharedPrefs("login_type").contains("twitter") && !APIHandler.getAuthToken().equals(""))
    			join_app("", false);
    		else {
		    	HashMap<String,String> flurryParams = new HashMap<String, String>();
				flurryParams.put("login_type", "twitter");
				FlurryAgent.logEvent("Login", flurryParams);
				
	    		Intent oauth = new Intent(Login.this, TwitterOAuth.class);
	    		oauth.putExtra("login", true);
	    		startActivityForResult(oauth, TWITTER_OAUTH);
    		}
    	}
    }
    
    /**
     * Rebuilds the login request from saved preferences according to login_type, posts it to
     * user/login, and routes afterwards whatever the outcome.
     */
    private class login_through_feathr extends AsyncTask<Void, Void, Void> { 
		 
		Context context;
		protected login_through_feathr(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d("pre", "dialog login");

		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				final String login_type = APIHandler.getFromSharedPrefs("login_type");
				
				JSONObject post_params = new JSONObject();
				// twitter and linkedin must match exactly, while any login_type containing google
				// takes the Google branch; with no match the body is an empty JSON object.
				if (login_type.equals("twitter")) {
					post_params.put("login_method", "twitter");
					post_params.put("user_id", APIHandler.getFromSharedPrefs("twitter_id"));
					post_params.put("token_key", APIHandler.getFromSharedPrefs("twitter_cred_token"));
					post_params.put("token_secret", APIHandler.getFromSharedPrefs("twitter_cred_token_secret"));
				}
				else if(login_type.contains("google")) {
					post_params.put("login_method", "google_plus");
					post_params.put("user_id", APIHandler.getFromSharedPrefs("google_id"));
					post_params.put("token", APIHandler.getFromSharedPrefs("google_token"));
				}
				else if(login_type.equals("linkedin")) {
					post_params.put("login_method", "linkedin");
					post_params.put("user_id", APIHandler.getFromSharedPrefs("linkedin_id"));
					// The LinkedIn token comes from APIHandler.getLinkedInAccessToken, not from a
					// shared-preferences key like the other methods.
					post_params.put("token", APIHandler.getLinkedInAccessToken());
				}
				StringEntity params_entity = new StringEntity(post_params.toString());
				
				JSONObject response = AsyncHttpRequest.SyncPOST(Utility.FEATHR_API_URL+"user/login", params_entity);
				
				Log.d("login_feathr", "status " + response.optInt("status_code"));
				
				// Only a 2xx status hands the response to JsonParser.login; any other status lands
				// in the else branch.
				if (response.getInt("status_code") >= 200 && response.getInt("status_code") < 300) {
					JsonParser.login(context, response);
				}
				else {
					// The token is cleared so the routing in onPostExecute stays on the login
					// screen; for Google a fresh token is then fetched and the Google login
					// retried.
					APIHandler.setAuthToken("");
					if (login_type.contains("google")) {
						final String account_name = APIHandler.getFromSharedPrefs("google_account_name");
						
						try { 
							final String SCOPES = "oauth2:" + Scopes.PLUS_LOGIN + " https://www.googleapis.com/auth/userinfo.email";
							
							// GoogleAuthUtil.getToken blocks and may not run on the main thread,
							// which this background method satisfies; the scope string is
							// "oauth2:" followed by space-separated scopes.
							String token = GoogleAuthUtil.getToken(Login.this, account_name, SCOPES);
							APIHandler.saveToSharedPrefs("google_token", token);
							// loginWithGoogle shows a dialog and takes its answer on the calling
							// thread's looper, so it runs on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GoogleAPI.loginWithGoogle(Login.this, APIHandler.getFromSharedPrefs("google_id"));
								}
							});
		                }
		                catch (UserRecoverableAuthException e) {
		                    // The exception carries the consent screen's intent; it shares
		                    // REQUEST_CODE_RESOLVE_ERR, so an OK result reconnects plusClient in
		                    // onActivityResult.
		                    startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLVE_ERR);
		                    Log.d("plusClient token", "auth error");
		                }
		                catch (Exception e) {
		                	e.printStackTrace();
		                    Log.d("plusClient token", "error");
		                }
					}
				}
				
			} catch (Exception e) {
				// A failed request or parse is only logged; onPostExecute still runs and routes on
				// whatever token is stored.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			Log.d("post", "dialog login");
			
			// Passes false, so the stored token decides between the main screen and staying on the
			// login screen.
			start_feathr_or_intermediate_login(false);
				
		}
	}
    
    /**
     * Takes the account name as its first argument, saves a fresh Google token, then, when a
     * google_id is stored, disconnects Plus and starts the Google login on the UI thread.
     */
    private class getToken extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... account_name) {
			try {
				final String SCOPES = "oauth2:" + Scopes.PLUS_LOGIN + " https://www.googleapis.com/auth/userinfo.email";
				
				String token = GoogleAuthUtil.getToken(Login.this, account_name[0], SCOPES);
				APIHandler.saveToSharedPrefs("google_token", token);
				
				final String id = APIHandler.getFromSharedPrefs("google_id");
						
				if (new BetterBoolean(id).toBoolean()) {
					if (plusClient.isConnected()) {
						// Clearing the default account makes a later plusClient.connect() ask for
						// an account again instead of reusing this one.
						plusClient.clearDefaultAccount();
						plusClient.disconnect();
						logout = false;
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GoogleAPI.loginWithGoogle(Login.this, id);
						}
					});
				}
            }
            catch (UserRecoverableAuthException e) {
                startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLVE_ERR);
                Log.d("plusClient token", "auth error");
            }
            catch (Exception e) {
            	e.printStackTrace();
                Log.d("plusClient token", "error");
            }
            
            return null;
		}
	}
    
    /**
     * Returns true only for SUCCESS. A recoverable error shows Play Services' own dialog with the
     * shared request code; an unrecoverable one closes this activity.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            	GooglePlayServicesUtil.getErrorDialog(status, this,REQUEST_CODE_RESOLVE_ERR).show();
            } else {
                Log.i("GCM", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    public void login_google_clicked(View view) {
    	// The Play Services check runs before the update check, so a device without the services
    	// never gets past it.
    	if (!checkPlayServices())
    		return;
    	
    	if (needs_update)
    		check_for_app_update();
    	else {
    		if (APIHandler.getFromSharedPrefs("login_type").contains("google") && !APIHandler.getAuthToken().equals(""))
    			join_app("", false);
    		else {
		    	HashMap<String,String> flurryParams = new HashMap<String, String>();
				flurryParams.put("login_type", "google");
				FlurryAgent.logEvent("Login", flurryParams);
				
		        // connect() is asynchronous, so isConnected() right after it is normally false: a
		        // first try shows the progress dialog until a callback fires, and after an earlier
		        // failure that failure's resolution starts.
		        plusClient.connect();
		        
		        connectionProgressDialog = new ProgressDialog(this);
		        connectionProgressDialog.setMessage("Signing in...");
	        
		        if (!plusClient.isConnected()) {
		            if (connectionResult == null) {
		                connectionProgressDialog.show();
		            } else {
		                try {
		                    connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
		                }
		                catch (IntentSender.SendIntentException e) {
		                    // If the resolution intent cannot be sent, the stored failure is
		                    // dropped and a plain connect is tried again.
		                    connectionResult = null;
		                    plusClient.connect();
		                }
		            }
		        }
    		}
        }
    }

	@Override
	@SuppressLint("NewApi")
	public void onConnected(Bundle connectionHint) {
		if (connectionProgressDialog != null && connectionProgressDialog.isShowing())
			connectionProgressDialog.dismiss();
		
		// The account name and Plus id are saved before the token task starts, since getToken and
		// login_through_feathr read them from preferences.
		final String account_name = plusClient.getAccountName();
		APIHandler.saveToSharedPrefs("google_account_name", account_name);
		APIHandler.saveToSharedPrefs("google_id", plusClient.getCurrentPerson().getId());
		// Read before getToken starts, so only a token saved by an earlier sign-in counts.
		final boolean token_saved = new BetterBoolean(APIHandler.getFromSharedPrefs("google_token")).toBoolean();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new getToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account_name);
		}
		else {
			new getToken().execute(account_name);
		}
		
		// With a token from an earlier sign-in, Google login starts at once on the UI thread
		// instead of waiting for the new token; Plus is disconnected first if still connected.
		if (token_saved) {
			if (plusClient.isConnected()) {
				plusClient.clearDefaultAccount();
				plusClient.disconnect();
				logout = false;
			}
			GoogleAPI.loginWithGoogle(this, APIHandler.getFromSharedPrefs("google_id"));	
		}
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (connectionProgressDialog != null && connectionProgressDialog.isShowing())
			connectionProgressDialog.dismiss();
		
		if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                plusClient.connect();
            }
        }
		
		connectionResult = result;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only RESULT_OK is handled; a cancelled resolution leaves connectionResult set, so the
        // next Google click tries that resolution again.
        if (responseCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
                connectionResult = null;
                if (!plusClient.isConnected()) plusClient.connect();
            }
            else if (requestCode == TWITTER_OAUTH || requestCode == LINKEDIN_OAUTH) {
            	// The OAuth activity reports first_login_ever in an extra, which defaults to false
            	// when absent; the join is first tried with an empty key.
            	join_app("", intent.getBooleanExtra("first_login_ever", false));
            }
        }
    }
	
    /**
     * Shows a progress dialog, adds the user's card through APIHandler.addMyCardToEvent in the
     * background, then prompts for a key or routes depending on the status code.
     */
    private class join_app extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog dialog;
		String key;
		boolean first_login_ever;
		
		public join_app(String key, boolean first_login_ever) {
			this.key = key;
			this.first_login_ever = first_login_ever;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Login.this);
			dialog.setMessage("Adding your card to the app");
			dialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The progress dialog and this activity are passed into the blocking call together
			// with 0L and the key.
			return APIHandler.addMyCardToEvent(dialog, Login.this, 0L, key);
		}
		
		@Override
		protected void onPostExecute(JSONObject response) {
			
			try {
				// Status 407 means a key is required. The dialog shows the server's prompt, Submit
				// runs join_app again with the typed key and the same first_login_ever, and Cancel
				// only closes the dialog.
				if (response.getInt("status_code") == 407) { 
					
					final Dialog dialog_key = new Dialog(Login.this);
					dialog_key.setContentView(R.layout.dialog_enter_key);
					// Full width with a transparent window, so only the layout's own background
					// shows, and the soft keyboard opens at once for the key field.
					dialog_key.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialog_key.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog_key.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					
					TextView key_text = (TextView) dialog_key.findViewById(R.id.dialog_key_text);
					key_text.setText(response.getString("prompt"));
					
					final EditText key_edit = (EditText) dialog_key.findViewById(R.id.dialog_key_edit);
					
					Button btn_yes = (Button) dialog_key.findViewById(R.id.dialog_key_submit);
					btn_yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							String key = key_edit.getText().toString();
							
							Login.this.join_app(key, first_login_ever);
							dialog_key.dismiss();
						}
					});
					
					
					Button btn_no = (Button) dialog_key.findViewById(R.id.dialog_key_cancel);
					btn_no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_key.dismiss();
						}
					});
					
					dialog_key.show();
				}
				else if(response.getInt("status_code") >= 200 && response.getInt("status_code") <= 299) {
					start_feathr_or_intermediate_login(first_login_ever);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}
