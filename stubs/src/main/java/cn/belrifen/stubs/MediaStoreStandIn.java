// Stand-in for the device's media store (authority "media"), which Robolectric does not have.
// Tests register it: Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
// It lists the real image and video files found under one folder, with the columns the app reads.
package cn.belrifen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Media store stand-in for content://media/external/images/media and
 * content://media/external/video/media (and their items, .../media/&lt;_id&gt;).
 * Selections of the form "column=?" (joined with AND) and sort orders "column [asc|desc]" are
 * honoured. Folders holding a .nomedia file and hidden folders are skipped, as on a device.
 */
public class MediaStoreStandIn extends ContentProvider {

	/** Folder scanned, recursively; null means Environment.getExternalStorageDirectory(). */
	public static File root;

	private static final String[] COLUMNS = { "_id", "_data", "bucket_display_name", "_size",
			"date_modified", "_display_name", "mime_type" };

	private static final Map<String, String> IMAGE_TYPES = new HashMap<String, String>();
	private static final Map<String, String> VIDEO_TYPES = new HashMap<String, String>();
	static {
		IMAGE_TYPES.put("jpg", "image/jpeg");
		IMAGE_TYPES.put("jpeg", "image/jpeg");
		IMAGE_TYPES.put("png", "image/png");
		IMAGE_TYPES.put("gif", "image/gif");
		VIDEO_TYPES.put("mp4", "video/mp4");
		VIDEO_TYPES.put("3gp", "video/3gpp");
		VIDEO_TYPES.put("avi", "video/avi");
		VIDEO_TYPES.put("mkv", "video/x-matroska");
	}

	/** _id of each file seen, kept for the process so ids stay stable; new files get higher ids. */
	private static final Map<String, Long> IDS = new HashMap<String, Long>();
	private static long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<Object[]> rows = rows(uri);
		rows = select(rows, selection, selectionArgs);
		sort(rows, sortOrder);
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row[column(columns[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Map<String, String> types = types(uri);
		if (uri.getPathSegments().size() == 3) {
			return types == IMAGE_TYPES ? "vnd.android.cursor.dir/image"
					: "vnd.android.cursor.dir/video";
		}
		List<Object[]> rows = rows(uri);
		return rows.isEmpty() ? null : (String) rows.get(0)[6];
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file always opens read-only, while the media store on a
		// device also opens items for writing.
		List<Object[]> rows = uri.getPathSegments().size() == 4 ? rows(uri)
				: new ArrayList<Object[]>();
		if (rows.isEmpty()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File((String) rows.get(0)[1]),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here, while the real media store accepts insert, update and delete.
		throw new UnsupportedOperationException("read-only media store stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store stand-in");
	}

	/** The extension-to-mime map for a uri: external/images/media[/id] or external/video/media[/id]. */
	private static Map<String, String> types(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if ((segments.size() == 3 || segments.size() == 4) && "external".equals(segments.get(0))
				&& "media".equals(segments.get(2))) {
			if ("images".equals(segments.get(1))) {
				return IMAGE_TYPES;
			}
			if ("video".equals(segments.get(1))) {
				return VIDEO_TYPES;
			}
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** All rows of the uri's table, or the one row of an item uri. */
	private static List<Object[]> rows(Uri uri) {
		Map<String, String> types = types(uri);
		List<Object[]> rows = new ArrayList<Object[]>();
		// Files are read from disk on every query, unlike a device, where only files the media
		// scanner has indexed appear.
		scan(root != null ? root : Environment.getExternalStorageDirectory(), types, rows);
		if (uri.getPathSegments().size() == 4) {
			long id = Long.parseLong(uri.getLastPathSegment());
			List<Object[]> item = new ArrayList<Object[]>();
			for (Object[] row : rows) {
				if ((Long) row[0] == id) {
					item.add(row);
				}
			}
			return item;
		}
		return rows;
	}

	private static void scan(File dir, Map<String, String> types, List<Object[]> rows) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				if (!name.startsWith(".")) {
					scan(file, types, rows);
				}
				continue;
			}
			int dot = name.lastIndexOf('.');
			String mime = dot < 0 ? null
					: types.get(name.substring(dot + 1).toLowerCase(Locale.US));
			if (mime != null) {
				rows.add(new Object[] { id(file), file.getAbsolutePath(), dir.getName(),
						file.length(), file.lastModified() / 1000, name, mime });
			}
		}
	}

	private static synchronized long id(File file) {
		String path = file.getAbsolutePath();
		Long id = IDS.get(path);
		if (id == null) {
			id = nextId++;
			IDS.put(path, id);
		}
		return id;
	}

	private static int column(String name) {
		for (int i = 0; i < COLUMNS.length; i++) {
			if (COLUMNS[i].equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown column " + name);
	}

	/** Keeps the rows matching "col=?" terms joined with AND; null or empty keeps all. */
	private static List<Object[]> select(List<Object[]> rows, String selection, String[] args) {
		if (selection == null || selection.trim().length() == 0) {
			return rows;
		}
		// Only "column=?" terms joined by AND are understood, while the real provider takes any
		// SQLite where-clause.
		String[] terms = selection.trim().split("(?i)\\s+and\\s+");
		int[] columns = new int[terms.length];
		for (int i = 0; i < terms.length; i++) {
			String[] parts = terms[i].split("=");
			if (parts.length != 2 || !"?".equals(parts[1].trim())) {
				throw new IllegalArgumentException("Unsupported selection " + selection);
			}
			columns[i] = column(parts[0].trim());
		}
		List<Object[]> selected = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			boolean match = true;
			for (int i = 0; i < columns.length; i++) {
				match &= String.valueOf(row[columns[i]]).equals(args[i]);
			}
			if (match) {
				selected.add(row);
			}
		}
		return selected;
	}

	/** Sorts by "col [asc|desc]"; null sorts by _id. */
	private static void sort(List<Object[]> rows, String sortOrder) {
		String[] parts = sortOrder == null ? new String[] { "_id" } : sortOrder.trim().split("\\s+");
		final int col = column(parts[0]);
		final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
		Collections.sort(rows, new Comparator<Object[]>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(Object[] a, Object[] b) {
				int c = ((Comparable) a[col]).compareTo(b[col]);
				return desc ? -c : c;
			}
		});
	}
}
