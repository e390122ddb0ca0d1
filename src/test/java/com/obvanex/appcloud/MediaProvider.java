/*
 * A minimal content provider registered under the media authority, so that code saving a picture
 * to the media store gets a fixed image URI. The bytes written to that URI land in the memory
 * stream that install() returns. call() answers with a new file URI in the EXTRA_STREAM extra;
 * every other operation returns a constant.
 */
package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's media store, as far as a picture needs it: it scans a file into a content URI and
 * keeps a new image in memory.
 */
public final class MediaProvider extends ContentProvider {

	/** Where a new image is stored. */
	public static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");

	/**
	 * Call this before the code under test writes; the returned stream collects every byte written
	 * to IMAGE.
	 */
	public static ByteArrayOutputStream install() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(IMAGE, image);
		return image;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// nanoTime makes each answered URI differ from the one before.
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + System.nanoTime()));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every insert returns the same URI, so repeated images all write into the one stream.
		return IMAGE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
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
