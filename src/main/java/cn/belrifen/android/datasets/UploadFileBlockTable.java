/*
 * Keeps one SQLite row per pending upload, found by local path plus remote path, holding the file
 * hash, last-modified time, size and the byte offset the server has already accepted. insert
 * creates a row with only the two paths. getData later fills in hash, time and size and hands back
 * a resume offset, update moves the offset forward after each block, and delete drops the row when
 * the upload ends. getUploadingFiles rebuilds an upload list from the rows. The row-level writes
 * each run in their own transaction, committed only when execSQL returns without throwing, so a
 * failing statement is rolled back.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.model.LocalFile;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件块表
 * 
 */
public class UploadFileBlockTable {
	// 表名
	private static final String TABLE_NAME = "file_upload_block";

	/**
	 * 创建表
	 * 
	 * @param db
	 *            SQLiteDatabase
	 */
	public static void createTables(SQLiteDatabase db) {
		// offset defaults to 0, so a new row resumes from the start; _id is autoincrement, which
		// is why clear can reset its counter in sqlite_sequence.
		db.execSQL("create table if not exists " + TABLE_NAME + " ("
				+ "_id integer primary key autoincrement,"
				+ "hash varchar(64)," + "local_file varchar(255),"
				+ "remote_path varchar(255)," + "lastmodified bigint,"
				+ "offset bigint default 0," + "filesize bigint"
				+ ")");
	}

	/**
	 * 删除表
	 * 
	 * @param db
	 *            SQLiteDatabase
	 */
	public static void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * 插入数据
	 * 
	 * @param localPath
	 *            本地完整路径
	 * @param remotePath
	 *            远程完整路径
	 */
	public static void insert(String localPath, String remotePath) {
		// hash, lastmodified and filesize stay null here; the first getData call for these paths
		// sees the empty hash and fills them in.
		final String sql = "insert into " + TABLE_NAME
				+ " (local_file,remote_path) values (?,?)";
		SQLiteDatabase manager = ReaderDatabase.getWritableDb();
		manager.beginTransaction();
		try {
			manager.execSQL(sql, new Object[] { localPath, remotePath });
			manager.setTransactionSuccessful();
		} finally {
			manager.endTransaction();
		}

	}

	/**
	 * 更新偏移量
	 * 
	 * @param hash
	 *            当前块的hash
	 * @param localFile
	 *            当前文件
	 * @param remotePath
	 *            当前上传显示
	 * @param offset
	 *            当前文件偏移量
	 */
	public static void update(String hash, String localFile,
			String remotePath, long offset) {
		// The match includes hash, so this only reaches a row whose hash getData has already set
		// to the same value; with any other hash no row changes and no error is raised.
		final String sql = "update " + TABLE_NAME + " set offset=?"
				+ " where hash=? and local_file=? and remote_path=?";
		SQLiteDatabase manager = ReaderDatabase.getWritableDb();
		manager.beginTransaction();
		try {
			manager.execSQL(sql,
					new Object[] { offset, hash, localFile, remotePath });
			manager.setTransactionSuccessful();
		} finally {
			manager.endTransaction();
		}

	}

	/**
	 * 更新hash
	 * 
	 * @param manager
	 *            db管理员
	 * @param sql
	 *            更新的sql
	 * @param objects
	 *            对象列表
	 */
	public static void setHash(SQLiteDatabase manager, String sql,
			Object[] objects) {
		// Runs whatever statement and arguments it is given inside one transaction on the caller's
		// database; getData uses it to rewrite hash, time and size.
		manager.beginTransaction();
		try {
			manager.execSQL(sql, objects);
			manager.setTransactionSuccessful();
		} finally {
			manager.endTransaction();
		}
	}

