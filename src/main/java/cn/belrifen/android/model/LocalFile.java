/*
 * Holds a java.io.File together with a file-type icon derived from it, an optional bitmap and a
 * checked flag. Every constructor that takes a file goes through setFile, which recomputes the
 * icon with Utils.getFileIcon, so icon and file match unless setIcon is called afterward. The
 * bitmap is transient, so it is not serialized and a deserialized copy has it null.
 */
package cn.belrifen.android.model;

import android.graphics.Bitmap;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.io.Serializable;

/**
 * 本地文件及其mimeType对应的小图标
 */
public class LocalFile implements Serializable
{
    /**
     * 版本号
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 此变量可为空
     */
    private transient Bitmap bitmapResouce;
    
    /**
     * 图标
     */
    private BelrifenConst.FileType icon;
    
    /**
     * 原文件
     */
    private File file;
    
    /**
     * 是否勾选
     */
    private boolean checked;
    
    /**
     * Only the bitmap is set; file and icon stay null because setFile is not called.
     */
    public LocalFile(Bitmap bitmapResouce)
    {
        this.bitmapResouce = bitmapResouce;
    }
    
    public LocalFile(File file)
    {
        setFile(file);
    }
    
    public LocalFile(Bitmap bitmapResouce, File file)
    {
        this.bitmapResouce = bitmapResouce;
        setFile(file);
    }
    
    public Bitmap getBitmapResouce()
    {
        return bitmapResouce;
    }
    
    public void setBitmapResouce(Bitmap bitmapResouce)
    {
        this.bitmapResouce = bitmapResouce;
    }
    
    public BelrifenConst.FileType getIcon()
    {
        return icon;
    }
    
    public void setIcon(BelrifenConst.FileType icon)
    {
        this.icon = icon;
    }
    
    public File getFile()
    {
        return file;
    }
    
    public void setFile(File file)
    {
        // Replacing the file also replaces the icon, so an icon set earlier through setIcon is
        // overwritten here.
        this.file = file;
        icon = Utils.getFileIcon(file);
    }
    
    public boolean isChecked()
    {
        return checked;
    }
    
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
    
}
