/*
 * Keeps a list of host strings in the table "services" of a HostDatabase, which is separate from
 * ReaderDatabase. Each method opens the helper's database, runs one statement and closes the
 * database before returning, so no connection is held between calls.
 */
package cn.belrifen.android.datasets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceTable {
	private static final String TABLE_NAME = "services";

	private HostDatabase dbHelper;

	public ServiceTable(Context context) {
		dbHelper = new HostDatabase(context);
	}

	/**
	 * 判断ip是否存在
	 *
	 * @param ipstr
	 *            网址
	 * @return
	 */
	public boolean ipExist(String ipstr) {
		boolean blExist = false;
		String sql = "select * from " + TABLE_NAME + " where host=?";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, new String[] { ipstr });
			if (cursor.moveToFirst()) {
				blExist = true;
			}
			if (!cursor.isClosed() || cursor != null)
				cursor.close();
			db.close();
		}
		return blExist;
	}

	public boolean addIp(String ipstr) {
		boolean added = false;
		// Returns false without writing when the host is already present. ipExist opens and closes
		// its own connection before this method opens the writable one.
		if (false == ipExist(ipstr)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.execSQL("insert into " + TABLE_NAME + " (host) "
						+ "values (?)", new String[] { ipstr });
				db.close();
			}
			added = true;
		}
		return added;
	}

	public void deleteIp(String ipstr) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from " + TABLE_NAME + " where host=?",
					new Object[] { ipstr });
			db.close();
		}
	}

	public void updateIp(String oldIp, String newIp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Changes every row whose host equals oldIp.
			db.execSQL("update " + TABLE_NAME + " set host=? where host=?",
					new Object[] { newIp, oldIp });
			db.close();
		}
	}

	public List<String> getAllIp() {
		List<String> ips = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				cursor = db.rawQuery("select host from " + TABLE_NAME, null);
				// The query selects only host, so column 0 holds the host value. Rows come back in
				// whatever order SQLite returns them, because no order by is given.
				while (cursor.moveToNext()) {
					String ip = cursor.getString(0);
					ips.add(ip);
				}
			}
		} finally {
			SqlUtils.closeCursor(cursor);
			db.close();
		}
		return ips;
	}
}
