/*
 * Drives the agenda, session and rating screens end to end against the stub backend, after signing
 * in through AppTest's helpers. Each test starts from openAgenda, opens further screens by
 * clicking list rows, and takes the activity the click started. Dialogs are read through
 * ShadowDialog and toasts through ShadowToast. The stub fixes the data: three days with two
 * sessions each, where Opening keynote is 2001 and Design systems at scale is 2004. Server replies
 * arrive asynchronously, so their outcomes are awaited with waitFor rather than checked at once.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

public class AgendaTest extends AppTest {

	/** A day at a time, long-press to add to my schedule, my schedule, open a session. */
	@Test
	public void agenda() throws Exception {
		FeathrFragmentActivity main = openAgenda();
		ListView list = (ListView) main.findViewById(R.id.lvw_agenda);
		// The agenda opens on the first day, where the left arrow is hidden.
		assertEquals("Monday, June 10", text(main, R.id.agenda_date));
		assertEquals(Arrays.asList("Opening keynote", "Scaling mobile backends"), titles(list));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_left).getVisibility());
		// Two steps right reach the last day, where the right arrow is hidden and its inactive
		// form shows instead.
		click(main, R.id.btn_right);
		click(main, R.id.btn_right);
		assertEquals("Wednesday, June 12", text(main, R.id.agenda_date));
		assertEquals(Arrays.asList("Funding in 2030", "Closing remarks"), titles(list));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_right).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_right_inactive).getVisibility());
		// One step back shows the middle day.
		click(main, R.id.btn_left);
		assertEquals("Tuesday, June 11", text(main, R.id.agenda_date));
		assertEquals(Arrays.asList("Lunch", "Design systems at scale"), titles(list));

		// Row 1 is Design systems at scale, and the dialog offers to add it because it is not
		// joined yet.
		Dialog dialog = longPress(list, 1);
		assertEquals("Add Design systems at scale to your schedule?", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		dialog.findViewById(R.id.dialog_yes).performClick();
		// Yes writes is_joined to the database at once, and the row gains its triangle marker.
		assertEquals(1, DatabaseHelper.getHelper(main).getScheduleItemById(2004).is_joined);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.lvw_agenda_triangle).getVisibility());
		// Rows read from the left, clear of the marker and of the arrow.
		View lunch = laidOut(row(list, 0)), marked = laidOut(row(list, 1));
		assertTrue(lunch.findViewById(R.id.lvw_agenda_end_time).getRight() <= lunch.findViewById(R.id.lvw_agenda_arrow).getLeft());
		assertEquals(marked.findViewById(R.id.lvw_agenda_title).getLeft(), lunch.findViewById(R.id.lvw_agenda_title).getLeft());
		assertTrue(marked.findViewById(R.id.lvw_agenda_title).getLeft() >= marked.findViewById(R.id.lvw_agenda_triangle).getRight());

		// The filter button shows the panel. Choosing my schedule swaps the heading, hides the day
		// header, and lists the joined sessions of every day under their dates.
		click(main, R.id.btn_filter);
		assertEquals(View.VISIBLE, main.findViewById(R.id.filter).getVisibility());
		click(main, R.id.filter_item_my_schedule);
		assertEquals(main.getString(R.string.my_schedule), text(main, R.id.bigtext_event_agenda));
		assertEquals(View.GONE, main.findViewById(R.id.agenda_header).getVisibility());
		// shown reads lvw_agenda_title in row order, so the date and the session below it both
		// appear.
		assertEquals(Arrays.asList("Tuesday, June 11", "Design systems at scale"), shown(list, R.id.lvw_agenda_title));

		// Clicking the first row opens the session, id 2004, in ScheduleView.
		row(list, 0).findViewById(R.id.lvw_agenda_row).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleView.class.getName(), open.getComponent().getClassName());
		assertEquals(2004, open.getLongExtra("id", 0));
	}

	/** My schedule empty, and a session removed from it leaves the list and its mark. */
	@Test
	public void myScheduleEmptyAndRemove() throws Exception {
		FeathrFragmentActivity main = openAgenda();
		ListView list = (ListView) main.findViewById(R.id.lvw_agenda);
		click(main, R.id.filter_item_my_schedule);
		// With nothing joined, the list is empty and the empty-schedule image shows; going back to
		// the full schedule hides it and shows the day header again.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_schedule_image).getVisibility());
		click(main, R.id.filter_item_full_schedule);
		assertEquals(View.GONE, main.findViewById(R.id.no_schedule_image).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.agenda_header).getVisibility());
		// Yes joins row 0, Opening keynote, and no leaves row 1 out, so my schedule holds exactly
		// one session.
		longPress(list, 0).findViewById(R.id.dialog_yes).performClick();
		longPress(list, 1).findViewById(R.id.dialog_no).performClick();
		click(main, R.id.filter_item_my_schedule);
		assertEquals(Arrays.asList("Opening keynote"), titles(list));
		Dialog dialog = longPress(list, 0);
		assertEquals("Remove Opening keynote from your schedule?", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		// Removing it from my schedule empties the list at once, and the full schedule's row loses
		// its marker.
		dialog.findViewById(R.id.dialog_yes).performClick();
		assertEquals(0, list.getAdapter().getCount());
		click(main, R.id.filter_item_full_schedule);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.lvw_agenda_triangle).getVisibility());
		// The database agrees: getMySchedule(2) returns nothing.
		assertEquals(0, DatabaseHelper.getHelper(main).getMySchedule(2).size());
	}

	/** A session's time, place, track, description and links; my schedule twice; a link; rate. */
	@Test
	public void session() throws Exception {
		FeathrFragmentActivity main = openAgenda();
		ScheduleView session = openSession(main, 0);
		assertEquals("Opening keynote", text(session, R.id.schedule_title));
		// The time line has the h:mm a start and end and then the MMM d day, the same formats
		// Utility uses.
		assertEquals("9:00 AM - 10:00 AM, Jun 10", text(session, R.id.schedule_time_text));
		assertEquals("Hall A", text(session, R.id.schedule_location_text));
		assertEquals("Engineering", text(session, R.id.schedule_track_text));
		assertEquals("Where apps go next.", text(session, R.id.bucket_about));
		assertEquals("SPEAKER AND SLIDES", text(session, R.id.links_text));

		TextView mine = (TextView) session.findViewById(R.id.action_my_schedule_text);
		// The action toggles. The first click joins the session and turns its text white; the
		// second removes it and turns the text black again.
		click(session, R.id.action_my_schedule);
		assertEquals(1, DatabaseHelper.getHelper(session).getScheduleItemById(2001).is_joined);
		assertEquals(session.getResources().getColor(android.R.color.white), mine.getCurrentTextColor());
		click(session, R.id.action_my_schedule);
		assertEquals(0, DatabaseHelper.getHelper(session).getScheduleItemById(2001).is_joined);
		assertEquals(0, DatabaseHelper.getHelper(session).getMySchedule(2).size());
		assertEquals(session.getResources().getColor(android.R.color.black), mine.getCurrentTextColor());

		ListView links = (ListView) session.findViewById(R.id.lvw_links);
		assertEquals(2, links.getAdapter().getCount());
		// Row 1 is a website link, so it opens NewProfileActivity with the URL as link and website
		// as link_type.
		row(links, 1).findViewById(R.id.lvw_representatives_row).performClick();
		Intent link = shadowOf(session).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("https://northwind.example/keynote", link.getStringExtra("link"));
		assertEquals("website", link.getStringExtra("link_type"));

		// Rate opens RatingActivity with the session's id and title as extras.
		click(session, R.id.action_rate);
		Intent rate = shadowOf(session).getNextStartedActivity();
		assertEquals(RatingActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(2001, rate.getLongExtra("id", 0));
		assertEquals("Opening keynote", rate.getStringExtra("title"));
	}

	/** A session with no track and no links, that cannot be rated. */
	@Test
	public void sessionWithoutTrackOrLinks() throws Exception {
		FeathrFragmentActivity main = openAgenda();
		// Lunch is the first session of the second day. It has no track and no links, so those
		// views are gone and rate is not clickable.
		click(main, R.id.btn_right);
		ScheduleView session = openSession(main, 0);
		assertEquals("Lunch", text(session, R.id.schedule_title));
		assertEquals(View.GONE, session.findViewById(R.id.schedule_track_text).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.lvw_links).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.links_text).getVisibility());
		assertFalse(session.findViewById(R.id.action_rate).isClickable());
	}

	/** Rate a session: value, comment, not anonymous; sent, stored and marked rated. */
	@Test
	public void rate() throws Exception {
		ScheduleView session = openSession(openAgenda(), 0);
		RatingActivity rating = openRating(session);
		assertEquals("Opening keynote", text(rating, R.id.schedule_title));
		((SeekBar) rating.findViewById(R.id.rate_bar)).setProgress(3);
		((EditText) rating.findViewById(R.id.comments_edit)).setText("Clear and short.");
		// The switch starts on (anonymous, as the next test checks), so one click sends
		// is_anonymous false.
		rating.findViewById(R.id.switch_anon).performClick();
		click(rating, R.id.btn_submit);
		// Submit returns before the stub replies, so the test waits for the success toast.
		waitFor("the rating", () -> "Rating submitted successfully!".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject sent = StubServers.backend.ratings.get(0);
		assertEquals(15, sent.get("value").getAsInt());
		assertEquals("Clear and short.", sent.get("comments").getAsString());
		assertFalse(sent.get("is_anonymous").getAsBoolean());
		assertEquals(2001, sent.get("schedule_id").getAsInt());
		assertEquals(1, DatabaseHelper.getHelper(rating).getScheduleItemById(2001).is_rated);

		// Reopening fills the bar and the comment from the stored rating.
		RatingActivity again = openRating(session);
		assertEquals(3, ((SeekBar) again.findViewById(R.id.rate_bar)).getProgress());
		assertEquals("Clear and short.", text(again, R.id.comments_edit));
	}

	/** A refused rating is not stored; anonymous unless switched off. */
	@Test
	public void rateRefusedThenAnonymous() throws Exception {
		RatingActivity rating = openRating(openSession(openAgenda(), 0));
		assertEquals(true, ((CompoundButton) rating.findViewById(R.id.switch_anon)).isChecked());
		Map<String, Integer> tokens;
		// Clearing the stub's tokens under its own lock makes it refuse the submit; a copy is kept
		// so they can be restored.
		synchronized (StubServers.backend) {
			tokens = new HashMap<>(StubServers.backend.tokens);
			StubServers.backend.tokens.clear();
		}
		click(rating, R.id.btn_submit);
		waitFor("the refusal", () -> "Rating submission failed.\nPlease try again.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused submit leaves is_rated at 0 and stores no rating.
		assertEquals(0, DatabaseHelper.getHelper(rating).getScheduleItemById(2001).is_rated);
		assertEquals(null, DatabaseHelper.getHelper(rating).getScheduleRating(2001));
		synchronized (StubServers.backend) {
			// With the tokens back, a second submit with the controls untouched goes through as
			// anonymous with value 0.
			StubServers.backend.tokens.putAll(tokens);
		}
		click(rating, R.id.btn_submit);
		waitFor("the rating", () -> StubServers.backend.ratings.size() == 1);
		assertEquals(true, StubServers.backend.ratings.get(0).get("is_anonymous").getAsBoolean());
		assertEquals(0, StubServers.backend.ratings.get(0).get("value").getAsInt());
	}

	private static FeathrFragmentActivity openAgenda() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_schedule);
		// Waits until the agenda is the current fragment and resumed, since the navigation click
		// does not finish the switch at once.
		waitFor("the agenda", () -> main.currentFragment instanceof EventAgenda && main.currentFragment.isResumed());
		return main;
	}

	private static ScheduleView openSession(FeathrFragmentActivity main, int position) {
		// Clicks the row's inner lvw_agenda_row view and returns the ScheduleView that the click
		// started.
		row((ListView) main.findViewById(R.id.lvw_agenda), position).findViewById(R.id.lvw_agenda_row).performClick();
		return next(main, ScheduleView.class);
	}

	private static RatingActivity openRating(ScheduleView session) {
		click(session, R.id.action_rate);
		return next(session, RatingActivity.class);
	}

	private static Dialog longPress(ListView list, int position) {
		row(list, position).findViewById(R.id.lvw_agenda_row).performLongClick();
		// Returns the dialog shown most recently, so the long-press must have shown one.
		return ShadowDialog.getLatestDialog();
	}

	/** A row measured and laid out as a 480 px wide list shows it. */
	private static View laidOut(View row) {
		// An exact 480 px width with unbounded height gives real child positions to compare
		// without a hosting list.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Goes through row() for every adapter item, so rows off screen are counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(R.id.lvw_agenda_title)).getText().toString());
		}
		return titles;
	}

}
