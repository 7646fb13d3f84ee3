/*
 * Base for the app's Robolectric tests. It prepares the servers before each test and drops the
 * app's static database connection after it. Its helpers drive activities the way a user and the
 * system would. Most of them poll through waitFor, which runs the main looper between checks so
 * posted work and background replies can land. The sign-in path chains them: launch builds Login,
 * a click starts OAuth for a result, browseIn follows its page to the callback, returnResult feeds
 * the result back, and toMain follows the started intents to the main screen.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The app as its users run it here: its activities built by Robolectric, its requests answered by the stand-in
 * servers of stubs/server, started in this JVM when nothing answers on their port.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	/** Each test starts from the seed data, when the servers run in this JVM. */
	@Before
	public void startServers() throws Exception {
		// backend is only read after ensureStarted, and a null backend skips the reseeding.
		StubServers.ensureStarted();
		if (StubServers.backend != null) {
			StubServers.load();
		}
	}

	/**
	 * The app's database connection is kept in statics, which a new process would not have. The app's background work
	 * ends first (but threads idling in a Looper), so that none of it reaches into the next test.
	 */
	@After
	public void closeDatabase() throws Exception {
		// settle runs first, so no background thread is still using the helper while it is closed
		// and nulled.
		settle();
		// Both statics are read and cleared by reflection. Each is closed if it holds an open
		// helper and then set to null, so nothing from this test's connection reaches the next
		// test.
		for (String name : new String[] { "db", "helper" }) {
			Field field = DatabaseHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			// The instanceof check also passes over a field that is already null.
			if (field.get(null) instanceof SQLiteOpenHelper) {
				((SQLiteOpenHelper) field.get(null)).close();
			}
			field.set(null, null);
		}
	}

	/** Waits for the app's background work to end (but threads idling in a Looper). */
	public static void settle() {
		// Both parts must hold: the main looper has nothing due, and no other thread has a frame
		// in the app's, loopj's or twitter4j's packages, unless that thread is parked in its own
		// Looper.
		waitFor("the app's background work", () -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey() != Thread.currentThread() && busy(Arrays.toString(t.getValue()))));
	}

	private static boolean busy(String stack) {
		// The whole stack is one string from Arrays.toString, and (?s) lets the dots cross line
		// breaks, so matches searches all of it. A thread waiting in Looper.loop on nativePollOnce
		// never ends, so it has to count as idle or settle would always time out.
		return stack.matches("(?s).*(com\\.pribeto\\.|com\\.loopj\\.|twitter4j\\.).*") && !(stack.contains("android.os.Looper.loop(") && stack.contains("nativePollOnce"));
	}

	/** Runs the main looper until the condition holds, while background threads and the servers work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Each pass runs every main-looper task that is due and then checks the condition, so a
		// condition that is already met returns at once. Only after that is the 30 second deadline
		// checked, and then it sleeps 20 ms so other threads and the servers get time.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked, so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	/** Plays the browser for an OAuth page: asks the stand-in for the page and returns where it leads. */
	public static String browse(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302's Location header is returned instead of being
		// fetched.
		connection.setInstanceFollowRedirects(false);
		// Fails with the URL as message when the reply is anything other than a 302.
		assertEquals(url, 302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	/** Plays the browser of an activity's WebView: the page it loaded leads to a callback URL, handed to its client. */
	public static void browseIn(WebView webView) throws Exception {
		String callback = browse(shadowOf(webView).getLastLoadedUrl());
		// The callback is handed to onPageStarted as WebView itself would when it starts loading
		// it, so the activity's client reacts to the URL.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
	}

	/** Plays Twitter's authorize page for the TwitterOAuth screen the activity started, and hands its result back. */
	public static void authorizeTwitter(Activity from) throws Exception {
		// Peeked, not taken, so nextForResult can still take the same intent next. The intent is
		// kept so returnResult can match it to the request.
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		TwitterOAuth oauth = nextForResult(from, TwitterOAuth.class);
		WebView web = (WebView) shadowOf(oauth).getContentView();
		// Polls because the OAuth screen may not have loaded the authorize page yet when it is
		// built.
		waitFor("the authorize page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("https://api.twitter.com/oauth/authorize?"));
		browseIn(web);
		returnResult(oauth, from, request);
	}

	/** Builds the activity that the given one started last, with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// followed only once. The class check fails the test when a different screen was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume and makes it visible, so the
		// returned activity is ready for clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start one for a result, and builds it. */
	public static <T extends Activity> T nextForResult(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + from, started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands an activity's result back to the one that asked for it, as the system does when it finishes. */
	public static void returnResult(Activity from, Activity to, Intent request) {
		// The result code and intent are read only after the activity is finishing. receiveResult
		// then passes them to the asker's onActivityResult under the request's code.
		waitFor(from + " to finish", from::isFinishing);
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Starts the app at its launcher, and waits for the sign-in buttons. */
	public static Login launch() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Either the LinkedIn button shows or Login finishes on its own, so a launch that skips
		// the sign-in screen returns instead of timing out.
		waitFor("the sign-in screen", () -> login.findViewById(R.id.login_linkedin) != null || login.isFinishing());
		return login;
	}

	/** Signs in with LinkedIn through the app's own screens, and opens the main screen it leads to. */
	public static FeathrFragmentActivity signIn() throws Exception {
		Login login = launch();
		login.findViewById(R.id.login_linkedin).performClick();
		// Peeked so nextForResult below can still take it; kept for returnResult.
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		OAuth oauth = nextForResult(login, OAuth.class);
		browseIn((WebView) shadowOf(oauth).getContentView());
		returnResult(oauth, login, request);
		FeathrFragmentActivity main = toMain(login);
		// Sign-in counts as done once first_time_opened is non-empty; an empty string is also the
		// default while the key is missing.
		waitFor("the event's first load", () -> !"".equals(main.getSharedPreferences(main.getString(R.string.shared_prefs), 0).getString("first_time_opened", "")));
		return main;
	}

	/** Goes from the signed-in Login, through the card to complete if it comes, to the main screen (past the tutorial). */
	public static FeathrFragmentActivity toMain(Login login) {
		// Which activity comes next is only known once Login is finishing.
		waitFor("the next screen", login::isFinishing);
		Activity next = login;
		// peek leaves the intent in place. When it is not the card screen, the final next call
		// takes it as the main screen instead.
		if (IntermediateEditCard.class.getName().equals(shadowOf(login).peekNextStartedActivity().getComponent().getClassName())) {
			next = next(login, IntermediateEditCard.class);
			click(next, R.id.btn_continue);
			// the first-run tutorial, started last, stands over the main screen
			if (Tutorial.class.getName().equals(shadowOf(next).peekNextStartedActivity().getComponent().getClassName())) {
				// The started intents are taken from the most recent backwards, so taking and
				// dropping the Tutorial's intent leaves the main screen's intent as the next one.
				shadowOf(next).getNextStartedActivity();
			}
		}
		return next(next, FeathrFragmentActivity.class);
	}

	/** A row as its adapter makes it, with its click listeners. */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so this works even for a list that
		// was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of a view (null when there is none); times lose Java's narrow no-break space. */
	public static String text(View root, int id) {
		TextView text = (TextView) root.findViewById(id);
		return text == null ? null : text.getText().toString().replace('\u202f', ' ');
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** What a list laid out on a screen shows from its top: each header's text, then the row's text of the given id. */
	public static List<String> shown(ListView list, int id) {
		// The list is laid out first, so getChildCount counts only the rows that fit in 800
		// pixels, read from the top down.
		layOut(list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A hidden header adds nothing. A visible one is listed just before its row's text.
			View header = list.getChildAt(i).findViewById(R.id.header_text);
			if (header != null && header.getVisibility() == View.VISIBLE)
				texts.add(text(list.getChildAt(i), R.id.header_text));
			// text gives null when the row has no view of that id, and the null is added as it is.
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	/** Pulls a list down from its top, as a finger does. */
	public static void pull(View list) {
		layOut(list);
		// The moves are spaced 30 dp apart on the y axis, so the finger travels the same distance
		// at any density. With density 1, y goes 20, 50, 80, 110.
		float dp = list.getResources().getDisplayMetrics().density;
		long start = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Every event shares the same down time. The event time grows by 50 ms per step and x
			// stays at 200.
			MotionEvent event = MotionEvent.obtain(start, start + 50 * i, actions[i], 200, 20 + i * 30 * dp, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static void layOut(View list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view fails with its id instead of a NullPointerException in performClick.
		assertNotNull("no view " + id, view);
		view.performClick();
	}
}
