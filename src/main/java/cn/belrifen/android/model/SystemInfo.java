/*
 * Holds device and storage settings: an offline flag, a thumbnail directory, a display value, a
 * maximum block size, SD-card presence and paths, and the network status. It has no logic, and
 * each field is read and written only through its own accessor.
 */
package cn.belrifen.android.model;

/**
 * 本地注册系统信息值对象
 */
public class SystemInfo
{

    /**
     * 是否有脱机
     */
    private boolean offLine;

    /**
     * 根据手机分辩率，保存缩略图地址
     */
    private String tmpFilePath;

    /**
     * 分辩率
     */
    private int display;

    /**
     * 最大图的尺寸
     */
    private long maxBlock;

    /**
     * 是否存在SDcard
     */
    private boolean isSdcard;

    /**
     * 用户自定义多媒体保存路径
     */
    private String userSdPath = "/storage/sdcard0/BelriFen/";

    /**
     * 默认sd卡路径
     */
    private String sdPath;
    
    /**
     * 网络状态
     */
    private int netStatus;

    
    
    /**
     * Until set, netStatus, display and maxBlock read as 0, offLine and isSdcard read as false,
     * and tmpFilePath and sdPath read as null; only userSdPath starts with a value.
     */
    public void setNetStatus(int netStatus)
    {
        this.netStatus = netStatus;
    }
    
    public int getNetStatus()
    {
        return netStatus;
    }
    
    public void setOffLine(boolean offLine)
    {
        this.offLine = offLine;
    }

    /**
     * The boolean getters use a has prefix, so offLine and isSdcard are read through hasOffLine
     * and hasSdcard rather than is-style getters.
     */
    public boolean hasOffLine()
    {
        return offLine;
    }

    public void setDisplay(int display)
    {
        this.display = display;
    }

    public int getDisplay()
    {
        return display;
    }

    public void setSdcard(boolean isSdcard)
    {
        this.isSdcard = isSdcard;
    }

    public boolean hasSdcard()
    {
        return isSdcard;
    }

    public String getTmpFilePath()
    {
        return tmpFilePath;
    }

    public void setTmpFilePath(String tmpFilePath)
    {
        this.tmpFilePath = tmpFilePath;
    }

    public long getMaxBlock()
    {
        return maxBlock;
    }

    public void setMaxBlock(long maxBlock)
    {
        this.maxBlock = maxBlock;
    }

    /**
     * userSdPath starts as "/storage/sdcard0/BelriFen/", ending in a slash; a value set here
     * replaces that default as given, with no check for the slash.
     */
    public void setUserSdPath(String userSdPath)
    {
        this.userSdPath = userSdPath;
    }

    public String getUserSdPath()
    {
        return userSdPath;
    }

    public void setSdPath(String sdPath)
    {
        this.sdPath = sdPath;
    }

    public String getSdPath()
    {
        return sdPath;
    }

}
