/*
 * Robolectric tests of the signed-in main screen: the first data load and a later quiet refresh,
 * switching events and the per-event sections of the menu, the side menu and the Back path, the
 * reminder and alert switches, the tutorial, feedback, and log out. Server-side changes are
 * simulated by editing StubServers.backend. Effects are observed through Robolectric shadows of
 * dialogs, AlarmManager and NotificationManager. Shown dialogs pile up within a test, which is how
 * loadingDialogs can tell that a later start showed no loading dialog.
 */
package com.pribeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.pribeto.api.APIHandler;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.AnimateSideNavEvent;
import com.pribeto.misc.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import stubserver.StubServers;

public class MainScreenTest extends AppTest {

	/**
	 * These are the menu entries expected for event 2, whose data enables every section; allShown
	 * checks them.
	 */
	private static final int[] SECTIONS = { R.id.side_nav_schedule, R.id.side_nav_event_info, R.id.side_nav_exhibitors,
			R.id.side_nav_sponsors, R.id.side_nav_twitter, R.id.side_nav_ad };

	/** The first load brings the event, schedule, cards and people and shows its sections; a later start refreshes quietly. */
	@Test
	public void firstLoadShowsTheEventAndLaterStartsRefreshQuietly() throws Exception {
		FeathrFragmentActivity main = signIn();
		waitFor("the event's sections", () -> allShown(main, SECTIONS));
		DatabaseHelper db = DatabaseHelper.getHelper(main);
		// Only once these card ids are stored for event 2 has the people load finished.
		waitFor("the event's people", () -> db.getCardIdsForEvent(2).containsAll(Arrays.asList(201, 202, 203, 204, 205, 401, 402, 403)));
		assertEquals("Northwind DevConf 2030", Utility.getActiveEvent(main).title);
		assertEquals(6, db.getScheduleForEvent(2).size());
		assertNotNull(db.getCard(301));
		// The first load shows exactly one loading dialog.
		assertEquals(1, loadingDialogs());

		// The event is renamed on the backend, so a fresh activity can only show the new name
		// after it refreshes.
		StubServers.backend.events.get(2).addProperty("name", "Northwind DevConf 2030 Online");
		FeathrFragmentActivity later = Robolectric.buildActivity(FeathrFragmentActivity.class).setup().get();
		waitFor("the quiet refresh", () -> "Northwind DevConf 2030 Online".equals(Utility.getActiveEvent(later).title));
		waitFor("the sections", () -> allShown(later, SECTIONS));
		// Still one in all: the later start refreshed without a loading dialog of its own.
		assertEquals(1, loadingDialogs());
	}

	/** Making another event active from My events shows only that event's sections in the menu. */
	@Test
	public void switchingEventsShowsItsSections() throws Exception {
		FeathrFragmentActivity main = signIn();
		waitFor("the event's sections", () -> allShown(main, SECTIONS));
		StubServers.backend.members.get(3).add((int) APIHandler.getActiveCardId()); // joined Founders Circle 2030 too
		click(main, R.id.side_nav_my_events);
		// The count of 3 is awaited so that the newly joined event is in the list before row 1 is
		// picked.
		waitFor("my events", () -> main.findViewById(R.id.lvw_events) != null && ((ListView) main.findViewById(R.id.lvw_events)).getCount() == 3);
		View founders = row((ListView) main.findViewById(R.id.lvw_events), 1);
		assertEquals("Founders Circle 2030", text(founders, R.id.event_title));
		founders.performClick();
		waitFor("the event's menu", () -> main.menu.isMenuShowing());
		assertTrue(allShown(main, new int[] { R.id.side_nav_schedule, R.id.side_nav_event_info, R.id.side_nav_sponsors }));
		// Each hidden entry's separator must hide too.
		for (int id : new int[] { R.id.side_nav_exhibitors, R.id.sep_exhibitors, R.id.side_nav_twitter, R.id.sep_twitter, R.id.side_nav_ad, R.id.sep_advertiser }) {
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		}
	}

