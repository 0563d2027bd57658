/*
 * Records backed-up videos in backup_videos by video id, local path and last-modified time, in the
 * same layout as the album table. isExist checks for an existing record and insert adds one; both
 * need createTables to have run on the database first.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

/**
 * 
 *         视频文件表
 */
public class BackupVideoTable {

    private final static String TABLE_NAME = "backup_videos";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",video_id INTEGER NOT NULL"
                + ",local_url VARCHAR(255) NOT NULL"
                + ",last_modified BIGINT NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    protected static void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void insert(final long video_id, final String local_url, final long last_modified) {
        String sql = "INSERT INTO " + TABLE_NAME + " (video_id,local_url,last_modified) values (?,?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // The insert runs in a transaction; if execSQL throws, endTransaction rolls back and the
        // exception propagates. The schema allows a second row with the same video_id, so a
        // duplicate is avoided only by checking isExist first.
        db.beginTransaction();
        try {
            db.execSQL(sql, new Object[] { video_id, local_url, last_modified });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches on video_id, together with an equal last_modified.
     */
    public static boolean isExist(int id, long last_modified) {
        Cursor c = null;
        try {
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE video_id=? and last_modified=?";
            SQLiteDatabase db = ReaderDatabase.getReadableDb();
            c = db.rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(last_modified)});
            // A video stored with a different last_modified gives false here, as does an empty
            // table.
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
