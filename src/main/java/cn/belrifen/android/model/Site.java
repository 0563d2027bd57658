/*
 * Describes a server as its info reply gives it. Every value is kept as the string it was given,
 * except the upload flow object and the online flag. Setters only store and getters only return,
 * so no value is parsed or checked here.
 */
package cn.belrifen.android.model;

/**
 * Site information, filled from the server's info reply.
 */
public class Site {
    private String version;
    private String status;
    private String appname;
    private String defaultsize;
    private String enableReg;
    private String multUser;
    private String regurl;
    /**
     * Stored as text, not a number. Converting it is left to whoever reads it.
     */
    private String blockSize;
    /** upload flow of the server; null for the plain flow */
    private DataServer dataServer;
    /** true only after the info reply was read */
    private boolean online = false;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setDefaultsize(String defaultsize) {
        this.defaultsize = defaultsize;
    }

    public void setEnableReg(String enableReg) {
        this.enableReg = enableReg;
    }

    public void setMultUser(String multUser) {
        this.multUser = multUser;
    }

    public void setRegurl(String regurl) {
        this.regurl = regurl;
    }

    public void setBlockSize(String blockSize) {
        this.blockSize = blockSize;
    }

    public DataServer getDataServer() {
        return dataServer;
    }

    public void setDataServer(DataServer dataServer) {
        this.dataServer = dataServer;
    }

    /**
     * False for a new Site until setOnline(true) is called.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * Only another call clears the flag. A Site that has been set true stays true until
     * setOnline(false).
     */
    public void setOnline(boolean online) {
        this.online = online;
    }
}
