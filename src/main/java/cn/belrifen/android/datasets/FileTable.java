/*
 * Stores the cached remote file tree in the SQLite table "files", one row per file or folder, with
 * every path kept as the current uid followed by the relative path. Writes pass paths through
 * getFullPath before binding, and reads pass stored paths back through getPath, so the uid must be
 * the same when a row is read as when it was written. Batch writes and prefix rewrites each run in
 * one transaction on the writable database from ReaderDatabase. Queries use the readable database
 * and close their cursor in a finally block. ReaderDatabase calls createTables and dropTables with
 * the database it is opening.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class FileTable {
	// 表的名称
	private static final String TABLE_NAME = "files";

	protected static void createTables(SQLiteDatabase db) {
		// The id column and the path column are each unique, so the insert or replace in
		// addOrUpdateFiles overwrites any row that matches either one. parent_directory and path
		// hold uid-prefixed paths.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + // Table name
				"id INTEGER PRIMARY KEY UNIQUE, " + // id
				"parent_directory VARCHAR(255) NOT NULL, " + // 父节点相对路径
				"path VARCHAR(255) UNIQUE NOT NULL," + // 相对路径
				"hash VARCHAR(64) , " + // hash（文件夹hash为空）
				"version VERCHAR(11), " + // 版本号（文件夹版本号为空）
				"size HIGHT, " + // 文件大小（文件夹没有这个字段）
				"type INTEGER NOT NULL, " + // 类型（文件，图片，音频，视频，文件夹等）
				"mime_type VARCHAR(64), " + // 空
				"sort INTEGER NOT NULL, " + // 顺序
				"file_update_time BIGINT" + // date字段即可
				");";
		db.execSQL(sql);
	};

	protected static void dropTables(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
	};

	/**
	 * path单独用户
	 * 
	 * @param path
	 * @return
	 */
	private static String getFullPath(String path) {
		// Example: with uid "7" and path "/docs", the stored value is "7/docs". Rows of different
		// users share the table and are told apart only by this prefix.
		return MiniSharePre.getUid() + path;
	}

	/**
	 * Removes the leading uid that getFullPath added; the rest of the path stays as it is.
	 */
	private static String getPath(String fullPath) {
		// Cuts as many leading characters as the current uid has, so "7/docs" gives "/docs". If
		// the uid has changed length since the row was written, the wrong number of characters is
		// removed.
		return fullPath.substring(MiniSharePre.getUid().length());
	}

	/**
	 * 添加文件信息
	 * 
	 * @param files
	 */
	public static void addOrUpdateFiles(List<MiniFile> files) {
		String sql = "insert or replace into " + TABLE_NAME
				+ " (id,parent_directory,path,hash,version,size,type,"
				+ "mime_type,sort,file_update_time) " + "values(?,?,?,?,?,?,?,?,?,?)";
		// A null or empty list returns before the database is opened.
		if (files == null || files.size() == 0) {
			return;
		}
		SQLiteDatabase db = ReaderDatabase.getWritableDb();
		// Every row of the batch shares one transaction. If any insert throws,
		// setTransactionSuccessful is never reached, and endTransaction rolls back all rows of
		// this call.
		db.beginTransaction();
		try {
			for (MiniFile file : files) {
				// Insert or replace first deletes any existing row with the same id or the same
				// full path, so sending a file again updates it instead of failing on the unique
				// constraints.
				ReaderDatabase.getWritableDb().execSQL(
						sql,
						new Object[] {
								file.getFileId(),
								getFullPath(file.getFileParentDirectory()),
								getFullPath(file.getFilePath()),
								file.getFileHash(),
								file.getFileVersion(),
								file.getFileSize(),
								file.getFileType(),
								file.getFileMimeType(),
								file.getFileSort() ,
								file.getFileUpdateTime()
								});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 根据父目录查询
	 * 
	 * @param parentDirectory
	 * @return
	 */
	public static ArrayList<MiniFile> getALLByParentDirectory(String parentDirectory) {
		// Only rows whose parent_directory exactly equals the prefixed argument are returned, so
		// files in deeper subfolders are left out.
		parentDirectory = getFullPath(parentDirectory);
		String sql = "select * from " + TABLE_NAME + " where parent_directory=?";
		Cursor c = ReaderDatabase.getReadableDb().rawQuery(sql, new String[] { parentDirectory });
		try {
			ArrayList<MiniFile> files = new ArrayList<MiniFile>();
			// An empty result gives an empty list, not null.
			if (c.moveToFirst()) {
				do {
					MiniFile file = new MiniFile();
					file.setFileId(c.getString(c.getColumnIndex("id")));
					file.setFileParentDirectory(getPath(c.getString(c
							.getColumnIndex("parent_directory"))));
					file.setFilePath(getPath(c.getString(c.getColumnIndex("path"))));
					file.setFileHash(c.getString(c.getColumnIndex("hash")));
					file.setFileVersion(c.getString(c.getColumnIndex("version")));
					// size, type and sort are read as text and parsed with Long.parseLong, so each
					// returned row must hold a number in these columns. mime_type must hold the
					// name of a BelrifenConst.FileType constant, because valueOf accepts nothing
					// else.
					file.setFileSize(Long.parseLong(c.getString(c.getColumnIndex("size"))));
					file.setFileType(Long.parseLong(c.getString(c.getColumnIndex("type"))));
					file.setFileMimeType(BelrifenConst.FileType.valueOf(c.getString(c
							.getColumnIndex("mime_type"))));
					file.setFileSort(Long.parseLong(c.getString(c.getColumnIndex("sort"))));
					file.setFileUpdateTime(c.getString(c.getColumnIndex("file_update_time")));
					files.add(file);
				} while (c.moveToNext());
			}
			return files;
		} finally {
			SqlUtils.closeCursor(c);
		}
	}

	/**
	 * 根据父目录删除
	 * 
	 * @param parentDirectory
	 */
	public static boolean deleteByParentDirectory(String parentDirectory) {
		// Deletes only the direct children of the directory, matched exactly. Rows in nested
		// folders keep their parent_directory and stay.
		parentDirectory = getFullPath(parentDirectory);
		String sql = "delete from " + TABLE_NAME + " where parent_directory=?";
		SQLiteDatabase db = ReaderDatabase.getWritableDb();
		db.beginTransaction();
		try {
			ReaderDatabase.getWritableDb().execSQL(sql, new String[] { parentDirectory });
			db.setTransactionSuccessful();
			// Returns true whenever execSQL does not throw. An SQL error propagates out of the
			// method instead of giving false.
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 查找文件夹目录
	 * 
	 * @param parentDirectory
	 * @return
	 */
	public static ArrayList<MiniFile> getAllFoldersByParentDirectory(String parentDirectory) {
		parentDirectory = getFullPath(parentDirectory);
		// Uses the same row mapping as getALLByParentDirectory, limited to rows whose type is one
		// of the four listed codes.
		String sql = "select * from " + TABLE_NAME
				+ " where parent_directory=? and type in(1,2,3,16)";
		Cursor c = ReaderDatabase.getReadableDb().rawQuery(sql, new String[] { parentDirectory });
		try {
			ArrayList<MiniFile> files = new ArrayList<MiniFile>();
			if (c.moveToFirst()) {
				do {
					MiniFile file = new MiniFile();
					file.setFileId(c.getString(c.getColumnIndex("id")));
					file.setFileParentDirectory(getPath(c.getString(c
							.getColumnIndex("parent_directory"))));
					file.setFilePath(getPath(c.getString(c.getColumnIndex("path"))));
					file.setFileHash(c.getString(c.getColumnIndex("hash")));
					file.setFileVersion(c.getString(c.getColumnIndex("version")));
					file.setFileSize(Long.parseLong(c.getString(c.getColumnIndex("size"))));
					file.setFileType(Long.parseLong(c.getString(c.getColumnIndex("type"))));
					file.setFileMimeType(BelrifenConst.FileType.valueOf(c.getString(c
							.getColumnIndex("mime_type"))));
					file.setFileSort(Long.parseLong(c.getString(c.getColumnIndex("sort"))));
					file.setFileUpdateTime(c.getString(c.getColumnIndex("file_update_time")));
					files.add(file);
				} while (c.moveToNext());
			}
			return files;
		} finally {
			SqlUtils.closeCursor(c);
		}
	}

	/**
	 * 根据文件路径得到父级文件夹路径
	 * 
	 * @param path
	 * @return
	 */
	public static String getParentDirectoryByPath(String path) {
		path = getFullPath(path);
		String sql = "select parent_directory from " + TABLE_NAME + " where path=?";
		Cursor c = ReaderDatabase.getReadableDb().rawQuery(sql, new String[] { path });
		try {
			String parentDirectory = "";
			// path is unique, so at most one row matches. When none matches, the method returns
			// the empty string rather than null.
			if (c.moveToFirst()) {
				do {
					parentDirectory = getPath(c.getString(c.getColumnIndex("parent_directory")));
				} while (c.moveToNext());
			}
			return parentDirectory;
		} finally {
			SqlUtils.closeCursor(c);
		}
	}

	/**
	 * 更新父目录
	 * 
	 * @param nowPath
	 * @param newPath
	 */
	public static void updateParentDirectory(String nowPath, String newPath) {
		nowPath = getFullPath(nowPath);
		newPath = getFullPath(newPath);
		// The new value is newPath followed by whatever comes after the first length(nowPath)
		// characters. A row matches if its parent_directory is nowPath itself or starts with
		// nowPath followed by '/'. Example with uid "u", nowPath "/a" and newPath "/b": the first
		// 4 characters of "u/a/c" are "u/a/", so it becomes "u/b" + "/c" = "u/b/c". "u/ab" does
		// not match and is left alone.
		String sql = "update " + TABLE_NAME
				+ " set parent_directory=?||substr(parent_directory,length(?)+1) where "
				+ " parent_directory=? or substr(parent_directory,1,length(?)+1)=?||'/'";
		if (newPath != null && !"".equals(newPath)) {
			SQLiteDatabase db = ReaderDatabase.getWritableDb();
			db.beginTransaction();
			try {
				ReaderDatabase.getWritableDb().execSQL(sql,
						new Object[] { newPath, nowPath, nowPath, nowPath, nowPath });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 更新文件路径
	 * 
	 * @param nowPath
	 * @param newPath
	 */
	public static void updatePath(String nowPath, String newPath) {
		nowPath = getFullPath(nowPath);
		newPath = getFullPath(newPath);
		// Rewrites the path column with the same prefix rule as updateParentDirectory, so the
		// folder and everything below it get new paths. parent_directory is left to that method.
		String sql = "update " + TABLE_NAME + " set path =?||substr(path,length(?)+1) where "
				+ " path=? or substr(path,1,length(?)+1)=?||'/'";
		if (newPath != null && !"".equals(newPath)) {
			SQLiteDatabase db = ReaderDatabase.getWritableDb();
			db.beginTransaction();
			try {
				// path is unique, so if a rewritten path collides with an existing row the
				// statement throws, and endTransaction rolls back the whole update.
				ReaderDatabase.getWritableDb().execSQL(sql,
						new Object[] { newPath, nowPath, nowPath, nowPath, nowPath });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 文件列表是否为空
	 * 
	 * @return
	 */
	public static boolean isEmpty() {
		// Counts the rows of every user, not only the current uid. It returns false as long as any
		// user's files are cached.
		String sql = "select * from " + TABLE_NAME;
		Cursor c = ReaderDatabase.getReadableDb().rawQuery(sql, null);
		try {
			if (c.getCount() > 0) {
				return false;
			} else {
				return true;
			}
		} finally {
			SqlUtils.closeCursor(c);
		}
	}

	/**
	 * 清理所有数据
	 */
	public static void clean() {
		// Deletes the rows of all uids, with no prefix filter.
		ReaderDatabase.getWritableDb().delete(TABLE_NAME, null, null);
	}
	
	/**
	 * 检测path是否存在
	 * 
	 * @param path
	 * @return boolean
	 */
	public static boolean isExist2Path(String path) {
		path = getFullPath(path);
		// sql语句
		String sql = "select id from files where path = ? ";
		// 获取sql语句执行结果
		Cursor cursor = ReaderDatabase.getReadableDb().rawQuery(sql,
				new String[] { path });
		// The cursor is closed before the count is tested. Only the number of matching rows is
		// used, and because path is unique that number is zero or one.
		int numRows = cursor.getCount();
		SqlUtils.closeCursor(cursor);
		if (numRows > 0) {
			return true;
		} else {
			return false;
		}
		
	}
}
