/*
 * Robolectric tests of the profile screen: following on Twitter, connecting on LinkedIn,
 * e-mailing, saving a contact, the card's links, and the panelist and representative lists. A
 * profile is reached either by tapping a row of the people list (open) or by building
 * NewProfileActivity with link and link_type extras (link), the way the exhibitor list and session
 * links do. Outcomes are read from the stub servers (Twitter follows, LinkedIn invitations and
 * company follows, backend interactions) and from Robolectric's shadows for toasts, started
 * intents and contact provider operations. Dana Lee is the signed-in user, which refusedActions
 * relies on.
 */
package com.pribeto;

import static com.pribeto.PeopleTest.list;
import static com.pribeto.PeopleTest.openPeople;
import static com.pribeto.PeopleTest.rowNamed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pribeto.api.APIHandler;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.LinkedInStub;
import stubserver.StubServers;

public class ProfileTest extends AppTest {

	/** Follow asks to link Twitter first; then follow and unfollow change the user's follows on Twitter; a refused follow is undone. */
	@Test
	public void followOnTwitter() throws Exception {
		FeathrFragmentActivity main = openPeople();
		rowNamed(list(main), "Omar Haddad").performClick();
		// The profile is built with an ActivityController rather than next so the test can drive
		// its lifecycle around the Twitter link: paused and stopped while TwitterOAuth is in
		// front, restarted and resumed when the result comes back.
		ActivityController<NewProfileActivity> controller = Robolectric.buildActivity(NewProfileActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		NewProfileActivity profile = controller.get();
		click(profile, R.id.profile_action_follow);
		// Yes on the prompt to link Twitter starts TwitterOAuth for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		// Peeked, not taken, so nextForResult can still start TwitterOAuth from the same intent.
		Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
		controller.pause().stop();
		TwitterOAuth oauth = nextForResult(profile, TwitterOAuth.class);
		WebView web = (WebView) shadowOf(oauth).getContentView();
		waitFor("the authorize page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/oauth/authorize"));
		browseIn(web);
		waitFor("the Twitter link", oauth::isFinishing);
		controller.restart();
		returnResult(oauth, profile, request);
		controller.resume();

		click(profile, R.id.profile_action_follow);
		// 5001 is the signed-in Twitter user (the account key twitter:5001 in SignInTest), and
		// following Omar Haddad adds 5003 to that user's follows.
		waitFor("the follow", () -> StubServers.twitter.follows(5001).contains(5003L));
		waitFor("the toast", () -> "You now follow @omarhaddad.".equals(ShadowToast.getTextOfLatestToast()));
		click(profile, R.id.profile_action_follow);
		waitFor("the unfollow", () -> !StubServers.twitter.follows(5001).contains(5003L));
		waitFor("the toast", () -> "You no longer follow @omarhaddad.".equals(ShadowToast.getTextOfLatestToast()));

		// Changing the stored token secret makes Twitter refuse the next follow; a newly opened
		// profile must end with followed false after the failure toast.
		APIHandler.saveToSharedPrefs("twitter_cred_token_secret", "revoked");
		NewProfileActivity refused = open(main, "Omar Haddad");
		click(refused, R.id.profile_action_follow);
		waitFor("the refusal", () -> "Could not follow @omarhaddad.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.followed);
	}

	/** The actions a card cannot take, and those on one's own card, are refused with a toast. */
	@Test
	public void refusedActions() throws Exception {
		FeathrFragmentActivity main = openPeople();
		// Each refusal is checked on a card that lacks the account, or on Dana Lee's own card.
		NewProfileActivity carla = open(main, "Carla Diaz");
		click(carla, R.id.profile_action_follow);
		assertEquals("Carla Diaz has no Twitter account.", ShadowToast.getTextOfLatestToast());
		NewProfileActivity omar = open(main, "Omar Haddad");
		click(omar, R.id.profile_action_connect);
		assertEquals("Omar Haddad has no LinkedIn account.", ShadowToast.getTextOfLatestToast());
		click(omar, R.id.profile_action_email);
		assertEquals("Omar Haddad has no e-mail address.", ShadowToast.getTextOfLatestToast());
		NewProfileActivity me = open(main, "Dana Lee");
		click(me, R.id.profile_action_follow);
		assertEquals("You cannot follow yourself.", ShadowToast.getTextOfLatestToast());
		click(me, R.id.profile_action_connect);
		assertEquals("You cannot connect with yourself.", ShadowToast.getTextOfLatestToast());
	}

	/** Connect invites a person through the LinkedIn mailbox once; on a company it follows, kept on the company's card, and unfollows. */
	@Test
	public void connectOnLinkedIn() throws Exception {
		FeathrFragmentActivity main = openPeople();
		NewProfileActivity carla = open(main, "Carla Diaz");
		click(carla, R.id.profile_action_connect);
		waitFor("the invitation", () -> StubServers.linkedin.invitations().size() == 1);
		LinkedInStub.Invitation invitation = StubServers.linkedin.invitations().get(0);
		// The invitation goes to Carla's e-mail address from the signed-in LinkedIn member
		// li-dana, and its text names both first names, Dana's title and the event.
		assertEquals("carla.diaz@mail.example", invitation.email);
		assertEquals("li-dana", invitation.sender);
		assertTrue(invitation.body, invitation.body.startsWith("Hi Carla, this is Dana (Product manager, Northwind). It was nice meeting you at Northwind DevConf 2030."));
		waitFor("the toast", () -> "Invitation sent to Carla Diaz.".equals(ShadowToast.getTextOfLatestToast()));
		// A second connect is refused locally: the toast changes and the stub still holds one
		// invitation.
		click(carla, R.id.profile_action_connect);
		assertEquals("You already invited Carla Diaz to connect.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, StubServers.linkedin.invitations().size());

		// Card 311, opened as an exhibitor, is the company Harborview Robotics, which LinkedIn
		// knows as 1001.
		NewProfileActivity company = link(main, "311", "exhibitor");
		click(company, R.id.profile_action_connect);
		waitFor("the company follow", () -> StubServers.linkedin.followedCompanies("li-dana").contains(1001L));
		waitFor("the toast", () -> "You now follow Harborview Robotics.".equals(ShadowToast.getTextOfLatestToast()));
		// A profile opened again shows the active LinkedIn icon, so the follow is kept on the
		// company's card; isConnected for 1001 still reports false.
		NewProfileActivity reopened = link(main, "311", "exhibitor");
		assertEquals(R.drawable.action_linkedin_active, shadowOf(((ImageView) reopened.findViewById(R.id.action_connect_image)).getDrawable()).getCreatedFromResId());
		assertFalse(DatabaseHelper.getHelper(main).isConnected(1001));
		// The unfollow is clicked on the first company screen, not on the reopened one.
		click(company, R.id.profile_action_connect);
		waitFor("the company unfollow", () -> !StubServers.linkedin.followedCompanies("li-dana").contains(1001L));
		waitFor("the toast", () -> "You no longer follow Harborview Robotics.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** E-mail drafts a message to the card and save writes a contact, its phone number kept international; both are kept and shown on the card's row. */
	@Test
	public void emailAndSave() throws Exception {
		FeathrFragmentActivity main = openPeople();
		NewProfileActivity ben = open(main, "Ben Carter");
		click(ben, R.id.profile_action_email);
		// E-mail starts a chooser wrapping an ACTION_SEND intent to the card's address, with a
		// subject naming the event.
		Intent chooser = shadowOf(ben).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "ben.carter@mail.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Nice meeting you at Northwind DevConf 2030", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Hi Ben,"));

		click(ben, R.id.profile_action_save);
		waitFor("the saved toast", () -> "Ben Carter was saved to your phone.".equals(ShadowToast.getTextOfLatestToast()));
		// Robolectric records the batch sent to the contacts authority; the first operation
		// inserts the raw contact and the rest add its data rows.
		List<ContentProviderOperation> ops = shadowOf(ben.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
		assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
		assertTrue(ops.size() >= 5);
		// The number is written as +12065550101, in international form.
		assertTrue(ops.toString().contains(ContactsContract.CommonDataKinds.Phone.NUMBER + "=+12065550101"));
		click(ben, R.id.profile_action_save);
		assertEquals("Ben Carter is already saved to your phone.", ShadowToast.getTextOfLatestToast());

		// Choosing Everyone again reloads the list so the row shows the e-mail and save done in
		// the profile.
		click(main, R.id.btn_filter);
		click(main, R.id.filter_item_everyone);
		View row = rowNamed(list(main), "Ben Carter");
		assertEquals(R.drawable.remembered_email_done, shadowOf(((ImageView) row.findViewById(R.id.action_emailed)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row.findViewById(R.id.action_downloaded).getVisibility());
	}

	/** The card's links open Twitter, LinkedIn, the website, Facebook and the documents, each recorded with Holmes. */
	@Test
	public void openLinks() throws Exception {
		FeathrFragmentActivity main = signIn();
		click(main, R.id.side_nav_spotlight);
		// The spotlight entry opens the sponsor's profile directly.
		NewProfileActivity sponsor = next(main, NewProfileActivity.class);
		assertEquals("Brightline Systems", text(sponsor, R.id.profile_name));
		assertEquals("twitter://user?screen_name=brightline", view(sponsor, R.id.profile_twitter));
		assertEquals("https://www.linkedin.com/company/brightline-systems", view(sponsor, R.id.profile_linkedin));
		assertEquals("https://brightline.example", view(sponsor, R.id.profile_website));
		// Documents open through the docs viewer with their address URL-encoded into the url
		// parameter.
		assertEquals("http://docs.google.com/viewer?url=https%3A%2F%2Fbrightline.example%2Fsummary.pdf", view(sponsor, R.id.company_executive_summary));
		assertEquals("http://docs.google.com/viewer?url=https%3A%2F%2Fbrightline.example%2Fdeck.pdf", view(sponsor, R.id.company_slide_deck));
		NewProfileActivity cedar = link(main, "312", "exhibitor");
		assertEquals("fb://profile/880012", view(cedar, R.id.profile_facebook));
		List<String> views = Arrays.asList("twitter-view", "linkedin-view", "website-view", "executive_summary-view", "slide_deck-view", "facebook-view");
		// Each opened link is recorded on the backend as an interaction of type "<link>-view";
		// containsAll ignores order and any other interactions.
		waitFor("the Holmes interactions", () -> interactions().containsAll(views));
	}

	/** A panel page lists its panelists and a company its representatives; each row opens that profile. */
	@Test
	public void panelAndRepresentatives() throws Exception {
		FeathrFragmentActivity main = signIn();
		NewProfileActivity panel = link(main, "501", "panel");
		assertEquals("Design systems at scale", text(panel, R.id.profile_name));
		assertEquals("Panel discussion", text(panel, R.id.profile_title));
		assertEquals("PANELISTS", text(panel, R.id.representatives_text));
		ListView panelists = (ListView) panel.findViewById(R.id.lvw_representatives);
		// Panelists keep the panel's order, not alphabetical order.
		assertEquals(Arrays.asList("Priya Raman", "Grace Huang", "Tomas Ortega"), repNames(panelists));
		rowNamed(panelists, "Grace Huang").performClick();
		assertEquals("Grace Huang", text(next(panel, NewProfileActivity.class), R.id.profile_name));

		NewProfileActivity company = link(main, "311", "exhibitor");
		ListView reps = (ListView) company.findViewById(R.id.lvw_representatives);
		assertEquals(Arrays.asList("Ben Carter", "Carla Diaz"), repNames(reps));
		rowNamed(reps, "Carla Diaz").performClick();
		assertEquals("Carla Diaz", text(next(company, NewProfileActivity.class), R.id.profile_name));
	}

	/** Opens the profile of a person in the people list. */
	static NewProfileActivity open(FeathrFragmentActivity main, String name) {
		rowNamed(list(main), name).performClick();
		return next(main, NewProfileActivity.class);
	}

	/** Opens a link's page as the exhibitor list and the session links do. */
	static NewProfileActivity link(Activity from, String id, String type) {
		// setup takes the profile through create, start and resume before it is returned.
		return Robolectric.buildActivity(NewProfileActivity.class,
				new Intent(from, NewProfileActivity.class).putExtra("link", id).putExtra("link_type", type)).setup().get();
	}

	/** Clicks a link of the profile, and returns the address of the view it started. */
	private static String view(Activity profile, int id) {
		click(profile, id);
		// getNextStartedActivity takes the intent off the queue, so every call sees the intent of
		// its own click.
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static List<String> repNames(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only the representatives' name view is read, unlike PeopleTest.names.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.lvw_representatives_name));
		}
		return names;
	}

	private static List<String> interactions() {
		List<String> types = new ArrayList<>();
		// The interactions are read while holding the backend's monitor and copied out, so the
		// list can be checked after the lock is released.
		synchronized (StubServers.backend) {
			for (JsonObject interaction : StubServers.backend.interactions) {
				types.add(interaction.get("type").getAsString());
			}
		}
		return types;
	}
}
