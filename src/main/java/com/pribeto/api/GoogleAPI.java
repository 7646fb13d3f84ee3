/*
 * Logs in with a Google account id and the "google_token" saved in shared preferences, showing a
 * spinner while the request runs. On success the reply goes to JsonParser.login, "login_type" is
 * saved as google, and the Login activity's join_app is called. context must therefore be a Login
 * instance, or the cast fails.
 */
package com.pribeto.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.pribeto.Login;
import com.pribeto.http.AsyncHttpRequest;
import com.pribeto.misc.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAPI {

	public static void loginWithGoogle(final Context context, String google_id) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Logging in... please wait");
		dialog.setCancelable(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// A failure to display the dialog is only logged, so the login request is still sent.
		try {
			dialog.show();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		JSONObject params = new JSONObject();
		StringEntity se = null;
		try {
			params.put("login_method", "google_plus");
			params.put("user_id", google_id);
			params.put("token", APIHandler.getFromSharedPrefs("google_token"));
			se = new StringEntity(params.toString());
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		AsyncHttpRequest.POST(Utility.FEATHR_API_URL+"user/login", se, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess( JSONObject response ) {
		    	try {
		    		JsonParser.login(context, response );
		    		APIHandler.saveToSharedPrefs("login_type", "google");
		    		// A missing last_login, or the text "null", makes join_app's second argument
		    		// true; any real value makes it false.
		    		String last_login = response.has("last_login") ? response.getString("last_login") : null;
		    		((Login)context).join_app("", (last_login == null || last_login.equals("null")));
		    		if ( dialog.isShowing() ) {
			        	dialog.dismiss();
			        }
		    	} catch ( JSONException e ) {
		    		e.printStackTrace();
		    		if ( dialog.isShowing() ) {
		    			dialog.dismiss();
			        }
		    	}
		    }
		    @Override
		    public void onFailure(Throwable e, JSONObject errorResponse) { 
		    	// Failure only logs and hides the spinner, leaving the user on the login screen.
		    	Log.d("response login error",errorResponse.toString()); 
		    	if ( dialog.isShowing() ) {
		        	dialog.dismiss();
		        }
		    }
		});
	}

}
