/*
 * Records which album items have been backed up in the backup_albums SQLite table, by album id,
 * local path and last-modified time. Writes use ReaderDatabase's writable handle and lookups its
 * readable one, and createTables must have run on the database first. isExist tells whether an
 * item with this exact time is already recorded, and insert adds a record.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

/**
 * 
 *         相册文件表
 */
public class BackupAlbumTable {

    private final static String TABLE_NAME = "backup_albums";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",album_id INTEGER NOT NULL"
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

    public static void insert(final long album_id, final String local_url,
            final long last_modified) {
        String sql = "INSERT INTO "
                + TABLE_NAME
                + " (album_id,local_url,last_modified) values (?,?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // The insert runs in a transaction: if execSQL throws, setTransactionSuccessful is
        // skipped, endTransaction rolls the insert back and the exception reaches the caller.
        db.beginTransaction();
        try {
            db.execSQL(sql,
                    new Object[] { album_id, local_url, last_modified });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches on album_id, and only when last_modified is equal as well; a row whose timestamp
     * changed counts as absent.
     */
    public static boolean isExist(int id, long last_modified) {
        Cursor c = null;
        try {
            String sql = "SELECT * FROM " + TABLE_NAME
                    + " WHERE album_id=? and last_modified=?";
            SQLiteDatabase db = ReaderDatabase.getReadableDb();
            // Both values are bound as text; SQLite applies the INTEGER affinity of album_id and
            // last_modified to them, so "42" still matches a stored 42.
            c = db.rawQuery(sql, new String[] { String.valueOf(id),
                    String.valueOf(last_modified) });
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
