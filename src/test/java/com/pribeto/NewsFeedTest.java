/*
 * Robolectric tests of the news feed: the row texts and type colours, a pull in the Lobby picking
 * up an item added to the backend, and what a tap on each kind of item opens. Views of tweets and
 * cards are checked as interactions recorded by the stub backend. feed waits for a given item
 * count before handing back the inner list.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServers;

public class NewsFeedTest extends AppTest {

	/** The event's items with time ago and type colours; the Lobby's feed refreshes on a pull. */
	@Test
	public void feedShowsItemsAndRefreshesOnPull() throws Exception {
		FeathrFragmentActivity main = signIn();
		ListView list = feed(main, 5);
		assertRow(list, 1, "Tweet", "@priyaraman", "3 hours ago");
		assertRow(list, 2, "Sponsor", "Brightline Systems", "1 day ago");
		assertRow(list, 4, "Announcement", "Call for talks closed", "2 weeks ago");
		// The colours follow the row order: announcement, tweet, sponsor.
		int[] colours = { R.color.newsfeed_announcement, R.color.newsfeed_tweet, R.color.newsfeed_sponsor };
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			shown.add(((TextView) row(list, i).findViewById(R.id.lvw_feed_type)).getCurrentTextColor());
			assertEquals(main.getResources().getColor(colours[i]), (int) shown.get(i));
			// The top byte is the alpha, so a zero here would mean the colour is fully
			// transparent.
			assertTrue(shown.get(i) >>> 24 != 0);
		}
		assertEquals(3, new HashSet<>(shown).size());

		click(main, R.id.side_nav_lobby);
		// Pending fragment transactions are run so that the Lobby's list is in place before its
		// adapter is captured.
		main.getSupportFragmentManager().executePendingTransactions();
		ListView lobby = ((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed)).getRefreshableView();
		ListAdapter cached = lobby.getAdapter();
		// The load installs a new adapter, which is spotted by identity.
		waitFor("the Lobby's load", () -> lobby.getAdapter() != cached);
		assertEquals(5, lobby.getAdapter().getCount());
		synchronized (StubServers.backend) {
			// The item is added under the backend's lock, so the pull's fetch sees it whole.
			StubServers.backend.events.get(2).getAsJsonArray("newsfeed").add(JsonParser.parseString(
					"{id: 8006, type: announcement, title: 'Room change', subtitle: '', content: '', minutes_ago: 1, link_type: '', link: '', tags: []}"));
		}
		pull((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed));
		waitFor("the new item", () -> lobby.getAdapter().getCount() == 6);
		// The new item comes first.
		assertEquals("Room change", text(row(lobby, 0), R.id.lvw_name));
	}

	/** A website item opens the page, a tweet the tweet (view recorded), a card its profile; others nothing. */
	@Test
	public void itemsOpenWebsiteTweetAndCard() throws Exception {
		FeathrFragmentActivity main = signIn();
		ListView list = feed(main, 5);
		row(list, 0).performClick();
		NewProfileActivity page = next(main, NewProfileActivity.class);
		// A website item opens a profile screen whose content is a WebView loading the link.
		assertEquals("https://northwind.example/venue", shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadedUrl());

		row(list, 1).performClick();
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("twitter://status?status_id=7002", tweet.getDataString());
		waitFor("the tweet view recorded", () -> interaction("tweet-view", "priyaraman"));

		row(list, 2).performClick();
		NewProfileActivity card = next(main, NewProfileActivity.class);
		assertEquals("Brightline Systems", ((TextView) card.findViewById(R.id.profile_name)).getText().toString());
		waitFor("the card view recorded", () -> interaction("newsfeed-view", "Brightline Systems"));

		// peek does not consume the queue, so assertSame proves that rows 3 and 4 started nothing.
		Intent last = shadowOf(main).peekNextStartedActivity();
		row(list, 3).performClick();
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.lvw_feed_arrow).getVisibility());
		row(list, 4).performClick();
		assertSame(last, shadowOf(main).peekNextStartedActivity());
	}

	/** The news feed's list on screen, once it shows the given number of items. */
	private static ListView feed(FeathrFragmentActivity main, int items) {
		waitFor("the news feed", () -> main.findViewById(R.id.lvw_newsfeed) != null
				&& ((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed)).getRefreshableView().getAdapter() != null
				&& ((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed)).getRefreshableView().getAdapter().getCount() == items);
		return ((PullToRefreshListView) main.findViewById(R.id.lvw_newsfeed)).getRefreshableView();
	}

	private static void assertRow(ListView list, int position, String type, String title, String timeAgo) {
		View row = row(list, position);
		// All three texts are compared as one list, so a failure shows every field of the row.
		assertEquals(Arrays.asList(type, title, timeAgo), Arrays.asList(text(row, R.id.lvw_feed_type), text(row, R.id.lvw_name), text(row, R.id.lvw_timeago)));
	}

	/** Whether the analytics backend received an interaction of the type, aimed at the target. */
	private static boolean interaction(String type, String target) {
		synchronized (StubServers.backend) {
			// The target is matched inside its JSON text after a quote, so it must start a string;
			// for example "\"Brightline" matches a target holding the value "Brightline Systems".
			return StubServers.backend.interactions.stream().anyMatch(i -> type.equals(i.get("type").getAsString())
					&& i.get("target").toString().contains("\"" + target));
		}
	}
}
