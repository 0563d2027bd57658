/*
 * Holds a user's id, login name, display name and storage quota. Every field has a plain getter
 * and setter with no checks, so a new User holds nulls and zero bytes until it is filled.
 */
package cn.belrifen.android.model;

/**
 * 用户信息值对象
 */
public class User {
    private String uid;
    private String userName;
    private String displayName;
    /** bytes used */
    private long usedSpace;
    /** bytes allocated */
    private long space;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    /**
     * Nothing ties usedSpace to space, so a value above the quota is stored as given.
     */
    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    public long getSpace() {
        return space;
    }

    public void setSpace(long space) {
        this.space = space;
    }
}
