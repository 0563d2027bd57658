/*
 * Keeps a record of downloaded files in file_download: hash, local path, remote path, type and a
 * mime_type string, one row per insert. insert writes a MiniFile's fields, the lookup methods map
 * a hash or remote path to the local path, and the update methods rewrite paths by hash or the
 * hash by local path. getAll and getAllHash check each stored local path on disk: getAll skips
 * missing files, while getAllHash also deletes their rows, so later reads no longer see them.
 */
package cn.belrifen.android.datasets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title:文件下载表
 * </p>
 */
public class FileDownloadTable {

    private final static String TABLE_NAME = "file_download";

    /**
     * 创建表
     */
    protected static void createTables(final SQLiteDatabase db) {
        String sql = "create table if not exists " + TABLE_NAME
                + " (id integer primary key autoincrement"
                + ",hash varchar(64)"
                + ",local_path varchar(255) not null"
                + ",remote_path varchar(255) not null"
                + ",type integer not null"
                + ",mime_type varchar(64) not null)";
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
     * Description: 插入数据
     * </p>
     * 
     * @param file
     *            下载到本地的MiniFile
     * 
     * @return true：插入数据成功 false：插入数据失败
     */
    public static boolean insert(MiniFile file) {
        boolean bln = false;
        String sql = "insert into "
                + TABLE_NAME
                + " (hash,local_path,remote_path,type,mime_type) values (?,?,?,?,?)";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            // The file type is bound as a Long and read back with getInt in getAll. The mime type
            // must be stored as the exact name of a BelrifenConst.FileType constant, because
            // getAll parses it with Enum.valueOf.
            db.execSQL(sql, new Object[] { file.getFileHash(),
                    file.getLocalPath(), file.getFilePath(), Long.valueOf(file.getFileType()), file.getFileMimeType() });
            db.setTransactionSuccessful();
            // bln is set only after the commit mark, and an exception from execSQL propagates, so
            // a returned value is always true.
            bln = true;
        } finally {
            db.endTransaction();
        }
        return bln;
    }

    /**
     * 
     * <p>
     * Description：清空表
     * </p>
     */
    public static void clean() {
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        // A null where clause deletes every row; no transaction is opened here.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     *
     * <p>
     * Description: 根据hash值删除数据
     * </p>
     * @param hash
     *            hash值
     * @return true:删除数据成功 false：删除数据失败
     */
    public static boolean deleteData2Hash(String hash) {
        boolean bln = false;
        String sql = "delete from " + TABLE_NAME + " where hash=?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            // Removes every row with this hash, not just the first.
            db.execSQL(sql, new String[] { hash });
            db.setTransactionSuccessful();
            bln = true;
        } finally {
            db.endTransaction();
        }
        return bln;
    }

    /**
     * 
     * <p>
     * Description:根据hash值获取本地路径
     * </p>
     * @param hash
     *            根据文件hash值获取本地路径
     * @return 本地路径
     */
    public static String getLocalPath2Hash(String hash) {
        String local_path = null;
        String sql = "select local_path from " + TABLE_NAME + " where hash=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { hash });
            // Only the first matching row is read; with no match the method returns null.
            if (c.moveToNext()) {
                local_path = c.getString(0);
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
        return local_path;
    }

    /**
     * 
     * <p>
     * Description: 根据hash值修改文件路径
     * </p>
     * @param local_path
     *            本地路径
     * @param remote_path
     *            远程路径
     * @param hash
     *            hash值
     * @return true:修改成功 false:修改失败
     */
    public static boolean updatePath2Hash(String local_path,
            String remote_path, String hash) {
        boolean bln = false;
        String sqlup = "update " + TABLE_NAME
                + " set local_path=?,remote_path=? where hash=?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            // Every row with this hash gets the new paths; zero matching rows still returns true.
            db.execSQL(sqlup, new String[] { local_path, remote_path, hash });
            db.setTransactionSuccessful();
            bln = true;
        } finally {
            db.endTransaction();
        }
        return bln;
    }

