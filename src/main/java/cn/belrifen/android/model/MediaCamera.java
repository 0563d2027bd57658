/*
 * Describes one picture entry with an id, a bucket name, a data path and a modification time, plus
 * UI state (checked, section). It crosses Android components as a Parcelable: writeToParcel writes
 * id, bucketDisplayName, data and dateModifiedFormat in that order, and CREATOR reads them back in
 * that same order through the four-argument String constructor. dateModified, checked and section
 * are not written, so a parceled copy has them at 0, false and 0. The two static helpers turn a
 * list of entries into parallel string arrays of file URLs and file names.
 */
package cn.belrifen.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 手机相机数据源
 */
public class MediaCamera implements Parcelable {
    /**
     * 图片id
     */
    private int id;
    /**
     * 图片名
     */
    private String bucketDisplayName;
    /**
     * 图片地址
     */
    private String data;
    
    /**
     * 修改时间
     */
    private long dateModified;
    
    /**
     * 修改时间UI
     */
    private String dateModifiedFormat;
    
    /**
     * 是否勾选
     */
    private boolean checked = false;
    
    /**
     * 分区号
     */
    private int section;
    
    public MediaCamera() {
    }
    /**
     * Fills the raw timestamp only; dateModifiedFormat stays null until it is set.
     */
    public MediaCamera(int id, String bucketDisplayName, String data, long dateModified) {
        super();
        this.id = id;
        this.bucketDisplayName = bucketDisplayName;
        this.data = data;
        this.dateModified = dateModified;
    }
    /**
     * CREATOR uses this constructor, so dateModified stays 0 on objects rebuilt from a parcel.
     */
    public MediaCamera(int id, String bucketDisplayName, String data, String dateModifiedFormat) {
        super();
        this.id = id;
        this.bucketDisplayName = bucketDisplayName;
        this.data = data;
        this.dateModifiedFormat = dateModifiedFormat;
    }
    
    
    public int getSection()
    {
        return section;
    }
    public void setSection(int section)
    {
        this.section = section;
    }
    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getDateModified()
    {
        return dateModified;
    }
    public void setDateModified(long dateModified)
    {
        this.dateModified = dateModified;
    }
    public String getDateModifiedFormat()
    {
        return dateModifiedFormat;
    }
    public void setDateModifiedFormat(String dateModifiedFormat)
    {
        this.dateModifiedFormat = dateModifiedFormat;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getBucketDisplayName() {
        return bucketDisplayName;
    }
    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }

    // Parcelable部分
    public static final Parcelable.Creator<MediaCamera> CREATOR = new Parcelable.Creator<MediaCamera>()
    {
        @Override
        public MediaCamera createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the int and the three readString calls
            // map to id, bucketDisplayName, data and dateModifiedFormat, matching the write order
            // in writeToParcel.
            return new MediaCamera(source.readInt(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public MediaCamera[] newArray(int size) {
            return new MediaCamera[size];
        }
    };
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A field added here must also be read in CREATOR at the same position; otherwise every
        // later value is read into the wrong field.
        dest.writeInt(id);
        dest.writeString(bucketDisplayName);
        dest.writeString(data);
        dest.writeString(dateModifiedFormat);
    }
    
    
    /**
     * 获取图片的本地地址
     * 
     * @param mediaCameraList
     * @return
     */
    public static String[] getImageUrls(List<MediaCamera> mediaCameraList) {
        List<String> imageUrls = new ArrayList<String>();
        String url;
        Iterator<MediaCamera> iter = mediaCameraList.iterator();
        while (iter.hasNext()) {
            MediaCamera mediaCamera = iter.next();
            if (!TextUtils.isEmpty(mediaCamera.getData())) {
                url = "file://" + mediaCamera.getData();
                imageUrls.add(url);
            }
        }
        int size = imageUrls.size();
        return imageUrls.toArray(new String[size]);
    }

    /**
     * 获取文件名称
     * 
     * @param fileList
     * @return
     */
    public static String[] getImageName(List<MediaCamera> fileList) {

        // Uses the same empty-data filter as getImageUrls, so for one list the two arrays line up
        // index by index; the name is the last path segment from File.getName, e.g.
        // "/sdcard/DCIM/x.jpg" gives "x.jpg".
        List<String> imageNmae = new ArrayList<String>();
        String name;
        Iterator<MediaCamera> iter = fileList.iterator();
        while (iter.hasNext()) {
            MediaCamera mediaCamera = iter.next();
            if (!TextUtils.isEmpty(mediaCamera.getData())) {
                File file = new File(mediaCamera.getData());
                name = file.getName();
                imageNmae.add(name);
            }
        }
        int size = imageNmae.size();
        return imageNmae.toArray(new String[size]);
    }
}
