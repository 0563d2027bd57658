package cn.belrifen.android.datasets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Server list database. A file of its own, because the list is used before login, when the
 * per-user database is not chosen yet.
 */
public class HostDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "host.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and loses every saved server.
	 */
	private static final int DB_VERSION = 1;

	public HostDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With autoincrement, ids of deleted rows are not reused.
		db.execSQL("create table if not exists services ("
				+ "id integer primary key autoincrement,"
				+ "host varchar(255))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists services");
		onCreate(db);
	}
}
