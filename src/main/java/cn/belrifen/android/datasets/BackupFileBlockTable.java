/*
 * Keeps resumable-transfer progress in backup_file_block, one row per local/remote path pair,
 * holding the file's hash, last-modified time, size and the offset reached so far. getData is the
 * entry point: it returns the offset to resume from, and it creates or resets the row as needed.
 * update stores a new offset for the row matching a hash and both paths, and delete or clear
 * remove rows. Every write runs in its own transaction on ReaderDatabase's writable handle.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.belrifen.android.util.SqlUtils;

public class BackupFileBlockTable {

    private final static String TABLE_NAME = "backup_file_block";

    /**
     * 创建表
     */
    public static void createTables(SQLiteDatabase db) {
        // offset defaults to 0, so a row created by insert, which does not set it, starts from the
        // beginning.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",hash VARCHAR(64) NOT NULL" + ",local_url VARCHAR(255) NOT NULL"
                + ",remote_url VARCHAR(255) NOT NULL"
                + ",last_modified BIGINT NOT NULL"
                + ",offset BIGINT DEFAULT 0" + ",file_size BIGINT NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    public static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * 插入数据
     * 
     * @param hash
     * @param local_url
     * @param remote_url
     * @param last_modified
     * @param fileSize
     */
    public static void insert(String hash, String local_url, String remote_url,
            long last_modified, long fileSize) {
        String sql = "INSERT INTO "
                + TABLE_NAME
                + " (hash,local_url,remote_url,last_modified,file_size) VALUES (?,?,?,?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            db.execSQL(
                    sql,
                    new Object[] { hash, local_url, remote_url, last_modified,
                            fileSize });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 修改offset
     * 
     * @param hash
     * @param local_url
     * @param remote_url
     * @param offset
     */
    public static void update(String hash, String local_url,
            String remote_url, long offset) {
        // All three of hash, local_url and remote_url must match; if getData has since rewritten
        // the hash, or no row exists, the UPDATE changes zero rows and nothing is stored.
        String sql = "UPDATE "
                + TABLE_NAME
                + " SET offset=? WHERE hash=? AND local_url=? AND remote_url=?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            db.execSQL(sql, new Object[] { offset, hash, local_url, remote_url });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 修改表
     * 
     * @param db
     * @param sql
     * @param objects
     */
    public static void setHash(SQLiteDatabase db, String sql, final Object[] objects) {
        // Runs any given statement with its bind arguments inside one transaction on the supplied
        // handle; getData uses it for its reset UPDATE.
        db.beginTransaction();
        try {
            db.execSQL(sql, objects);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 
     * <p>
     * Description: 获得offset值
     * </p>
     * @param remote_url
     *            远程路径
     * @param hash
     *            hash值
     * @param local_url
     *            本地路径
     * @param last_modified
     *            最后修改时间
     * @param fileSize
     *            文件大小
     * @return offset值
     */
    public static long getData(String remote_url, String hash, String local_url, long last_modified, long fileSize) {
        // Example: a stored row has hash "ab", offset 4096 and last_modified 100. A call with "ab"
        // and 100 returns 4096; a call with "cd" or time 200 rewrites the row with the new hash,
        // time and size and returns 0; a call for a path pair with no row inserts one and returns
        // 0. Only the first matching row is read.
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        String sql = "SELECT hash,offset,last_modified FROM "
                + TABLE_NAME
                + " WHERE remote_url=? AND local_url=?";
        // 默认offset为0
        long offset = 0;
        Cursor c = db.rawQuery(sql, new String[] { remote_url, local_url });
        // 如果数据存在
        if (c.moveToFirst()) {
            String hashIn = c.getString(0); // hash值
            long offsetIn = c.getLong(1); // offset值
            long last_modifiedIn = c.getLong(2); // 修改时间
            // An empty or null stored hash never matches, so such a row is always reset.
            if (!TextUtils.isEmpty(hashIn) && hashIn.equals(hash)
                    && last_modifiedIn == last_modified) {
                // hash值相同，修改时间相同返回offset
                offset = offsetIn;
            } else {
                // hash值与修改时间不同，更新该条数据，返回的offset为0
                String sqlUpdate = "UPDATE "
                        + TABLE_NAME
                        + " SET hash=?,last_modified=?,file_size=?,offset=? WHERE remote_url=? AND local_url=?";
                // The offset goes back to 0 with the new hash and time, so the caller restarts
                // from the beginning now and on a later call.
                setHash(db, sqlUpdate, new Object[] { hash, last_modified,
                        fileSize, 0, remote_url, local_url });
            }
        } else {
            // 数据库中不存在数据，插入数据
            insert(hash, local_url, remote_url, last_modified, fileSize);
            // 数据库中不存在数据，offset为0
        }
        SqlUtils.closeCursor(c);
        return offset;
    }

    /**
     * 
     * <p>
     * Description: 根据本地路径和远程路径删除数据
     * </p>
     * 
     */
    public static void delete(String local_url, String remote_url) {
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            // Removes every row for this path pair, whatever its hash or offset.
            db.execSQL("DELETE FROM " + TABLE_NAME
                    + " WHERE local_url=? AND remote_url=?", new Object[] {
                    local_url, remote_url });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 清空数据库表
     */
    public static void clear() {
        String clearSql = "DELETE FROM " + TABLE_NAME;
        // Resetting this table's sqlite_sequence entry makes AUTOINCREMENT start _id at 1 again;
        // both statements share one transaction, so either both apply or neither does.
        String updateSql = "UPDATE sqlite_sequence SET seq = 0 WHERE name =?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            db.execSQL(clearSql);
            db.execSQL(updateSql, new Object[]{TABLE_NAME});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
