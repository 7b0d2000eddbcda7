/*
 * Stand-in for the Dropbox SDK's AndroidAuthSession. Sign-in is a service that is not rebuilt:
 * startAuthentication lets the user in at once, and finishAuthentication hands out a new token.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
	private boolean mAuthenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public void startAuthentication(Context context) {
		mAuthenticated = true;
	}

	public boolean authenticationSuccessful() {
		return mAuthenticated;
	}

	public void finishAuthentication() {
		if (!mAuthenticated) {
			throw new IllegalStateException("authentication was not started");
		}
		mAuthenticated = false;
		setAccessTokenPair(new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
	}
}