	/** The side menu opens with the user's name and closes, its settings panel slides (a grown section stays shown), and Back takes its path. */
	@Test
	public void sideMenuAndBackKey() throws Exception {
		FeathrFragmentActivity main = signIn();
		View menu = main.findViewById(R.id.scrollview_menu);
		assertFalse(menu.isShown());
		click(main, R.id.btn_nav);
		assertTrue(menu.isShown());
		assertEquals("Dana Lee", text(main, R.id.side_nav_footer_name));
		assertEquals("LOGGED IN WITH LINKEDIN", text(main, R.id.side_nav_footer_logged_in));

		View panel = main.findViewById(R.id.side_nav_footer_menu);
		click(main, R.id.side_nav_footer);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNotNull(main.findViewById(R.id.side_nav_gear_image).getAnimation());
		// A separate animation on the panel is driven straight to 700 ms past its start, so its
		// effect is checked without waiting for frames.
		AnimateSideNavEvent grow = new AnimateSideNavEvent(panel, 40);
		grow.setStartTime(0);
		grow.getTransformation(700, new Transformation());
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(main, R.id.side_nav_footer);
		waitFor("the panel to close", () -> panel.getVisibility() == View.GONE);

		// The tap lands 5 pixels from the right edge of the screen; down and then up close the
		// open menu, as the next check shows.
		int x = Utility.getScreenWidth(main) - 5;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			main.menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
		}
		assertFalse(menu.isShown());