    /**
     * 
     * <p>
     * Description:根据路径修改hash值
     * </p>
     * 
     * @param local_path
     *            本地路径
     * @param hash
     *            hash值
     * @return true:修改成功 false:修改失败
     */
    public static boolean updateHash2LocalPath(String local_path, String hash) {
        boolean bln = false;
        String sqlup = "update " + TABLE_NAME
                + " set hash=? where local_path=?";
        SQLiteDatabase db = ReaderDatabase.getWritableDb();
        db.beginTransaction();
        try {
            // Every row at this local path gets the new hash.
            db.execSQL(sqlup, new String[] { hash, local_path });
            db.setTransactionSuccessful();
            bln = true;
        } finally {
            db.endTransaction();
        }
        return bln;
    }

    /**
     * 
     * <p>
     * Description: 根据remot_file获取local_file
     * </p>
     * 
     * @param remote_file
     *            远程文件
     * @return local_file
     */
    public static String getremotFile2localFile(String remote_file) {
        String local_path = null;
        String sql = "select local_path from " + TABLE_NAME
                + " where remote_path=?";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { remote_file });
            // Returns the local path of the first row with this remote path, or null when none
            // exists.
            if (c.moveToNext()) {
                local_path = c.getString(0);
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
        return local_path;
    }

    /**
     * 
     * <p>
     * Description: 获得所有保存的下载文件
     * </p>
     *
     * @return List<MiniFile>
     */
    public static List<MiniFile> getAll() {
        List<MiniFile> miniFileList = new ArrayList<MiniFile>();
        // Newest rows come first, since id is AUTOINCREMENT and ordered descending.
        String sql = "select * from " + TABLE_NAME + " order by id desc";
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = db.rawQuery(sql, null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Columns are looked up by name, so reading does not depend on the column
                    // order that select * returns.
                    String hash = c.getString(c.getColumnIndex("hash")); // hash值
                    String localPath = c.getString(c.getColumnIndex("local_path")); // 本地路径
                    String remotePath = c.getString(c.getColumnIndex("remote_path")); // 远程路径
                    int type = c.getInt(c.getColumnIndex("type")); // type值
                    String mimeType = c.getString(c.getColumnIndex("mime_type")); // 文件类型

                    // Rows whose local file is gone are left out of the result but kept in the
                    // table; for example, three rows with one deleted file give a list of two.
                    File file = new File(localPath);
                    // 如果文件存在
                    if (file.exists()) {
                        MiniFile miniFile = new MiniFile();
                        miniFile.setFileHash(hash);
                        miniFile.setLocalPath(localPath);
                        miniFile.setFilePath(remotePath);
                        miniFile.setFileType(type);
                        // Enum.valueOf throws IllegalArgumentException when the stored text names
                        // no FileType constant, which ends the whole call rather than skipping the
                        // row.
                        miniFile.setFileMimeType(Enum.valueOf(BelrifenConst.FileType.class, mimeType));
                        miniFileList.add(miniFile);
                    }
                } while (c.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
        return miniFileList;
    }

    /**
     *
     * <p>
     * Description: 获得下载文件列表hash集合
     * </p>
     * @return 文件hash集合
     */
    public static List<String> getAllHash() {
        List<String> hashList = new ArrayList<String>();
        String sql = "select hash,local_path from " + TABLE_NAME;
        SQLiteDatabase db = ReaderDatabase.getReadableDb();
        Cursor c = db.rawQuery(sql, null);
        try {
            if (c.moveToFirst()) {
                do {
                    String hash = c.getString(0); // 获得hash值
                    String local_path = c.getString(1); // 获得本地路径
                    // A missing local file leads to deleting every row carrying that hash, and
                    // that hash is left out of the list; each row whose file exists adds its hash,
                    // so a hash stored in two such rows appears twice.
                    File file = new File(local_path);
                    // 如果文件存在
                    if (file.exists()) {
                        hashList.add(hash);
                    } else {
                        // 删除文件下载表中该条数据
                        SQLiteDatabase sqd = ReaderDatabase.getWritableDb();
                        sqd.delete(TABLE_NAME, "hash=?", new String[] { hash });
                    }
                } while (c.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(c);
        }
        return hashList;
    }
}
