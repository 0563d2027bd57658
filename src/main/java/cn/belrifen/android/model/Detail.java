/*
 * Models one file or folder entry for lists and transfers, extending StandResult with its success,
 * code, message and session. Instances come from an API Entry, from a parent-level placeholder, or
 * from raw values, and setValue(Entry) later merges fresh server data into an existing instance.
 * Besides server metadata it carries list state such as icon, row, click and running, plus
 * transfer progress. The name is derived from the last path segment, setValue(Detail) copies state
 * between instances, and reSet clears most fields so an instance can be reused.
 */
package cn.belrifen.android.model;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.api.client.BelrifenAPI;

import java.io.File;
import java.util.Date;

public class Detail extends StandResult {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to -1; the parent-level constructor sets 0.
     */
    private int id = -1;
    private int parentID = 0;
    private String path = null;
    private String name = null;
    private String root = null;

    private String hash = null;
    private long size = 0;
    /**
     * Null stands for an Entry revision of 0; otherwise it holds the revision as decimal text.
     */
    private String version = null;
    /**
     * Milliseconds since the epoch when built from an Entry's modified text; the raw constructor
     * stores its int argument unchanged.
     */
    private long modifyTime = 0;
    private String mimeType = null;
    /**
     * Copied from Entry.type; the parent-level constructor sets 1.
     */
    private long fileType = 0;
    private boolean isDelete = false;
    private boolean thumbExists = false;

    private String latitude = null;
    private String longitude = null;
    private String thumbnail = null;

    /**
     * Starts at 1, and reSet restores 1 rather than 0.
     */
    private int status = 1;
    private String objectPath = null;
    private boolean hasUI = false;
    private BelrifenConst.FileType icon;
    private boolean isSpecial = false;
    private boolean isRunning = false;
    private int oldStatus = 0;
    private boolean itemClick = false;
    private int row = 0;

    /**
     * Transfer progress fields; inside this class they change only through their setters,
     * setValue(Detail) and reSet.
     */
    private long proValue;
    private String proDescription;
    private int progress;

    private long sort = 0;

    /**
     * 是否可以编辑Wps文档
     */
    private boolean editWps = false;

    public Detail() {
    }

    public Detail(BelrifenAPI.Entry DirEntry) {
        this.path = DirEntry.path;
        this.root = DirEntry.root;
        this.hash = DirEntry.hash;
        this.size = DirEntry.bytes;
        this.fileType = DirEntry.type;
        this.thumbExists = DirEntry.thumbExists;

        this.isDelete = DirEntry.isDeleted;
        this.mimeType = DirEntry.mimeType;
        // Revision 0 maps to null, so rev 5 becomes "5" while rev 0 leaves no version.
        if (DirEntry.rev == 0) {
            this.version = null;
        } else {
            this.version = String.valueOf(DirEntry.rev);
        }
        if (DirEntry.modified != null) {
            // new Date(String) parses the text and throws IllegalArgumentException when it cannot.
            this.modifyTime = new Date(DirEntry.modified).getTime();
        }

        this.sort = DirEntry.sort;

        // The Entry's path must be non-null, since new File(null) throws NullPointerException.
        setNameByPath();
    }

    /**
     * 返回上一级的model
     * 
     * @param path
     * @param thumbnail
     */
    public Detail(String path, String thumbnail) {
        // Builds the parent-level row: id 0, root belrifen, the BACK_UP_LEVEL icon and fileType 1;
        // name is never set here and stays null.
        this.id = 0;
        this.path = path;
        this.root = "belrifen";

        this.icon = BelrifenConst.FileType.BACK_UP_LEVEL;
        this.thumbnail = thumbnail;
        this.fileType = 1;
    }

    public Detail(String path, String root, String signature, long size,
            int createTime, int modifyTime, String mimeType, boolean thumbExists) {
        this.path = path;
        this.root = root;
        this.hash = signature;
        this.size = size;
        // The int is widened to long as given, with no unit conversion, and no name is derived
        // from the path.
        this.modifyTime = modifyTime;
        this.mimeType = mimeType;
        this.thumbExists = thumbExists;
    }

    public boolean isEditWps() {
        return editWps;
    }

