/*
 * Groups camera pictures under one timestamp label, with a dateModified value and a list of
 * MediaCamera items. The list is held and returned by reference, so changes made through the
 * getter alter this object's list.
 */
package cn.belrifen.android.model;

import java.util.ArrayList;

/**
 * 相机相册根据时间戳存储图片
 * 
 * 
 */
public class ImageTimestamp {

	private long dateModified;
	private ArrayList<MediaCamera> mediaCarmeraList;
	private String timestamp;

	public long getDateModified() {
		return dateModified;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public ArrayList<MediaCamera> getMediaCarmeraList() {
		return mediaCarmeraList;
	}

	public void setMediaCarmeraList(ArrayList<MediaCamera> mediaCarmeraList) {
		this.mediaCarmeraList = mediaCarmeraList;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
