/*
 * Models a remote file entry with server attributes (id, path, hash, version, size, type, sort
 * order, update time), an icon type derived from the path, and client-side transfer state
 * (checked, doing, success, progress, localPath). The setValue helpers build lists of these from
 * BelrifenAPI.Entry results; the form that takes a parent entry also records the parent directory
 * and stores the list through FileTable.addOrUpdateFiles. By default each instance carries a
 * ProgressListener that turns byte counts into a percentage, stores it in progress and posts the
 * object to the DownLoadProducer handler. getImageUrls and getImageName keep only BT_JPG entries
 * and return parallel arrays of thumbnail URLs and names.
 */
package cn.belrifen.android.model;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 远程文件.<br>
 * 其中,已有属性：mimeType和path
 */
public class MiniFile  implements Serializable
{
    /**
     * 版本号
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 文件ID
     */
    private String fileId = null;
    
    /**
     * 所属父级目录
     */
    private String fileParentDirectory = null;
    
    /**
     * 文件相对路径
     */
    private String filePath = null;
    
    /**
     * 　文件hash值
     */
    private String fileHash = null;
    
    /**
     * 　文件版本号
     */
    private String fileVersion = null;
    
    /**
     * 文件大小
     */
    private long fileSize = 0;
    
    /**
     * 文件类型
     */
    private long fileType = 0;
    
   
    /**
     * 文件图标类型
     */
    private BelrifenConst.FileType fileMimeType;
    
    /**
     * 　排序
     */
    private long fileSort = 0;
    
    /**
     * 　最后更新时间
     */
    private String fileUpdateTime = null;
    
    /**
     * 文件本地路径
     */
    private String localPath;
    
    /**
     * 是否勾选
     */
    private boolean checked;
    
    /**
     * 是否正在执行
     */
    private boolean isDoing;
    
    /**
     * 保存或下载结果
     */
    private boolean success;
    
    /**
     * 进度条
     */
    private int progress;
    
    public MiniFile()
    {

    }
    
    /**
     * Sets only parent, path and icon type; the numeric fields stay 0 and the other strings stay
     * null.
     */
    public MiniFile(String fileParentDirectory, String filePath,
            BelrifenConst.FileType fileMimeType)
    {
        this.fileParentDirectory = fileParentDirectory;
        this.filePath = filePath;
        this.fileMimeType = fileMimeType;
        this.checked=false;
    }
    
    /**
     * Takes every server attribute directly; localPath and the transfer state keep their defaults.
     */
    public MiniFile(String fileId, String fileParentDirectory,
            String filePath, String fileHash, String fileVersion, long fileSize,
            long fileType, BelrifenConst.FileType fileMimeType, long fileSort, String fileUpdateTime)
    {
        this.fileId = fileId;
        this.fileParentDirectory = fileParentDirectory;
        this.filePath = filePath;
        this.fileHash = fileHash;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.fileMimeType = fileMimeType;
        this.fileSort = fileSort;
        this.fileUpdateTime = fileUpdateTime;
        this.checked=false;
    }
    
    
    /**
     * checked 属性
     *
     * @return the checked
     */
    public boolean isChecked()
    {
        return checked;
    }

    /**
     * checked 属性
     *
     * @param checked 要设置的 checked
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    
    public boolean isDoing() {
        return isDoing;
    }

    public void setDoing(boolean isDoing) {
        this.isDoing = isDoing;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * progressListener
     */
    private ProgressListener listener = new ProgressListener()
    {
        @Override
        public void onProgress(long transferred, long total)
        {
            // The percentage is truncated toward zero: 512 of 2048 bytes gives 25, and 1023 of
            // 1024 gives 99, not 100. With total 0, float division gives NaN for 0 transferred
            // (cast to 0) or infinity otherwise (cast to Integer.MAX_VALUE).
            int percent = (int)((float) transferred / (float) total * 100);
            setProgress(percent);
            // Progress is stored before the message is sent, so whatever handles the message,
            // passed this MiniFile with the values 6 and 0, reads the new percentage from the
            // object; the handler is fetched from the DownLoadProducer singleton on each callback.
            Utils.sendMessage(DownLoadProducer.getInstance().getHandler(), 6,
                    MiniFile.this, 0);
        }
    };
    
    
    
    /**
     * listener 属性
     *
     * @return the listener
     */
    public ProgressListener getListener() {
        return listener;
    }

    /**
     * listener 属性
     *
     * @param listener 要设置的 listener
     */
    public void setListener(ProgressListener listener) {
        // Replacing the listener drops the default one, so progress is stored and handler messages
        // are sent only if the new listener does so itself.
        this.listener = listener;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFileId()
    {
        return fileId;
    }
    
    public void setFileId(String fileId)
    {
        this.fileId = fileId;
    }
    
    public String getFileParentDirectory()
    {
        return fileParentDirectory;
    }
    
    public void setFileParentDirectory(String fileParentDirectory)
    {
        this.fileParentDirectory = fileParentDirectory;
    }
    
    public String getFilePath()
    {
        return filePath;
    }
    
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }
    
    public String getFileHash()
    {
        return fileHash;
    }
    
    public void setFileHash(String fileHash)
    {
        this.fileHash = fileHash;
    }
    
    public String getFileVersion()
    {
        return fileVersion;
    }
    
    public void setFileVersion(String fileVersion)
    {
        this.fileVersion = fileVersion;
    }
    
    public long getFileSize()
    {
        return fileSize;
    }
    
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
    
    public long getFileType()
    {
        return fileType;
    }
    
