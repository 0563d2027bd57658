/*
 * Holds the data-mode settings that SiteManager parses from the dataMode JSON: the source as type,
 * plus the disabled, breakpoint, hash and whole-hash values. All five are raw strings, so callers
 * compare text rather than booleans, and toString lists all five.
 */
package cn.belrifen.android.model;

public class DataServer {
    /**
     * Static type text miniStor, shared by all instances rather than stored per object.
     */
    public static String MINISTOR = "miniStor";
    private String type;
    private String disabled;
    private String hash;
    private String hashWhole;
    private String isBreakpoint;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisabled() {
        return disabled;
    }

    public void setDisabled(String disabled) {
        this.disabled = disabled;
    }

    public String getIsBreakpoint() {
        return isBreakpoint;
    }

    public void setIsBreakpoint(String isBreakpoint) {
        this.isBreakpoint = isBreakpoint;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHashWhole() {
        return hashWhole;
    }

    public void setHashWhole(String hashWhole) {
        this.hashWhole = hashWhole;
    }

    @Override
    public String toString() {
        return "DataServer [type=" + type + ", disabled=" + disabled + ", isBreakpoint=" + isBreakpoint + ", hash=" + hash + ", hashWhole=" + hashWhole + "]";
    }

}
