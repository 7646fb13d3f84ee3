/*
 * Shows one detail screen in one of three modes chosen by the "link_type" extra: a web page in a
 * WebView, a panel, or, for any other value including none, a person or company card whose
 * database id is the "link" extra. onCreate loads the panel or the card, along with the card's
 * followed, connected, emailed and saved flags, which come from intent extras or from
 * DatabaseHelper. onStart then fills the layout, styles the action sheet, installs the swipe-back
 * gesture and opens an analytics session. The action handlers flip those flags, restyle their
 * buttons, call APIHandler and HolmesAPI, and call remember(). Missing Twitter or LinkedIn
 * credentials send the user to an OAuth activity whose reply onActivityResult stores, and the save
 * action writes the card into the device contacts on a background task.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeto.adapters.RepresentativesListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.api.HolmesAPI;
import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.NewCard;
import com.pribeto.datatypes.Panel;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import twitter4j.Twitter;

/**
 * The public methods that take a single View have the signature the platform requires for handlers
 * named in a layout's onClick attribute; this class never attaches them to views itself.
 */
public class NewProfileActivity extends Activity {

	/**
	 * Set only in panel mode. Card mode leaves it null and website mode sets neither field, so
	 * each init method may run only in its own mode, which onStart arranges.
	 */
	protected Panel panel;
	protected NewCard card;
	
	/**
	 * Looked up in initActionSheet and restyled by the click handlers, so initActionSheet must run
	 * before any action click.
	 */
	ImageView follow_image, connect_image, email_image, save_image;
	TextView follow_text, connect_text, email_text, save_text;
	RelativeLayout follow, connect, email, save;
	/**
	 * Action state of the shown card; it drives button highlighting and goes back to the caller in
	 * onBackPressed. from_directory and remember_layout come from the launching intent and steer
	 * remember(). Only remember_layout has an initializer, but boolean fields start false anyway.
	 */
	public boolean followed, connected, emailed, saved, from_directory, remember_layout = false;
	/**
	 * Coordinates carried from ACTION_DOWN to ACTION_UP of one gesture in initScrollView's
	 * listener.
	 */
	private float downX, upX, downY, upY;
	/**
	 * Goes through Utility.getPixels before it is compared with raw touch deltas.
	 */
	static final int MIN_DISTANCE = 125;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which login
	 * flow replied.
	 */
	public static int TWITTER_OAUTH = 5, LINKEDIN_OAUTH = 6;
	/**
	 * Never null after onCreate, because a missing extra becomes "", so onStart can call equals on
	 * it directly.
	 */
	String link_type;
	Twitter twitter;
	/**
	 * Ids of the cards listed below the profile: company representatives or panel members.
	 */
	ArrayList<Integer> rep_ids;
	/**
	 * Replaced with a fresh map before each analytics event.
	 */
	Map<String, String> flurryParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		// Configures the shared ImageLoader with the cached display options before initProfile
		// uses it for the picture.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();
		ImageLoader.getInstance().init(config);
		
