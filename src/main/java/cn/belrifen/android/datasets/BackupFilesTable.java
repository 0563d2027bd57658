/*
 * Tracks backed-up files in backup_files by local path and the time recorded with them. isExist
 * reports whether a row holds exactly this path and time, and insert adds such a row; createTables
 * must have run first.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

/**
 * <p>
 * Title:所有文件表
 * </p>
 */
public class BackupFilesTable {

    private final static String TABLE_NAME = "backup_files";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",local_url VARCHAR(255)  NOT NULL"
                + ",last_time BIGINT NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    protected static void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void insert(final String local_url, final long last_time) {
        String sql = "INSERT INTO " + TABLE_NAME
                + " (local_url,last_time) values (?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // On a failing execSQL the transaction is not marked successful, so endTransaction rolls
        // it back and the exception propagates.
        db.beginTransaction();
        try {
            db.execSQL(sql, new Object[] { local_url, last_time });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static boolean isExist(String localPath, long last_time) {
        Cursor c = null;
        try {
            String sql = "select * from " + TABLE_NAME
                    + " where local_url=? and last_time=?";
            SQLiteDatabase db = ReaderDatabase.getReadableDb();
            c = db.rawQuery(sql,
                    new String[] { localPath, String.valueOf(last_time) });
            if (c.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
    }
}
