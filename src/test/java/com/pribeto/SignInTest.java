/*
 * Robolectric tests of the sign-in screen, Login: the splash, the update nag and the forced update
 * set by backend settings, signing in again from a stored session, the LinkedIn, Twitter and
 * Google sign-ins played against the stub servers, the event key prompt, completing the card on a
 * first sign-in, and failed sign-ins. LinkedIn is driven by feeding the OAuth screen's
 * WebViewClient the callback address that the stub's page returns, optionally altered to act out a
 * fault. Dialogs are found through Robolectric's shadows and waited for, since they appear after
 * background work. The last test also checks that no thread still runs Login's inner classes.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.UnaryOperator;

import stubserver.StubServers;

public class SignInTest extends AppTest {

	/** The splash, then the sign-in buttons with no prompt; a nag whose No carries on to them. */
	@Test
	public void startShowsSplashThenSignIn() {
		launch();
		// The splash is the only dialog shown; it is not cancelable and is already dismissed, and
		// with no update setting no alert appears.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertFalse(shadowOf(ShadowDialog.getShownDialogs().get(0)).isCancelable());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// min_nag is set before a second Login is built, so that one shows the nag; the sign-in
		// buttons stay absent until the nag is answered.
		StubServers.backend.settings.addProperty("min_nag", 1);
		Login nagged = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog nag = updateDialog();
		assertEquals(nagged.getString(R.string.update_nag), shadowOf(nag).getTitle());
		assertNull(nagged.findViewById(R.id.login_linkedin));
		press(nag, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(nagged.findViewById(R.id.login_google));
		// No on the nag shows the sign-in buttons and starts nothing.
		assertNull(shadowOf(nagged).getNextStartedActivity());
	}

	/** A forced update can't be dismissed, its Yes opens the store, and the sign-in buttons check again without waiting on the server. */
	@Test
	public void forcedUpdateBlocksSignIn() throws Exception {
		// min_force makes the update mandatory: its dialog cannot be cancelled and Yes opens the
		// store address taken from the backend's settings.
		StubServers.backend.settings.addProperty("min_force", 1);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog force = updateDialog();
		assertEquals(login.getString(R.string.update_force), shadowOf(force).getTitle());
		assertFalse(shadowOf(force).isCancelable());
		press(force, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(StubServers.backend.settings.get("link").getAsString(), store.getDataString());

		// Runs the main looper nine seconds ahead so that Login's delayed work is done before the
		// timed click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// The latch makes sure the other thread already holds the backend's monitor before the
		// click is timed.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (StubServers.backend) {
				held.countDown();
				try { Thread.sleep(2000); } catch (InterruptedException e) { }
			}
		}).start();
		held.await();
		long start = System.nanoTime();
		click(login, R.id.login_linkedin);
		// Under one second while the backend is held for two shows the sign-in button checks for
		// the forced update without waiting on the server.
		assertTrue(System.nanoTime() - start < 1_000_000_000L);
		// A new forced-update dialog is shown, and no sign-in screen is started.
		assertNotSame(force, updateDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** With a stored session the app signs in again by itself; a session the backend refuses is dropped. */
	@Test
	public void storedSessionSignsInAgain() throws Exception {
		signIn();
		// After signIn a new launch finishes Login at once and starts the main screen; the stored
		// auth token is still known to the backend.
		Login again = launch();
		assertTrue(again.isFinishing());
		assertEquals(FeathrFragmentActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(StubServers.backend.tokens.get(APIHandler.getAuthToken()));

		// With a revoked LinkedIn token the backend refuses the session: Login stays open and the
		// auth token is cleared to an empty string.
		APIHandler.setLinkedInAccessToken("revoked");
		Login refused = launch();
		assertFalse(refused.isFinishing());
		assertEquals("", APIHandler.getAuthToken());
	}

	/** LinkedIn sign-in through the app's screens, to the main screen of the default event. */
	@Test
	public void signInWithLinkedIn() throws Exception {
		signIn();
		// The backend keys accounts as "<service>:<id>"; the account's card is the token's card
		// and the active card.
		int card = StubServers.backend.accounts.get("linkedin:li-dana");
		assertEquals("li-dana", StubServers.linkedin.memberIdForToken(APIHandler.getLinkedInAccessToken()));
		assertEquals(card, (int) StubServers.backend.tokens.get(APIHandler.getAuthToken()));
		assertEquals(card, APIHandler.getActiveCardId());
		// Signing in joins the default event 2 and makes it active.
		assertTrue(StubServers.backend.joinedEvents(card).contains(2));
		assertEquals(2, APIHandler.getActiveEvent());
		assertEquals("linkedin", APIHandler.getFromSharedPrefs("login_type"));
	}

	/** Twitter sign-in: request token, authorize page, verifier, access token, backend sign-in, join. */
	@Test
	public void signInWithTwitter() throws Exception {
		Login login = launch();
		click(login, R.id.login_twitter);
		// The login extra marks this Twitter OAuth run as a sign-in, not the linking started from
		// a profile.
		assertTrue(shadowOf(login).peekNextStartedActivityForResult().intent.getBooleanExtra("login", false));
		authorizeTwitter(login);

		int card = StubServers.backend.accounts.get("twitter:5001");
		assertEquals("5001", APIHandler.getFromSharedPrefs("twitter_id"));
		// The stored token pair resolves to Twitter user 5001 on the stub.
		assertEquals("5001", StubServers.twitter.userIdForToken(APIHandler.getFromSharedPrefs("twitter_cred_token"), APIHandler.getFromSharedPrefs("twitter_cred_token_secret")));
		assertEquals("twitter", APIHandler.getFromSharedPrefs("login_type"));
		toMain(login);
		assertTrue(StubServers.backend.joinedEvents(card).contains(2));
	}

	/** Google sign-in with the machine's account (a first one, answered without last_login): token, one backend sign-in, join, one next screen, main screen; a stored Google token the backend refuses is renewed at the next start. No sign-in task is left hanging. */
	@Test
	public void signInWithGoogle() {
		// The backend answers the first sign-in without last_login, yet the card screen must still
		// show, exactly once.
		StubServers.backend.settings.addProperty("first_login_without_last_login", true);
		Login login = launch();
		click(login, R.id.login_google);
		waitFor("the next screen", login::isFinishing);
		settle();
		IntermediateEditCard first = next(login, IntermediateEditCard.class);
		// Only one screen is started after Login and the backend sees one sign-in.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(1, StubServers.backend.logins);
		click(first, R.id.btn_continue);
		// Continue starts the tutorial and the main screen.
		next(first, Tutorial.class);
		next(first, FeathrFragmentActivity.class);
		int card = StubServers.backend.accounts.get("google_plus:" + APIHandler.getFromSharedPrefs("google_id"));
		assertEquals(card, (int) StubServers.backend.tokens.get(APIHandler.getAuthToken()));
		assertEquals("google", APIHandler.getFromSharedPrefs("login_type"));
		assertTrue(StubServers.backend.joinedEvents(card).contains(2));
		assertSignInTasksEnded();

		// A stored Google token the backend refuses is replaced at the next start; the stub hands
		// out the same token again, so it must equal the one saved before.
		String token = APIHandler.getFromSharedPrefs("google_token");
		APIHandler.saveToSharedPrefs("google_token", "stale");
		Login again = launch();
		waitFor("the main screen", again::isFinishing);
		next(again, FeathrFragmentActivity.class);
		assertEquals(token, APIHandler.getFromSharedPrefs("google_token"));
		assertSignInTasksEnded();
	}

	/** A join answered 407 prompts for the key; Cancel closes, a wrong key prompts again, the right one joins. */
	@Test
	public void eventKeyPrompt() throws Exception {
		// Default event 3 answers a join with 407, which prompts for the key.
		StubServers.backend.settings.addProperty("default_event", 3);
		Login login = launch();
		linkedIn(login, UnaryOperator.identity());
		int card = (int) APIHandler.getActiveCardId();
		// null accepts any showing key dialog; later calls pass the previous prompt so a new one
		// is awaited.
		Dialog prompt = keyPrompt(null);
		// The prompt's text comes from the event's prompt setting on the backend.
		assertEquals(StubServers.backend.events.get(3).get("prompt").getAsString(), ((TextView) prompt.findViewById(R.id.dialog_key_text)).getText().toString());
		prompt.findViewById(R.id.dialog_key_cancel).performClick();
		assertFalse(prompt.isShowing());
		assertFalse(login.isFinishing());

		// Signing in again with the session already stored starts no OAuth screen and goes
		// straight to the join, which prompts again.
		click(login, R.id.login_linkedin);
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		// The wrong key is submitted on the second prompt and a third prompt is awaited; the card
		// is still not a member afterwards.
		prompt = keyPrompt(submitKey(keyPrompt(prompt), "circle-2029"));
		assertFalse(StubServers.backend.members.get(3).contains(card));
		submitKey(prompt, "circle-2030");
		waitFor("the main screen", login::isFinishing);
		assertTrue(StubServers.backend.members.get(3).contains(card));
		assertEquals(3, APIHandler.getActiveEvent());
		// The right key joins, makes event 3 active, toasts success and opens the main screen.
		assertEquals(login.getString(R.string.join_success), ShadowToast.getTextOfLatestToast());
		next(login, FeathrFragmentActivity.class);
	}

	/** The first sign-in shows the card to complete, then Continue opens the main screen and the tutorial once; later ones go straight there. */
	@Test
	public void firstSignInCompletesTheCard() throws Exception {
		Login login = launch();
		linkedIn(login, UnaryOperator.identity());
		waitFor("the next screen", login::isFinishing);
		IntermediateEditCard card = next(login, IntermediateEditCard.class);
		// The card to complete is filled from the LinkedIn profile.
		assertEquals("Dana", text(card, R.id.edit_card_first_name));
		assertEquals("Lee", text(card, R.id.edit_card_last_name));
		assertEquals("Product manager, Northwind", text(card, R.id.edit_card_professtional_title));
		assertEquals("dana.lee@mail.example", text(card, R.id.edit_card_email));
		assertEquals(card.getString(R.string.connected_linkedin), text(card, R.id.edit_card_linkedin_text));
		click(card, R.id.btn_continue);
		Tutorial tutorial = next(card, Tutorial.class);
		next(card, FeathrFragmentActivity.class);
		// The tutorial's views appear later than the activity itself.
		waitFor("the tutorial", () -> tutorial.findViewById(R.id.btn_tutorial_skip) != null);
		click(tutorial, R.id.btn_tutorial_skip);

		// Clearing the preferences while keeping tutorial_done starts a fresh sign-in with the
		// tutorial already seen; that first Twitter sign-in goes from Continue straight to the
		// main screen.
		card.getSharedPreferences(card.getString(R.string.shared_prefs), 0).edit().clear().putBoolean("tutorial_done", true).commit();
		StubServers.backend.settings.addProperty("first_login_without_last_login", true);
		Login other = launch();
		click(other, R.id.login_twitter);
		authorizeTwitter(other);
		waitFor("the next screen", other::isFinishing);
		IntermediateEditCard second = next(other, IntermediateEditCard.class);
		click(second, R.id.btn_continue);
		next(second, FeathrFragmentActivity.class);

		// With every preference cleared, the LinkedIn account already exists on the backend, so
		// the sign-in is not a first one and skips the card screen.
		card.getSharedPreferences(card.getString(R.string.shared_prefs), 0).edit().clear().commit();
		Login again = launch();
		linkedIn(again, UnaryOperator.identity());
		waitFor("the next screen", again::isFinishing);
		next(again, FeathrFragmentActivity.class);
	}

	/** Sign-in faults: LinkedIn denied, a forged state, a code LinkedIn refuses, a Twitter verifier refused (over a stored Twitter login), Google with no account; all leave no session. */
	@Test
	public void failedSignInsLeaveNoSession() throws Exception {
		Login login = launch();
		// With no browser member the stub's LinkedIn page denies access.
		StubServers.linkedin.browserMember = null;
		linkedIn(login, UnaryOperator.identity());
		StubServers.linkedin.browserMember = "li-dana";
		// A forged state is dropped without any toast.
		linkedIn(login, url -> url.replace("state=Xq7stubState", "state=forged"));
		assertNull(ShadowToast.getTextOfLatestToast());
		linkedIn(login, url -> url.replaceFirst("code=[^&]+", "code=bogus"));
		assertEquals("An error occurred while logging into Linkedin", ShadowToast.getTextOfLatestToast());

		// Valid Twitter credentials are stored first so the check at the end shows a refused
		// verifier leaves no session even then.
		String[] stored = StubServers.twitter.grantToken(5001);
		APIHandler.saveToSharedPrefs("twitter_cred_token", stored[0]);
		APIHandler.saveToSharedPrefs("twitter_cred_token_secret", stored[1]);
		click(login, R.id.login_twitter);
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		TwitterOAuth oauth = nextForResult(login, TwitterOAuth.class);
		WebView web = (WebView) shadowOf(oauth).getContentView();
		waitFor("the authorize page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("https://api.twitter.com/oauth/authorize?"));
		// The verifier in the address the stub's page returns is replaced with one Twitter
		// refuses.
		shadowOf(web).getWebViewClient().onPageStarted(web, browse(shadowOf(web).getLastLoadedUrl()).replaceFirst("oauth_verifier=.*", "oauth_verifier=bogus"), null);
		returnResult(oauth, login, request);
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());

		// Removing stub.google.account leaves the machine with no Google account; finally puts it
		// back for later tests.
		String account = System.clearProperty("stub.google.account");
		try {
			click(login, R.id.login_google);
			waitFor("the failed connection", () -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			System.setProperty("stub.google.account", account);
		}
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		assertEquals("", APIHandler.getAuthToken());
		// No failure created a backend account.
		assertTrue(StubServers.backend.accounts.isEmpty());
	}

	/** Plays LinkedIn's page from the sign-in screen, the callback changed as given, and hands OAuth's result back. */
	private static void linkedIn(Login login, UnaryOperator<String> callback) throws Exception {
		click(login, R.id.login_linkedin);
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		OAuth oauth = nextForResult(login, OAuth.class);
		WebView web = (WebView) shadowOf(oauth).getContentView();
		// browse plays the stub's LinkedIn page from the last loaded address; the callback it
		// leads to, altered as asked, is handed to the WebViewClient as if the page had started.
		shadowOf(web).getWebViewClient().onPageStarted(web, callback.apply(browse(shadowOf(web).getLastLoadedUrl())), null);
		returnResult(oauth, login, request);
	}

	/** None of Login's background tasks is left on its thread, idle or not. */
	private static void assertSignInTasksEnded() {
		settle();
		// Any thread whose stack holds a frame of one of Login's inner classes counts as a task
		// left running.
		assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("com.pribeto.Login$")));
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog updateDialog() {
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Dialog keyPrompt(Dialog previous) {
		waitFor("the key prompt", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Requiring a dialog other than previous keeps the wait from returning the prompt
			// already answered.
			return d != previous && d != null && d.isShowing() && d.findViewById(R.id.dialog_key_edit) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog submitKey(Dialog prompt, String key) {
		((EditText) prompt.findViewById(R.id.dialog_key_edit)).setText(key);
		prompt.findViewById(R.id.dialog_key_submit).performClick();
		// The prompt is returned so a call can be passed straight to keyPrompt as the one to wait
		// past.
		return prompt;
	}

}
