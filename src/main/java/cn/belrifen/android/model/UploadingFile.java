/*
 * Represents one entry in the upload queue: the target remote path, the LocalFile to send, an
 * optional id and bucket name, hash and lastModified, plus the state flags doing, success, pause
 * and isUpdate and an error message. Both constructors that take arguments start the entry paused,
 * not doing and not succeeded, and attach a ProgressListener that converts byte counts into a
 * percentage, stores it and posts this object to the UploadingConsumer handler. The no-argument
 * constructor leaves listener null and pause false, so such an instance reports no progress until
 * setListener is called.
 */
package cn.belrifen.android.model;

import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.engine.UploadingConsumer;
import cn.belrifen.android.util.Utils;

import java.io.Serializable;

/**
 * 上传队列
 */
public class UploadingFile implements Serializable
{
    /**
     * 版本号
     */
    private static final long serialVersionUID = 1L;
 
    /**
     * 远程路径
     */
    private String remotePath;
    
    /**
     * id
     */
    private int id;
    
    /**
     * 图册名
     */
    private String bucketDisplayName;

    /**
     * 是否正在执行.
     */
    private boolean doing;

    /**
     * 是否执行成功.
     */
    private boolean success;

    /**
     * 异常时候的返回信息.
     */
    private String msg;

    /**
     * 上传文件
     */
    private LocalFile file;

    /**
     * 是否暂停
     */
    private boolean pause;
    private String hash;
    
    private long lastModified;
    
    
    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * 是否为更新
     */
    private boolean isUpdate = false;

    /**
     * 进度条
     */
    private int progress;

    /**
     * listener
     */
    private ProgressListener listener;
    public UploadingFile()
    {
        
    }
    
    /**
     * Starts the entry paused, with doing and success false; isUpdate keeps its false default.
     */
    public UploadingFile(String remotePath, int id, String bucketDisplayName, LocalFile file)
    {
        this.remotePath = remotePath;
        this.id = id;
        this.bucketDisplayName = bucketDisplayName;
        this.file = file;
        this.doing = false;
        this.success = false;
        this.pause = true;
        // The final local lets the anonymous listener refer to the instance being constructed, so
        // each listener reports for its own entry.
        final UploadingFile uploadingFile = this;
        listener = new ProgressListener() {
            @Override
            public void onProgress(long transferred, long total) {
                // The percentage is truncated toward zero, e.g. 300 of 1200 bytes gives 25, and it
                // is stored before the message is sent, so the handler reads the current value.
                int percent = (int)((float)transferred / (float)total * 100);
                uploadingFile.setProgress(percent);
                // The handler is fetched from UploadingConsumer on every callback and is passed
                // this entry with the values 1 and 0.
                Utils.sendMessage(UploadingConsumer.getHandler(),
                        1, uploadingFile, 0);
            }
        };
    }
    
    /**
     * Same initial state and listener as the four-argument constructor, but id stays 0 and
     * bucketDisplayName stays null.
     */
    public UploadingFile(String remotePath, LocalFile file)
    {
        this.remotePath = remotePath;
        this.file = file;
        this.doing = false;
        this.success = false;
        this.pause = true;
        final UploadingFile uploadingFile = this;
        listener = new ProgressListener() {
            @Override
            public void onProgress(long transferred, long total) {
                int percent = (int)((float)transferred / (float)total * 100);
                uploadingFile.setProgress(percent);
                Utils.sendMessage(UploadingConsumer.getHandler(),
                        1, uploadingFile, 0);
            }
        };
    }
    public boolean isPause()
    {
        return pause;
    }

    public void setPause(boolean pause)
    {
        this.pause = pause;
    }
    
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getBucketDisplayName()
    {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName)
    {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getHash()
    {
        return hash;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public boolean isUpdate()
    {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate)
    {
        this.isUpdate = isUpdate;
    }

    /**
     * listener 属性
     * 
     * @return the listener
     */
    public ProgressListener getListener()
    {
        return listener;
    }

    /**
     * listener 属性
     * 
     * @param listener 要设置的 listener
     */
    public void setListener(ProgressListener listener)
    {
        // Replacing the listener drops the one built by the constructor, so progress is no longer
        // stored or posted unless the new listener does it.
        this.listener = listener;
    }

    /**
     * file 属性
     * 
     * @return the file
     */
    public LocalFile getFile()
    {
        return file;
    }

    /**
     * file 属性
     * 
     * @param file 要设置的 file
     */
    public void setFile(LocalFile file)
    {
        this.file = file;
    }

    /**
     * success 属性
     * 
     * @return the success
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * success 属性
     * 
     * @param success 要设置的 success
     */
    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    /**
     * msg 属性
     * 
     * @return the msg
     */
    public String getMsg()
    {
        return msg;
    }

    /**
     * msg 属性
     * 
     * @param msg 要设置的 msg
     */
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    /**
     * doing 属性
     * 
     * @return the doing
     */
    public boolean isDoing()
    {
        return doing;
    }

    /**
     * doing 属性
     * 
     * @param doing 要设置的 doing
     */
    public void setDoing(boolean doing)
    {
        this.doing = doing;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }


}