		// Holds a web address in website mode and a numeric id otherwise; Long.valueOf throws
		// NumberFormatException when a non-website link is not a number.
		String link = getIntent().getStringExtra("link");
		link_type = getIntent().getStringExtra("link_type");
		if (link_type == null) link_type = "";
		// Replaces the profile layout with a bare WebView, so none of the profile views exist and
		// onStart skips the init methods.
		if (link_type.equals("website")){
			WebView webview = new WebView(this);
	        webview.setVisibility(android.view.View.VISIBLE);
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading web page");
		    progressDialog.setCancelable(true);
	        // show() is called on every progress update and the dialog is dismissed at 100.
	        // Exceptions from either call are swallowed so the page keeps loading.
	        webview.setWebChromeClient(new WebChromeClient() {
	            public void onProgressChanged(WebView view, int progress) {
	                try {
	                    progressDialog.show();
	                    if (progress == 100 && progressDialog.isShowing()) {
	                    	progressDialog.dismiss();
	                    }
	                }
	                catch (Exception e){
	                    
	                }
	           }
	        });
			// A WebViewClient makes followed links load inside this WebView rather than in another
			// app.
			webview.setWebViewClient(new WebViewClient());
	        setContentView(webview);
			if (!link.startsWith("http"))
				link = "http://" + link;
	        webview.loadUrl(link);
		}
		else if (!link_type.equals("panel")){
			long id = Long.valueOf(link);
			// Later card-mode code reads card fields without null checks, so this lookup has to
			// find the card.
			card = DatabaseHelper.getHelper(this).getCard(id);
			if (card == null)
				finish();
			from_directory = getIntent().getBooleanExtra("from_directory", false);
			remember_layout = getIntent().getBooleanExtra("remember_layout", false);
			
			// With has_extras the caller supplies all four flags and the four lookups are skipped;
			// otherwise each flag is read for this id, and isDownloaded backs the saved flag.
			if (getIntent().getBooleanExtra("has_extras", false)){
				followed = getIntent().getBooleanExtra("followed", false);
				connected = getIntent().getBooleanExtra("connected", false);
				emailed = getIntent().getBooleanExtra("emailed", false);
				saved = getIntent().getBooleanExtra("saved", false);
			}
			else {
				followed = DatabaseHelper.getHelper(this).isFollowed(id);
				connected = DatabaseHelper.getHelper(this).isConnected(id);
				emailed = DatabaseHelper.getHelper(this).isEmailed(id);
				saved = DatabaseHelper.getHelper(this).isDownloaded(id);
			}
		}
		else {
			// Panel mode loads only the panel; no card and no action flags are set.
			long id = Long.valueOf(link);
			panel = DatabaseHelper.getHelper(this).getPanel(id);
		}
	}
	
	/**
	 * Runs again each time the activity returns after being stopped, for instance from an OAuth
	 * screen. The profile is then rebuilt, the view tracked again and the Twitter client re-read
	 * with any new credentials.
	 */
	public void onStart() {
		
		super.onStart();
		
		// APIHandler gets this context before getActiveCardId is read for the analytics user id.
		APIHandler.init(this);
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		
		FlurryAgent.setUserId(String.valueOf(APIHandler.getActiveCardId()));
		
		// Website mode matches neither branch and only logs the page view below.
		if (!link_type.equals("website") && !link_type.equals("panel")){
		
			// Initialize the Profile details
			initProfile();
			
			// Initialize the Action Sheet buttons
			initActionSheet();
			
			// Enable swiping right to go back
			initScrollView();
			
			// Initialize Twitter to allow the action of following 
			twitter = Utility.getTwitterUser(this);
		
		}
		else if (link_type.equals("panel")) {
			// Initialize the Panel details
			initPanel();
			
			// Enable swiping right to go back
			initScrollView();
		}
		
		// Every mode, website and panel included, logs the page as "Profile".
		HashMap<String,String> flurryPageParams = new HashMap<String,String>();
		flurryPageParams.put("page_name", "Profile");
		
		FlurryAgent.logEvent("PageView", flurryPageParams);
		FlurryAgent.onPageView();
	}
	
	public void onStop() {
		
		super.onStop();
		
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Fills the card layout: header, picture, name, title, about text, links and representatives.
	 * It reads card, so it belongs to card mode only.
	 */
	public void initProfile(){
		
		// Log the "view" of the profile
		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "feathr-view");

		// Set the type of profile in the big text TextView
		TextView bigtext = (TextView) findViewById(R.id.bigtext_profile);
		// Capitalizes only the first letter, so "attendee" becomes "Attendee"; substring(0, 1)
		// needs a type at least one character long.
		bigtext.setText(card.type.substring(0, 1).toUpperCase(Locale.US) + card.type.substring(1));

		// Set the Profile's Picture, Name, and Resume
		ImageView picture = (ImageView) findViewById(R.id.profile_picture);
		TextView name = (TextView) findViewById(R.id.profile_name);
		TextView title = (TextView) findViewById(R.id.profile_title);

		// Uses the ImageLoader configured in onCreate; the picture arrives asynchronously.
		ImageLoader.getInstance().displayImage(card.picture_url, picture, Utility.getImageLoaderOptions());
		name.setText(card.name);
		
		// The title row is hidden unless BetterBoolean accepts the title.
		if (!new BetterBoolean(card.title).toBoolean())
			title.setVisibility(View.GONE);
		else
			title.setText(card.title);
		
		// Display About information if applicable
		TextView about_text = (TextView) findViewById(R.id.about_text);
		LinearLayout about_layout = (LinearLayout) findViewById(R.id.profile_bucket_about);
		View about_space = findViewById(R.id.space_about);
		// About is never shown for attendees, whatever their about text.
		if (card.type.equals("attendee") || card.about == null || !new BetterBoolean(card.about.value).toBoolean()){
			about_text.setVisibility(View.GONE);
			about_layout.setVisibility(View.GONE);
			about_space.setVisibility(View.GONE);
		}
		else {
			TextView bio = (TextView) findViewById(R.id.profile_bio);
			bio.setText(card.about.value);
		}

		// Display Twitter, Linkedin, website, Facebook info if applicable
		RelativeLayout twit = (RelativeLayout) findViewById(R.id.profile_twitter);
		RelativeLayout li = (RelativeLayout) findViewById(R.id.profile_linkedin);
		RelativeLayout web = (RelativeLayout) findViewById(R.id.profile_website);
		RelativeLayout fb = (RelativeLayout) findViewById(R.id.profile_facebook);

		// Each present link turns on the shared links header, layout and spacer. Nothing here
		// hides them again, so with no links they keep the state the layout declares.
		if (card.twitter == null || !(new BetterBoolean(card.twitter.social_username).toBoolean()))
			twit.setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			twit.setVisibility(View.VISIBLE);
			TextView twitter = (TextView) findViewById(R.id.profile_twitter_text);
			twitter.setText("@" + card.twitter.social_username);
		}
		// The LinkedIn row needs only social_url and shows the first name with a fixed label, not
		// the address.
		if (card.linkedin == null || !(new BetterBoolean(card.linkedin.social_url).toBoolean())) 
			li.setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			li.setVisibility(View.VISIBLE);
			TextView linkedin = (TextView) findViewById(R.id.profile_linkedin_text);
			linkedin.setText(card.first_name + " on Linkedin");
		}
		if (card.website == null || !(new BetterBoolean(card.website.value).toBoolean()))
			web.setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			web.setVisibility(View.VISIBLE);
			TextView website = (TextView) findViewById(R.id.profile_website_text);
			website.setText(card.website.value);
		}
		if (card.facebook == null || !(new BetterBoolean(card.facebook.social_url).toBoolean()))
			fb.setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			fb.setVisibility(View.VISIBLE);
			TextView facebook = (TextView) findViewById(R.id.profile_facebook_text);
			facebook.setText(card.first_name + " on Facebook");
		}
		// The executive summary and slide deck also count as links; their rows show fixed content
		// and open through the click handlers further down.
		if (card.executive_summary == null || !(new BetterBoolean(card.executive_summary.value).toBoolean()))
			findViewById(R.id.company_executive_summary).setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			findViewById(R.id.company_executive_summary).setVisibility(View.VISIBLE);
		}
		if (card.slide_deck == null || !(new BetterBoolean(card.slide_deck.value).toBoolean()))
			findViewById(R.id.company_slide_deck).setVisibility(View.GONE);
		else{
			findViewById(R.id.links_text).setVisibility(View.VISIBLE);
			findViewById(R.id.links_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.space_links).setVisibility(View.VISIBLE);
			findViewById(R.id.company_slide_deck).setVisibility(View.VISIBLE);
		}
		
		// Representatives are looked up by the card's id whether or not the card is a company.
		rep_ids = DatabaseHelper.getHelper(this).getRepresentativesForCompany(card.id);
		ListView lvw_reps = (ListView) findViewById(R.id.lvw_representatives);
		// With no ids the header, list and spacer are hidden, but an adapter is still set on the
		// empty list below.
		if (rep_ids.size() == 0){
			TextView reps_text = (TextView) findViewById(R.id.representatives_text);
			View reps_spacing = findViewById(R.id.representatives_spacing);
			reps_text.setVisibility(View.GONE);
			lvw_reps.setVisibility(View.GONE);
			reps_spacing.setVisibility(View.GONE);
		}
		ArrayList<NewCard> representatives = new ArrayList<NewCard>();
		// Ids with no stored card are skipped, so the list can be shorter than rep_ids. The local
		// card shadows the field only inside the loop body.
		for (int i = 0; i < rep_ids.size(); i++){
			NewCard card = DatabaseHelper.getHelper(this).getCard(rep_ids.get(i));
			if (card != null)
				representatives.add(card);
		}
	
		// The last argument is true here and false in initPanel; RepresentativesListViewAdapter
		// decides what it changes.
		RepresentativesListViewAdapter adapter = new RepresentativesListViewAdapter(this, R.layout.lvw_representatives, R.id.lvw_representatives_name, representatives, true);
		lvw_reps.setAdapter(adapter);
		// The height is set after setAdapter so Utility.getListViewHeight measures the rows just
		// supplied; the list inside the scroll view keeps this fixed height.
		lvw_reps.getLayoutParams().height = Utility.getListViewHeight(lvw_reps);
	}
	
	/**
	 * Greyed buttons still receive clicks; each handler re-checks the card's fields and answers
	 * with a toast.
	 */
	public void initActionSheet(){
		// Initialize action sheet elements
		follow = (RelativeLayout) findViewById(R.id.profile_action_follow);
		connect = (RelativeLayout) findViewById(R.id.profile_action_connect);
		email = (RelativeLayout) findViewById(R.id.profile_action_email);
		save = (RelativeLayout) findViewById(R.id.profile_action_save);
		follow_image = (ImageView) findViewById(R.id.action_follow_image);
		connect_image = (ImageView) findViewById(R.id.action_connect_image);
		email_image = (ImageView) findViewById(R.id.action_email_image);
		save_image = (ImageView) findViewById(R.id.action_save_image);
		follow_text = (TextView) findViewById(R.id.action_follow_text);
		connect_text = (TextView) findViewById(R.id.action_connect_text);
		email_text = (TextView) findViewById(R.id.action_email_text);
		save_text = (TextView) findViewById(R.id.action_save_text);
		
		// Did they want to follow this person?
		if (card.twitter == null || (card.twitter != null && !(new BetterBoolean(card.twitter.social_username).toBoolean()))){
			// Greyed here means no Twitter username: the background is swapped, the image alpha
			// drops to 50 of 255 and the text colors get the same alpha.
			follow.setBackgroundResource(R.drawable.action_sheet_greyed_out);
			follow_image.setAlpha(50);
			follow_text.setTextColor(follow_text.getTextColors().withAlpha(50));
		}
		else{
			if (followed){
				follow.setBackgroundResource(R.drawable.buckets_top_left_selected);
				follow_image.setImageResource(R.drawable.action_twitter_active);
				follow_text.setTextColor(getResources().getColor(android.R.color.white));
			}
		}
		
		// Did they want to connect to this person?
		if (card.isCompany != 0){
			// A company needs a LinkedIn user id, which is used to follow it;
			// action_connect_clicked applies the same rule.
			if (card.linkedin == null || (card.linkedin != null && !(new BetterBoolean(card.linkedin.social_userid).toBoolean()))){
				connect.setBackgroundResource(R.drawable.action_sheet_greyed_out);
				connect_image.setAlpha(50);
				connect_text.setTextColor(connect_text.getTextColors().withAlpha(50));
			}
		}
		else {
			// A person needs both a profile url and a username, which are used for an invitation.
			if (card.linkedin == null || (card.linkedin != null && (!(new BetterBoolean(card.linkedin.social_url).toBoolean()) || !(new BetterBoolean(card.linkedin.social_username).toBoolean())))){
				connect.setBackgroundResource(R.drawable.action_sheet_greyed_out);
				connect_image.setAlpha(50);
				connect_text.setTextColor(connect_text.getTextColors().withAlpha(50));
			}
		}
		// This check sits outside the availability tests, so a connected card is highlighted even
		// when it would otherwise be greyed.
		if (connected){
			connect.setBackgroundResource(R.drawable.buckets_top_right_selected);
			connect_image.setImageResource(R.drawable.action_linkedin_active);
			connect_text.setTextColor(getResources().getColor(android.R.color.white));
		}
		
		// Did they want to email this person?
		if (card.email == null || (card.email != null && !(new BetterBoolean(card.email.value).toBoolean()))){
			email.setBackgroundResource(R.drawable.action_sheet_greyed_out);
			email_image.setAlpha(50);
			email_text.setTextColor(email_text.getTextColors().withAlpha(50));
		}
		else{
			if (emailed){
				email.setBackgroundResource(R.drawable.buckets_bottom_left_selected);
				email_image.setImageResource(R.drawable.action_email_active);
				email_text.setTextColor(getResources().getColor(android.R.color.white));
			}
		}
		
		// Did they want to save this person?
		if (saved){
			// Save depends on no card field; it is only highlighted when already saved.
			save.setBackgroundResource(R.drawable.buckets_bottom_right_selected);
			save_image.setImageResource(R.drawable.action_save_active);
			save_text.setTextColor(getResources().getColor(android.R.color.white));
		}	
	}
	
	/**
	 * Panel counterpart of initProfile. It reads panel only, hides the picture, connect and links
	 * sections, shows the summary as about text and lists the members in the representatives list.
	 */
	public void initPanel(){
		// Set the type of profile in the big text TextView
		TextView bigtext = (TextView) findViewById(R.id.bigtext_profile);
		bigtext.setText("Panel");

		// Set the Profile's Picture, Name, and Resume
		ImageView picture = (ImageView) findViewById(R.id.profile_picture);
		TextView name = (TextView) findViewById(R.id.profile_name);
		TextView title = (TextView) findViewById(R.id.profile_title);

		picture.setVisibility(View.GONE);
		name.setText(panel.title);
		
		if (!new BetterBoolean(panel.subtitle).toBoolean())
			title.setVisibility(View.GONE);
		else
			title.setText(panel.subtitle);
		
		// Remove "Connect" section of fragment 
		TextView connect_text = (TextView) findViewById(R.id.connect_text);
		LinearLayout connect_bucket = (LinearLayout) findViewById(R.id.profile_bucket_connect);
		View connect_space = findViewById(R.id.space_connect);
		connect_text.setVisibility(View.GONE);
		connect_bucket.setVisibility(View.GONE);
		connect_space.setVisibility(View.GONE);
		
		// Remove "Links" section of fragment
		TextView links_text = (TextView) findViewById(R.id.links_text);
		LinearLayout links_bucket = (LinearLayout) findViewById(R.id.links_layout);
		View links_space = findViewById(R.id.space_links);
		links_text.setVisibility(View.GONE);
		links_bucket.setVisibility(View.GONE);
		links_space.setVisibility(View.GONE);
		
		// Display About information if applicable
		TextView about_text = (TextView) findViewById(R.id.about_text);
		LinearLayout about_layout = (LinearLayout) findViewById(R.id.profile_bucket_about);
		View about_space = findViewById(R.id.space_about);
		if (!new BetterBoolean(panel.summary).toBoolean()){
			about_text.setVisibility(View.GONE);
			about_layout.setVisibility(View.GONE);
			about_space.setVisibility(View.GONE);
		}
		else {
			TextView bio = (TextView) findViewById(R.id.profile_bio);
			bio.setText(panel.summary);
		}
		
		TextView reps_text = (TextView) findViewById(R.id.representatives_text);
		// Upper-cases the panel's own group title, or falls back to "PANELISTS".
		if (new BetterBoolean(panel.member_group_title).toBoolean())
			reps_text.setText(panel.member_group_title.toUpperCase(Locale.US));
		else
			reps_text.setText("PANELISTS");
		
		// Create a list of representatives from the database
		rep_ids = DatabaseHelper.getHelper(this).getCardIdsForPanel(panel.id);
		// rep_ids now holds the panel's member card ids; empty lists and missing cards are handled
		// as in initProfile.
		ListView lvw_reps = (ListView) findViewById(R.id.lvw_representatives);
		if (rep_ids.size() == 0){
			View reps_spacing = findViewById(R.id.representatives_spacing);
			reps_text.setVisibility(View.GONE);
			lvw_reps.setVisibility(View.GONE);
			reps_spacing.setVisibility(View.GONE);
		}
		ArrayList<NewCard> representatives = new ArrayList<NewCard>();
		for (int i = 0; i < rep_ids.size(); i++){
			NewCard card = DatabaseHelper.getHelper(this).getCard(rep_ids.get(i));
			if (card != null)
				representatives.add(card);
		}
	
		RepresentativesListViewAdapter adapter = new RepresentativesListViewAdapter(this, R.layout.lvw_representatives, R.id.lvw_representatives_name, representatives, false);
		lvw_reps.setAdapter(adapter);
		lvw_reps.getLayoutParams().height = Utility.getListViewHeight(lvw_reps);
	}
	
	/**
	 * Scrolls to the top and installs the swipe-right gesture that acts like Back.
	 */
	public void initScrollView(){
		ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview_profile);
		scrollview.smoothScrollTo(0, 0);
		scrollview.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        try{
		        	// Only down and up are handled; moves and other actions fall through to return
		        	// false, so the scroll view keeps scrolling.
		        	switch (event.getAction()) {
			            case MotionEvent.ACTION_DOWN: {
			                // Returning true marks the down event consumed, so the rest of the
			                // gesture, ACTION_UP included, keeps reaching this listener.
			                downX = event.getX();
			                downY = event.getY();
			                return true;
			            }
		
			            case MotionEvent.ACTION_UP: {
			                upX = event.getX();
			                upY = event.getY();
		
			                // deltaX is negative when the finger moved right. Example: down at
			                // x=40 and up at x=420 give deltaX = -380. If 380 exceeds
			                // getPixels(125) and the vertical drift stays under getPixels(85), the
			                // screen closes through onBackPressed.
			                float deltaX = downX - upX;
			                float deltaY = downY - upY;
		
			                // swipe horizontal?
			                if (Math.abs(deltaX) > Utility.getPixels(NewProfileActivity.this,MIN_DISTANCE)) {
			                	// Only a rightward swipe with little vertical travel goes back;
			                	// larger vertical drift is checked against the bigger MIN_DISTANCE
			                	// threshold.
			                	if (deltaX < 0 && Math.abs(deltaY) < Utility.getPixels(NewProfileActivity.this, 85)){
			                		onBackPressed();	                		
				                    return true;
			                	}
			                    else if (Math.abs(deltaY) > Utility.getPixels(NewProfileActivity.this, MIN_DISTANCE)) {
			                        // Steep diagonals and leftward swipes are left unconsumed;
			                        // this branch and the one below differ only in logging.
			                        return false; // We don't consume the event
			                    }
			                    // Not a back swipe
		                    else {
		                		Log.i("swipe", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + Utility.getPixels(NewProfileActivity.this,MIN_DISTANCE));
		                        return false;
		                    }
			                }
			                //Didn't go far enough to be a back swipe
		                else {
	                		Log.i("swipe", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + Utility.getPixels(NewProfileActivity.this,MIN_DISTANCE));
		                    return false;
		                }
			            }
			        }
		        }
		        catch (Exception e){
		        	// Any exception is printed and the event is reported as unconsumed.
		        	e.printStackTrace();
		        }
		        return false;
		    }
		});
	}
	
	/**
	 * Takes the same path as the hardware Back key, including the result that onBackPressed sets.
	 */
	public void btn_back_clicked(View v){
		onBackPressed();
	}
	
	/**
	 * Toggles following the card's Twitter user. It needs the views from initActionSheet and the
	 * twitter client read in onStart.
	 */
	public void action_follow_clicked(View v){
		
		// A user cannot follow their own card.
		if (APIHandler.getActiveCardId() == card.id){
			Toast.makeText(this, getString(R.string.follow_yourself), Toast.LENGTH_SHORT).show();
			return;
		}

		// The compound test is true exactly when the card has a Twitter object whose username
		// BetterBoolean accepts.
		if (card.twitter != null && (card.twitter == null || (card.twitter != null && new BetterBoolean(card.twitter.social_username).toBoolean()))){
			// Ask the user to log in to Twitter if there are no stored credentials
			if ((APIHandler.getFromSharedPrefs("twitter_cred_token").equals("") || APIHandler.getFromSharedPrefs("twitter_cred_token_secret").equals(""))){
				// Reached when the stored Twitter token or secret read from shared preferences is
				// empty, which counts as not logged in.
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_twitter_login);
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.setTitle(getString(R.string.twitter_login_dialog_title));
				Button btn_yes = (Button) dialog.findViewById(R.id.dialog_yes);
				btn_yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts the Twitter login; onActivityResult stores the reply under
						// TWITTER_OAUTH. The follow is not repeated there, so the user taps Follow
						// again.
						Intent twitter = new Intent(NewProfileActivity.this, TwitterOAuth.class);
						startActivityForResult(twitter, TWITTER_OAUTH);
						dialog.dismiss();
					}
				});
				Button btn_no = (Button) dialog.findViewById(R.id.dialog_no);
				btn_no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else{
				// The button is restyled and the flag flipped before APIHandler is called, so the
				// screen shows the new state at once.
				if (followed) {
					HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "twitter-unfollow");
					follow.setBackgroundResource(R.drawable.buckets_top_left);
					follow_image.setImageResource(R.drawable.action_twitter);
					follow_text.setTextColor(getResources().getColor(android.R.color.black));
					followed = false;
					
					APIHandler.unfollowOnTwitter(this, twitter, card.twitter.social_username, card.id);
					
					flurryParams = new HashMap<String, String>();
	    			flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
	    			flurryParams.put("to_card_id", String.valueOf(card.id));
	    			flurryParams.put("action_name", "twitter-unfollow");
	    			
	    			FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
				} 
				else {
	   				HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "twitter-follow");
	   				follow.setBackgroundResource(R.drawable.buckets_top_left_selected);
					follow_image.setImageResource(R.drawable.action_twitter_active);
					follow_text.setTextColor(getResources().getColor(android.R.color.white));
					followed = true;
					
	   				APIHandler.followOnTwitter(NewProfileActivity.this, twitter, card.twitter.social_username, card.id);
	
	   				// Only following marks the card remembered; unfollowing leaves that mark in
	   				// place.
	   				remember();
	   				
	   				flurryParams = new HashMap<String, String>();
	    			flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
	    			flurryParams.put("to_card_id", String.valueOf(card.id));
	    			flurryParams.put("action_name", "twitter-follow");
	    			
	    			FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
				}
			}
		}
		else {
			Toast.makeText(this, String.format(getString(R.string.follow_no_twitter),card.name) , Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Connects with the card on LinkedIn; for companies the action is a follow that can be undone.
	 */
	public void action_connect_clicked(View v){
		
		if (APIHandler.getActiveCardId() == card.id){
			Toast.makeText(this, getString(R.string.connect_yourself), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check to make sure they have a Linkedin profile to connect to
		if (card.isCompany != 0 && (card.linkedin == null || (card.linkedin != null && !(new BetterBoolean(card.linkedin.social_userid).toBoolean())))){
			// Uses the same availability rules as initActionSheet: companies need a user id,
			// people need both url and username.
			Toast.makeText(this, String.format(getString(R.string.connect_no_linkedin),card.name), Toast.LENGTH_SHORT).show();
		}
		else if (card.isCompany == 0 && (card.linkedin == null || (card.linkedin != null && (!(new BetterBoolean(card.linkedin.social_url).toBoolean()) || !(new BetterBoolean(card.linkedin.social_username).toBoolean()))))){
			Toast.makeText(this, String.format(getString(R.string.connect_no_linkedin),card.name), Toast.LENGTH_SHORT).show();
		}
		else {
			// The user's own LinkedIn field decides whether they are logged in; a missing record
			// or an empty social_url counts as not logged in.
			CardField linkedin = DatabaseHelper.getHelper(this).getCardField("linkedin", APIHandler.getActiveCardId());
			// Check if the user has Linkedin credentials
			if (linkedin == null || (linkedin != null && !(new BetterBoolean(linkedin.social_url).toBoolean()))){
				final Dialog dialog = new Dialog(this);
			    // Reuses the Twitter login layout, replacing its title and text with LinkedIn
			    // wording.
			    dialog.setContentView(R.layout.dialog_twitter_login);
			    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			    dialog.setTitle(getString(R.string.linkedin_login_dialog_title));
			    TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
			    text.setText(getString(R.string.linkedin_login_dialog_text));
			    Button btn_yes = (Button) dialog.findViewById(R.id.dialog_yes);
			    btn_yes.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Intent linkedin = new Intent(NewProfileActivity.this, OAuth.class);
		        		// OAuth gets login=false; its reply is handled under LINKEDIN_OAUTH in
		        		// onActivityResult.
		        		linkedin.putExtra("login", false);
		        		startActivityForResult(linkedin, LINKEDIN_OAUTH);
			            dialog.dismiss();
			        }
			    });
			    Button btn_no = (Button) dialog.findViewById(R.id.dialog_no);
			    btn_no.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			            dialog.dismiss();
			        }
			    });
			    dialog.show();
			}
			else {
				if (connected){
					// Only a company follow can be undone; an existing person connection stays and
					// the user gets a toast.
					if (new BetterBoolean(card.isCompany).toBoolean()){
						connect.setBackgroundResource(R.drawable.buckets_top_right);
						connect_image.setImageResource(R.drawable.action_linkedin);
						connect_text.setTextColor(getResources().getColor(android.R.color.black));
						connected = false;
						
						APIHandler.unfollowCompanyOnLinkedIn(this, Long.valueOf(card.linkedin.social_userid), card.name, card.id);
					}
					else {
						Toast.makeText(this, String.format(getString(R.string.connected_already),card.name), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "linkedin-connect");
					connect.setBackgroundResource(R.drawable.buckets_top_right_selected);
					connect_image.setImageResource(R.drawable.action_linkedin_active);
					connect_text.setTextColor(getResources().getColor(android.R.color.white));
					connected = true;
					
					// An event id of 0 or -1 means the card has no event of its own, so the active
					// event is used.
					long attendee_event_id = DatabaseHelper.getHelper(this).getEventId(card.id);
					long event_id = 0;
					// Any id above zero is the card's own event.
					if (attendee_event_id > 0){
						event_id = attendee_event_id;
					}
					else {
						event_id = APIHandler.getActiveEvent();
					}
					// Set default message
					Event event = DatabaseHelper.getHelper(this).getEvent(event_id);
					// The event title goes into the invitation text; without a stored event it
					// reads "the event".
					String event_title;
					if (event != null)
						event_title = event.title;
					else
						event_title = "the event";
					
					// Companies are followed by numeric id, and Long.valueOf throws if
					// social_userid is not a number; people are invited by their LinkedIn
					// username.
					if (new BetterBoolean(card.isCompany).toBoolean()){
						APIHandler.followCompanyOnLinkedIn(this, Long.valueOf(card.linkedin.social_userid), card.name, card.id);
					}
					else {
						APIHandler.sendInvitationToConnect(NewProfileActivity.this, card.first_name, card.last_name, card.linkedin.social_username, event_title, card.id);
					}
					
					remember();
								
					flurryParams = new HashMap<String, String>();
	    			flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
	    			flurryParams.put("to_card_id", String.valueOf(card.id));
	    			flurryParams.put("action_name", "linkedin-connect");
	    			
	    			FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
				}
				
			}
		}
	}
	
	/**
	 * Opens a prefilled e-mail draft to the card and marks it emailed; there is no own-card check
	 * here, unlike follow and connect.
	 */
	public void action_email_clicked(View v){
		if (card.email == null || (card.email != null && !(new BetterBoolean(card.email.value).toBoolean()))){
			Toast.makeText(this, String.format(getString(R.string.email_no_email),card.name), Toast.LENGTH_SHORT).show();
		}
		else{
				
			HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "email-email");
					
			long attendee_event_id = DatabaseHelper.getHelper(this).getEventId(card.id);
			long event_id = 0;
			// 0 and -1 both mean the card has no event of its own.
			if (attendee_event_id == -1 || attendee_event_id == 0)
				event_id = APIHandler.getActiveEvent();
			else
				event_id = attendee_event_id;
			
			// Set default message
			Event event = DatabaseHelper.getHelper(this).getEvent(event_id);
			// The subject uses the event title, or the app's name when no event is stored.
			String title;
			if (event != null)
				title = event.title;
			else
				title = getString(R.string.app_name);

			Intent email_draft = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle e-mail.
			email_draft.setType("message/rfc822");
			email_draft.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{card.email.value});
			email_draft.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_default_subject), title));
							
			NewCard me = DatabaseHelper.getHelper(this).getCard(APIHandler.getActiveCardId());
					
			// Argument order must match the placeholders in email_default_text: the recipient's
			// first name, then the sender's first name, the sender's title, the event title and
			// the sender's full name. me is the active user's own card.
			String body = String.format(getString(R.string.email_default_text), card.first_name, me.first_name, me.title, title, me.name);
			// Newlines become <br> before Html.fromHtml, which would otherwise treat them as plain
			// whitespace; the resulting styled text ends with a link.
			email_draft.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.replace("\n", "<br>") + "<br><br>Sent via <a href=\"http://appsite.example\">Feathr</a>"));
				
			startActivity(Intent.createChooser(email_draft, "Start email draft using:"));
					
			// The emailed mark is stored as soon as the chooser opens; nothing waits for the draft
			// to be sent, and a second tap opens another draft.
			DatabaseHelper.getHelper(this).updateEmailed(card.id, true);
					
			email.setBackgroundResource(R.drawable.buckets_bottom_left_selected);
			email_image.setImageResource(R.drawable.action_email_active);
			email_text.setTextColor(getResources().getColor(android.R.color.white));
			emailed = true;
			
			remember();

			flurryParams = new HashMap<String, String>();
			flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
			flurryParams.put("to_card_id", String.valueOf(card.id));
			flurryParams.put("action_name", "email");
	    			
			FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
		}
	}
	
	/**
	 * NewApi is suppressed for executeOnExecutor, which runs only on Honeycomb and later.
	 */
	@SuppressLint("NewApi")
	public void action_save_clicked(View v){
		// Saving is one-way; a second tap only shows a toast.
		if (saved){
			Toast.makeText(this, String.format(getString(R.string.saved_already), card.name), Toast.LENGTH_SHORT).show();
		}
		else{
			HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "feathr-save_to_phone");
			
			// The downloaded mark is stored before the contact is written and stays even if the
			// background insert fails.
			DatabaseHelper.getHelper(this).updateDownloaded(card.id, true);
			
			save.setBackgroundResource(R.drawable.buckets_bottom_right_selected);
			save_image.setImageResource(R.drawable.action_save_active);
			save_text.setTextColor(getResources().getColor(android.R.color.white));
			saved = true;
			
			// On Honeycomb and later, plain execute() runs tasks one at a time on a shared thread;
			// the thread pool lets this save run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new save_to_phone().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else{
				new save_to_phone().execute();
			}
	
			remember();
	
			flurryParams = new HashMap<String, String>();
			flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
			flurryParams.put("to_card_id", String.valueOf(card.id));
			flurryParams.put("action_name", "save_to_phone");
	    			
			FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
		}			
	}

	/**
	 * InlinedApi is suppressed for FLAG_ACTIVITY_CLEAR_TASK.
	 */
	@SuppressLint("InlinedApi")
	public void twitter_clicked(View v){
		
		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "twitter-view");
        
		try{
		    // Tries the Twitter app's own URI scheme first. If no app handles it, startActivity
		    // throws and the catch opens the mobile web profile instead.
		    String twitNativeLink = "twitter://user?screen_name=" + card.twitter.social_username;
			Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(twitNativeLink));
			twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(twitter);
		}
		catch(Exception e){
			String link = "http://mobile.twitter.com/" + card.twitter.social_username;
			Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(twitter);
		}
	}
	
	public void linkedin_clicked(View v){

		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "linkedin-view");
        
        // initProfile shows this row only when social_url is present, and this handler relies on
        // that.
        String url = card.linkedin.social_url;

		// Follows the same scheme rule as website mode in onCreate.
		if (!url.startsWith("http"))
			url = "http://" + url;
		
		Intent linkedin = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(linkedin);
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
		flurryParams.put("to_card_id", String.valueOf(card.id));
		flurryParams.put("action_name", "linkedin-view");
    			
		FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
	}
	
	public void website_clicked(View v){

		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "website-view");
        
        String url = card.website.value;

		if (!url.startsWith("http"))
			url = "http://" + url;
		
		Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(website);
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
		flurryParams.put("to_card_id", String.valueOf(card.id));
		flurryParams.put("action_name", "website-view");
    			
		FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
	}
		
	@SuppressLint("InlinedApi")
	public void facebook_clicked(View v){

		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "facebook-view");
        		
		if (new BetterBoolean(card.facebook.social_userid).toBoolean()){
			try{
		    	String fbNativeLink = "fb://profile/" + card.facebook.social_userid;
				Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(fbNativeLink));
				facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(facebook);
			}
			catch(Exception e){
				String link = card.facebook.social_url;
		        
		        if (!link.startsWith("http"))
		        	link = "http://" + link;
		        
				Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(facebook);
			}
		}
		else{
			String link = card.facebook.social_url;
	        
	        if (!link.startsWith("http"))
	        	link = "http://" + link;
	        
			Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(facebook);
		}
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
		flurryParams.put("to_card_id", String.valueOf(card.id));
		flurryParams.put("action_name", "facebook-view");
    			
		FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
	}
	
	public void executive_summary_clicked(View v){
		
		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "executive_summary-view");
		
		// Opens the document through the Google Docs viewer. The stored value is encoded so its
		// own query string stays inside the url parameter.
		String url = "http://docs.google.com/viewer?url=" + Uri.encode(card.executive_summary.value);
		Intent exec = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(exec);
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
		flurryParams.put("to_card_id", String.valueOf(card.id));
		flurryParams.put("action_name", "executive_summary-view");
    			
		FlurryAgent.logEvent("ProfileActionSheet", flurryParams);
	}
	
	public void slide_deck_clicked(View v){
		
		HolmesAPI.trackInteraction(Utility.getMyCard(this), card, "slide_deck-view");
		
		// Uri.encode also escapes ':' and '/', so the whole stored address travels as one query
		// value.
		String url = "http://docs.google.com/viewer?url=" + Uri.encode(card.slide_deck.value);
		Intent slide_deck = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(slide_deck);
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("from_card_id", String.valueOf(APIHandler.getActiveCardId()));
		flurryParams.put("to_card_id", String.valueOf(card.id));
		flurryParams.put("action_name", "slide_deck-view");
    			
		FlurryAgent.logEvent("ProfileActionSheet", flurryParams);		
	}
	
	/**
	 * Marks the card remembered unless the screen came from the remembered list, whose caller gets
	 * the state from onBackPressed instead. Directory opens store event 0 and others store the
	 * active event. The navigation counter is then refreshed through FeathrFragmentActivity's
	 * static activity field, which must be set.
	 */
	public void remember(){
		if (!remember_layout){
			if (from_directory)
				DatabaseHelper.getHelper(this).updateRemembered(card.id, true, 0);
	   		else
	   			DatabaseHelper.getHelper(this).updateRemembered(card.id, true, APIHandler.getActiveEvent());
			FeathrFragmentActivity.activity.init_nav_remembered_number();
		}
	}
	
	/**
	 * Acts only on RESULT_OK; a cancelled login changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK){
			// Did they register with Twitter?
			if (requestCode == TWITTER_OAUTH){
				// Builds the user's own twitter field from the returned screen name, the profile
				// url made from it, and the user id, then writes it to the local database and to
				// APIHandler.
				CardField field = new CardField(APIHandler.getActiveCardId(), "twitter", "", "http://www.twitter.com/" + data.getStringExtra("screenName"), data.getStringExtra("screenName"), data.getStringExtra("user_id"));
				DatabaseHelper.getHelper(this).updateField(field);
				APIHandler.addCardField(field);
				
				try{
					NewCard my_card = DatabaseHelper.getHelper(this).getCard(APIHandler.getActiveCardId());
					// Offers the Twitter picture for the user's own card; failures are printed and
					// do not stop the refresh of followed ids below.
					Utility.showTwitterPictureDialog(this, my_card, data.getStringExtra("pic_url"), data.getStringExtra("imgString"));
				}
				catch (Exception e){
					e.printStackTrace();
				}
				
				APIHandler.updateFollowedCardIds(this);
			}
			// Did they register with Linkedin?
			else if (requestCode == LINKEDIN_OAUTH){
				// Save the Linkedin email, URL, and ID to the database
				String email = data.getStringExtra("email");
				String url = data.getStringExtra("url");
				String user_id = data.getStringExtra("user_id");
				// Uses the same field layout as the Twitter case, with the LinkedIn e-mail in the
				// slot where Twitter keeps the screen name.
				CardField field = new CardField(APIHandler.getActiveCardId(), "linkedin", "", url, email, user_id);
				DatabaseHelper.getHelper(this).updateField(field);
				APIHandler.addCardField(field);
						
				try{
					NewCard my_card = DatabaseHelper.getHelper(this).getCard(APIHandler.getActiveCardId());
					Utility.showLinkedinPictureDialog(this, my_card, data.getStringExtra("pic_url"), data.getStringExtra("imgString"));
				}
				catch (Exception e){
					e.printStackTrace();
				}
				// Refreshes the connected-card ids after the new credentials are stored.
				APIHandler.updateConnectedCardIds(this);
			}
		}
	}

	@Override  
    public void onBackPressed() {  
    	
       // Opened from FeathrRemembered (request 1): hand back what its row shows.
       if (remember_layout) {
    	   DatabaseHelper db = DatabaseHelper.getHelper(this);
    	   // "downloaded" carries saved, and the has_* extras mirror the availability checks, with
    	   // LinkedIn judged by url only. "noted" is true when BetterBoolean accepts the stored
    	   // notes. The result must be set before super.onBackPressed finishes the activity.
    	   setResult(RESULT_OK, new Intent().putExtra("remember_layout", true).putExtra("card_id", card.id)
    			   .putExtra("has_twitter", card.twitter != null && new BetterBoolean(card.twitter.social_username).toBoolean())
    			   .putExtra("has_linkedin", card.linkedin != null && new BetterBoolean(card.linkedin.social_url).toBoolean())
    			   .putExtra("has_email", card.email != null && new BetterBoolean(card.email.value).toBoolean())
    			   .putExtra("followed", followed).putExtra("connected", connected).putExtra("emailed", emailed).putExtra("downloaded", saved)
    			   .putExtra("noted", new BetterBoolean(db.getNotes(card.id)).toBoolean().booleanValue()).putExtra("remembered", db.isRemembered(card.id)));
       }
       super.onBackPressed();
    	
       // Writes current_filter back into this activity's own intent; the result intent set above
       // is not affected.
       getIntent().putExtra("current_filter", getIntent().getStringExtra("current_filter"));
       
       finish();
       // Called right after finish so the screen closes with slide animations instead of the
       // default transition.
       overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
	
	/**
	 * Copies the card into the device contacts: shows a spinner, builds one batch of inserts in
	 * the background, applies it, then dismisses the spinner and may show a toast. InlinedApi is
	 * suppressed for the annotation's scope.
	 */
	@SuppressLint("InlinedApi")
	private class save_to_phone extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Created together with the task, which action_save_clicked does on the main thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(NewProfileActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(String.format(getString(R.string.save_progress_dialog), card.name));
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// build the operations
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Insert 0 creates the raw contact with a null account type and name. Every later
			// insert takes its raw contact id through withValueBackReference(..., 0), so this
			// insert must stay first in the list.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build());
			
			if (new BetterBoolean(card.name).toBoolean()) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, card.name)
					.build());
			}
			// Keeps only '+' and digits, so "+1 (555) 010-2000" becomes "+15550102000", stored as
			// a mobile number.
			if (card.phone != null && new BetterBoolean(card.phone.value).toBoolean()) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, card.phone.value.replaceAll("[^+\\d]+",""))
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
			}
			// The address is always stored with the home type.
			if (card.email != null && new BetterBoolean(card.email.value).toBoolean()){
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, card.email.value)
					.withValue(Email.TYPE, Email.TYPE_HOME)
					.build());
			}
			// The title becomes an organization row of the work type; no company name is added.
			if (new BetterBoolean(card.title).toBoolean()){
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.TITLE, card.title)
					.withValue(Organization.TYPE, Organization.TYPE_WORK)
					.build());
			}
			
			// Add profile picture to the user's Android phone
			try{
					
				// The picture is downloaded here on the background thread, following redirects.
				if (card.picture_url!=null)
				{
					try 
					{
						URL url = new URL(card.picture_url);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setInstanceFollowRedirects(true);
						connection.setDoInput(true);
						connection.connect();
						InputStream input = connection.getInputStream();
						// decodeStream returns null for data it cannot decode; compress then
						// fails, the outer catch takes it, and the contact is saved without a
						// photo.
						Bitmap picture_bitmap = BitmapFactory.decodeStream(input);
						input.close();
						connection.disconnect();
						
						// Convert bitmap to byte array
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value of 100 has no effect.
						picture_bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
						byte[] photo = b.toByteArray();
								
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID,0)
							.withValue(Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
							.build());
		
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
					
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
			// All rows go through one applyBatch call; a failure is only printed, and
			// onPostExecute still reports completion.
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Errors from dismissing or from the toast are printed, not thrown.
			try {
				dialog.dismiss();
				// The completion toast follows the "action_alerts" preference, which counts as on
				// when unset.
				if (getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE).getBoolean("action_alerts", true))
					Toast.makeText(NewProfileActivity.this, String.format(getString(R.string.save_complete), card.name), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
