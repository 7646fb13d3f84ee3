/*
 * Drives the card editor inside the signed-in main screen and checks the results both on screen
 * and in the backend's stored card. Each test signs in through AppTest, opens the editor from the
 * side navigation and waits for its fragment to resume. Edits, the photo and social links then go
 * out as requests, whose effect is read back through field and backend.card. Linking a network
 * reuses the OAuth helpers and ends with the app's offer of that network's picture, accepted by
 * pictureDialogYes.
 */
package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

public class EditCardTest extends AppTest {

	/** Edit name, title, phone and email, and save them; a refused save says so and keeps the button. */
	@Test
	public void editAndSave() throws Exception {
		FeathrFragmentActivity main = openEditCard();
		View save = main.findViewById(R.id.btn_save);
		// A freshly opened editor shows the stored first name and keeps save hidden until a field
		// changes.
		assertEquals("Dana", text(main, R.id.edit_card_first_name));
		assertEquals(View.GONE, save.getVisibility());
		((EditText) main.findViewById(R.id.edit_card_first_name)).setText("Danielle ");
		((EditText) main.findViewById(R.id.edit_card_professtional_title)).setText("Head of product");
		((EditText) main.findViewById(R.id.edit_card_phone)).setText("+1 206 555 0199");
		((EditText) main.findViewById(R.id.edit_card_email)).setText("dana@northwind.example");
		// The edits above make save visible.
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		waitFor("the saved toast", () -> main.getString(R.string.card_save_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, save.getVisibility());
		JsonObject card = StubServers.backend.card((int) APIHandler.getActiveCardId());
		// The trailing space typed after the first name is gone at the backend, and the title is
		// stored as headline.
		assertEquals("Danielle", card.get("first_name").getAsString());
		assertEquals("Head of product", card.get("headline").getAsString());
		// Phone and email are stored as fields of the card, not as its own properties.
		assertEquals("+1 206 555 0199", field("phone").get("value").getAsString());
		assertEquals("dana@northwind.example", field("email").get("value").getAsString());
		// The existing linkedin field is still on the card after the save.
		assertNotNull(field("linkedin"));

		// With a token the backend refuses, the next save fails.
		APIHandler.setAuthToken("revoked");
		((EditText) main.findViewById(R.id.edit_card_first_name)).setText("Dee");
		save.performClick();
		waitFor("the refusal", () -> main.getString(R.string.card_save_error).equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, save stays visible for another try, and the backend keeps the first
		// name from the earlier save.
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals("Danielle", StubServers.backend.card((int) APIHandler.getActiveCardId()).get("first_name").getAsString());
	}

	/** Change the photo: pick, crop, upload, shown on the card. */
	@Test
	public void changePhoto() throws Exception {
		FeathrFragmentActivity main = openEditCard();
		click(main, R.id.edit_card_picture);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Tapping the picture starts a chooser for a result under UPLOAD_PIC. The pick action is
		// the intent wrapped in its EXTRA_INTENT.
		assertEquals(FeathrFragmentActivity.UPLOAD_PIC, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Registers an activity that handles the crop action for images, so the app finds a
		// cropper to start after the pick.
		ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
		IntentFilter crops = new IntentFilter("com.android.camera.action.CROP");
		crops.addDataType("image/*");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(cropper);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(cropper, crops);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning the picked image's URI makes the app start a crop of that same URI under
		// AFTER_CROP.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FeathrFragmentActivity.AFTER_CROP, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The crop hands back a 100 by 100 bitmap in the data extra. The wait ends once the card's
		// picture_url names an uploaded picture.
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor("the upload", () -> StubServers.backend.card((int) APIHandler.getActiveCardId()).get("picture_url").getAsString().contains("/pictures/upload-"));
		assertEquals(1, StubServers.backend.pictures.size());
		ImageView shown = (ImageView) main.findViewById(R.id.edit_card_picture);
		// A width of 100 shows that the view got the cropped bitmap itself.
		assertEquals(100, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	/** Link Twitter with the offer of its picture, then unlink it. */
	@Test
	public void linkAndUnlinkTwitter() throws Exception {
		FeathrFragmentActivity main = openEditCard();
		// An empty text means Twitter is not linked at the start.
		assertEquals("", text(main, R.id.edit_card_twitter_text));
		click(main, R.id.edit_card_twitter);
		authorizeTwitter(main);
		waitFor("the twitter field", () -> field("twitter") != null);
		// The Twitter user id from the OAuth exchange is stored as the field's social_userid.
		assertEquals("5001", field("twitter").get("social_userid").getAsString());
		pictureDialogYes(main.getString(R.string.twitter_picture_dialog_text));
		assertEquals("@danalee", text(main, R.id.edit_card_twitter_text));
		click(main, R.id.edit_card_twitter);
		// Tapping a linked network again asks to disconnect instead of linking it anew.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.disconnect_twitter), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the twitter field removed", () -> field("twitter") == null);
		assertEquals("", text(main, R.id.edit_card_twitter_text));
		// Unlinking also clears the saved Twitter token, which reads back as empty.
		assertEquals("", APIHandler.getFromSharedPrefs("twitter_cred_token"));
	}

	/** Unlink LinkedIn, then link it again with the offer of its picture. */
	@Test
	public void unlinkAndLinkLinkedIn() throws Exception {
		FeathrFragmentActivity main = openEditCard();
		// LinkedIn starts out linked, since signIn went through it.
		assertEquals(main.getString(R.string.connected_linkedin), text(main, R.id.edit_card_linkedin_text));
		click(main, R.id.edit_card_linkedin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.disconnect_linkedin), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the linkedin field removed", () -> field("linkedin") == null);
		assertEquals("", text(main, R.id.edit_card_linkedin_text));

		click(main, R.id.edit_card_linkedin);
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The login extra is false for this OAuth run. The default of true in the read makes a
		// missing extra fail the check.
		assertFalse(request.getBooleanExtra("login", true));
		OAuth oauth = nextForResult(main, OAuth.class);
		browseIn((WebView) shadowOf(oauth).getContentView());
		returnResult(oauth, main, request);
		waitFor("the linkedin field", () -> field("linkedin") != null);
		assertEquals("li-dana", field("linkedin").get("social_userid").getAsString());
		assertEquals("https://www.linkedin.com/in/dana-lee", field("linkedin").get("social_url").getAsString());
		pictureDialogYes(main.getString(R.string.linkedin_picture_dialog_text));
		assertEquals(main.getString(R.string.connected_linkedin), text(main, R.id.edit_card_linkedin_text));
	}

	/** With no card to edit, the app says so and signs out. */
	@Test
	public void noCardSignsOut() throws Exception {
		FeathrFragmentActivity main = signIn();
		// With active_card_id set to 0, opening the editor must fail.
		main.getSharedPreferences(main.getString(R.string.shared_prefs), 0).edit().putLong("active_card_id", 0).commit();
		openEditCard(main);
		assertEquals(main.getString(R.string.card_error), ShadowToast.getTextOfLatestToast());
		// The started Login carries logout true, the auth token is cleared and the main screen
		// finishes.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("logout", false));
		assertEquals("", APIHandler.getFromSharedPrefs("auth_token"));
		assertTrue(main.isFinishing());
	}

	private static FeathrFragmentActivity openEditCard() throws Exception {
		FeathrFragmentActivity main = signIn();
		openEditCard(main);
		return main;
	}

	private static void openEditCard(FeathrFragmentActivity main) {
		click(main, R.id.side_nav_edit_card);
		// Waits until the editor fragment is both current and resumed, since the side navigation
		// click does not switch to it at once.
		waitFor("the edit card", () -> main.currentFragment instanceof FeathrEditCard && main.currentFragment.isResumed());
	}

	/** Yes on the offer of the network's picture uploads it. */
	private static void pictureDialogYes(String text) {
		// Polls because the offer shows only after the link's result has been handled.
		waitFor("the picture dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(text, ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		dialog.findViewById(R.id.dialog_yes).performClick();
		// Exactly one stored picture at the backend shows that yes sent the upload.
		waitFor("the picture upload", () -> StubServers.backend.pictures.size() == 1);
	}

	/** The field of that type on the user's card at the backend, or null. */
	private static JsonObject field(String type) {
		// Scans the fields under backend's own lock, and returns a deep copy so the result stays
		// apart from the stored card.
		synchronized (StubServers.backend) {
			for (JsonElement f : StubServers.backend.card((int) APIHandler.getActiveCardId()).getAsJsonArray("fields")) {
				if (type.equals(f.getAsJsonObject().get("type").getAsString())) {
					return f.getAsJsonObject().deepCopy();
				}
			}
		}
		return null;
	}
}
