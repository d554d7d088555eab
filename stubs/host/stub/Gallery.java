package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store, the gallery (part of the host, see StartApp). Android lets
 * apps that target SDK 28 or lower register pictures by file path (_data), which Robolectric's fake
 * media provider refuses. Rows are kept in memory; a query of a row returns the columns asked for,
 * and a picture opens by its URI.
 */
public class Gallery extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<>();

	public static void install() {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** Adds a picture file to the gallery and returns its content URI, as a gallery pick gives it. */
	public static Uri add(File picture) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, picture.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** The pictures registered so far. */
	public static int count() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] { MediaStore.Images.Media.DATA } : projection);
		long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
		for (int i = 0; i < rows.size(); i++) {
			if (id == 0 || id == i + 1) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int c = 0; c < row.length; c++) {
					row[c] = rows.get(i).get(cursor.getColumnName(c));
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	/** Android asks the media store to scan a file that an app targeting SDK 29 or lower hands out. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		}
		return out;
	}

	/** Opens a picture by its content URI. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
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
