/*
 * Robolectric tests of the attendee lists: the directory, the active event's people with its
 * filters and search, the people of an event joined later, and the follow-ups list of people acted
 * on. Each test starts from signIn or openPeople, drives the screens by clicking views, and reads
 * results by asking the list's adapter for a fresh view of every row, so rows that are not laid
 * out are checked too. The StubServers backend is changed partway through some tests so that a
 * pull to refresh has something new to fetch. waitFor conditions cover the network and database
 * work that finishes later. The static helpers openPeople, list, names and rowNamed are also used
 * by ProfileTest.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribeto.adapters.PeopleCursorAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

public class PeopleTest extends AppTest {

	/** The directory lists the attendees, a pull reloads them from the server, a row opens the profile. */
	@Test
	public void directory() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_directory);
		// The null check must come first: list casts the found view and calls getRefreshableView
		// on it, so it would throw before the directory fragment's layout exists.
		waitFor("the fetched directory", () -> main.findViewById(R.id.lvw_people) != null && names(list(main)).contains("Ana Silva"));
		ListView list = list(main);
		assertEquals("Directory", text(main, R.id.bigtext_event_people));
		// Eight attendees sorted by name; Grace Huang, Priya Raman and Tomas Ortega are missing
		// here although they are among the event's people below.
		assertEquals(Arrays.asList("Ana Silva", "Ben Carter", "Carla Diaz", "Dana Lee", "Felix Brandt", "Ines Moreau", "Omar Haddad", "Yuki Sato"), names(list));

		// Changing card 206 on the stub gives the pull new data; the wait below finds it in Yuki
		// Sato's row, so 206 is that card.
		StubServers.backend.card(206).addProperty("headline", "Harbor pilot");
		pull(main.findViewById(R.id.lvw_people));
		waitFor("the refreshed directory", () -> "Harbor pilot".equals(text(rowNamed(list, "Yuki Sato"), R.id.lvw_people_title)));

		rowNamed(list, "Yuki Sato").performClick();
		// peek leaves the intent queued, so next below can still start the profile from it.
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra("from_directory", false));
		NewProfileActivity profile = next(main, NewProfileActivity.class);
		assertEquals("Yuki Sato", text(profile, R.id.profile_name));
		assertEquals("Harbor pilot", text(profile, R.id.profile_title));
	}

	/** The event's people, the four filters, search, clearing the search, a pull to refresh, opening one. */
	@Test
	public void eventPeople() throws Exception {
		FeathrFragmentActivity main = openPeople();
		ListView list = list(main);
		List<String> everyone = Arrays.asList("Ben Carter", "Carla Diaz", "Dana Lee", "Felix Brandt", "Grace Huang", "Ines Moreau",
				"Omar Haddad", "Priya Raman", "Tomas Ortega");
		assertEquals(everyone, names(list));
		// Handing the adapter the presenters query for event 2 directly checks that the rows
		// follow whichever cursor it holds, apart from the filter buttons.
		DatabaseHelper db = DatabaseHelper.getHelper(main);
		((PeopleCursorAdapter) list.getAdapter()).updateCursor(db.getPeopleLvwCursorPresenters(db.getCardIdsForEvent(2), 2));
		assertEquals(Arrays.asList("Grace Huang", "Priya Raman", "Tomas Ortega"), names(list));

		click(main, R.id.btn_filter);
		assertEquals(View.VISIBLE, main.findViewById(R.id.filter).getVisibility());
		// Choosing any item hides the filter panel that btn_filter opened.
		click(main, R.id.filter_item_presenters);
		assertEquals(View.GONE, main.findViewById(R.id.filter).getVisibility());
		assertEquals(Arrays.asList("Grace Huang", "Priya Raman", "Tomas Ortega"), names(list));
		click(main, R.id.filter_item_suggested);
		assertEquals(Arrays.asList("Felix Brandt", "Ines Moreau"), names(list));
		// The connected filter depends on LinkedIn connections that arrive in the background, so
		// the filter is clicked again on every check until the list matches.
		waitFor("the LinkedIn connections", () -> {
			click(main, R.id.filter_item_connected);
			return names(list).equals(Arrays.asList("Ben Carter", "Priya Raman"));
		});
		click(main, R.id.filter_item_everyone);
		assertEquals(everyone, names(list));

		EditText search = (EditText) main.findViewById(R.id.search_text);
		search.setText("ortega");
		assertEquals(Arrays.asList("Tomas Ortega"), names(list));
		// The cursor is captured before the next edit so that the edit's effect on it can be
		// checked.
		Cursor typed = ((PeopleCursorAdapter) list.getAdapter()).getCursor();
		search.setText("Harborview");
		assertTrue(typed.isClosed()); // each edit releases the list it replaces
		// The search also matches the company name: "Harborview" finds Ben Carter and Carla Diaz,
		// the two representatives of that company in ProfileTest.
		assertEquals(Arrays.asList("Ben Carter", "Carla Diaz"), names(list));
		search.setText("nobody here");
		// A search with no match leaves an empty adapter, not a missing one.
		assertEquals(0, list.getAdapter().getCount());
		click(main, R.id.btn_search_x);
		assertEquals("", search.getText().toString());
		assertEquals(everyone, names(list));

		// Removing card 203 from event 2's members on the stub, then pulling, shows the refresh
		// drops people who left; Omar Haddad's row goes, so 203 is his card.
		StubServers.backend.members.get(2).remove(203);
		pull(main.findViewById(R.id.lvw_people));
		waitFor("the refreshed people", () -> !names(list).contains("Omar Haddad"));

		rowNamed(list, "Priya Raman").performClick();
		NewProfileActivity profile = next(main, NewProfileActivity.class);
		assertEquals("Priya Raman", text(profile, R.id.profile_name));
		// A presenter's profile carries the Presenter label.
		assertEquals("Presenter", text(profile, R.id.bigtext_profile));
	}

	/** People opened with the presenters filter shows them; with no active event, a pull ends at once. */
	@Test
	public void openedWithPresentersOrWithoutEvent() throws Exception {
		FeathrFragmentActivity main = signIn();
		// A non-empty modified_since preference marks that the event's people were synced; People
		// is opened only after that.
		waitFor("the event's people", () -> !APIHandler.getFromSharedPrefs("modified_since").equals(""));
		// The filter is placed in the main activity's intent before the click, so the People
		// screen reads it when it is created.
		main.getIntent().putExtra("current_filter", EventPeople.PRESENTERS);
		click(main, R.id.side_nav_people);
		waitFor("the presenters", () -> names(list(main)).equals(Arrays.asList("Grace Huang", "Priya Raman", "Tomas Ortega")));
		// The filter button's icon reflects the filter the screen opened with.
		assertEquals(R.drawable.people_menu_presenters, shadowOf(((ImageView) main.findViewById(R.id.btn_filter)).getDrawable()).getCreatedFromResId());

		// With active event 0 there is no event, so People has no list content to wait on; the
		// wait below watches the fragment's lifecycle instead.
		APIHandler.setActiveEvent(0);
		click(main, R.id.side_nav_people);
		waitFor("People without an event", () -> main.currentFragment.isResumed());
		PullToRefreshListView people = main.findViewById(R.id.lvw_people);
		pull(people);
		assertEquals(View.GONE, people.getChildAt(0).getVisibility()); // the "Refreshing..." header
	}

	/** Joined and made active from My events, Founders Circle's People shows its attendees without a pull. */
	@Test
	public void peopleOfAnotherEvent() throws Exception {
		FeathrFragmentActivity main = signIn();
		waitFor("the event's people", () -> !APIHandler.getFromSharedPrefs("modified_since").equals(""));
		// Row 1 of Add events is the event joined with key circle-2030; a successful join finishes
		// Add events.
		AddEvents add = EventsTest.openAddEvents(main);
		row((ListView) add.findViewById(R.id.lvw_add_events), 1).performClick();
		Dialog key = EventsTest.keyDialog(null);
		((EditText) key.findViewById(R.id.dialog_key_edit)).setText("circle-2030");
		key.findViewById(R.id.dialog_key_submit).performClick();
		waitFor("the join", add::isFinishing);
		main.onStop(); // back from Add events, the main screen starts again
		main.onStart();
		ListView events = main.findViewById(R.id.lvw_events);
		// Three events once Founders Circle is joined.
		waitFor("Founders Circle in My events", () -> events.getAdapter().getCount() == 3);
		row(events, 0).performClick(); // Northwind DevConf, then Founders Circle
		row(events, 1).performClick();
		synchronized (StubServers.backend) { // the network answers after People shows
			click(main, R.id.side_nav_people);
			waitFor("the people", () -> list(main).getAdapter() != null);
		}
		// This wait runs after the lock is released; the attendees come from the fetch that
		// opening People started, with no pull.
		waitFor("Founders Circle's attendees", () -> names(list(main)).equals(Arrays.asList("Ana Silva", "Dana Lee", "Tomas Ortega")));
	}

	/** The people acted on are the follow-ups, counted on the menu, marked completed by a long-press and shown on demand; a row opened is updated on return. */
	@Test
	public void remembered() throws Exception {
		FeathrFragmentActivity main = openPeople();
		// Sending an e-mail from a profile makes that person a follow-up, so two e-mails give the
		// badge a count of 2.
		click(ProfileTest.open(main, "Ben Carter"), R.id.profile_action_email);
		click(ProfileTest.open(main, "Carla Diaz"), R.id.profile_action_email);
		TextView badge = (TextView) main.findViewById(R.id.side_nav_remembered_number);
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		click(main, R.id.side_nav_remembered);
		waitFor("the follow-ups", () -> main.findViewById(R.id.lvw_remembered) != null);
		ListView list = (ListView) main.findViewById(R.id.lvw_remembered);
		// A long-press on the inner row marks Carla Diaz completed: the badge drops to 1 and she
		// leaves the list while completed rows are hidden.
		rowNamed(list, "Carla Diaz").findViewById(R.id.lvw_people_row).performLongClick();
		waitFor("the badge", () -> "1".equals(badge.getText().toString()));
		assertEquals(Arrays.asList("Ben Carter"), names(list));
		// The first row carries the event's header above Ben Carter.
		assertEquals("Northwind DevConf 2030", text(list.getAdapter().getView(0, null, list), R.id.header_text));
		click(main, R.id.btn_show_completed);
		assertEquals(Arrays.asList("Ben Carter", "Carla Diaz"), names(list));
		assertEquals("Hide completed", text(main, R.id.btn_show_completed));
		// A second long-press on a completed row makes it open again, so the badge returns to 2.
		rowNamed(list, "Carla Diaz").findViewById(R.id.lvw_people_row).performLongClick();
		waitFor("the badge", () -> "2".equals(badge.getText().toString()));
		click(main, R.id.btn_show_completed);
		// With neither row completed, hiding completed rows still shows both.
		assertEquals(Arrays.asList("Ben Carter", "Carla Diaz"), names(list));

		// getChildAt needs the rows laid out, unlike the adapter views used elsewhere.
		waitFor("the rows", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.action_downloaded).getVisibility());
		row.findViewById(R.id.lvw_people_row).performClick();
		// The request is kept so that returnResult can hand the profile's result back to the main
		// screen.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The profile covers the main screen: it stops, and starts again when the profile closes.
		main.onStop();
		NewProfileActivity ben = nextForResult(main, NewProfileActivity.class);
		click(ben, R.id.profile_action_save);
		click(ben, R.id.btn_back);
		main.onStart();
		returnResult(ben, main, request);
		// The row is built again from the adapter; the contact saved in the profile now shows the
		// downloaded icon.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.action_downloaded).getVisibility());
	}

	/** Signs in and opens the event's people. */
	static FeathrFragmentActivity openPeople() throws Exception {
		FeathrFragmentActivity main = signIn();
		waitFor("the event's people", () -> !APIHandler.getFromSharedPrefs("modified_since").equals(""));
		click(main, R.id.side_nav_people);
		// Waits until the list has rows, so callers can look up names at once.
		waitFor("the people", () -> list(main).getAdapter() != null && list(main).getAdapter().getCount() > 0);
		return main;
	}

	/**
	 * The people list is wrapped in a pull-to-refresh view; this returns the inner ListView that
	 * holds the adapter.
	 */
	static ListView list(Activity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.lvw_people)).getRefreshableView();
	}

	/** The names the list's rows show. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// The adapter is checked on every pass, so an empty list is returned while the list has no
		// adapter yet; waitFor conditions rely on this.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.lvw_people_name));
		}
		return names;
	}

	/** The row that shows the name, as the list makes it. */
	static View rowNamed(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Both name views are tried so the helper works on the people list and on a profile's
			// representatives or panelists list.
			if (name.equals(text(row, R.id.lvw_people_name)) || name.equals(text(row, R.id.lvw_representatives_name))) {
				return row;
			}
		}
		// fail throws, so a missing name ends the test here and the null below is never returned.
		fail("no row " + name);
		return null;
	}

}
