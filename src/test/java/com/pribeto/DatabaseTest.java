/*
 * Exercises DatabaseHelper directly through Robolectric's application context. Each test writes
 * cards, events, schedule items or ratings through the helper and asserts which ids the screens'
 * queries return, and in what order. As an AppTest, each test gets a helper that no earlier test
 * has used, because the static connection is closed and cleared afterwards.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.NewCard;
import com.pribeto.datatypes.Rating;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.db.CardDB;
import com.pribeto.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The db layer through DatabaseHelper: what the screens store, read back by the queries they use. */
public class DatabaseTest extends AppTest {

	/**
	 * The timestamp form the event ends are written in. Locale.US keeps the digits ASCII whatever
	 * the default locale is.
	 */
	private static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * The event starts on a fixed past date and ends the given number of hours from now, negative
	 * for the past. joined is passed through, and these tests treat 1 as the user's own event.
	 */
	private static Event event(long id, long endsInHours, int joined) {
		String end = SERVER.format(new Date(System.currentTimeMillis() + endsInHours * 3600000L));
		return new Event(id, "Event " + id, "2020-01-01 09:00:00", end, "", "", "", "#e" + id, joined, "", "", "", "", "", "", "", "", "");
	}

	private static List<Long> ids(List<Event> events) {
		List<Long> ids = new ArrayList<Long>();
		for (Event e : events) {
			ids.add(e.id);
		}
		return ids;
	}

	/**
	 * Reads _id from every remaining row and then closes the cursor, so a cursor passed in cannot
	 * be used afterwards.
	 */
	private static List<Long> ids(Cursor cursor) {
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return ids;
	}

