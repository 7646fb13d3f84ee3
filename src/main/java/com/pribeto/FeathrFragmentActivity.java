/*
 * Hosts the app's main screen: one fragment container behind a left sliding menu whose rows swap
 * fragments, open profile activities or show dialogs, while the menu footer holds settings
 * switches, feedback and logout. onCreate builds the menu, caches its rows, picks a first fragment
 * from the launching intent and binds the switches to shared preferences. onStart then runs
 * load_app_data, which fetches the active event and, on a first open, subscribes to its push
 * channel and chains load_attendees; in both modes it finishes with init_side_menu.
 * currentFragment, set by showFragment, is the state later steps read: list refreshes, back
 * handling and the View-taking click handlers that cast it to a fragment type. Activity results
 * arrive in onActivityResult, which either updates a remembered row in place or hands off to
 * editCardResult for photo, Twitter and LinkedIn results.
 */
package com.pribeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.pribeto.adapters.EventsListViewAdapter;
import com.pribeto.adapters.NewsFeedListViewAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.api.EventAPI;
import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.AnimateSideNavEvent;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnCloseListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.parse.PushService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * NewApi is suppressed for the whole class because executeOnExecutor, added in Honeycomb, is
 * called here; every executeOnExecutor call checks Build.VERSION.SDK_INT first and falls back to
 * execute on older devices.
 */
@SuppressLint("NewApi")
public class FeathrFragmentActivity extends FragmentActivity {
	/**
	 * Set to the newest instance in onCreate; code in this class reads shared preferences and
	 * views through it, and being public static it is reachable from other classes without a
	 * reference of their own.
	 */
	public static FeathrFragmentActivity activity;
	/**
	 * Request codes for startActivityForResult; onActivityResult and editCardResult dispatch on
	 * these values, and code 1 is handled separately for the remembered list, so these must stay
	 * distinct from 1 and from each other.
	 */
	public static int UPLOAD_PIC = 2;
	public static int AFTER_CROP = 3;
	public static int TWITTER_OAUTH = 5;
	public static int LINKEDIN_OAUTH = 6;
	/**
	 * The fragment showFragment last placed in the container; load_app_data's refresh,
	 * onBackPressed and the View-taking handlers near the end all branch on or cast to its type.
	 */
	public Fragment currentFragment;

	// side menu
	public SlidingMenu menu;
	public RelativeLayout spotlight, newsfeed, my_events, remembered, directory, edit_card, lobby, people, agenda, event_info,
			exhibitors, advertiser, twitter_feed, sponsors;
	public ImageView spotlight_image, newsfeed_image, my_events_image, remembered_image, directory_image, edit_card_image,
			lobby_image, people_image, agenda_image, event_info_image, exhibitors_image, advertiser_image, twitter_feed_image,
			sponsors_image;
	public TextView spotlight_text, newsfeed_text, my_events_text, remembered_text, directory_text, edit_card_text, lobby_text,
			people_text, agenda_text, event_info_text, exhibitors_text, advertiser_text, twitter_feed_text, sponsors_text;
	public LinearLayout side_nav_event_contents;
	/**
	 * Vertical scroll of the menu's ScrollView, saved as the menu starts closing and restored when
	 * it has closed and when it opens again, so the menu reopens where the user left it.
	 */
	public int menu_y_pos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// activity must be assigned before the switch setup below, which reads shared preferences
		// through the static field rather than through this.
		activity = this;
		// APIHandler.init runs before anything reading its stored values, such as the auth token
		// check and getActiveEvent below.
		APIHandler.init(this);

