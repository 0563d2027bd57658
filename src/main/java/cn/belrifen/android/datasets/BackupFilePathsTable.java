/*
 * Stores the directories chosen for backup in backup_file_paths, each with a local path, remote
 * path, display name and integer type, where type separates groups of entries. insert adds a row
 * only when isExist finds no row with the same local path and type, so that pair stays unique for
 * rows added through it. The select methods read all rows of one type into a list or a map, and
 * the delete methods remove rows by display name or by type.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.util.SqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title:保存要备份文件目录
 * </p>
 */
public class BackupFilePathsTable {

    private final static String TABLE_NAME = "backup_file_paths";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",local_url VARCHAR(255) NOT NULL" + ",remote_url VARCHAR(255) NOT NULL"
                + ",bucket_display_name VARCHAR(64) NOT NULL"
                + ",type INTEGER NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    protected static void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void insert(String local_url, String remote_url, String bucket_display_name,
            int type) {
        // If a row with this local_url and type exists, the call does nothing, even when
        // remote_url or bucket_display_name differ, so those values are not updated.
        if(!isExist(local_url, type)) {
            String sql = "INSERT INTO " + TABLE_NAME
                    + " (local_url,remote_url,bucket_display_name,type) values (?,?,?,?)";
            SQLiteDatabase db = ReaderDatabase.getWritableDb();
            db.beginTransaction();
            try {
                db.execSQL(sql, new Object[]{local_url, remote_url, bucket_display_name, type});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static boolean isExist(final String local_url, final int type) {
        Cursor c = null;
        try {
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE local_url=? and type=?";
            SQLiteDatabase db = ReaderDatabase.getReadableDb();
            // type is bound as text; the INTEGER affinity of the column makes "1" compare equal to
            // a stored 1.
            c = db.rawQuery(sql, new String[]{local_url, String.valueOf(type)});
            if(c.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
    }

    /**
     * 
     * <p>
     * Description:查询所有同步路径
     * </p>
     * @return List bucket_display_name
     */
    public static List<String> selectDisplayNames(final int type) {
        // Rows come back in no stated order, and a name stored in several rows appears once per
        // row; an unknown type gives an empty list.
        List<String> displayNames = new ArrayList<String>();
        String sql = "SELECT bucket_display_name FROM " + TABLE_NAME
                + " WHERE type=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(type)});
        while (c.moveToNext()) {
            displayNames.add(c.getString(0));
        }
        SqlUtils.closeCursor(c);
        return displayNames;
    }

    /**
     * 
     * <p>
     * Description:查询所有同步路径(Map)
     * </p>
     * @return Map remote_url, bucket_display_name
     */
    public static Map<String,String> selectDisplayNamesForMap(final int type) {
        Map<String,String> maps = new HashMap<String, String>();
        String sql = "SELECT remote_url,bucket_display_name FROM " + TABLE_NAME + " WHERE type=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(type)});
        while (c.moveToNext()) {
            // Keyed by remote_url: if two rows of the type share a remote_url, the one read later
            // overwrites the earlier display name.
            maps.put(c.getString(0), c.getString(1));
        }
        SqlUtils.closeCursor(c);
        return maps;
    }

    /**
     * 
     * <p>
     * Description: 相册选择目录
     * </p>
     * 
     * @param type
     *            相册bucket_display_name的类型
     * @return 相册的目录集合
     */
    public static Map<String, String> selectDirectoryForMap(final int type) {
        Map<String, String> maps = new HashMap<String, String>();
        String sql = "SELECT local_url,remote_url FROM " + TABLE_NAME
                + " WHERE type=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(type)});
        while (c.moveToNext()) {
            // Keyed by local_url, mapping each local directory to its remote one; insert keeps
            // local_url unique per type, so no entry is overwritten for rows it added.
            maps.put(c.getString(0), c.getString(1));
        }
        SqlUtils.closeCursor(c);
        return maps;
    }

    /**
     * 
     * <p>
     * Description: 根据相册名称删除数据
     * </p>
     * 
     * @param dispalyName
     *            相册名称
     * @return true：删除成功 false：删除失败
     */
    public static boolean del4Displayname(String dispalyName) {
        boolean bln = false;
        // Null or empty names return false with no query run. Otherwise true is returned once the
        // delete commits, even when no row matched; an exception from execSQL propagates instead
        // of producing false.
        if (dispalyName != null && !"".equals(dispalyName)) {
            String sql = "delete from "
                    + BackupFilePathsTable.TABLE_NAME
                    + " where bucket_display_name=?";
            SQLiteDatabase db = ReaderDatabase.getWritableDb();
            db.beginTransaction();
            try {
                ReaderDatabase.getWritableDb().execSQL(sql,
                        new Object[] { "" + dispalyName });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            bln = true;
        }
        return bln;
    }

    /**
     * 
     *         根据type删除表中所有的数据
     * 
     * @param type
     *            类型
     */
    public static void delDataForType(final int type) {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE type=?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // Deletes every row of the type in one statement, outside an explicit transaction; an
        // unknown type deletes nothing.
        db.execSQL(sql, new Object[] { type });
    }
}