    public void setEditWps(boolean canEdit) {
        this.editWps = canEdit;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

    public void setSpecial(boolean isSpecial) {
        this.isSpecial = isSpecial;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public String getProDescription() {
        return proDescription;
    }

    public void setProDescription(String proDescription) {
        this.proDescription = proDescription;
    }

    public boolean isThumbExists() {
        return thumbExists;
    }

    public void setThumbExists(boolean thumbExists) {
        this.thumbExists = thumbExists;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public long getProValue() {
        return proValue;
    }

    public void setProValue(long proValue) {
        this.proValue = proValue;
    }

    public boolean hasUI() {
        return hasUI;
    }

    public void setUI(boolean hasUI) {
        this.hasUI = hasUI;
    }

    public int getID() {
        return this.id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getParentID() {
        return this.parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOldStatus(int oldStatus) {
        this.oldStatus = oldStatus;
    }

    public int getOldStatus() {
        return this.oldStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 获取传输进度
     * 
     * @return
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 设置文件传输进度
     * 
     * @param progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public BelrifenConst.FileType getIcon() {
        return icon;
    }

    public void setIcon(BelrifenConst.FileType icon) {
        this.icon = icon;
    }

    public long getFileType() {
        return this.fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getRoot() {
        return this.root;
    }

    public boolean isDelete() {
        return this.isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return this.hash;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * @param modifyTime
     *            the modifyTime to set
     */
    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * @return the modifyTime
     */
    public long getModifyTime() {
        return this.modifyTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isClick() {
        return itemClick;
    }

    public void setClick(boolean itemClick) {
        this.itemClick = itemClick;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return this.row;
    }

    /**
     * 根据Entry获取数据
     * 
     * @param DirEntry
     */
    public void setValue(BelrifenAPI.Entry DirEntry) {

        // path, root, hash, mimeType and modified overwrite only when non-null, while size, type,
        // deletion, thumbnail flag, revision and sort always overwrite; an Entry with a null hash
        // keeps the old hash, yet rev 0 still clears version.
        if (DirEntry.path != null) {
            this.path = DirEntry.path;
        }
        if (DirEntry.root != null) {
            this.root = DirEntry.root;
        }
        if (DirEntry.hash != null) {
            this.hash = DirEntry.hash;
        }
        this.size = DirEntry.bytes;
        this.fileType = DirEntry.type;
        this.isDelete = DirEntry.isDeleted;
        this.thumbExists = DirEntry.thumbExists;
        if (DirEntry.rev == 0) {
            this.version = null;
        } else {
            this.version = String.valueOf(DirEntry.rev);
        }
        if (DirEntry.mimeType != null) {
            this.mimeType = DirEntry.mimeType;
        }
        if (DirEntry.modified != null) {
            this.modifyTime = new Date(DirEntry.modified).getTime();
        }

        this.sort = DirEntry.sort;

        // The name is recomputed from the merged path, so it follows a changed path.
        setNameByPath();
    }

    /**
     * Copies metadata, list state, progress and the StandResult fields, but not id, status,
     * oldStatus, version, sort, isSpecial or hasUI, which keep this instance's values.
     */
    public void setValue(Detail d) {
        this.name = d.getName();
        this.path = d.getPath();
        this.root = d.getRoot();
        this.hash = d.getHash();
        this.size = d.getSize();
        this.parentID = d.getParentID();
        this.modifyTime = d.getModifyTime();
        this.mimeType = d.getMimeType();
        this.fileType = d.getFileType();
        this.isDelete = d.isDelete();
        this.icon = d.getIcon();
        this.objectPath = d.getObjectPath();
        this.itemClick = d.isClick();
        this.latitude = d.getLatitude();
        this.longitude = d.getLongitude();
        this.thumbnail = d.getThumbnail();
        this.progress = d.getProgress();
        this.row = d.getRow();
        this.thumbExists = d.isThumbExists();
        this.proValue = d.getProValue();
        this.proDescription = d.getProDescription();
        this.editWps = d.isEditWps();
        this.isRunning = d.isRunning();
        super.setSuccess(d.hasSuccess());
        super.setCode(d.getCode());
        super.setMsg(d.getMsg());
        super.setSession(d.getSession());
    }

    /**
     * Leaves id, parentID, version, icon, row, sort, thumbExists, isSpecial, isRunning, oldStatus
     * and hasUI unchanged, so a reused instance keeps its identity and list position.
     */
    public void reSet() {
        this.path = null;
        this.root = null;
        this.name = null;
        this.hash = null;
        this.size = 0;
        this.modifyTime = 0;
        this.mimeType = null;
        this.fileType = 0;
        this.isDelete = false;
        this.objectPath = null;
        this.status = 1;
        this.latitude = null;
        this.longitude = null;
        this.thumbnail = null;
        this.progress = 0;
        this.itemClick = false;
        this.proValue = 0;
        this.proDescription = null;
        this.editWps = false;
        super.setSuccess(false);
        super.setCode(0);
        super.setMsg(null);
        super.setSession(null);
    }

    public void setNameByUrl() {
        // Takes the last segment of objectPath, so /a/b/c.txt gives c.txt; objectPath must be
        // non-null.
        this.name = new File(getObjectPath()).getName();
    }

    public void setNameByPath() {
        // For path /docs/report.pdf the name is report.pdf; for the root path / it is an empty
        // string.
        this.name = new File(this.path).getName();
    }
}
