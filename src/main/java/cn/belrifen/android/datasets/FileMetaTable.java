/*
 * Defines the file_metas table of key/value entries, each optionally tied to a file_id, with
 * create, drop and clear operations only.
 */
package cn.belrifen.android.datasets;

import android.database.sqlite.SQLiteDatabase;

/**
 * <p>
 * Title:文件元数据表
 * </p>
 */
public class FileMetaTable {

    private final static String TABLE_NAME = "file_metas";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "create table if not exists "
                + TABLE_NAME
                + " (id integer primary key autoincrement, file_id integer , key varchar(255) not null, value text);";
        db.execSQL(sql);
    }

    /**
     * 删除表
     */
    protected static void dropTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * 清空表数据
     */
    public static void clean() {
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // Passing a null where clause removes all rows while the table itself stays.
        db.delete(TABLE_NAME, null, null);
    }

}