		// side menu settings
		menu = new SlidingMenu(this);
		// Left menu, draggable from anywhere over the content; a behind scroll scale of 0 keeps
		// the menu still while the content slides off it.
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindScrollScale(0.0f);
		// The menu spans the screen width minus Utility.getPixels(this, 57), leaving a strip of
		// content showing; with a 1080 px wide screen and getPixels returning 171, the menu is 909
		// px wide.
		menu.setBehindWidth(Utility.getScreenWidth(this) - Utility.getPixels(this, 57));
		// Attaching and setting the menu layout come before the view lookups below, so that rows
		// inside the menu layout can be found through the activity's findViewById.
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu_nav_single_event);
		menu.setShadowDrawable(R.drawable.shadow_left);
		menu.setShadowWidth(Utility.getPixels(this, 10));

		// setup references
		spotlight = (RelativeLayout) findViewById(R.id.side_nav_spotlight);
		newsfeed = (RelativeLayout) findViewById(R.id.side_nav_newsfeed);
		my_events = (RelativeLayout) findViewById(R.id.side_nav_my_events);
		remembered = (RelativeLayout) findViewById(R.id.side_nav_remembered);
		directory = (RelativeLayout) findViewById(R.id.side_nav_directory);
		edit_card = (RelativeLayout) findViewById(R.id.side_nav_edit_card);
		lobby = (RelativeLayout) findViewById(R.id.side_nav_lobby);
		people = (RelativeLayout) findViewById(R.id.side_nav_people);
		agenda = (RelativeLayout) findViewById(R.id.side_nav_schedule);
		event_info = (RelativeLayout) findViewById(R.id.side_nav_event_info);
		exhibitors = (RelativeLayout) findViewById(R.id.side_nav_exhibitors);
		advertiser = (RelativeLayout) findViewById(R.id.side_nav_ad);
		twitter_feed = (RelativeLayout) findViewById(R.id.side_nav_twitter);
		sponsors = (RelativeLayout) findViewById(R.id.side_nav_sponsors);
		spotlight_image = (ImageView) findViewById(R.id.side_nav_spotlight_image);
		newsfeed_image = (ImageView) findViewById(R.id.side_nav_newsfeed_image);
		my_events_image = (ImageView) findViewById(R.id.side_nav_home_image);
		remembered_image = (ImageView) findViewById(R.id.side_nav_remembered_image);
		directory_image = (ImageView) findViewById(R.id.side_nav_directory_image);
		edit_card_image = (ImageView) findViewById(R.id.side_nav_edit_image);
		lobby_image = (ImageView) findViewById(R.id.side_nav_lobby_image);
		people_image = (ImageView) findViewById(R.id.side_nav_people_image);
		agenda_image = (ImageView) findViewById(R.id.side_nav_schedule_image);
		event_info_image = (ImageView) findViewById(R.id.side_nav_event_info_image);
		exhibitors_image = (ImageView) findViewById(R.id.side_nav_exhibitors_image);
		advertiser_image = (ImageView) findViewById(R.id.side_nav_ad_image);
		twitter_feed_image = (ImageView) findViewById(R.id.side_nav_twitter_image);
		sponsors_image = (ImageView) findViewById(R.id.side_nav_sponsors_image);
		spotlight_text = (TextView) findViewById(R.id.side_nav_spotlight_text);
		newsfeed_text = (TextView) findViewById(R.id.side_nav_newsfeed_text);
		my_events_text = (TextView) findViewById(R.id.side_nav_home_text);
		remembered_text = (TextView) findViewById(R.id.side_nav_remembered_text);
		directory_text = (TextView) findViewById(R.id.side_nav_directory_text);
		edit_card_text = (TextView) findViewById(R.id.side_nav_edit_text);
		lobby_text = (TextView) findViewById(R.id.side_nav_lobby_text);
		people_text = (TextView) findViewById(R.id.side_nav_people_text);
		agenda_text = (TextView) findViewById(R.id.side_nav_schedule_text);
		event_info_text = (TextView) findViewById(R.id.side_nav_event_info_text);
		exhibitors_text = (TextView) findViewById(R.id.side_nav_exhibitors_text);
		advertiser_text = (TextView) findViewById(R.id.side_nav_ad_text);
		twitter_feed_text = (TextView) findViewById(R.id.side_nav_twitter_text);
		sponsors_text = (TextView) findViewById(R.id.side_nav_sponsors_text);
		side_nav_event_contents = (LinearLayout) findViewById(R.id.side_nav_event_contents);

		// handle notifications
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt("NotifID") != 0) {
			// not logged in
			if (APIHandler.getAuthToken().equals("")) {
				// With no stored auth token, a notification tap sends the user to Login and
				// finishes this activity instead of showing the remembered list.
				Intent login = new Intent(this, Login.class);
				startActivity(login);
				finish();
			}
			// logged in
			else {
				// A notification tap opens the remembered list and moves the highlight from the
				// lobby row to the remembered row directly, without going through
				// deselect_all_tabs.
				currentFragment = new FeathrRemembered();
				showFragment(currentFragment, false);

				// update sidenav
				lobby.setBackgroundResource(R.drawable.side_nav_event_item_selector);
				lobby_image.setImageResource(R.drawable.side_navigation_lobby);
				lobby_text.setTextColor(Color.parseColor("#CCCCCC"));
				remembered.setBackgroundResource(R.drawable.side_nav_feathr_selected);
				remembered_image.setImageResource(R.drawable.side_navigation_followup_active);
				remembered_text.setTextColor(Color.parseColor("#FFFFFF"));

				// kill notif
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll clears every notification this app has posted, not only the one that
				// was tapped.
				nm.cancelAll();
			}
		}
		// direct to newsfeed
		else {
			// With no extras, or a NotifID of 0, the screen starts on the news feed for the active
			// event.
			currentFragment = new FeathrNewsFeed();
			((FeathrNewsFeed) currentFragment).setEventId(APIHandler.getActiveEvent());
			showFragment(currentFragment, false);
		}

		// slide menu on open
		menu.setOnOpenListener(new OnOpenListener() {
			// Each opening refreshes the footer: the logout label, the owner's name from the
			// active card when the database returns one, and the login type; then the scroll
			// position saved on close is restored.
			@Override
			public void onOpen() {
				TextView footer_logged_in = (TextView) findViewById(R.id.side_nav_footer_logged_in);
				TextView footer_name = (TextView) findViewById(R.id.side_nav_footer_name);
				Button btn_logout = (Button) findViewById(R.id.side_nav_logout_button);
				btn_logout.setText(getString(R.string.logout).toUpperCase(Locale.US));
				NewCard card = DatabaseHelper.getHelper(FeathrFragmentActivity.this).getCard(APIHandler.getActiveCardId());
				if (card != null) {
					String name = card.first_name + " " + card.last_name;
					footer_name.setText(name);
				}
				// An empty login_type leaves the label with whatever text it already had.
				if (!APIHandler.getFromSharedPrefs("login_type").equals(""))
					footer_logged_in.setText("LOGGED IN WITH " + APIHandler.getFromSharedPrefs("login_type").toUpperCase(Locale.US));
				ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview_menu));
				scrollview.smoothScrollTo(0, menu_y_pos);
			}
		});

		// remember scrollview location on close
		menu.setOnCloseListener(new OnCloseListener() {
			// onClose fires as closing begins, while the ScrollView still holds the user's
			// position; onClosed below scrolls back to it once the slide has finished.
			@Override
			public void onClose() {
				ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview_menu));
				menu_y_pos = scrollview.getScrollY();
			}
		});
		menu.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onClosed() {
				ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview_menu));
				scrollview.smoothScrollTo(0, menu_y_pos);
			}
		});

		// toggle reminders
		final CompoundButton switch_reminders = (CompoundButton) findViewById(R.id.switch_reminders);
		// The preference defaults to true, so the switch is unchecked only when reminders were
		// turned off earlier; setChecked runs before the listener is attached, so restoring the
		// state writes no preference and touches no alarm.
		if (!activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).getBoolean(
				"daily_reminders", true))
			switch_reminders.setChecked(false);
		switch_reminders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Either way the choice is committed at once; turning on schedules the next
				// reminder through Utility.turn_on_notifications, turning off calls
				// DisplayNotification.cancelNotification.
				if (switch_reminders.isChecked()) {
					getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
							.putBoolean("daily_reminders", true).commit();

					// set next alarm
					Utility.turn_on_notifications(FeathrFragmentActivity.this);
				} else {
					getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
							.putBoolean("daily_reminders", false).commit();

					// cancel alarm
					new DisplayNotification().cancelNotification(FeathrFragmentActivity.this);
				}
			}
		});

		// toggle action alerts
		final CompoundButton switch_alerts = (CompoundButton) findViewById(R.id.switch_alerts);
		// Same pattern as the reminders switch: default true, and the stored state is restored
		// before the listener is attached.
		if (!activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).getBoolean("action_alerts",
				true))
			switch_alerts.setChecked(false);
		switch_alerts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (switch_alerts.isChecked())
					getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
							.putBoolean("action_alerts", true).commit();
				else
					getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
							.putBoolean("action_alerts", false).commit();
			}
		});

		// The badge count is queried on a background thread so the database read does not hold up
		// onCreate.
		init_nav_remembered_number();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();

		// flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		// The Flurry session opened here pairs with onEndSession in onStop; the user id is the
		// active card id as text.
		FlurryAgent.setUserId(String.valueOf(APIHandler.getActiveCardId()));

		// load active event data
		if (APIHandler.getFromSharedPrefs("first_time_opened").equals("")) {
			// An empty first_time_opened runs load_app_data in first-open mode with a progress
			// dialog; otherwise it refreshes quietly. On Honeycomb and later, executeOnExecutor
			// with the thread pool runs the task alongside others instead of queuing it behind
			// them on AsyncTask's default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new load_app_data(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new load_app_data(false).execute((Void[]) null);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new load_app_data(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new load_app_data(true).execute((Void[]) null);
			}
		}
	}

	/**
	 * Each time the activity leaves the screen it decides whether the daily reminder stays
	 * scheduled: only when open remembered items exist and daily_reminders is not false; otherwise
	 * the reminder is cancelled.
	 */
	@Override
	public void onStop() {
		// for notification
		Cursor remembered = DatabaseHelper.getHelper(this).getRememberedLvwCursorWithoutCompleted();
		int num_remembered = remembered.getCount();
		remembered.close();
		if (num_remembered != 0
				&& getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).getBoolean("daily_reminders",
						true)) {
			Utility.turn_on_notifications(this);
		} else {
			new DisplayNotification().cancelNotification(getApplicationContext());
		}

		// super.onStop runs after the reminder decision and before Flurry's session is closed.
		super.onStop();

		// flurry
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Replaces whatever fragment is in fragmentContainer and records it in currentFragment before
	 * committing, so type checks on currentFragment see the new fragment at once even though
	 * commit only schedules the transaction for a later pass of the main thread. Callers can
	 * therefore still hand the fragment its event after this call, before its views are created.
	 */
	public void showFragment(Fragment fragment, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragmentContainer, fragment);
		currentFragment = fragment;
		ft.commit();
	}

	/**
	 * Fetches the active event after start. is_in_bg false is the first-open mode: a spinner,
	 * getEventById with false, a push subscription and a chained attendee load; true only calls
	 * getEventById with true. onPostExecute then refreshes whichever list is on screen and re-runs
	 * init_side_menu.
	 */
	private class load_app_data extends AsyncTask<Void, Void, Void> {
		/**
		 * Built with every task but shown only when is_in_bg is false; onPostExecute dismisses it
		 * only if it is showing.
		 */
		ProgressDialog dialog = new ProgressDialog(FeathrFragmentActivity.this);
		boolean is_in_bg;

		public load_app_data(boolean is_in_bg) {
			this.is_in_bg = is_in_bg;
		}

		@Override
		protected void onPreExecute() {
			Log.d("pre", "dialog");
			if (!is_in_bg) {
				try {
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage("Loading app data...\nPlease wait");
					// Cancelable, so back can dismiss the spinner while the fetch keeps running;
					// onPostExecute then finds it not showing and skips dismissal.
					dialog.setCancelable(true);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// load event data if opening for first time
			if (!is_in_bg) {
				EventAPI.getEventById(FeathrFragmentActivity.this, APIHandler.getActiveEvent(), false);
				// Subscribes to the push channel named "event" plus the event id, e.g. event42 for
				// event 42, with Login as the activity a tapped push opens.
				PushService.subscribe(FeathrFragmentActivity.this, "event" + APIHandler.getActiveEvent(), Login.class);
				// Marks the first open as done only after the fetch and subscription, so if the
				// process dies before this line the next start repeats the first-open path.
				APIHandler.saveToSharedPrefs("first_time_opened", "nope");
			} else {
				EventAPI.getEventById(FeathrFragmentActivity.this, APIHandler.getActiveEvent(), true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("post", "dialog");
			// update events list
			if (currentFragment instanceof FeathrMyEvents) {
				// Rebuilds the My Events list from the database, upcoming events first with past
				// ones appended, and swaps in the empty-state image and text when the combined
				// list is empty. Views are looked up through the activity, so if the fragment's
				// views do not exist yet the resulting exception is caught and printed.
				try {
					ListView lvw_events = (ListView) activity.findViewById(R.id.lvw_events);
					ImageView events_no_img = (ImageView) activity.findViewById(R.id.lvw_events_no_image);
					TextView events_no_text = (TextView) activity.findViewById(R.id.lvw_events_no_text);
					ArrayList<Event> my_events = DatabaseHelper.getHelper(FeathrFragmentActivity.this).getMyUpcomingEvents();
					my_events.addAll(DatabaseHelper.getHelper(FeathrFragmentActivity.this).getMyPastEvents());
					EventsListViewAdapter adapter = new EventsListViewAdapter(FeathrFragmentActivity.this, R.layout.lvw_events,
							R.id.event_title, my_events, false);
					lvw_events.setAdapter(adapter);
					// Points FeathrMyEvents.adapter at the adapter now on screen.
					FeathrMyEvents.adapter = adapter;
					if (my_events.size() == 0) {
						events_no_img.setVisibility(View.VISIBLE);
						events_no_text.setVisibility(View.VISIBLE);
						lvw_events.setVisibility(View.GONE);
					} else {
						events_no_img.setVisibility(View.GONE);
						events_no_text.setVisibility(View.GONE);
						lvw_events.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// update newsfeed
			else if (currentFragment instanceof FeathrNewsFeed || APIHandler.getActiveEvent() == 0) {
				// Runs when the news feed is shown, and also whenever the active event id is 0
				// whatever the fragment; the newsfeed list's adapter is given the event's news
				// items read again from the database.
				try {
					PullToRefreshListView lvw_newsfeed = (PullToRefreshListView) findViewById(R.id.lvw_newsfeed);
					// A ListView with header or footer views wraps its adapter in a
					// WrapperListAdapter, so the NewsFeedListViewAdapter is unwrapped before
					// updateNews; without headers the list's adapter is the news adapter itself.
					if (lvw_newsfeed.getRefreshableView().getAdapter() instanceof WrapperListAdapter) {
						WrapperListAdapter wrapper = (WrapperListAdapter) lvw_newsfeed.getRefreshableView().getAdapter();
						NewsFeedListViewAdapter adapter = (NewsFeedListViewAdapter) wrapper.getWrappedAdapter();
						adapter.updateNews(DatabaseHelper.getHelper(activity).getAllNewsItems(APIHandler.getActiveEvent()));
					} else {
						NewsFeedListViewAdapter adapter = (NewsFeedListViewAdapter) lvw_newsfeed.getRefreshableView().getAdapter();
						adapter.updateNews(DatabaseHelper.getHelper(activity).getAllNewsItems(APIHandler.getActiveEvent()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// The attendee load is chained here, after the first-open fetch has finished, rather
			// than started alongside it.
			if (!is_in_bg) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new load_attendees().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					new load_attendees().execute((Void[]) null);
				}
			}
			// Runs in both modes once the fetch completes, so the section rows follow the active
			// event as it stands after the fetch.
			init_side_menu();
		}
	}

	/**
	 * Hides every section, then shows those the active event has, so sections an event lacks are
	 * hidden with their separators. A null active event changes nothing.
	 */
	public void init_side_menu() {
		Event event = Utility.getActiveEvent(this);
		if (event != null) {
			// Example: sections holding only event.info and event.twitter leave the info and
			// twitter rows with their separators visible and the other four rows and separators
			// gone; the lobby and people rows are not touched here.
			for (int id : new int[] { R.id.side_nav_schedule, R.id.sep_schedule, R.id.side_nav_event_info, R.id.sep_info,
					R.id.side_nav_exhibitors, R.id.sep_exhibitors, R.id.side_nav_sponsors, R.id.sep_sponsors,
					R.id.side_nav_twitter, R.id.sep_twitter, R.id.side_nav_ad, R.id.sep_advertiser })
				findViewById(id).setVisibility(View.GONE);
			if (event.sections.contains("event.schedule")) {
				agenda.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_schedule).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.schedule")) {
				agenda.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_schedule).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.info")) {
				event_info.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_info).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.exhibitors")) {
				exhibitors.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_exhibitors).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.sponsors")) {
				sponsors.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_sponsors).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.twitter")) {
				twitter_feed.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_twitter).setVisibility(View.VISIBLE);
			}
			if (event.sections.contains("event.advertiser")) {
				advertiser.setVisibility(View.VISIBLE);
				findViewById(R.id.sep_advertiser).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the badge on the remembered row to the count from
	 * getRememberedLvwCursorWithoutCompleted, hiding it at 0, so 3 open items shows 3. Plain
	 * execute is used, so on Honeycomb and later this queues on the serial executor behind other
	 * execute calls.
	 */
	public void init_nav_remembered_number() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Cursor remembered = DatabaseHelper.getHelper(FeathrFragmentActivity.this).getRememberedLvwCursorWithoutCompleted();
				int num_remembered = remembered.getCount();
				remembered.close();
				return num_remembered;
			}

			protected void onPostExecute(Integer num_remembered) {
				TextView text = (TextView) FeathrFragmentActivity.this.findViewById(R.id.side_nav_remembered_number);
				if (num_remembered == 0)
					text.setVisibility(View.GONE);
				else
					text.setVisibility(View.VISIBLE);
				text.setText(String.valueOf(num_remembered));
			};
		}.execute();
	}

	/**
	 * Nav button handler: slides the side menu open.
	 */
	public void btn_nav_clicked(View v) {
		menu.showMenu();
	}

	/**
	 * Resets ten menu rows (remembered through sponsors as listed) to the unselected background,
	 * plain icon and #CCCCCC text, so each click handler can then highlight only its own row.
	 */
	public void deselect_all_tabs() {
		// side nav tabs
		remembered.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		edit_card.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		lobby.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		people.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		agenda.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		event_info.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		exhibitors.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		advertiser.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		twitter_feed.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		sponsors.setBackgroundResource(R.drawable.side_nav_event_item_selector);
		// icons
		remembered_image.setImageResource(R.drawable.side_navigation_followup);
		edit_card_image.setImageResource(R.drawable.side_navigation_edit);
		lobby_image.setImageResource(R.drawable.side_navigation_lobby);
		people_image.setImageResource(R.drawable.side_navigation_people);
		agenda_image.setImageResource(R.drawable.side_navigation_agenda);
		event_info_image.setImageResource(R.drawable.side_navigation_info);
		exhibitors_image.setImageResource(R.drawable.side_navigation_exhibitors);
		advertiser_image.setImageResource(R.drawable.side_navigation_spotlight);
		twitter_feed_image.setImageResource(R.drawable.side_navigation_twitter);
		sponsors_image.setImageResource(R.drawable.side_navigation_sponsors);
		// text
		remembered_text.setTextColor(Color.parseColor("#CCCCCC"));
		edit_card_text.setTextColor(Color.parseColor("#CCCCCC"));
		lobby_text.setTextColor(Color.parseColor("#CCCCCC"));
		people_text.setTextColor(Color.parseColor("#CCCCCC"));
		agenda_text.setTextColor(Color.parseColor("#CCCCCC"));
		event_info_text.setTextColor(Color.parseColor("#CCCCCC"));
		exhibitors_text.setTextColor(Color.parseColor("#CCCCCC"));
		advertiser_text.setTextColor(Color.parseColor("#CCCCCC"));
		twitter_feed_text.setTextColor(Color.parseColor("#CCCCCC"));
		sponsors_text.setTextColor(Color.parseColor("#CCCCCC"));
	}

	/**
	 * start of side nav functions
	 */
	public void spotlight_clicked(View v) {
		// Highlights the spotlight row and opens NewProfileActivity for the link id and link type
		// held in string resources, sliding in from the right; the menu is not closed first.
		deselect_all_tabs();
		spotlight.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		spotlight_image.setImageResource(R.drawable.side_navigation_spotlight_active);
		spotlight_text.setTextColor(Color.parseColor("#FFFFFF"));
		Intent intent = new Intent(this, NewProfileActivity.class);
		intent.putExtra("link", getString(R.string.spotlight_id));
		intent.putExtra("link_type", getString(R.string.spotlight_type));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Shows a fresh news feed for the active event and slides the menu shut.
	 */
	public void newsfeed_clicked(View v) {
		deselect_all_tabs();
		newsfeed.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		newsfeed_image.setImageResource(R.drawable.side_navigation_newsfeed_active);
		newsfeed_text.setTextColor(Color.parseColor("#FFFFFF"));
		FeathrNewsFeed fragmentNewsFeed = new FeathrNewsFeed();
		fragmentNewsFeed.setEventId(APIHandler.getActiveEvent());
		showFragment(fragmentNewsFeed, false);
		menu.showContent();
	}

	public void remembered_clicked(View v) {
		deselect_all_tabs();
		remembered.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		remembered_image.setImageResource(R.drawable.side_navigation_followup_active);
		remembered_text.setTextColor(Color.parseColor("#FFFFFF"));
		showFragment(new FeathrRemembered(), false);
		menu.showContent();
	}

	public void directory_clicked(View v) {
		deselect_all_tabs();
		directory.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		directory_image.setImageResource(R.drawable.side_navigation_directory_active);
		directory_text.setTextColor(Color.parseColor("#FFFFFF"));
		showFragment(new FeathrDirectory(), false);
		menu.showContent();
	}

	public void edit_card_clicked(View v) {
		deselect_all_tabs();
		edit_card.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		edit_card_image.setImageResource(R.drawable.side_navigation_edit_active);
		edit_card_text.setTextColor(Color.parseColor("#FFFFFF"));
		showFragment(new FeathrEditCard(), false);
		menu.showContent();
	}

	public void my_events_clicked(View v) {
		deselect_all_tabs();
		my_events.setBackgroundResource(R.drawable.side_nav_feathr_selected);
		my_events_image.setImageResource(R.drawable.side_navigation_events_active);
		my_events_text.setTextColor(Color.parseColor("#FFFFFF"));
		showFragment(new FeathrMyEvents(), false);
		menu.showContent();
	}

	/**
	 * Shows the active event's news feed as the lobby; get_event_info refreshes the event in
	 * parallel, while init_side_menu here works from the event as already stored.
	 */
	public void lobby_clicked(View v) {
		// refresh active event info in background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new get_event_info().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new get_event_info().execute((Void[]) null);
		}

		init_side_menu();
		deselect_all_tabs();
		lobby.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		lobby_image.setImageResource(R.drawable.side_navigation_lobby_active);
		lobby_text.setTextColor(Color.parseColor("#FFFFFF"));
		FeathrNewsFeed fragmentNewsFeed = new FeathrNewsFeed();
		showFragment(fragmentNewsFeed, true);
		menu.showContent();
		fragmentNewsFeed.setEventId(APIHandler.getActiveEvent());
	}
	
	/**
	 * Refreshes the active event through APIHandler.getEventById with true; it has no
	 * onPostExecute, so nothing on screen changes when it finishes.
	 */
	private class get_event_info extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			APIHandler.getEventById(FeathrFragmentActivity.this, APIHandler.getActiveEvent(), true);
			
			return null;
		}
	}

	/**
	 * Opens the People fragment for the active event, first starting a background attendee refresh
	 * when the stored modified_since is more than five minutes old.
	 */
	public void people_clicked(View v) {
		// check how old your data is
		String modified_since = APIHandler.getFromSharedPrefs("modified_since");
		// A missing modified_since, removed when the active event changes, is data of unknown age
		// and is refreshed. A malformed one throws ParseException, so no refresh runs but the
		// People fragment still opens. The stored text is parsed in the device's default time
		// zone.
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			Date modified_since_date = modified_since.equals("") ? new Date(0) : dateFormatter.parse(modified_since);
			// more than 5 min
			if (System.currentTimeMillis() - modified_since_date.getTime() > 5 * 60000) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new get_event_people().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					new get_event_people().execute((Void[]) null);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		init_side_menu();
		deselect_all_tabs();
		people.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		people_image.setImageResource(R.drawable.side_navigation_people_active);
		people_text.setTextColor(Color.parseColor("#FFFFFF"));
		EventPeople fragmentPeople = new EventPeople();
		showFragment(fragmentPeople, true);
		menu.showContent();
		// setEvent follows showFragment while the transaction is still pending.
		fragmentPeople.setEvent(Utility.getActiveEvent(this));
	}
	
	/**
	 * Fetches the event's attendees off the main thread, then on the main thread refreshes the
	 * followed and connected card ids before the open People list is rebuilt.
	 */
	private class get_event_people extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			APIHandler.getEventPeople(FeathrFragmentActivity.this, APIHandler.getActiveEvent());
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			APIHandler.updateFollowedCardIds(FeathrFragmentActivity.this);
			APIHandler.updateConnectedCardIds(FeathrFragmentActivity.this);
			// the open People list shows the fetched attendees
			if (currentFragment instanceof EventPeople)
				((EventPeople) currentFragment).initLvw();
		}
	}

	/**
	 * Schedule row: shows the agenda for the active event; unlike the lobby and info rows it
	 * starts no refresh.
	 */
	public void schedule_clicked(View v) {
		deselect_all_tabs();
		agenda.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		agenda_image.setImageResource(R.drawable.side_navigation_agenda_active);
		agenda_text.setTextColor(Color.parseColor("#FFFFFF"));
		EventAgenda fragmentAgenda = new EventAgenda();
		showFragment(fragmentAgenda, true);
		menu.showContent();
		fragmentAgenda.setEvent(Utility.getActiveEvent(this));
	}

	/**
	 * Starts the same get_event_info refresh as the lobby row, but does not re-run init_side_menu.
	 */
	public void event_info_clicked(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new get_event_info().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new get_event_info().execute((Void[]) null);
		}
		
		deselect_all_tabs();
		event_info.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		event_info_image.setImageResource(R.drawable.side_navigation_info_active);
		event_info_text.setTextColor(Color.parseColor("#FFFFFF"));
		EventInfo fragmentInfo = new EventInfo();
		showFragment(fragmentInfo, true);
		menu.showContent();
		fragmentInfo.setEvent(Utility.getActiveEvent(this));
	}

	public void exhibitors_clicked(View v) {
		deselect_all_tabs();
		exhibitors.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		exhibitors_image.setImageResource(R.drawable.side_navigation_exhibitors_active);
		exhibitors_text.setTextColor(Color.parseColor("#FFFFFF"));
		EventExhibitors fragmentExhibitors = new EventExhibitors();
		showFragment(fragmentExhibitors, true);
		menu.showContent();
		fragmentExhibitors.setEvent(Utility.getActiveEvent(this));
	}

	public void advertiser_clicked(View v) {
		deselect_all_tabs();
		advertiser.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		advertiser_image.setImageResource(R.drawable.side_navigation_spotlight_active);
		advertiser_text.setTextColor(Color.parseColor("#FFFFFF"));
		// The advertiser's profile id is looked up in the database for the active event and passed
		// as text with link_type advertiser.
		int ad_id = DatabaseHelper.getHelper(this).getAdvertiserIdForEvent(APIHandler.getActiveEvent());
		Intent intent = new Intent(this, NewProfileActivity.class);
		intent.putExtra("link", String.valueOf(ad_id));
		intent.putExtra("link_type", "advertiser");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void sponsors_clicked(View v) {
		deselect_all_tabs();
		sponsors.setBackgroundResource(R.drawable.side_nav_event_item_selected);
		sponsors_image.setImageResource(R.drawable.side_navigation_sponsors_active);
		sponsors_text.setTextColor(Color.parseColor("#FFFFFF"));
		EventSponsors fragmentSponsors = new EventSponsors();
		showFragment(fragmentSponsors, true);
		menu.showContent();
		fragmentSponsors.setEvent(Utility.getActiveEvent(this));
	}

	/**
	 * Opens the Twitter feed only when both a token and a token secret are stored; if either is
	 * empty it offers a login instead, and the OAuth result is handled by editCardResult's
	 * TWITTER_OAUTH branch rather than by opening the feed.
	 */
	public void twitter_feed_clicked(View v) {
		// check if already logged into twitter
		if (!APIHandler.getFromSharedPrefs("twitter_cred_token").equals("")
				&& !APIHandler.getFromSharedPrefs("twitter_cred_token_secret").equals("")) {
			deselect_all_tabs();
			twitter_feed.setBackgroundResource(R.drawable.side_nav_event_item_selected);
			twitter_feed_image.setImageResource(R.drawable.side_navigation_twitter_active);
			twitter_feed_text.setTextColor(Color.parseColor("#FFFFFF"));
			EventTwitterFeed fragmentTwitterFeed = new EventTwitterFeed();
			showFragment(fragmentTwitterFeed, true);
			menu.showContent();
			fragmentTwitterFeed.setEvent(Utility.getActiveEvent(this));
		} else {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_twitter_login);
			// The window is stretched to full width after setContentView; its height wraps the
			// content.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.setTitle("Login With Twitter");

			Button btn_yes = (Button) dialog.findViewById(R.id.dialog_yes);
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent twitter = new Intent(FeathrFragmentActivity.this, TwitterOAuth.class);
					startActivityForResult(twitter, FeathrFragmentActivity.TWITTER_OAUTH);
					dialog.dismiss();
				}
			});

			Button btn_no = (Button) dialog.findViewById(R.id.dialog_no);
			btn_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Toggles the footer settings panel while the gear spins. Collapsing animates first and sets
	 * GONE only in onAnimationEnd, so the panel stays visible while it slides; expanding sets
	 * VISIBLE before the animation so the view is laid out to be animated.
	 */
	public void footer_clicked(View v) {
		final LinearLayout footer_menu = (LinearLayout) findViewById(R.id.side_nav_footer_menu);
		ImageView gear = (ImageView) findViewById(R.id.side_nav_gear_image);
		Animation spin = AnimationUtils.loadAnimation(this, R.anim.spin);
		gear.startAnimation(spin);

		// slide up
		if (footer_menu.getVisibility() == View.VISIBLE) {
			AnimateSideNavEvent animation = new AnimateSideNavEvent(footer_menu, Utility.getScreenHeight(this), 1, true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					footer_menu.setVisibility(View.GONE);
				}
			});
			footer_menu.startAnimation(animation);
		}
		// slide down
		else {
			footer_menu.setVisibility(View.VISIBLE);
			AnimateSideNavEvent animation = new AnimateSideNavEvent(footer_menu, 0, Utility.getScreenHeight(this), false);
			footer_menu.startAnimation(animation);
		}
	}

	/**
	 * Tapping the reminder or alert labels only explains the setting in a long toast; the switches
	 * store the setting themselves.
	 */
	public void daily_reminders_clicked(View v) {
		Toast.makeText(this, getString(R.string.daily_reminders_toast), Toast.LENGTH_LONG).show();
	}

	public void action_alerts_clicked(View v) {
		Toast.makeText(this, getString(R.string.action_alerts_toast), Toast.LENGTH_LONG).show();
	}

	public void tutorial_clicked(View v) {
		Intent tutorial = new Intent(this, Tutorial.class);
		startActivity(tutorial);
	}

	/**
	 * The message/rfc822 type limits the chooser to apps that handle email, with address and
	 * subject taken from string resources.
	 */
	public void feedback_clicked(View v) {
		final Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		startActivity(Intent.createChooser(email, "Send Feedback Using:"));
	}

	/**
	 * Asks for confirmation; Yes clears the stored tokens and active event, runs the database's
	 * logoutFunctions, opens Login with logout set to true and finishes this activity.
	 */
	public void logout_clicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.logout_title));
		builder.setMessage(getString(R.string.logout_warning));
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// reset login tokens and active event to nothing
				SharedPreferences.Editor editor = getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit();
				editor.putString("auth_token", "");
				editor.putString("login_type", "");
				editor.putLong("active_event", 0);
				editor.putString("access_token", "");
				editor.putString("twitter_cred_token", "");
				editor.putString("twitter_cred_token_secret", "");
				editor.putString("google_token", "");
				editor.putString("google_id", "");
				// commit writes synchronously, so the cleared values are saved before Login
				// starts.
				editor.commit();

				// reset rest to nothing
				DatabaseHelper.getHelper(FeathrFragmentActivity.this).logoutFunctions();

				// direct to login
				Intent login = new Intent(FeathrFragmentActivity.this, Login.class);
				login.putExtra("logout", true);
				startActivity(login);
				finish();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * end of side nav functions
	 */

	// add events in my events
	public void add_events_clicked(View v) {
		((FeathrMyEvents) currentFragment).add_events_clicked();
	}

	// show/hide completed actions
	public void show_completed_clicked(View v) {
		((FeathrRemembered) currentFragment).show_completed_clicked();
	}

	// actions for edit card
	public void save_clicked(View v) {
		((FeathrEditCard) currentFragment).save_clicked();
	}

	/**
	 * Picks an image from external media through a chooser; the result returns with UPLOAD_PIC and
	 * goes through onActivityResult to editCardResult.
	 */
	public void photo_clicked(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Upload photo using:"), UPLOAD_PIC);
	}

	/**
	 * Like the other View-taking handlers from add_events_clicked to compose_tweet, this casts
	 * currentFragment to the fragment the button belongs to, so it must only be reachable while
	 * that fragment is shown; any other fragment throws ClassCastException.
	 */
	public void edit_twitter_clicked(View v) {
		((FeathrEditCard) currentFragment).edit_twitter_clicked();
	}

	public void edit_linkedin_clicked(View v) {
		((FeathrEditCard) currentFragment).edit_linkedin_clicked();
	}

	// filters for event people
	public void people_filter_clicked(View v) {
		((EventPeople) currentFragment).filter_clicked();
	}

	public void filter_everyone(View v) {
		((EventPeople) currentFragment).filter_everyone();
	}

	public void filter_presenters(View v) {
		((EventPeople) currentFragment).filter_presenters();
	}

	public void filter_suggested(View v) {
		((EventPeople) currentFragment).filter_suggested();
	}

	public void filter_connected(View v) {
		((EventPeople) currentFragment).filter_connected();
	}

	public void filter_search(View v) {
		((EventPeople) currentFragment).filter_search();
	}

	public void search_x_clicked(View v) {
		((EventPeople) currentFragment).x_clicked();
	}

	// agenda / address clicks for event info
	public void event_info_agenda_clicked(View v) {
		((EventInfo) currentFragment).agenda_clicked();
	}

	public void event_info_address_clicked(View v) {
		((EventInfo) currentFragment).address_clicked();
	}

	// week views for event agenda
	public void btn_left_clicked(View v) {
		((EventAgenda) currentFragment).btn_left_clicked();
	}

	public void btn_right_clicked(View v) {
		((EventAgenda) currentFragment).btn_right_clicked();
	}

	public void agenda_filter_clicked(View v) {
		((EventAgenda) currentFragment).filter_clicked();
	}

	public void filter_full_schedule(View v) {
		((EventAgenda) currentFragment).filter_full_schedule();
	}

	public void filter_my_schedule(View v) {
		((EventAgenda) currentFragment).filter_my_schedule();
	}

	// compose tweet
	public void compose_tweet(View v) {
		((EventTwitterFeed) currentFragment).compose_tweet();
	}

	/**
	 * Code 1 with RESULT_OK and remember_layout true updates the matching visible remembered row's
	 * action icons in place and returns; every other case, failed results included, is passed on
	 * to editCardResult, which checks RESULT_OK itself.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				try {
					if (data.getBooleanExtra("remember_layout", false) == true) {
						// update item
						ListView lvw = FeathrRemembered.lvw_remembered;
						long card_id = data.getLongExtra("card_id", -1);
						// Only visible rows are searched, since only they have views; getChildAt
						// indexes visible children, so with first visible position 10 and a match
						// at 13 the row view is child 3. A card that is not on screen is not
						// updated here.
						int start = lvw.getFirstVisiblePosition();
						int lastVisible = lvw.getLastVisiblePosition();
						for (int i = start; i <= lastVisible; i++) {
							// getItemAtPosition is cast to NewCard; an item of another type throws
							// ClassCastException, which the catch below prints.
							if (card_id == ((NewCard) lvw.getItemAtPosition(i)).id) {
								// get current view
								View view = lvw.getChildAt(i - start);

								// update visibility of images
								ImageView ic_followed = (ImageView) view.findViewById(R.id.action_followed);
								ImageView ic_connected = (ImageView) view.findViewById(R.id.action_connected);
								ImageView ic_emailed = (ImageView) view.findViewById(R.id.action_emailed);
								ImageView ic_downloaded = (ImageView) view.findViewById(R.id.action_downloaded);
								ImageView ic_noted = (ImageView) view.findViewById(R.id.action_notes);

								// update icons to be clicked / available
								// available for everyone
								boolean has_twitter = data.getBooleanExtra("has_twitter", false);
								boolean has_linkedin = data.getBooleanExtra("has_linkedin", false);
								boolean has_email = data.getBooleanExtra("has_email", false);

								// actions done
								boolean followed = data.getBooleanExtra("followed", false);
								boolean connected = data.getBooleanExtra("connected", false);
								boolean emailed = data.getBooleanExtra("emailed", false);
								boolean downloaded = data.getBooleanExtra("downloaded", false);
								boolean noted = data.getBooleanExtra("noted", false);
								boolean remembered = data.getBooleanExtra("remembered", false);

								// set all invisible
								ic_followed.setVisibility(View.GONE);
								// Every icon starts hidden, then available drawables are set for
								// the contact's Twitter, LinkedIn and email, and done drawables
								// override them for actions taken; e.g. has_twitter and followed
								// both true ends on remembered_twitter_done, visible.
								ic_connected.setVisibility(View.GONE);
								ic_emailed.setVisibility(View.GONE);
								ic_downloaded.setVisibility(View.GONE);
								ic_noted.setVisibility(View.GONE);

								// has data
								if (has_twitter) {
									ic_followed.setImageResource(R.drawable.remembered_twitter_available);
									ic_followed.setVisibility(View.VISIBLE);
								}
								if (has_linkedin) {
									ic_connected.setImageResource(R.drawable.remembered_linkedin_available);
									ic_connected.setVisibility(View.VISIBLE);
								}
								if (has_email) {
									ic_emailed.setImageResource(R.drawable.remembered_email_available);
									ic_emailed.setVisibility(View.VISIBLE);
								}

								// did stuff
								if (followed) {
									ic_followed.setImageResource(R.drawable.remembered_twitter_done);
									ic_followed.setVisibility(View.VISIBLE);
								}
								if (connected) {
									ic_connected.setImageResource(R.drawable.remembered_linkedin_done);
									ic_connected.setVisibility(View.VISIBLE);
								}
								if (emailed) {
									ic_emailed.setImageResource(R.drawable.remembered_email_done);
									ic_emailed.setVisibility(View.VISIBLE);
								}

								// downloaded vcard
								if (downloaded)
									ic_downloaded.setVisibility(View.VISIBLE);

								// action notes
								if (noted)
									ic_noted.setVisibility(View.VISIBLE);

								if (data.getBooleanExtra("remember_layout", false) == false) {
									ImageView ic_remembered = (ImageView) view.findViewById(R.id.action_remembered);

									// remembered
									if (remembered)
										ic_remembered.setVisibility(View.VISIBLE);
									else
										ic_remembered.setVisibility(View.GONE);
								}
								// Returning here skips editCardResult, which has no branch for
								// code 1.
								return;
							}
						}
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
		editCardResult(this, currentFragment, requestCode, resultCode, data);
	}

	/**
	 * The edit card's photo, Twitter and LinkedIn results, for this activity and IntermediateEditCard.
	 */
	public static void editCardResult(Activity activity, Fragment fragment, int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker or login, change nothing here.
		if (resultCode == Activity.RESULT_OK) {
			// upload profile pic, photo library
			if (requestCode == UPLOAD_PIC) {
				if (data.getData() != null) {
					Uri selectedImage = data.getData();
					// Asks the package manager whether any activity handles the camera crop action
					// for images, since crop support differs between devices.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setType("image/*");
					List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
					// With no crop handler, the file path is read from the MediaStore DATA column
					// and the full bitmap is decoded and shown with rounded corners; this path
					// only shows the photo and neither calls uploadPhoto nor sets fromUpload.
					if (list.size() == 0) {
						String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };
						Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						cursor.close();
						Bitmap uploaded_photo = BitmapFactory.decodeFile(filePath);
						ImageView photo = (ImageView) activity.findViewById(R.id.edit_card_picture);
						photo.setImageBitmap(Utility.getRoundedCorners(uploaded_photo));
						return;
					}
					// Otherwise cropping goes through Utility.doCrop, and the cropped image comes
					// back with request code AFTER_CROP.
					Utility.doCrop(activity, selectedImage, 100, 100, 1, 1, AFTER_CROP);
				}
			} else if (requestCode == AFTER_CROP) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The cropped bitmap arrives as the data parcelable in the extras; it is
					// uploaded, shown rounded, and fromUpload is committed as true.
					Bitmap uploaded_photo = extras.getParcelable("data");
					APIHandler.uploadPhoto(uploaded_photo, activity.getApplicationContext());
					ImageView photo = (ImageView) activity.findViewById(R.id.edit_card_picture);
					photo.setImageBitmap(Utility.getRoundedCorners(uploaded_photo));
					SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.shared_prefs),
							Context.MODE_PRIVATE).edit();
					editor.putBoolean("fromUpload", true);
					editor.commit();
				}
			} else if (requestCode == TWITTER_OAUTH) {
				// add field
				CardField field = new CardField(APIHandler.getActiveCardId(), "twitter", "", "http://www.twitter.com/"
						+ data.getStringExtra("screenName"), data.getStringExtra("screenName"), data.getStringExtra("user_id"));
				DatabaseHelper.getHelper(activity).updateField(field);
				APIHandler.addCardField(field);

				// show twitter dialog
				try {
					// Dialog errors are printed and skipped so the followed ids below are still
					// refreshed.
					NewCard my_card = DatabaseHelper.getHelper(activity).getCard(APIHandler.getActiveCardId());
					Utility.showTwitterPictureDialog(activity, my_card, data.getStringExtra("pic_url"),
							data.getStringExtra("imgString"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// update followed ids
				APIHandler.updateFollowedCardIds(activity);
			} else if (requestCode == LINKEDIN_OAUTH) {
				// add field
				String email = data.getStringExtra("email");
				String url = data.getStringExtra("url");
				String user_id = data.getStringExtra("user_id");
				// The LinkedIn field carries the email where the Twitter field carries the screen
				// name, with the profile url in the same position.
				CardField field = new CardField(APIHandler.getActiveCardId(), "linkedin", "", url, email, user_id);
				DatabaseHelper.getHelper(activity).updateField(field);
				APIHandler.addCardField(field);

				// show linkedin dialog
				try {
					NewCard my_card = DatabaseHelper.getHelper(activity).getCard(APIHandler.getActiveCardId());
					Utility.showLinkedinPictureDialog(activity, my_card, data.getStringExtra("pic_url"),
							data.getStringExtra("imgString"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// update connected ids
				APIHandler.updateConnectedCardIds(activity);
			}
			// the open edit card shows the linked Twitter or LinkedIn
			if ((requestCode == TWITTER_OAUTH || requestCode == LINKEDIN_OAUTH) && fragment instanceof FeathrEditCard)
				((FeathrEditCard) fragment).initFields();
		}
	}

	/**
	 * Back with the menu open returns to the lobby news feed and closes the menu instead of
	 * navigating; with it closed, back leaves only from the news feed and otherwise opens the
	 * menu.
	 */
	@Override
	public void onBackPressed() {
		// close side menu
		if (menu.isMenuShowing()) {
			deselect_all_tabs();
			lobby.setBackgroundResource(R.drawable.side_nav_feathr_selected);
			lobby_image.setImageResource(R.drawable.side_navigation_lobby_active);
			lobby_text.setTextColor(Color.parseColor("#FFFFFF"));
			FeathrNewsFeed fragmentNewsFeed = new FeathrNewsFeed();
			fragmentNewsFeed.setEventId(APIHandler.getActiveEvent());
			showFragment(fragmentNewsFeed, false);
			menu.showContent();
			return;
		}

		// show side menu
		if (currentFragment instanceof FeathrNewsFeed) {
			super.onBackPressed();
		} else {
			menu.showMenu();
		}
	}

	/**
	 * The hardware menu key opens the side menu and expands the footer settings if they are
	 * collapsed; returning false keeps the system options menu from showing.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.menu.showMenu();
		LinearLayout footer_menu = (LinearLayout) findViewById(R.id.side_nav_footer_menu);
		if (footer_menu.getVisibility() == View.GONE) {
			footer_clicked(footer_menu);
		}
		return false;
	}
	
	/**
	 * load attendees [background]
	 *
	 */
	private class load_attendees extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches the active event's attendees through EventAPI in the background; it is started
		 * only after the first-open load, and nothing on screen is refreshed when it ends.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			EventAPI.getEventPeople(FeathrFragmentActivity.this, APIHandler.getActiveEvent());
			return null;
		}
	}
}
