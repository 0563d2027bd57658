/*
 * Stores pairs of an item _id and its album folder name in the backupfile table, so the ids
 * recorded for one folder can be listed later. insert adds a pair inside a transaction, and
 * getIdList2BucketDisplayName returns every _id stored under a given folder name.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * Description:保存文件夹
 * </p>
 * 
 */

public class FileBackup {

    private final static String TABLE_NAME = "backupfile";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "create table if not exists " + TABLE_NAME
                + " (id integer primary key autoincrement"
                + ",_id integer not null, bucket_display_name varchar(64))";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    protected static void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * 
     * <p>
     * Description:插入数据
     * </p>
     * @param _id 相册文件id值
     * @param bucket_display_name 相册文件夹名称
     * @return true：数据插入成功 false：数据插入失败
     */
    public static boolean insert(final long _id, final String bucket_display_name) {
        boolean bln = false;
        String sql = "insert into " + TABLE_NAME
                + " (_id,bucket_display_name) values (?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            db.execSQL(sql, new Object[] { _id, bucket_display_name });
            db.setTransactionSuccessful();
            // bln turns true only after the transaction is marked successful; when execSQL throws,
            // the exception leaves the method, so the method only ever returns true.
            bln = true;
        } finally {
            db.endTransaction();
        }
        return bln;
    }

    /**
     * 
     *         根据相册文件夹名称获取文件id
     * 
     * @param bucket_display_name
     *            相册文件夹名称
     * @return 文件_id集合
     */
    public static List<Integer> getIdList2BucketDisplayName(
            String bucket_display_name) {
        List<Integer> idList = new ArrayList<Integer>();
        String sql = "select _id from " + TABLE_NAME
                + " where bucket_display_name=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { bucket_display_name });
            // The do-while only starts after moveToFirst succeeds, so an unknown folder yields an
            // empty list; ids come in no stated order.
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(0);
                    idList.add(id);
                } while (c.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
        return idList;
    }
}
