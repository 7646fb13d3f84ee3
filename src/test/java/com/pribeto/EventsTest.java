/*
 * Robolectric tests that sign in and drive the main screen through My events, Add events, Event
 * info, exhibitors, sponsors and the menu's card entries. Each test checks both what the views
 * show and what reached the stub backend. A test that needs a different event or card edits
 * StubServers.backend, either before signIn or under a lock on the backend object, and membership
 * is read under the same lock. The helpers at the bottom wait for a screen's fetch, collect the
 * row texts of a list, and compare a calendar intent with parsed times.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.PushService;
import com.pribeto.api.APIHandler;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.Backend;
import stubserver.StubServers;

public class EventsTest extends AppTest {

	/** My events under UPCOMING then PAST; leave one; its date opens the calendar, its place the map; a tap makes it active. */
	@Test
	public void myEvents() throws Exception {
		FeathrFragmentActivity main = signIn();
		openMyEvents(main);
		ListView list = main.findViewById(R.id.lvw_events);
		// The section labels are expected among the titles, with the upcoming group first, so this
		// one check covers both the grouping and the order.
		assertEquals(Arrays.asList("UPCOMING", "Northwind DevConf 2030", "PAST", "Harbor Tech Summit 2020"), shown(list, R.id.event_title));

		// Row 0 is the upcoming event, as the dialog's title confirms.
		row(list, 0).performLongClick();
		Dialog leave = ShadowDialog.getLatestDialog();
		assertEquals("Leave Northwind DevConf 2030?", shadowOf(leave).getTitle().toString());
		// The push channel is checked before Yes so that its removal can be shown to come from
		// leaving.
		assertTrue(PushService.getSubscriptions(main).contains("event2"));
		leave.findViewById(R.id.dialog_yes).performClick();
		assertFalse(PushService.getSubscriptions(main).contains("event2"));
		assertEquals(Arrays.asList("Harbor Tech Summit 2020"), texts(list, R.id.event_title));
		// The left event was the active one, so the event's part of the side menu hides.
		assertEquals(View.GONE, main.findViewById(R.id.side_nav_event_contents).getVisibility());
		// The backend learns of the leave asynchronously, so it is awaited only after the UI
		// checks, which already hold once Yes is clicked.
		waitFor("the leave", () -> !joined(2));

		View harbor = row(list, 0);
		harbor.findViewById(R.id.lvw_events_date).performClick();
		// The expected times are parsed in the default time zone, the same way assertCalendar
		// parses them.
		assertCalendar(shadowOf(main).getNextStartedActivity(), "Harbor Tech Summit 2020", "2020-03-10 09:00:00", "2020-03-11 18:00:00");
		harbor.findViewById(R.id.lvw_events_location).performClick();
		assertEquals("geo:0,0?q=" + Uri.encode("Pier 9 Hall, 9 Embarcadero, San Francisco, CA 94111, USA"), shadowOf(main).getNextStartedActivity().getDataString());
		harbor.performClick();
		// Tapping a past event still makes it active, which is shown by the event's menu opening.
		waitFor("the event's menu", () -> main.menu.isMenuShowing() && main.findViewById(R.id.side_nav_event_contents).getVisibility() == View.VISIBLE);
		click(main, R.id.side_nav_lobby);
		// The Lobby then lists the past event's feed, which proves that the active event switched.
		waitFor("the Lobby of the 2020 event", () -> main.findViewById(R.id.lvw_newsfeed) != null
				&& texts(((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed)).getRefreshableView(), R.id.lvw_name)
						.equals(Arrays.asList("Thanks for coming")));
	}

	/** Cancel keeps the event; leaving the last event shows the empty state. */
	@Test
	public void leavingEveryEventShowsNone() throws Exception {
		FeathrFragmentActivity main = signIn();
		openMyEvents(main);
		ListView list = main.findViewById(R.id.lvw_events);
		row(list, 0).performLongClick();
		// No must leave the list untouched.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_no).performClick();
		assertTrue(texts(list, R.id.event_title).contains("Northwind DevConf 2030"));
		// Row 0 is taken on each pass because each leave shifts the remaining event up; two passes
		// empty the user's two events.
		for (int left = 0; left < 2; left++) {
			row(list, 0).performLongClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		}
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lvw_events_no_text).getVisibility());
		// Both leaves reach the backend after the UI has already moved to its empty state.
		waitFor("the leaves", () -> !joined(1) && !joined(2));
	}

	/** Add events lists the upcoming events; joining event 3 asks its key, joins with it and closes the screen. */
	@Test
	public void addEventsJoinsWithTheKey() throws Exception {
		FeathrFragmentActivity main = signIn();
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.shared_prefs), 0);
		// Waiting for modified_since first means the attendees' load cannot write it after the
		// join, which would break the last check.
		waitFor("the attendees' load", () -> prefs.contains("modified_since"));
		// agenda_date is planted so that the last check can show that a join clears it along with
		// modified_since.
		prefs.edit().putString("agenda_date", "2030-06-11").commit();
		AddEvents add = openAddEvents(main);
		ListView list = add.findViewById(R.id.lvw_add_events);
		// Only the upcoming events are offered; the past one is left out.
		assertEquals(Arrays.asList("Northwind DevConf 2030", "Founders Circle 2030"), texts(list, R.id.event_title));
		row(list, 1).performClick();
		// Passing null accepts any key prompt, since none was shown before.
		Dialog key = keyDialog(null);
		assertEquals("Founders Circle is invitation only. Enter the key from your invitation.", ((TextView) key.findViewById(R.id.dialog_key_text)).getText().toString());
		((EditText) key.findViewById(R.id.dialog_key_edit)).setText("circle-2030");
		key.findViewById(R.id.dialog_key_submit).performClick();
		// The screen finishes only after the join succeeds.
		waitFor("the screen to close", add::isFinishing);
		assertEquals(main.getString(R.string.join_success), ShadowToast.getTextOfLatestToast());
		assertTrue(joined(3));
		// A successful join makes the joined event active.
		assertEquals(3, APIHandler.getActiveEvent());
		assertFalse(prefs.contains("agenda_date") || prefs.contains("modified_since"));
	}

	/** A joined event is not joined again and its highlighted row keeps date and place readable; a wrong key asks again; Cancel joins nothing; a join the server fails says so. */
	@Test
	public void addEventsRefusesJoinedEventsAndWrongKeys() throws Exception {
		AddEvents add = openAddEvents(signIn());
		ListView list = add.findViewById(R.id.lvw_add_events);
		View joined = row(list, 0);
		// The highlight is the row background's colour; the date and place must differ from it to
		// stay readable.
		int highlight = ((GradientDrawable) joined.getBackground()).getColor().getDefaultColor();
		assertNotEquals(highlight, ((TextView) joined.findViewById(R.id.event_date)).getCurrentTextColor());
		assertNotEquals(highlight, ((TextView) joined.findViewById(R.id.event_location)).getCurrentTextColor());
		joined.performClick();
		assertEquals(add.getString(R.string.joined_already), ShadowToast.getTextOfLatestToast());
		row(list, 1).performClick();
		Dialog key = keyDialog(null);
		((EditText) key.findViewById(R.id.dialog_key_edit)).setText("circle-2029");
		key.findViewById(R.id.dialog_key_submit).performClick();
		// Passing the first prompt makes the wait hold out for a new prompt, so a wrong key yields
		// a fresh prompt rather than leaving the old one.
		Dialog again = keyDialog(key);
		again.findViewById(R.id.dialog_key_cancel).performClick();
		assertFalse(again.isShowing());
		assertFalse(joined(3));
		assertFalse(add.isFinishing());
		// Event 3 is removed under the backend's lock, so the next join attempt fails on the
		// server.
		synchronized (StubServers.backend) {
			StubServers.backend.events.remove(3);
		}
		row(list, 1).performClick();
		waitFor("the join error", () -> add.getString(R.string.join_error).equals(ShadowToast.getTextOfLatestToast()));
		// No prompt is left open after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Event info shows banner, dates, address and about; the address opens the map, the dates the calendar. */
	@Test
	public void eventInfo() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_event_info);
		// The date view exists before its text is filled, so the wait also requires the text to be
		// non-empty.
		waitFor("Event info", () -> main.findViewById(R.id.event_info_agenda_date) != null && !text(main, R.id.event_info_agenda_date).isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.event_info_banner).getVisibility());
		// A multi-day event shows a day range, and its time line names the first day and its
		// start.
		assertEquals("Mon, Jun 10 - Wed, Jun 12", text(main, R.id.event_info_agenda_date));
		assertEquals("Mon, starts 9:00 AM", text(main, R.id.event_info_agenda_time));
		String address = "Northwind Convention Center, 800 Pike St, Seattle, WA 98101, USA";
		assertEquals(address, text(main, R.id.event_info_address_text));
		assertEquals("Three days on building apps: engineering, design and business.", text(main, R.id.event_about));
		click(main, R.id.event_info_address);
		assertEquals("geo:0,0?q=" + Uri.encode(address), shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.id.event_info_agenda);
		assertCalendar(shadowOf(main).getNextStartedActivity(), "Northwind DevConf 2030", "2030-06-10 09:00:00", "2030-06-12 17:00:00");
	}

	/** A one-day event shows its hours; without a venue no address shows and its tap opens nothing. */
	@Test
	public void eventInfoOfOneDayWithoutVenue() throws Exception {
		// The event is edited before signIn, so the first fetch already sees the same-day end and
		// the missing venue.
		JsonObject event = StubServers.backend.events.get(2);
		event.addProperty("end_time", "2030-06-10 17:00:00");
		event.add("venue", JsonNull.INSTANCE);
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_event_info);
		waitFor("Event info", () -> main.findViewById(R.id.event_info_agenda_date) != null && !text(main, R.id.event_info_agenda_date).isEmpty());
		assertEquals("Mon, Jun 10", text(main, R.id.event_info_agenda_date));
		assertEquals("9:00 AM - 5:00 PM", text(main, R.id.event_info_agenda_time));
		assertEquals(View.GONE, main.findViewById(R.id.event_info_address_text).getVisibility());
		// peek leaves the queue untouched, so assertSame proves that the tap started no activity.
		Intent last = shadowOf(main).peekNextStartedActivity();
		click(main, R.id.event_info_address);
		assertSame(last, shadowOf(main).peekNextStartedActivity());
	}

	/** The exhibitors, one opening its profile. */
	@Test
	public void exhibitors() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_exhibitors);
		// list waits for an adapter, because the section fills its list after a fetch.
		ListView list = list(main, R.id.lvw_exhibitors);
		assertEquals(Arrays.asList("Cedar Analytics", "Harborview Robotics"), texts(list, R.id.sponsor_name));
		row(list, 1).performClick();
		assertEquals("Harborview Robotics", text(next(main, NewProfileActivity.class), R.id.profile_name));
	}

	/** The sponsors under their levels, Gold before Silver, one opening its profile. */
	@Test
	public void sponsorsByLevel() throws Exception {
		// Card 301 gets level 2 and card 302 gets level 1, and Gold with level 1 is expected
		// first, so a lower level sorts first.
		StubServers.backend.cards.get(301).add("sponsor_level", JsonParser.parseString("{id: 2, level: 2, label: 'Silver Sponsors'}"));
		StubServers.backend.cards.get(302).add("sponsor_level", JsonParser.parseString("{id: 1, level: 1, label: 'Gold Sponsors'}"));
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_sponsors);
		ListView list = list(main, R.id.lvw_sponsors);
		assertEquals(Arrays.asList("Gold Sponsors", "Quarry Labs", "Silver Sponsors", "Brightline Systems"), shown(list, R.id.sponsor_name));
		// Row 0 opens the first sponsor under Gold.
		row(list, 0).performClick();
		assertEquals("Quarry Labs", text(next(main, NewProfileActivity.class), R.id.profile_name));
	}

	/** The Spotlight and Advertiser entries of the menu open their cards. */
	@Test
	public void spotlightAndAdvertiser() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_spotlight);
		assertEquals("Brightline Systems", text(next(main, NewProfileActivity.class), R.id.profile_name));
		// The ad entry must be visible for the click to mean anything.
		assertEquals(View.VISIBLE, main.findViewById(R.id.side_nav_ad).getVisibility());
		click(main, R.id.side_nav_ad);
		assertEquals("Lumen Coffee", text(next(main, NewProfileActivity.class), R.id.profile_name));
	}

	/** Opens My events and waits for its fetch of the user's events and of all events. */
	private static void openMyEvents(FeathrFragmentActivity main) {
		click(main, R.id.side_nav_my_events);
		// Counts of 2 joined events and 3 events in all in the database show that both fetches
		// have been stored, not only that the list view exists.
		waitFor("the fetch of my events and all events", () -> main.findViewById(R.id.lvw_events) != null
				&& DatabaseHelper.getHelper(main).getMyEvents().size() == 2 && DatabaseHelper.getHelper(main).getAllEvents().size() == 3);
	}

	/**
	 * Opens My events first, because its button starts Add events; it returns the AddEvents
	 * activity that was started.
	 */
	static AddEvents openAddEvents(FeathrFragmentActivity main) {
		openMyEvents(main);
		click(main, R.id.btn_add_events);
		return next(main, AddEvents.class);
	}

	/** Waits for a key prompt other than the given one. */
	static Dialog keyDialog(Dialog other) {
		waitFor("the key prompt", () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest != other && latest.isShowing() && latest.findViewById(R.id.dialog_key_edit) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The active card id is cast to int because the members set holds integers; a boxed long would
	 * never equal them, so contains would always be false.
	 */
	private static boolean joined(int event) {
		Backend backend = StubServers.backend;
		synchronized (backend) {
			return backend.members.get(event).contains((int) APIHandler.getActiveCardId());
		}
	}

	/**
	 * A missing time extra reads as 0, which cannot match a parsed time. The pattern has no zone,
	 * so both sides use the default time zone.
	 */
	private static void assertCalendar(Intent intent, String title, String begin, String end) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals(title, intent.getStringExtra("title"));
		assertEquals(format.parse(begin).getTime(), intent.getLongExtra("beginTime", 0));
		assertEquals(format.parse(end).getTime(), intent.getLongExtra("endTime", 0));
	}

	/**
	 * Waits until the view has an adapter, then returns it.
	 */
	private static ListView list(Activity activity, int id) {
		waitFor("the list", () -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null);
		return activity.findViewById(id);
	}

	/**
	 * A missing adapter yields an empty list. The count is read again on each pass.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

}
