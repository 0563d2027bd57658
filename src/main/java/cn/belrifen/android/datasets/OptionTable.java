/*
 * Stores settings as key and value rows in the table "options", including the account fields named
 * by the public constants. addOrUpdate looks the key up with isExist, then either updates every
 * row with that key or inserts a new row, each write in its own transaction. getValue reads a
 * value back as text. The schema does not make key unique, so keys stay single only when callers
 * write through addOrUpdate.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

public class OptionTable {
	// 帐号信息
	public static final String USER_NAME = "userName"; // 帐号
	public static final String ACCESS_TOKEN = "accessToken"; // accsessToken
	public static final String ACCESS_SECRET = "accessSecret"; // accsessToken密钥
	public static final String DISPLAY_NAME = "displayName"; // 昵称
	public static final String USED_SPACE = "usedSpace"; // 已用空间
	public static final String SPACE = "space"; // 总空间

	// 表的名称
	private static final String TABLE_NAME = "options";

	protected static void createTables(SQLiteDatabase db) {
		String sql = "create table if not exists " + TABLE_NAME
				+ "(id integer primary key autoincrement,"
				+ "key varchar(255) not null, value text" + ")";
		db.execSQL(sql);
	};

	protected static void dropTables(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
	};

	/**
	 * 添加或更新option
	 * 
	 * @param key
	 * @param value
	 */
	public static void addOrUpdate(String key, String value) {
		if (isExist(key)) {
			update(key, value);
		} else {
			String sql = "insert or ignore into " + TABLE_NAME
					+ " (key,value) values(?,?)";
			// A null key or value makes this branch a no-op. update makes the same check on the
			// other branch.
			if (key == null || value == null) {
				return;
			}
			SQLiteDatabase db = ReaderDatabase.getWritableDb();
			db.beginTransaction();
			try {
				ReaderDatabase.getWritableDb().execSQL(sql,
						new Object[] { key, value });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 添加或更新option
	 * 
	 * @param key
	 * @param value
	 */
	public static void addOrUpdate(String key, boolean value) {
		if (isExist(key)) {
			update(key, value);
		} else {
			String sql = "insert into " + TABLE_NAME
					+ " (key,value) values(?,?)";
			SQLiteDatabase db = ReaderDatabase.getWritableDb();
			db.beginTransaction();
			try {
				ReaderDatabase.getWritableDb().execSQL(sql,
						new Object[] { key, value });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 按照key查询数据
	 * 
	 * @param key
	 * @return
	 */
	public static String getValue(String key) {
		String sql = "select value from " + TABLE_NAME + " where key=?";
		Cursor c = ReaderDatabase.getReadableDb().rawQuery(sql,
				new String[] { "" + key });
		try {
			String value = "";
			if (c.moveToFirst()) {
				do {
					value = c.getString(c.getColumnIndex("value"));
				} while (c.moveToNext());
			}
			return value;
		} finally {
			SqlUtils.closeCursor(c);
		}
	}

	/**
	 * 查询key是否存在
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isExist(String key) {
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + TABLE_NAME + " WHERE key=?";
			SQLiteDatabase db = ReaderDatabase.getReadableDb();
			cursor = db.rawQuery(sql, new String[] { key });
			// Returns true as soon as one row has the key; duplicate rows are not counted.
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} finally {
			SqlUtils.closeCursor(cursor);
		}
	}

	/**
	 * 修改option的值
	 */
	public static void update(String key, String value) {
		// Changes every row with this key. A key that has no row stays absent, because this method
		// never inserts.
		if (key == null || value == null) {
			return;
		}
		String sql = "update " + TABLE_NAME + " set value=? where key=?";
		SQLiteDatabase db = ReaderDatabase.getWritableDb();
		db.beginTransaction();
		try {
			ReaderDatabase.getWritableDb().execSQL(sql,
					new Object[] { value, key });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 修改option的值
	 */
	private static void update(String key, boolean value) {
		// Only the key is checked for null, because a primitive boolean cannot be null. The value
		// is bound as 1 or 0.
		if (key == null) {
			return;
		}
		String sql = "update " + TABLE_NAME + " set value=? where key=?";
		SQLiteDatabase db = ReaderDatabase.getWritableDb();
		db.beginTransaction();
		try {
			ReaderDatabase.getWritableDb().execSQL(sql,
					new Object[] { value, key });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 清理所有数据
	 */
	public static void clean() {
		ReaderDatabase.getWritableDb().delete(TABLE_NAME, null, null);
	}
}
