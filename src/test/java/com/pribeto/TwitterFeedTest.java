/*
 * Drives the signed-in main screen through its Twitter side-nav entry under Robolectric, checking
 * the app against the stub servers that share this JVM. The first test declines and then accepts
 * the link offer, reads the hashtag feed, opens a tweet, composes and sends one, and pulls to
 * refresh. The second test changes event 2's hashtag so the feed is empty, then replaces the
 * stored token secret so searches are refused. Both tests must call linkTwitter before opening the
 * feed. Both poll the feed through count inside waitFor, because the tweets arrive asynchronously.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServers;
import stubserver.TwitterStub;

public class TwitterFeedTest extends AppTest {

	/** The feed offers to link Twitter, then shows the hashtag's tweets, opens one, sends a tweet and refreshes. */
	@Test
	public void linkSearchOpenTweetAndRefresh() throws Exception {
		FeathrFragmentActivity main = signIn();
		// The next started activity is read before the offer, so the assertSame after No can show
		// that declining starts no activity for result.
		Object started = shadowOf(main).peekNextStartedActivityForResult();
		click(main, R.id.side_nav_twitter);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.dialog_no).performClick();
		assertFalse(offer.isShowing());
		assertSame(started, shadowOf(main).peekNextStartedActivityForResult());
		linkTwitter(main);

		click(main, R.id.side_nav_twitter);
		// count gives -1 until the feed list and its adapter exist, so this wait also covers the
		// fragment being created; the test expects exactly four tweets for the hashtag.
		waitFor("the tweets", () -> count(main) == 4);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.lvw_twitterfeed)).getRefreshableView();
		assertEquals("#nwdev30", ((TextView) main.findViewById(R.id.bigtext_event_twitterfeed)).getText().toString());
		// getView with a null convertView builds a fresh row, so its text can be read without
		// laying the list out; position 0 holds the newest tweet, which the check after the
		// refresh relies on.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("brightline", ((TextView) row.findViewById(R.id.lvw_name)).getText().toString());
		assertEquals("Brightline is a gold sponsor of #nwdev30, see you at booth 1", ((TextView) row.findViewById(R.id.lvw_tweet)).getText().toString());
		row.performClick();
		assertEquals("twitter://status?status_id=7004", shadowOf(main).getNextStartedActivity().getDataString());

		synchronized (StubServers.twitter) { // Twitter answers after the dialog shows
			click(main, R.id.btn_compose_tweet);
		}
		Dialog compose = ShadowDialog.getLatestDialog();
		ImageView photo = (ImageView) compose.findViewById(R.id.tweet_photo);
		// The drawable from before loading, which may be null or a placeholder, is kept so the
		// wait can tell when the real photo has been set.
		Drawable none = photo.getDrawable();
		waitFor("the photo", () -> photo.getDrawable() != none && photo.getDrawable() != null);
		assertEquals("@danalee", ((TextView) compose.findViewById(R.id.tweet_username)).getText().toString());
		EditText text = (EditText) compose.findViewById(R.id.tweet_reply_edittext);
		// The compose box starts with a space and the event hashtag, leaving room for text in
		// front of it.
		assertEquals(" #nwdev30", text.getText().toString());
		text.setText("See you all at #nwdev30");
		synchronized (StubServers.twitter) { // Twitter answers after the dialog closes
			compose.findViewById(R.id.tweet_reply_ok).performClick();
			assertFalse(compose.isShowing());
		}
		waitFor("the tweet", () -> "Tweet sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The stub keeps sent tweets in order, so the last one is this test's; 5001 is the user id
		// that linkTwitter checked the stored tokens against.
		List<TwitterStub.Tweet> tweets = StubServers.twitter.tweets();
		TwitterStub.Tweet sent = tweets.get(tweets.size() - 1);
		assertEquals("See you all at #nwdev30", sent.text);
		assertEquals(5001, sent.user);

		pull((PullToRefreshListView) main.findViewById(R.id.lvw_twitterfeed));
		// Five rows: the four earlier tweets plus the one just sent.
		waitFor("the refreshed tweets", () -> count(main) == 5);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("See you all at #nwdev30", ((TextView) first.findViewById(R.id.lvw_tweet)).getText().toString());
	}

	/** A hashtag without tweets shows the empty state, and a refused search the error toast; each pull ends. */
	@Test
	public void noTweetsAndRefusedSearch() throws Exception {
		// This is changed before signIn, so the feed loaded later reads the new hashtag from the
		// backend stub.
		StubServers.backend.events.get(2).addProperty("twitter_hashtag", "#quiet30");
		FeathrFragmentActivity main = signIn();
		linkTwitter(main);
		click(main, R.id.side_nav_twitter);
		// The null check covers the time before the feed's views have been inflated.
		waitFor("the empty state", () -> main.findViewById(R.id.no_tweets_image) != null
				&& main.findViewById(R.id.no_tweets_image).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_tweets_text).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lvw_twitterfeed).getVisibility());

		// The stored secret no longer matches the token pair that linkTwitter obtained, so the
		// next search is refused.
		APIHandler.saveToSharedPrefs("twitter_cred_token_secret", "revoked");
		pull((PullToRefreshListView) main.findViewById(R.id.lvw_twitterfeed));
		waitFor("the error", () -> "Tweets could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
		// The second error shows the same text, so only a rise in the toast count proves that the
		// first pull ended and a second one could start.
		int toasts = ShadowToast.shownToastCount();
		pull((PullToRefreshListView) main.findViewById(R.id.lvw_twitterfeed));
		waitFor("the second pull's error", () -> ShadowToast.shownToastCount() > toasts);
	}

	/** Links Twitter through the offer's Yes: TwitterOAuth, the authorize page, and its result back to the main screen. */
	private static void linkTwitter(FeathrFragmentActivity main) throws Exception {
		click(main, R.id.side_nav_twitter);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		authorizeTwitter(main);
		// Reads back the token pair the app saved and checks that the Twitter stub maps it to user
		// 5001.
		assertEquals("5001", StubServers.twitter.userIdForToken(APIHandler.getFromSharedPrefs("twitter_cred_token"),
				APIHandler.getFromSharedPrefs("twitter_cred_token_secret")));
	}

	/**
	 * Returns -1 while the feed view or its adapter is missing, so a wait comparing against a real
	 * row count keeps polling.
	 */
	private static int count(FeathrFragmentActivity main) {
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.lvw_twitterfeed);
		ListAdapter adapter = feed == null ? null : feed.getRefreshableView().getAdapter();
		return adapter == null ? -1 : adapter.getCount();
	}

}
