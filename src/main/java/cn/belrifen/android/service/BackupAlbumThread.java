/*
 * Uploads album photos that are not yet recorded as backed up. run reads the configured buckets
 * from the paths table, queries MediaStore for each bucket's photos, and keeps only the unrecorded
 * ones. startBackupAlbum then picks the MINISTOR or the normal upload path from the server type.
 * Each photo the server ends up holding is recorded in BackupAlbumTable, so later passes skip it.
 * isRun is shared with the owning service, which clears it to stop the pass between photos.
 */
package cn.belrifen.android.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.datasets.BackupAlbumTable;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.DataServer;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 备份手机中的图片（已设置为备份状态）
 */
public class BackupAlbumThread implements Runnable
{
	
	/**是否需要执行线程*/
	private volatile boolean isRun;
	/**上下文*/
	private Context context;
	
	/**
	 * 设置线程运行状态
	 * @param isRun 线程运行状态
	 */
	public void setRun(boolean isRun)
	{
		this.isRun = isRun;
	}
	
	/**
	 * Client taken from AppManager at construction and used for every request in this pass.
	 */
	private BelrifenAPI<AuthSession> mApi;
	
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public BackupAlbumThread(Context context)
	{
		this.context = context;
		// Starts true; only setRun(false) from a service ends the pass early.
		this.isRun = true;
		mApi = AppManager.getInstance().getApi();
	}

	@Override
	public void run()
	{
		// 从数据库中获取所有批次显示名称
		Map<String, String> displayNames = BackupFilePathsTable.selectDisplayNamesForMap(0);
		
		int size = displayNames.size();
		
		// No configured buckets means nothing to query or upload.
		if(size == 0)
			return;
		
		// Keyed by the key of displayNames, which later serves as the remote folder prefix, e.g.
		// key "/Photos" and file IMG_1.jpg give "/Photos/IMG_1.jpg".
		Map<String,List<MediaCamera>> medaiCameras = new HashMap<String, List<MediaCamera>>();//批次ID与列表之间的映射
		
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;//获得媒体的内容
		
		//获取各个批次图片信息
		for (Entry<String , String> entry : displayNames.entrySet())
		{
			String name = entry.getValue();
			//开始查询相册，获取批次名称与该批次名称相同的图片列表
			Cursor cursor = context.getContentResolver().query(uri,null,MediaStore.Images.Media.BUCKET_DISPLAY_NAME+"=?" , new String[]{name}, null);
			
			//保存相册列表
			medaiCameras.put(entry.getKey(), getAlbumsInfo(cursor,name));
		}
		
		// The stop flag is checked after the media queries, so a pass stopped during collection
		// uploads nothing.
		if(isRun)//如果线程可用，执行备份操作
		{
			startBackupAlbum(medaiCameras);
		}
	}

	/**
	 * 备份图片到服务器
	 */
	private void startBackupAlbum(Map<String, List<MediaCamera>> medaiCameras) {
		// A failure to read the server info ends the pass without uploading; a null server falls
		// through to the normal path.
		DataServer dataServer = null;
        //获取服务器信息失败，直接返回
        try {
			//获取服务器信息
			dataServer = SiteManager.getInstance().getSite().getDataServer();
		} catch (BelrifenException e) {
			return;
		}
        // Any exception from either upload path ends the pass silently; photos not yet recorded
        // are found again by the next pass.
        if (dataServer != null && DataServer.MINISTOR.equals(dataServer.getType())){
        	try {
        		//迷你存储备份
        		autoMiniBackup(medaiCameras);
			} catch (Exception e) {	
				
			}
        } else {
        	try {
				//普通云备份
        		autoNormalBackup(medaiCameras);
			} catch (Exception e) {
				
			}
        }
	}

