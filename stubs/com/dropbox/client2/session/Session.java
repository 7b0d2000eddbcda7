/*
 * Stand-in for the Dropbox SDK's Session: the access type and the token that links the session.
 * Without a token the stand-in's DropboxAPI refuses every call.
 */
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType { DROPBOX, APP_FOLDER }

	private AccessTokenPair mAccessTokenPair;

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		mAccessTokenPair = null;
	}
}
