/*
 * Holds the file info the chooser gets back: a status, a link, a name, a size, an icon and three
 * thumbnail strings. It only stores and returns values, with no checks, so each field stays 0 or
 * null until its setter runs.
 */
package cn.belrifen.android.model;

/**
 * File info for the chooser: the reply of its file info request.
 */
public class MiniChooser {
    private int status;
    private String link;
    private String name;
    /** bytes */
    private long size;
    private String icon;
    /**
     * There is one string per thumbnail size, each kept exactly as given, and each is null when
     * the reply had none.
     */
    private String thumb64x64;
    private String thumb200x200;
    private String thumb640x480;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getThumb64x64() {
        return thumb64x64;
    }

    public void setThumb64x64(String thumb64x64) {
        this.thumb64x64 = thumb64x64;
    }

    public String getThumb200x200() {
        return thumb200x200;
    }

    public void setThumb200x200(String thumb200x200) {
        this.thumb200x200 = thumb200x200;
    }

    public String getThumb640x480() {
        return thumb640x480;
    }

    public void setThumb640x480(String thumb640x480) {
        this.thumb640x480 = thumb640x480;
    }
}
