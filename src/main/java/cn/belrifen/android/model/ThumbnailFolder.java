package cn.belrifen.android.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Local album or video folder: one media bucket with its items.
 */
public class ThumbnailFolder {
    /** bucket display name */
    private String displayName;
    /** number of items */
    private int picturecount;
    /** parent folder of the first item */
    private String path;
    /** items of the bucket */
    private ArrayList<MediaCamera> camera;
    /** cover thumbnail, once loaded */
    private Bitmap bitmap;
    /** chosen for auto backup */
    private boolean selected;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getPicturecount() {
        // Kept apart from the camera list and not updated when that list changes.
        return picturecount;
    }

    public void setPicturecount(int picturecount) {
        this.picturecount = picturecount;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the list itself, so the folder sees changes made through it.
     */
    public ArrayList<MediaCamera> getCamera() {
        return camera;
    }

    public void setCamera(ArrayList<MediaCamera> camera) {
        this.camera = camera;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // Stays null until a cover is loaded.
        this.bitmap = bitmap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
