// Stand-in for Google+ PlusClient: connect() signs in this machine's one account (system property stub.google.account).
package com.google.android.gms.plus;

import org.apache.commons.codec.digest.DigestUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The account stays known after disconnect: Login reads it on the main thread while its token task may disconnect.
	private volatile String account;
	private volatile boolean connected;

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Both settings are ignored here, unlike the real builder, which applies the activity
		 * types and scopes to the sign-in.
		 */
		public Builder setVisibleActivities(String... types) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	private final Runnable connecting = new Runnable() {
		@Override
		public void run() {
			String configured = System.getProperty("stub.google.account");
			if (configured == null || configured.isEmpty()) {
				failedListener.onConnectionFailed(new ConnectionResult());
			} else {
				account = configured;
				connected = true;
				callbacks.onConnected(null);
			}
		}
	};

	/** Answers on the main thread, as the real client does. */
	public void connect() {
		if (!connected) {
			handler.removeCallbacks(connecting);
			handler.post(connecting);
		}
	}

	public void disconnect() {
		handler.removeCallbacks(connecting);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** One account per machine: there is no other default to forget. */
	public void clearDefaultAccount() {
	}

	public String getAccountName() {
		return account;
	}

	/**
	 * A Person is built even when not connected, its id taken from the account last set; the real
	 * client can return null here.
	 */
	public Person getCurrentPerson() {
		final String id = "g" + DigestUtils.sha256Hex("person:" + account).substring(0, 16);
		return new Person() {
			@Override
			public String getId() {
				return id;
			}
		};
	}
}
