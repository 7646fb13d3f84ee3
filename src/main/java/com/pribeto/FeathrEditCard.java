/*
 * Edits the active card. On start it checks that a card is active, fills the picture, name,
 * headline, phone, email, Twitter and LinkedIn rows from the local database, and attaches one
 * shared text watcher that onStop detaches. The public click handlers either disconnect a social
 * account after a Yes/No dialog, deleting the field locally and through APIHandler, or start a
 * sign-in activity on the host activity with a request code. updateMyCard reads the edit boxes
 * back into a freshly loaded card, sends it through APIHandler and refreshes the phone and email
 * icons.
 */
package com.pribeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class FeathrEditCard extends Fragment {
	
	/**
	 * Request codes passed to startActivityForResult on the host activity, so the sign-in result
	 * comes back to that activity's onActivityResult rather than to this fragment.
	 */
	public static int TWITTER_OAUTH = 5;
	public static int LINKEDIN_OAUTH = 6;

	/**
	 * Set in onAttach and again in onActivityCreated; every view lookup goes through this
	 * activity, so the views must already be in the activity's layout.
	 */
	Activity activity;
	Context context;
	
	/**
	 * Loaded by initFields; the social click handlers read it to choose between connect and
	 * disconnect, while updateMyCard reloads its own copy from the database.
	 */
	NewCard card;
	
	/**
	 * Status icons switched between active and plain drawables; they are assigned in initFields,
	 * so the click handlers and updateMyCard need initFields to have run first.
	 */
	ImageView phone_image;
	ImageView email_image;
	ImageView linkedin_image;
	ImageView twitter_image;
	
	/**
	 * One watcher is shared by the five edit boxes, so onStop can remove it through this single
	 * reference.
	 */
	TextWatcher watcher;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
		// Each attach rebuilds the ImageLoader singleton with the shared cache options before
		// initFields displays the picture.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();	 	
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.feathr_fragment_edit_card, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A card id of 0 is treated as an error: both stored tokens are blanked, Login is started
		// with the logout extra, and the activity is finished so the user does not come back to
		// this screen.
		if(APIHandler.getActiveCardId() == 0)
		{
			Toast.makeText(this.context, activity.getString(R.string.card_error), Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
			editor.putString("auth_token", "");
			editor.putString("access_token", "");
			editor.commit();
			
			Intent login = new Intent(this.context, Login.class);
			login.putExtra("logout", true);
			startActivity(login);
			activity.finish();
		}
		else
		{
			// initFields is only reached with a nonzero card id, so getCard is never asked for
			// card 0 from here.
			initFields();
			
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("page_name", "EditCard");
			FlurryAgent.logEvent("PageView", flurryParams);
	 		FlurryAgent.onPageView();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// initFields adds the watcher again on the next start
		for (int id : new int[] { R.id.edit_card_first_name, R.id.edit_card_last_name, R.id.edit_card_professtional_title, R.id.edit_card_phone, R.id.edit_card_email })
			((EditText)this.activity.findViewById(id)).removeTextChangedListener(this.watcher);
	}
	
	public void initFields()
	{	
		//get card info from db
		card = DatabaseHelper.getHelper(this.context).getCard(APIHandler.getActiveCardId());
		
		//set picture
		ImageView picture = (ImageView)this.activity.findViewById(R.id.edit_card_picture);
		// The fromUpload flag skips loading picture_url once and is cleared straight away, so the
		// next start loads the URL again.
		boolean fromUpload = this.activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).getBoolean("fromUpload", false);
		if(!fromUpload)
			ImageLoader.getInstance().displayImage(card.picture_url, picture, Utility.getImageLoaderOptions());
		else
		{
			SharedPreferences.Editor editor = this.activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
			editor.putBoolean("fromUpload", false);
			editor.commit();
		}
		
		//set name
		EditText edit_first_name = (EditText)this.activity.findViewById(R.id.edit_card_first_name);
		EditText edit_last_name = (EditText)this.activity.findViewById(R.id.edit_card_last_name);
		EditText edit_headline = (EditText)this.activity.findViewById(R.id.edit_card_professtional_title);
		edit_first_name.setText(card.first_name);
		edit_last_name.setText(card.last_name);
		// A title that BetterBoolean rejects is not put in the headline box and is set to "" in
		// the in-memory card.
		if(new BetterBoolean(card.title).toBoolean())
			edit_headline.setText(card.title);
		else
			card.title = "";
		
		//set contact info
		EditText edit_phone = (EditText)this.activity.findViewById(R.id.edit_card_phone);
		EditText edit_email = (EditText)this.activity.findViewById(R.id.edit_card_email);
		this.phone_image = (ImageView)this.activity.findViewById(R.id.edit_card_phone_image);
		this.email_image = (ImageView)this.activity.findViewById(R.id.edit_card_email_image);
		// Phone and email are written, and their icons turned active, only when the field exists
		// and its value passes BetterBoolean; otherwise the box and icon keep their layout
		// defaults.
		if(card.phone != null && new BetterBoolean(card.phone.value).toBoolean())
		{
			edit_phone.setText(card.phone.value);
			this.phone_image.setImageResource(R.drawable.edit_phone_active);
		}
		if(card.email != null && new BetterBoolean(card.email.value).toBoolean())
		{
			edit_email.setText(card.email.value);
			this.email_image.setImageResource(R.drawable.edit_email_active);
		}
		
		//init social stuff
		TextView edit_twitter = (TextView)this.activity.findViewById(R.id.edit_card_twitter_text);
		this.twitter_image = (ImageView)this.activity.findViewById(R.id.edit_card_twitter_image);
		String token = APIHandler.getFromSharedPrefs("twitter_cred_token");
		String token_secret = APIHandler.getFromSharedPrefs("twitter_cred_token_secret");
		// Twitter counts as connected only when both stored credentials are non-empty and the card
		// has a twitter field; edit_twitter_clicked applies the same test.
		if (token.equals("") || token_secret.equals("") || card.twitter == null)
		{
			edit_twitter.setText("");
			edit_twitter.setHint(this.activity.getString(R.string.add_twitter));
		}
		else
		{
			edit_twitter.setText("@"+card.twitter.social_username);
			this.twitter_image.setImageResource(R.drawable.edit_twitter_active);
		}
		
		TextView edit_linkedin = (TextView)this.activity.findViewById(R.id.edit_card_linkedin_text);
		this.linkedin_image = (ImageView)this.activity.findViewById(R.id.edit_card_linkedin_image);
		// LinkedIn counts as connected when the card has a linkedin field whose social_url passes
		// BetterBoolean, the same test edit_linkedin_clicked uses.
		if(card.linkedin == null || !new BetterBoolean(card.linkedin.social_url).toBoolean())
		{
			edit_linkedin.setText("");
			edit_linkedin.setHint(this.activity.getString(R.string.add_linkedin));
		}
		else
		{
			edit_linkedin.setText(this.activity.getString(R.string.connected_linkedin));
			this.linkedin_image.setImageResource(R.drawable.edit_linkedin_active);
		}
		
		//add a text watcher to the name, headline and contact fields; onStop removes it
		this.watcher = Utility.getTextWatcher(this.activity);
		edit_first_name.addTextChangedListener(this.watcher);
		edit_last_name.addTextChangedListener(this.watcher);
		edit_headline.addTextChangedListener(this.watcher);
		edit_phone.addTextChangedListener(this.watcher);
		edit_email.addTextChangedListener(this.watcher);
	}
	
	/**
	 * When Twitter is connected, asks before disconnecting; otherwise launches TwitterOAuth for a
	 * TWITTER_OAUTH result.
	 */
	public void edit_twitter_clicked()
	{
		String token = APIHandler.getFromSharedPrefs("twitter_cred_token");
		String token_secret = APIHandler.getFromSharedPrefs("twitter_cred_token_secret");

		if (!token.equals("") && !token_secret.equals("") && card.twitter != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setMessage(this.activity.getString(R.string.disconnect_twitter));
			builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The Yes branch deletes the twitter field from the database, resets the
					// followed state, blanks both stored credentials, asks APIHandler to delete
					// the same field, then puts the row back into its add state.
					CardField twitter = DatabaseHelper.getHelper(FeathrEditCard.this.context).getCardField("twitter", APIHandler.getActiveCardId());
					DatabaseHelper.getHelper(FeathrEditCard.this.context).deleteCardField(twitter);
					DatabaseHelper.getHelper(FeathrEditCard.this.context).resetFollowed();
					APIHandler.saveToSharedPrefs("twitter_cred_token", "");
					APIHandler.saveToSharedPrefs("twitter_cred_token_secret", "");
					APIHandler.deleteCardField(twitter);
					
					TextView edit_twitter = (TextView)FeathrEditCard.this.activity.findViewById(R.id.edit_card_twitter_text);
					edit_twitter.setText("");
					edit_twitter.setHint(FeathrEditCard.this.activity.getString(R.string.add_twitter));
					FeathrEditCard.this.twitter_image.setImageResource(R.drawable.edit_twitter);
					dialog.dismiss();
				}
	        });
			builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        });
	        builder.create().show();
		}
		else
		{
			Intent twitter = new Intent(this.context, TwitterOAuth.class);
			// Started on the activity, so the result arrives there with request code
			// TWITTER_OAUTH.
			activity.startActivityForResult(twitter, TWITTER_OAUTH);
			
			// Pushes the current edit boxes to the card through updateMyCard while the sign-in
			// activity starts.
			updateMyCard();
		}
	}
	
	/**
	 * Same connect or disconnect choice as Twitter, but the connection is judged from
	 * card.linkedin alone, with no stored tokens.
	 */
	public void edit_linkedin_clicked()
	{
		if(card.linkedin != null && new BetterBoolean(card.linkedin.social_url).toBoolean())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.disconnect_linkedin));
			builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//log out of linkedin in the webview session
					WebView wv = new WebView(activity);
					// A throwaway WebView loads the LinkedIn sign-out page so the web session used
					// for sign-in is logged out as well; it is destroyed once the page has loaded.
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							view.destroy();
						}
					});
					wv.loadUrl("https://www.linkedin.com/secure/login?session_full_logout=&trk=hb_signout");
					
					// Clearing the in-memory field makes the next click take the connect branch
					// even before initFields runs again.
					card.linkedin = null;
							
					// The field is deleted locally, then APIHandler.deleteCardField gets the same
					// object, then the connected state is reset.
					CardField linkedin = DatabaseHelper.getHelper(context).getCardField("linkedin", APIHandler.getActiveCardId());
					DatabaseHelper.getHelper(context).deleteCardField(linkedin);
					APIHandler.deleteCardField(linkedin);
					DatabaseHelper.getHelper(context).resetConnected();
					
					TextView edit_linkedin = (TextView)activity.findViewById(R.id.edit_card_linkedin_text);
					edit_linkedin.setText("");
					edit_linkedin.setHint(activity.getString(R.string.add_linkedin));
					linkedin_image.setImageResource(R.drawable.edit_linkedin);
					dialog.dismiss();
				}
	        });
			builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        });
	        builder.create().show();
		}
		else
		{
			Intent linkedin =  new Intent(context, OAuth.class);
			// OAuth is started with login set to false, and its result returns to the activity
			// under LINKEDIN_OAUTH.
			linkedin.putExtra("login", false);
			getActivity().startActivityForResult(linkedin, LINKEDIN_OAUTH);
			
			updateMyCard();
		}
	}
	
	/**
	 * Saves the edits, then hides the keyboard, passing the first-name box along with the
	 * activity.
	 */
	public void save_clicked()
	{
		updateMyCard();
		Utility.hideKeyboard(activity, activity.findViewById(R.id.edit_card_first_name));
	}
	
	/**
	 * Update card based on changes
	 */
	public void updateMyCard() 
	{
		// The card is reloaded from the database rather than taken from the card field, so values
		// the form does not show keep what is stored.
		EditText edit_first_name = (EditText)this.activity.findViewById(R.id.edit_card_first_name);
		EditText edit_last_name = (EditText)this.activity.findViewById(R.id.edit_card_last_name);
		EditText edit_headline = (EditText)this.activity.findViewById(R.id.edit_card_professtional_title);
		EditText edit_phone = (EditText)this.activity.findViewById(R.id.edit_card_phone);		
		EditText edit_email = (EditText)this.activity.findViewById(R.id.edit_card_email);
		
		NewCard my_card = DatabaseHelper.getHelper(this.context).getCard(APIHandler.getActiveCardId());
		my_card.first_name = edit_first_name.getText().toString().trim();
		my_card.last_name = edit_last_name.getText().toString().trim();
		my_card.title = edit_headline.getText().toString().trim();
		
		//phone
		my_card.phone = new CardField(my_card.id, "phone");
		// Phone and email become new CardFields holding the trimmed text, so an empty box gives an
		// empty value, not a null field; for example " 0123 " is saved as "0123".
		my_card.phone.value = edit_phone.getText().toString().trim();
		
		//email
		my_card.email = new CardField(my_card.id, "email");
		my_card.email.value = edit_email.getText().toString().trim();
		
		//update card
		APIHandler.updateCard(this.activity, my_card);
		
		//set images
		if(my_card.phone != null && new BetterBoolean(my_card.phone.value).toBoolean())
			this.phone_image.setImageResource(R.drawable.edit_phone_active);
		else
			this.phone_image.setImageResource(R.drawable.edit_phone);
		// Both icons follow the values just saved: an empty or BetterBoolean-rejected value shows
		// the plain drawable, anything else the active one.
		if(my_card.email != null && new BetterBoolean(my_card.email.value).toBoolean())
			this.email_image.setImageResource(R.drawable.edit_email_active);
		else
			this.email_image.setImageResource(R.drawable.edit_email);
	}
}