	/**
	 * 迷你存储上传
	 * @param medaiCameras
	 * @throws BelrifenException
	 * @throws IllegalStateException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	private void autoMiniBackup(Map<String, List<MediaCamera>> medaiCameras)
			throws BelrifenException, IllegalStateException, URISyntaxException,
			IOException {
        Iterator<Entry<String, List<MediaCamera>>> iterator = medaiCameras.entrySet().iterator();
        // Returns at the first photo checked after isRun turns false, leaving the rest for a later
        // pass; photos whose file no longer exists are skipped and not recorded.
        while (iterator.hasNext()){
        	String remotePathBegin = iterator.next().getKey();
        	Iterator<MediaCamera> mediaIterator = medaiCameras.get(remotePathBegin).iterator();
            // 循环上传所有文件
        	while (mediaIterator.hasNext()){
        		if (!isRun){
        			return;
        		}
        		MediaCamera media = mediaIterator.next();
        		File localFile = new File(media.getData());
        		if (localFile.exists()){
        			String remotePath = remotePathBegin+"/"+localFile.getName();
        			// Computed from the local file and sent with the remote path and length; the
        			// same value goes with the body upload below.
        			String signature = Utils.getSignature(localFile.getAbsolutePath());
        			// 配置上传文件
        			Map<String, Object> fileMini = mApi.putFileMiniSec(remotePath, localFile.getName(), signature, localFile.length());
        			BelrifenAPI.Entry entry = new BelrifenAPI.Entry(fileMini);
        			// An empty path in the reply means the server lacks this content, so the file
        			// body is sent; the photo is recorded only once the server has it.
        			if (!TextUtils.isEmpty(entry.path)
        					|| mApi.putMiniStoreFile(fileMini, localFile, localFile.getName(), 0, 0, localFile.length(), signature, !isRun, null) == 200){
        				// 相册状态入库
        				BackupAlbumTable.insert(media.getId(), media.getData(), media.getDateModified());
        			}
        		}
        	}
        }
	}

	/**
	 * 普通上传
	 * @param medaiCameras
	 * @throws BelrifenException
	 * @throws IOException
	 */
	private void autoNormalBackup(Map<String, List<MediaCamera>> medaiCameras)
			throws BelrifenException, IOException {
        Iterator<Entry<String, List<MediaCamera>>> iterator = medaiCameras.entrySet().iterator();
        while (iterator.hasNext()){
        	String remotePathBegin = iterator.next().getKey();
        	Iterator<MediaCamera> mediaIterator = medaiCameras.get(remotePathBegin).iterator();
            // 循环上传所有文件
        	while (mediaIterator.hasNext()){
        		// Same stop rule as the MINISTOR path: checked before each photo.
        		if (!isRun){
        			return;
        		}
        		MediaCamera media = mediaIterator.next();
        		File localFile = new File(media.getData());
        		if (localFile.exists()){
        			String remotePath = remotePathBegin+"/"+localFile.getName();
        			String signature = Utils.getSignature(localFile.getAbsolutePath());
        			int responseCode = mApi.putFileSec(remotePath, signature, null);
        			// 200: the server already has the content; 303: the file body is sent. The photo
        			// is recorded only when the server has it, else a later pass tries again.
        			if (responseCode == 303){
        				// Sends with zero block size and offset, and its result replaces the 303,
        				// so the check below records the photo only on 200.
        				responseCode = mApi.postFile(localFile, remotePath, localFile.getName(), signature, 0, 0, true, null, localFile.length(), !isRun, null);
        			}
        			if (responseCode == 200){
        				// 相册状态入库
        				BackupAlbumTable.insert(media.getId(), media.getData(), media.getDateModified());
        			}
        		}
        	}
        }
	}
	
	/**
	 * 由相册cursor获取相册信息
	 * 
	 * @param cursor
	 *            当前显示的cursor
	 * @param displayName
	 *            批次名称
	 * @return MediaCamera列表
	 */
	private List<MediaCamera> getAlbumsInfo(Cursor cursor, String displayName)
	{
		List<MediaCamera> medaiCameras = new ArrayList<MediaCamera>();// Media列表
		while (cursor.moveToNext())
		{
			// Columns are looked up by name; the null projection in the query returns every
			// column, so they are present.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));// 获取第id列
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
			
			// A row is kept only if it has a size, a path, and no record for this id with this
			// modified date; a photo edited later gets a new date and is uploaded again.
			if (size != 0 && !TextUtils.isEmpty(path)&&!BackupAlbumTable.isExist(id,date))//判断图片是否已上传
			{
				MediaCamera media = new MediaCamera(id, displayName, path, date);
				medaiCameras.add(media);// 添加到列表
			}
		}
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();//关闭Cursor
		}
		
		return medaiCameras;
	}

}
