// Stand-in for GoogleAuthUtil: gives the token the backend stand-in accepts for this machine's account (stub.google.account).
package com.google.android.gms.auth;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

import android.content.Context;

public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		// The scope is ignored; the real call asks Play services for a token of that scope.
		String account = System.getProperty("stub.google.account");
		if (account == null || account.isEmpty() || !account.equals(accountName))
			throw new GoogleAuthException("Unknown account: " + accountName);
		return "gtok-" + DigestUtils.sha256Hex("token:" + account);
	}
}
