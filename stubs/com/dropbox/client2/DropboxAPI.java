/*
 * Stand-in for the Dropbox SDK's DropboxAPI (not served, and its server can't be reached). Its
 * "Dropbox" is the local folder named by the system property dropbox.folder: metadata lists that
 * folder and getFile copies a file out of it. A session that is not linked is refused.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Dropbox SDK, which calls the Dropbox server, this stub reads the local folder named
 * by the dropbox.folder property, or the working directory if it is unset. It ignores hash, rev
 * and the progress listener.
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	public static class Entry {
		public List<Entry> contents;
		public boolean isDir;
		public String size;
		public String mimeType;
		public String rev;
		private final String mFileName;

		Entry(File file) {
			mFileName = file.getName();
			isDir = file.isDirectory();
			size = file.length() + " bytes";
			String guessed = URLConnection.guessContentTypeFromName(file.getName());
			mimeType = guessed != null ? guessed : "application/octet-stream";
			rev = Long.toHexString(file.lastModified());
		}

		public String fileName() {
			return mFileName;
		}
	}

	public static class DropboxFileInfo {
		private final Entry mMetadata;

		DropboxFileInfo(Entry metadata) {
			mMetadata = metadata;
		}

		public Entry getMetadata() {
			return mMetadata;
		}
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File dir = file(path);
		Entry entry = new Entry(dir);
		File[] files = dir.listFiles();
		if (list && files != null) {
			entry.contents = new ArrayList<Entry>();
			for (int i = 0; i < files.length && i < fileLimit; i++) {
				entry.contents.add(new Entry(files[i]));
			}
		}
		return entry;
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File file = file(path);
		if (!file.isFile()) {
			throw new DropboxException("not found: " + path);
		}
		try {
			Files.copy(file.toPath(), os);
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
		return new DropboxFileInfo(new Entry(file));
	}

	private File file(String path) throws DropboxException {
		if (!mSession.isLinked()) {
			throw new DropboxException("unlinked session");
		}
		return new File(System.getProperty("dropbox.folder", "."), path);
	}
}
