/*
 * A test content provider that answers every query with a one-row cursor. Its single DATA column
 * holds the URI's path, so code that resolves a content URI to a file path gets the original file
 * back. uriOf builds such URIs. Insert, delete and update change nothing.
 */
package com.selvania.ezprint;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The media store as the screens ask it: content://test.images/PATH has PATH as its data column. */
public class ImageProvider extends ContentProvider {
	static final String AUTHORITY = "test.images";

	static Uri uriOf(java.io.File file) {
		return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The projection, selection and sort order are ignored; the DATA column is always the only
		// column.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { uri.getPath() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