	/** Events split into upcoming and past at now; Add events offers those that ended less than a day ago. */
	@Test
	public void eventsUpcomingPastAndToAdd() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		// Ends: event 1 in 48 h and event 4 in 24 h are upcoming, event 2 ended 2 h ago and event
		// 3 ended 30 h ago. Only events 1 and 2 have joined set.
		db.updateEvent(event(1, 48, 1));
		db.updateEvent(event(2, -2, 1));
		db.updateEvent(event(3, -30, 0));
		db.updateEvent(event(4, 24, 0));
		assertEquals(Arrays.asList(1L), ids(db.getMyUpcomingEvents()));
		assertEquals(Arrays.asList(2L), ids(db.getMyPastEvents()));
		// getPastEvents lists past events whether they are joined or not.
		assertEquals(Arrays.asList(2L, 3L), ids(db.getPastEvents()));
		// Event 2 is offered although it is past, because it ended 2 h ago, under a day. Event 3
		// ended 30 h ago and is not offered.
		assertEquals(Arrays.asList(1L, 2L, 4L), ids(db.getUpcomingEventsToAdd()));
		// Taking the user's card out of event 1 also removes the event from My upcoming.
		db.removeMyCardFromEvent(1);
		assertTrue(db.getMyUpcomingEvents().isEmpty());
	}

	/** People of an event by filter, with their fields; sponsors ordered by level. */
	@Test
	public void peopleByFilterAndSponsorsByLevel() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		db.updateCard(new NewCard(11, "attendee", "Zoe", "Adams", "CTO", ""));
		db.updateCard(new NewCard(12, "presenter", "Al", "Baker", "Speaker", ""));
		// Card 13 is built with two more constructor arguments, and only it shows up in the
		// Suggested query below.
		db.updateCard(new NewCard(13, "attendee", "Mia", "Chen", "", "", false, 7));
		db.updateCard(new NewCard(14, "exhibitor", "Acme", "", "", ""));
		db.updateField(new CardField(11, "email", "zoe@mail.example", null, null, null));
		for (int id = 11; id <= 14; id++) {
			// All four cards are added with the role attendee. Card 14, an exhibitor, still
			// appears in none of the people queries.
			db.addCardToEvent(5, id, "attendee");
		}
		ArrayList<Integer> people = db.getCardIdsForEvent(5);
		// The expected order 12, 13, 11 is not the id order, and the exhibitor is left out.
		assertEquals(Arrays.asList(12L, 13L, 11L), ids(db.getPeopleLvwCursor(people, 5)));
		assertEquals(Arrays.asList(12L), ids(db.getPeopleLvwCursorPresenters(people, 5)));
		assertEquals(Arrays.asList(13L), ids(db.getPeopleLvwCursorSuggested(people, 5)));
		// The search text matches card 11 only; a text that matches nobody gives an empty list.
		assertEquals(Arrays.asList(11L), ids(db.getPeopleLvwCursorWithSearch(people, "zo", 5)));
		assertTrue(ids(db.getPeopleLvwCursorWithSearch(people, "nobody", 5)).isEmpty());
		assertTrue(ids(db.getPeopleLvwCursorConnected(people, 5)).isEmpty());
		// Marking card 12 as followed makes it the only connected person.
		db.updateFollowed(12, true);
		assertEquals(Arrays.asList(12L), ids(db.getPeopleLvwCursorConnected(people, 5)));
		assertEquals("zoe@mail.example", db.getCard(11).email.value);

		db.updateCard(new NewCard(21, "sponsor", "Silver Co", "", "", ""));
		db.updateCard(new NewCard(22, "sponsor", "Gold Co", "", "", ""));
		// Card 21 gets 2 for both number arguments and card 22 gets 1. getAllSponsors lists 22
		// first, with its level label.
		db.addSponsorToEvent(5, 21, 2, 2, "Silver");
		db.addSponsorToEvent(5, 22, 1, 1, "Gold");
		ArrayList<NewCard> sponsors = db.getAllSponsors(5);
		assertEquals(22, sponsors.get(0).id);
		assertEquals("Gold", sponsors.get(0).sponsor_level_label);
		assertEquals(21, sponsors.get(1).id);
	}

	/** A card that has no title is still searched: found by its name in the People list, not found by a title over all cards. */
	@Test
	public void searchFindsCardWithoutTitle() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		NewCard untitled = new NewCard(15, "attendee", "Zoe", "Adams", "", "");
		// The title is set to null after construction, so the card is stored with no title at all,
		// not an empty one.
		untitled.title = null;
		db.updateCard(untitled);
		db.addCardToEvent(5, 15, "attendee");
		assertEquals(Arrays.asList(15L), ids(db.getPeopleLvwCursorWithSearch(db.getCardIdsForEvent(5), "zo", 5)));
		// A search over all cards by a title text finds nothing, because the only card has no
		// title.
		assertTrue(CardDB.searchAllCards(db.getWritableDatabase(), "cto").isEmpty());
	}

	/** A batch write of cards, of an event's cards or of fields that fails leaves no transaction open. */
	@Test
	public void failedBatchWritesEndTheirTransaction() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		// Each batch holds one item with a null where the write needs a value, so the batch throws
		// partway. inTransaction being false then shows the transaction was ended even though the
		// batch failed.
		assertThrows(NullPointerException.class, () -> db.updateCards(new ArrayList<NewCard>(Arrays.asList(new NewCard(16, "attendee", "Zoe", "", "", null)))));
		assertFalse(db.getWritableDatabase().inTransaction());
		assertThrows(NullPointerException.class, () -> db.addCardsToEvent(5, new ArrayList<NewCard>(Arrays.asList(new NewCard(16, null, "Zoe", "", "", "")))));
		assertFalse(db.getWritableDatabase().inTransaction());
		// The two-argument CardField leaves out the values that updateFields needs, so this batch
		// fails too.
		assertThrows(NullPointerException.class, () -> db.updateFields(new ArrayList<CardField>(Arrays.asList(new CardField(16, "email")))));
		assertFalse(db.getWritableDatabase().inTransaction());
	}

	/** A day of the schedule, My schedule, a stored rating and the rated mark, kept when the schedule is written again. */
	@Test
	public void scheduleMyScheduleAndRating() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		// Items 31 and 32 fall on different days, so only 32 is returned for the 11th.
		db.updateSchedule(new ScheduleItem(31, 5, "Keynote", "2030-06-10 09:00:00", "2030-06-10 10:00:00", "", "Hall", "", true));
		db.updateSchedule(new ScheduleItem(32, 5, "Workshop", "2030-06-11 09:00:00", "2030-06-11 10:00:00", "", "Room", "", true));
		assertEquals(1, db.getScheduleForEventByDay(5, "2030-06-11").size());
		assertEquals(32, db.getScheduleForEventByDay(5, "2030-06-11").get(0).id);
		db.addEventToMySchedule(31);
		assertEquals(1, db.getMySchedule(5).size());
		db.removeEventFromMySchedule(31);
		assertTrue(db.getMySchedule(5).isEmpty());
		// Stores a rating of 80 with the anonymity flag set. setScheduleRated marks the item
		// itself, which is read back as is_rated 1.
		db.updateScheduleRating(new Rating(31, 80, "Good", true));
		db.setScheduleRated(31);
		assertEquals(80, db.getScheduleRating(31).value);
		assertTrue(db.getScheduleRating(31).is_anon);
		assertEquals(1, db.getScheduleItemById(31).is_rated);
		db.addEventToMySchedule(32);
		// Both items are written again, with a new location for 31. The location is replaced,
		// while 31's is_rated mark and 32's My schedule entry stay.
		db.updateScheduleItems(new ArrayList<ScheduleItem>(Arrays.asList(new ScheduleItem(31, 5, "Keynote", "2030-06-10 09:00:00", "2030-06-10 10:00:00", "", "Hall A", "", true),
				new ScheduleItem(32, 5, "Workshop", "2030-06-11 09:00:00", "2030-06-11 10:00:00", "", "Room", "", true))));
		assertEquals("Hall A", db.getScheduleItemById(31).location);
		assertEquals(1, db.getScheduleItemById(31).is_rated);
		assertEquals(32, db.getMySchedule(5).get(0).id);
	}

	/** Remembered people: open ones by event, completed ones only when asked for. */
	@Test
	public void rememberedWithAndWithoutCompleted() {
		DatabaseHelper db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		db.updateCard(new NewCard(41, "attendee", "Bea", "", "", ""));
		db.updateCard(new NewCard(42, "attendee", "Ada", "", "", ""));
		db.updateCard(new NewCard(43, "presenter", "Cy", "", "", ""));
		// Cards 41 and 43 get 1 as the third argument and card 42 gets 2. Card 43 is then
		// completed and card 41 emailed.
		db.updateRemembered(41, true, 1);
		db.updateRemembered(42, true, 2);
		db.updateRemembered(43, true, 1);
		db.updateCompleted(43, true);
		db.updateEmailed(41, true);
		// The completed card 43 drops out of this list, while the emailed card 41 stays.
		assertEquals(Arrays.asList(41L, 42L), ids(db.getRememberedLvwCursorWithoutCompleted()));
		assertEquals(Arrays.asList(41L, 42L, 43L), ids(db.getRememberedLvwCursor()));
		assertEquals(Arrays.asList(43L), ids(db.getCompletedLvwCursor()));
		assertTrue(db.isEmailed(41));
		assertFalse(db.isEmailed(42));
	}
}
