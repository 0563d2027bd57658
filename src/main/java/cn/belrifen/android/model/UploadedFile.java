/*
 * Holds one uploaded-history entry, set once by the constructor: the local file, where it went on
 * the server, its size and its creation time. Only the file and the remote path can be read back.
 */
package cn.belrifen.android.model;

/**
 * Uploaded file: one row of the uploaded history.
 */
public class UploadedFile {
    private LocalFile file;
    private String remotePath;
    /** bytes */
    private long fileSize;
    /** epoch milliseconds */
    private long createTime;

    public UploadedFile(LocalFile file, String remotePath, long fileSize, long createTime) {
        this.file = file;
        this.remotePath = remotePath;
        this.fileSize = fileSize;
        this.createTime = createTime;
    }

    public LocalFile getFile() {
        return file;
    }

    public String getRemotePath() {
        return remotePath;
    }
}