		click(main, R.id.side_nav_my_events);
		waitFor("my events", () -> main.findViewById(R.id.lvw_events) != null);
		// Back from a section opens the menu first, then returns to the news feed with the menu
		// closed, and only then finishes the activity.
		back(main);
		assertTrue(menu.isShown());
		back(main);
		waitFor("the news feed", () -> main.findViewById(R.id.lvw_newsfeed) != null);
		assertFalse(menu.isShown());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	/** The reminders switch sets and cancels the daily alarm, whose notification opens the follow-ups; the alerts switch keeps its choice. */
	@Test
	public void dailyRemindersAndActionAlerts() throws Exception {
		FeathrFragmentActivity main = signIn();
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.shared_prefs), 0);
		// The shadow lists the alarms that were set and cancelled.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(AlarmManager.class));
		click(main, R.id.switch_alerts);
		// The default passed is the opposite of the expected value, so this check can pass only if
		// the choice was stored.
		assertFalse(prefs.getBoolean("action_alerts", true));
		click(main, R.id.switch_alerts);
		assertTrue(prefs.getBoolean("action_alerts", false));

		click(main, R.id.switch_reminders);
		assertFalse(prefs.getBoolean("daily_reminders", true));
		// The first tap turns reminders off, because they start on.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		click(main, R.id.switch_reminders);
		assertTrue(prefs.getBoolean("daily_reminders", false));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The daily alarm fires at 18:00 local time.
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		click(main, R.id.switch_reminders);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		NotificationManager notifications = (NotificationManager) main.getSystemService(NotificationManager.class);
		// The alarm's PendingIntent, kept from before the cancel, is sent by hand to stand for the
		// alarm firing.
		alarm.operation.send();
		waitFor("the reminder", () -> shadowOf(notifications).size() == 1);
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your follow-ups", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The saved intent of the notification's content intent is what starts the activity, just
		// as a tap on the notification would.
		Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
		FeathrFragmentActivity opened = Robolectric.buildActivity(FeathrFragmentActivity.class, open).setup().get();
		waitFor("the follow-ups", () -> opened.findViewById(R.id.lvw_remembered) != null);
		assertEquals("Follow-ups", text(opened, R.id.bigtext_remembered));
		// Opening the follow-ups clears the reminder.
		assertEquals(0, shadowOf(notifications).size());
	}

	/** The tutorial's pages follow Next, and Skip or Done mark it done and close it. */
	@Test
	public void tutorial() throws Exception {
		FeathrFragmentActivity main = signIn();
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.shared_prefs), 0);
		click(main, R.id.side_nav_tutorial);
		Tutorial skipped = next(main, Tutorial.class);
		waitFor("the first page", () -> skipped.findViewById(R.id.btn_tutorial_skip) != null);
		click(skipped, R.id.btn_tutorial_skip);
		assertTrue(skipped.isFinishing());
		assertTrue(prefs.getBoolean("tutorial_done", false));

		// The flag is removed so that the second run can show that Done sets it again.
		prefs.edit().remove("tutorial_done").commit();
		click(main, R.id.side_nav_tutorial);
		Tutorial tutorial = next(main, Tutorial.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpager);
		waitFor("the first page", () -> tutorial.findViewById(R.id.btn_tutorial_next1) != null);
		assertEquals(0, pager.getCurrentItem());
		int[] nexts = { R.id.btn_tutorial_next1, R.id.btn_tutorial_next2, R.id.btn_tutorial_next3 };
		// After each Next, the pager's index equals the number of taps so far.
		for (int page = 1; page <= 3; page++) {
			click(tutorial, nexts[page - 1]);
			assertEquals(page, pager.getCurrentItem());
		}
		waitFor("the last page", () -> tutorial.findViewById(R.id.btn_tutorial_done) != null);
		assertFalse(tutorial.isFinishing());
		click(tutorial, R.id.btn_tutorial_done);
		assertTrue(tutorial.isFinishing());
		assertTrue(prefs.getBoolean("tutorial_done", false));
	}

	/** Feedback offers an e-mail to the feedback address with its subject. */
	@Test
	public void feedback() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_feedback);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "feedback@eventapp.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("App feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Log out asks first; No keeps the session, Yes signs out and goes back to the sign-in screen; another sign-in shows People. */
	@Test
	public void logOut() throws Exception {
		// openPeople signs in and loads People, so the second account's People below must show its
		// own list after the log out.
		FeathrFragmentActivity main = PeopleTest.openPeople();
		String token = APIHandler.getAuthToken();
		click(main, R.id.side_nav_logout_button);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertEquals(token, APIHandler.getAuthToken());

		click(main, R.id.side_nav_logout_button);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// Log out clears the token, the active event and the stored events.
		assertEquals("", APIHandler.getAuthToken());
		assertEquals(0, APIHandler.getActiveEvent());
		assertTrue(DatabaseHelper.getHelper(main).getMyEvents().isEmpty());
		// A new sign-in screen stays open, because no session is left.
		Login again = launch();
		assertFalse(again.isFinishing());

		click(again, R.id.login_twitter);
		authorizeTwitter(again);
		FeathrFragmentActivity other = toMain(again);
		click(other, R.id.side_nav_people);
		waitFor("the people", () -> PeopleTest.list(other).getAdapter() != null && PeopleTest.list(other).getAdapter().getCount() > 0);
		assertTrue(PeopleTest.names(PeopleTest.list(other)).contains("Ben Carter"));
	}

	/**
	 * The message is checked first, so the button pressed is the log-out question's.
	 */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to log out?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	/**
	 * A key press is sent as down and then up.
	 */
	private static void back(FeathrFragmentActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("Back", () -> true);
	}

	/**
	 * Returns false at the first view that is not visible; an id with no view throws instead.
	 */
	private static boolean allShown(FeathrFragmentActivity activity, int[] ids) {
		for (int id : ids) {
			if (activity.findViewById(id).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * String.valueOf turns a missing message into the text null, which does not match, so such
	 * dialogs are not counted.
	 */
	private static long loadingDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& String.valueOf(shadowOf((ProgressDialog) d).getMessage()).startsWith("Loading app data")).count();
	}

}