	/**
	 * 获取数据
	 * 
	 * @param remotePath
	 *            远程路径
	 * @param hash
	 *            hash值
	 * @param localPath
	 *            本地路径
	 * @param lastModified
	 *            文件最后修改时间
	 * @param fileSize
	 *            文件大小
	 * @return 返回偏移量
	 */
	public static long getData(String remotePath, String hash,
			String localPath, long lastModified, long fileSize) {
		// Stays 0 when no row exists for the two paths; no row is inserted in that case.
		long offset = 0;
		SQLiteDatabase manager = ReaderDatabase.getWritableDb();
		String sql = "select hash,offset,lastmodified from " + TABLE_NAME
				+ " where remote_path=? and local_file=?";
		Cursor cursor = manager.rawQuery(sql,
				new String[] { remotePath, localPath });
		// Only the first row is read if several share the same two paths.
		if (cursor.moveToFirst()) {
			String sqlHash = cursor.getString(0);
			long sqlOffset = cursor.getLong(1);
			long sqlLastModified = cursor.getLong(2);
			// The saved offset is used only if the stored hash is present and equal and the
			// modification time matches. Example: a file edited after a partial upload gets a new
			// hash or time, so the row is rewritten and 0 is returned, restarting from the first
			// block.
			if (TextUtils.isEmpty(sqlHash) || !sqlHash.equals(hash)
					|| sqlLastModified != lastModified) {
				// 更新hash和最后修改时间和文件大小
				String updateHashSql = "update " + TABLE_NAME
						+ " set hash=?,lastmodified=?,filesize=?"
						+ " where remote_path=? and local_file=?";
				setHash(manager, updateHashSql, new Object[] { hash,
						lastModified, fileSize, remotePath, localPath });
			} else {
				offset = sqlOffset;
			}
		}
		SqlUtils.closeCursor(cursor);
		return offset;
	}

	/**
	 * 获取上传文件列表
	 * 
	 * @return 列表
	 */
	public static List<UploadingFile> getUploadingFiles() {
		List<UploadingFile> uploads = new ArrayList<UploadingFile>();
		SQLiteDatabase manager = ReaderDatabase.getReadableDb();
		String sql = "select local_file,remote_path from "
				+ TABLE_NAME;
		Cursor cursor = manager.rawQuery(sql, null);
		// Rows whose local file no longer exists are deleted while the cursor is still being read,
		// and they are left out of the result.
		while (cursor.moveToNext()) {
			File file = new File(cursor.getString(0));
			if (file == null || !file.exists()) {
				//删除本条记录
				UploadFileBlockTable.delete(cursor.getString(0),cursor.getString(1));
				continue;
			}
			UploadingFile uploadingFile = new UploadingFile(cursor
					.getString(1), new LocalFile(file));
			// Each restored file starts in WAIT; UploadingConsumer.startUpload submits only files
			// in RUN, so none of these start until their status changes.
			uploadingFile.getListener().setStatus(ProgressListener.ProgressType.WAIT);
			uploads.add(uploadingFile);
		}
		SqlUtils.closeCursor(cursor);
		return uploads;
	}

	/**
	 * 删除一条记录
	 * 
	 * @param localPath
	 *            本地完整路径
	 * @param remotePath
	 *            远程完整路径
	 */
	public static void delete(String localPath, String remotePath) {
		SQLiteDatabase manager = ReaderDatabase.getWritableDb();
		manager.beginTransaction();
		try {
			manager.execSQL("delete from " + TABLE_NAME
					+ " where local_file=? and remote_path=?", new Object[] {
					localPath, remotePath });
			manager.setTransactionSuccessful();

		} finally {

			manager.endTransaction();
		}
	}

	/**
	 * 清空表的所有数据并归零ID
	 */
	public static void clear() {
		String sql = "delete from " + TABLE_NAME;
		// sqlite_sequence holds the last autoincrement value per table, so setting it to 0 gives
		// the next insert _id 1; if the table has never had a row there is no entry and this
		// update changes nothing.
		String sqlID = "update sqlite_sequence SET seq = 0 where name =?";
		SQLiteDatabase manager = ReaderDatabase.getWritableDb();
		manager.beginTransaction();
		try {
			manager.execSQL(sql);
			manager.execSQL(sqlID, new Object[] { TABLE_NAME });
			manager.setTransactionSuccessful();
		} finally {

			manager.endTransaction();
		}
	}

}
