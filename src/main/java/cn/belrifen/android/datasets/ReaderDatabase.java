package cn.belrifen.android.datasets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.belrifen.android.Belrifen;

/**
 * 数据库信息
 */
public class ReaderDatabase extends SQLiteOpenHelper {
	/**
	 * 实例
	 */
	private static ReaderDatabase mReaderDb;
	/**
	 * Not final: setDBName prepends the user name. Calling it twice stacks the prefix, for example
	 * "bob" then "bob" gives "bobbob_belrifen.db".
	 */
	public static String DB_NAME = "_belrifen.db";
	/**
	 * 数据库版本
	 */
	private static final int DB_VERSION = 1;

	/**
	 * 创建数据库
	 * 
	 * @return
	 */
	public static synchronized ReaderDatabase getDatabase() {
		if (mReaderDb == null) {
			mReaderDb = new ReaderDatabase(
					Belrifen.getContext());
			mReaderDb.getWritableDatabase();
			mReaderDb.createAllTables(mReaderDb
					.getWritableDatabase());
		}
		return mReaderDb;
	}

	/**
	 * 清除db数据库实例
	 */
	public static void clean() {
		// Drops the reference and the user's name, so the next login names its own database.
		mReaderDb = null;
		DB_NAME = "_belrifen.db";
	}

	public static void setDBName(String userName) {
		DB_NAME =userName + DB_NAME;
	}
	/**
	 * 构建
	 * 
	 * @param context
	 */
	public ReaderDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 获取数据库读信息
	 * 
	 * @return
	 */
	public static SQLiteDatabase getReadableDb() {
		return ReaderDatabase.getDatabase().getReadableDatabase();
	}

	/**
	 * 获取数据库写信息
	 * 
	 * @return
	 */
	public static SQLiteDatabase getWritableDb() {
		return ReaderDatabase.getDatabase().getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTables(db);
	}

	/**
	 * Any version change drops every table, so all local data is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 删除并重新建表
		reset(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * 创建所有的表
	 * 
	 * @param db
	 */
	private void createAllTables(SQLiteDatabase db) {
		// Each table uses "if not exists", so running this again on an existing database is
		// harmless.
		FileTable.createTables(db);
		FileMetaTable.createTables(db);
		OptionTable.createTables(db);
		FileUploadedTable.createTables(db);
		FileDownloadTable.createTables(db);
		FileBackup.createTables(db);
		BackupAlbumTable.createTables(db);
		BackupVideoTable.createTables(db);
		BackupFilesTable.createTables(db);
		BackupFilePathsTable.createTables(db);
		UploadFileBlockTable.createTables(db);
		BackupFileBlockTable.createTables(db);
	}

	/**
	 * 删除所有的表
	 * 
	 * @param db
	 */
	private void dropAllTables(SQLiteDatabase db) {
		FileTable.dropTables(db);
		FileMetaTable.dropTables(db);
		OptionTable.dropTables(db);
		FileUploadedTable.dropTables(db);
		FileDownloadTable.dropTables(db);
		FileBackup.dropTables(db);
		BackupAlbumTable.dropTables(db);
		BackupVideoTable.dropTables(db);
		BackupFilesTable.dropTables(db);
		BackupFilePathsTable.dropTables(db);
		UploadFileBlockTable.dropTables(db);
		BackupFileBlockTable.dropTables(db);
	}
	
    /**
     * delete db
     *
     * @return
     */
    public boolean deleteDatabase() {
        return Belrifen.getContext().deleteDatabase(DB_NAME);
    }

	/**
	 * 重置，重新建表
	 * 
	 * @param db
	 */
	public void reset(SQLiteDatabase db) {
		dropAllTables(db);
		createAllTables(db);
	}
}