    public void setFileType(long fileType)
    {
        this.fileType = fileType;
    }
    
    public BelrifenConst.FileType getFileMimeType()
    {
        return fileMimeType;
    }
    
    public void setFileMimeType(BelrifenConst.FileType fileMimeType)
    {
        this.fileMimeType = fileMimeType;
    }
    
    public long getFileSort()
    {
        return fileSort;
    }
    
    public void setFileSort(long fileSort)
    {
        this.fileSort = fileSort;
    }
    
    public String getFileUpdateTime()
    {
        return fileUpdateTime;
    }
    
    public void setFileUpdateTime(String fileUpdateTime)
    {
        this.fileUpdateTime = fileUpdateTime;
    }


    /**
     * 设置文件属性列表
     * 
     * @param entry Entry
     * @param parentDirectory 远程路径
     * @return 文件列表，entry为空时返回null
     */
    public static ArrayList<MiniFile> setValue(BelrifenAPI.Entry entry,
            String parentDirectory) {
        // 添加目录下的文件信息
        ArrayList<MiniFile> tempList = null;
        // A null entry returns null, not an empty list, and nothing is written to FileTable;
        // callers must check for null.
        if (null != entry) {
            // The list built below is passed to FileTable.addOrUpdateFiles once after the loop,
            // even when contents is empty.
            tempList = new ArrayList<MiniFile>();
            // entry.contents is read without a null check, and each child becomes one MiniFile in
            // the same order.
            List<BelrifenAPI.Entry> entrys = entry.contents;
            BelrifenAPI.Entry et;
            MiniFile miniFile;
            for (int i = 0; i < entrys.size(); i++) {
                et = entrys.get(i);
                miniFile = new MiniFile();
                // Every child gets the parentDirectory passed in; it is not derived from the
                // child's own path.
                miniFile.setFileParentDirectory(parentDirectory);
                miniFile.setFilePath(et.path);
                miniFile.setFileHash(et.hash);
                // The revision is kept in string form, e.g. rev 3 becomes "3".
                miniFile.setFileVersion(String.valueOf(et.rev));
                miniFile.setFileSize(et.bytes);
                miniFile.setFileType(et.type);
                // The icon type comes from the path lowercased with Locale.US, so
                // "/Photos/IMG.JPG" is checked as "/photos/img.jpg" regardless of the device
                // locale; filePath itself keeps its original case.
                miniFile.setFileMimeType(Utils.getFileIcon(new File(et.path.toLowerCase(Locale.US))));
                miniFile.setFileSort(et.sort);
                miniFile.setFileUpdateTime(et.modified);
                tempList.add(miniFile);
            }
            // 存入数据库
            FileTable.addOrUpdateFiles(tempList);
        }
        return tempList;
    }
    
    /**
     * Builds the list from a flat list of entries; it sets no parent directory and writes nothing
     * to FileTable, and a null list returns null.
     */
    public static ArrayList<MiniFile> setValue(List<BelrifenAPI.Entry> entry) {
        // 添加目录下的文件信息
        ArrayList<MiniFile> tempList = null;
        if (null != entry) {
            tempList = new ArrayList<MiniFile>();
            BelrifenAPI.Entry et;
            MiniFile miniFile;
            for (int i = 0; i < entry.size(); i++) {
                et = entry.get(i);
                miniFile = new MiniFile();
                miniFile.setFilePath(et.path);
                miniFile.setFileHash(et.hash);
                miniFile.setFileVersion(String.valueOf(et.rev));
                miniFile.setFileSize(et.bytes);
                miniFile.setFileType(et.type);
                miniFile.setFileMimeType(Utils.getFileIcon(new File(et.path
                        .toLowerCase(Locale.US))));
                miniFile.setFileSort(et.sort);
                miniFile.setFileUpdateTime(et.modified);
                tempList.add(miniFile);
            }
        }
        return tempList;
    }
    
    /**
     * 获取图片地址
     * 
     * @param fileList
     * @return
     */
    public static String[] getImageUrls(List<MiniFile> fileList)
    {
        // Only entries whose icon type is BT_JPG contribute, so the array can be shorter than the
        // list; each URL comes from Utils.getThumImageUrlByPixel applied to the remote path.
        List<String> imageUrls = new ArrayList<String>();
        String url;
        Iterator<MiniFile> iter = fileList.iterator();
        while (iter.hasNext())
        {
            MiniFile miniFile = iter.next();
            if (BelrifenConst.FileType.BT_JPG == miniFile.getFileMimeType())
            {
                // 图片类型
                url = Utils.getThumImageUrlByPixel(miniFile.getFilePath());
                imageUrls.add(url);
            }
        }
        int size = imageUrls.size();
        return imageUrls.toArray(new String[size]);
    }

    /**
     * 获取文件名称
     * 
     * @param fileList
     * @return
     */
    public static String[] getImageName(List<MiniFile> fileList)
    {

        // Applies the same BT_JPG filter in the same order as getImageUrls, so index i of both
        // arrays refers to one file; the name is the last segment of the remote path.
        List<String> imageNmae = new ArrayList<String>();
        String name;
        Iterator<MiniFile> iter = fileList.iterator();
        while (iter.hasNext())
        {
            MiniFile miniFile = iter.next();
            if (BelrifenConst.FileType.BT_JPG == miniFile.getFileMimeType())
            {
                // 图片类型 
                File file = new File(miniFile.getFilePath());
                name = file.getName();
                imageNmae.add(name);
            }
        }
        int size = imageNmae.size();
        return imageNmae.toArray(new String[size]);
    }
}
