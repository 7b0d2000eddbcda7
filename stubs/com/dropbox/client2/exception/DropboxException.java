/* Stand-in for the Dropbox SDK's DropboxException (the SDK is not served and its server can't be reached). */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
