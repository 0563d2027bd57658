/*
 * Keeps a log of finished uploads in the table "file_uploaded". Each call to insert adds one row
 * with the remote path, the local path, the size and the time of the call in milliseconds.
 * getAllUploadFile reads the log back newest first and wraps each local path in a LocalFile inside
 * an UploadedFile.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.model.LocalFile;
import cn.belrifen.android.model.UploadedFile;
import cn.belrifen.android.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUploadedTable {
	// 表的名称
	private static final String TABLE_NAME = "file_uploaded";

	protected static void createTables(SQLiteDatabase db) {
		// id autoincrements, so ids only grow and ordering by id follows insertion order.
		String sql = "create table if not exists " + TABLE_NAME
				+ " (id integer primary key autoincrement,"
				+ "remotePath varchar(255)," + "localPath varchar(255),"
				+ "size bigint," + "time bigint"+ ")";
		db.execSQL(sql);
	};

	protected static void dropTables(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
	};


	public static boolean insert(String remotePath,
			String localPath, long fileSize) {
		String insertsql = "insert into " + TABLE_NAME + " (remotePath,"
				+ "localPath,size,time) " + "values (?,?,?,?)";
		SQLiteDatabase db = ReaderDatabase.getWritableDb();
		db.beginTransaction();
		try {
			ReaderDatabase.getWritableDb().execSQL(insertsql,
					new Object[] { remotePath, localPath, fileSize,
							new Date().getTime() });
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	public static void clean() {
		ReaderDatabase.getWritableDb().delete(TABLE_NAME, null, null);
	}

	/**
	 * 查询所有上传文件信息
	 * 
	 * @return
	 */
	public static List<UploadedFile> getAllUploadFile() {
		List<UploadedFile> list = new ArrayList<UploadedFile>();
		// Ordering by id descending lists the most recent insert first.
		String sql = "select * from " + TABLE_NAME + " order by id desc";
		Cursor cursor = ReaderDatabase.getReadableDb().rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String remotePath = cursor.getString(cursor.getColumnIndex("remotePath"));
					String localPath = cursor.getString(cursor.getColumnIndex("localPath"));
					long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
					long createTime = cursor.getLong(cursor.getColumnIndex("time"));
					// localPath must be non-null in every row, because new File(null) throws
					// NullPointerException. The file does not have to still exist on disk.
					File file=new File(localPath);
					list.add(new UploadedFile(new LocalFile(file),remotePath,fileSize,createTime));
				} while (cursor.moveToNext());
			}
		} finally {
			SqlUtils.closeCursor(cursor);
		}
		return list;
	}

}
