package cn.belrifen.android.util;

import android.database.Cursor;

/**
 * SQLite helpers for the tables.
 */
public class SqlUtils {

	/**
	 * Closes the cursor; a null or already closed cursor is left alone.
	 * 
	 * @param cursor
	 *            Cursor
	 */
	public static void closeCursor(Cursor cursor) {
		// Callers can pass the result of a query that returned null.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
