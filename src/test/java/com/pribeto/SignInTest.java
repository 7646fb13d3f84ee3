package com.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pribeto.api.APIHandler;
import com.pribeto.handheld_20131127.R;

import org.junit.Test;

public class SignInTest extends AppTest {

	@Test
	public void startShowsTheSignInButtons() {
		Login login = launch();
		assertNotNull(login.findViewById(R.id.login_twitter));
		assertNotNull(login.findViewById(R.id.login_google));
	}

	@Test
	public void signInWithLinkedIn() throws Exception {
		FeathrFragmentActivity main = signIn();
		assertEquals("linkedin", APIHandler.getFromSharedPrefs("login_type"));
	}
}
