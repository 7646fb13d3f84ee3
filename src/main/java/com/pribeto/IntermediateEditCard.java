/*
 * Hosts FeathrEditCard after a first sign-in and forwards the layout's click handlers to it, then
 * hands over to the main screen. APIHandler is rebound to this activity before the fragment is
 * added. Activity results go through FeathrFragmentActivity.editCardResult with the same
 * edit_card, so a picked photo is handled as it is on the main screen.
 */
package com.pribeto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;
import com.flurry.android.FlurryAgent;

/**
 * After a first sign-in: the user's card to complete (FeathrEditCard), then the main screen.
 */
public class IntermediateEditCard extends FragmentActivity {

	FeathrEditCard edit_card;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intermediate_edit_card);
		// APIHandler still points at the finished Login.
		APIHandler.init(this);

		edit_card = new FeathrEditCard();
		// edit_card keeps the same instance the commit adds, so the handlers below and
		// onActivityResult reach the fragment on screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.intermediate_container, edit_card).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void continue_clicked(View v) {
		// The main screen starts first, so the tutorial, started second, opens above it; finish
		// then takes this screen off the back stack.
		startActivity(new Intent(this, FeathrFragmentActivity.class));
		// the first-run tutorial opens once over the main screen
		if (!getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE).getBoolean("tutorial_done", false))
			startActivity(new Intent(this, Tutorial.class));
		finish();
	}

	// actions for edit card, as in FeathrFragmentActivity
	public void save_clicked(View v) {
		edit_card.save_clicked();
	}

	public void photo_clicked(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picked image returns to onActivityResult under UPLOAD_PIC.
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Upload photo using:"), FeathrFragmentActivity.UPLOAD_PIC);
	}

	public void edit_twitter_clicked(View v) {
		edit_card.edit_twitter_clicked();
	}

	public void edit_linkedin_clicked(View v) {
		edit_card.edit_linkedin_clicked();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FeathrFragmentActivity.editCardResult(this, edit_card, requestCode, resultCode, data);
	}
}
