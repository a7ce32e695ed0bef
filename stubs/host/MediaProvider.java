/*
 * The phone's media provider, which Robolectric leaves out: each picture put in the phone's
 * gallery gets a content Uri, and a query on that Uri answers the picture's file path in the
 * MediaStore.Images.Media.DATA column, as apps read it. Device registers it for
 * MediaStore.AUTHORITY.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class MediaProvider extends ContentProvider {
	private final ArrayList<String> paths = new ArrayList<>();

	/** Puts the picture file in the gallery and returns its content Uri. */
	Uri add(File picture) {
		paths.add(picture.getAbsolutePath());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		cursor.addRow(new Object[] {paths.get((int) ContentUris.parseId(uri) - 1)});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
