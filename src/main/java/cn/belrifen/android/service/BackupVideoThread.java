/*
 * Backs up device videos to the server. run reads the configured backup directories, queries the
 * media store for each one, and keeps only videos that are not yet recorded as backed up. It then
 * uploads them with the mini or the normal method, chosen by the data server type. For each file
 * it hashes the content and asks the server whether it already has it. If not, the file is sent in
 * 4 MiB chunks, resuming from progress saved in BackupFileBlockTable. A file is recorded in
 * BackupVideoTable only after the server holds it. The volatile isRun flag is shared with setRun
 * so another thread can stop the pass between files.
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
import cn.belrifen.android.datasets.BackupFileBlockTable;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.datasets.BackupVideoTable;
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
import java.util.List;
import java.util.Map;

public class BackupVideoThread implements Runnable {

	/**
	 * 是否运行
	 */
	private volatile boolean isRun;

    /**
     * 设置线程是否运行
     * @param isRun         true 运行
     */
	public void setRun(boolean isRun) {
		// Clearing the flag makes the backup loops return before the next file. The chunk loop
		// does not test it and only passes its inverse to each upload call.
		this.isRun = isRun;
	}

	/**
	 * 上下文
	 */
	private Context context;

	/**
     * Api接口
     */
    private BelrifenAPI<AuthSession> mApi;

	/**
	 * 构造方法
	 *
	 * @param context         上下文
	 */
	public BackupVideoThread(Context context) {
		this.context = context;
        isRun = true;
        // The client is fetched once here, so this runnable keeps using that reference for its
        // whole life.
        mApi = AppManager.getInstance().getApi();
	}

	@Override
	public void run() {

		//所有影音文件
		Map<String, List<MediaCamera>> medaiCameras = new HashMap<String, List<MediaCamera>>();

		// 所有视频备份信息
		Map<String, String> backupFilePaths = BackupFilePathsTable.selectDisplayNamesForMap(1);

		// With no configured directory there is nothing to query, so the pass ends before touching
		// the media store.
		int backupFilePathsLen = backupFilePaths.size();
		// 如果没有视频备份目录，返回
		if (backupFilePathsLen == 0) {
			return;
		}

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		// Each key is used later as the remote directory prefix, and its value as the media-store
		// bucket name to match.
		for(Map.Entry<String, String> entry: backupFilePaths.entrySet()){
			String displayName = entry.getValue();

			// Bucket names are passed as a bound argument rather than concatenated. getAlbumsInfo
			// reads and then closes this cursor.
			Cursor cursor = context.getContentResolver().query(uri, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME+ "=?", new String[] { displayName }, null);

			medaiCameras.put(entry.getKey(), getAlbumsInfo(cursor, displayName));
		}

		// The flag is checked once, after all queries, so a stop requested during scanning skips
		// every upload.
		if (isRun) {

			startBackupAlbum(medaiCameras);
		}

	}

	/**
	 * 备份视频
	 */
	private void startBackupAlbum(Map<String, List<MediaCamera>> medaiCameras) {
		DataServer dataServer;
		try {
			// If the site lookup throws, the pass ends with nothing uploaded. A null data server
			// falls through to the normal path.
			dataServer = SiteManager.getInstance().getSite().getDataServer();
		} catch (BelrifenException e) {
			return;
		}

		if (dataServer != null && DataServer.MINISTOR.equals(dataServer.getType())) {

			try {
				// An exception from either path ends the whole pass silently. Files already
				// recorded stay recorded, and chunk progress saved so far stays in
				// BackupFileBlockTable for the next run.
				autoMiniBackup(medaiCameras);
			} catch (Exception e) {
			}

		} else {
			try {
				autoNormalBackup(medaiCameras);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 自己司的miniStore备份方法
	 *
	 * @param medaiCameras      备份视频列表
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws IllegalStateException
	 */
    private void autoMiniBackup(Map<String, List<MediaCamera>> medaiCameras) throws BelrifenException,IllegalStateException, URISyntaxException, IOException {
    	for (Map.Entry<String, List<MediaCamera>> entry : medaiCameras.entrySet()) {
    		String remotePathBegin = entry.getKey();
    		List<MediaCamera> cameras = entry.getValue();

    		for (MediaCamera mediaCamera : cameras) {

                // Checked per file, so a stop takes effect between files, not in the middle of
                // one.
                if (!isRun) {
                    return;
                }

                // The path stored from the media store row is used directly; rows whose file has
                // since disappeared are skipped below.
                File localFile = new File(mediaCamera.getData());

    			// 文件不存在则跳过
    	        if (!localFile.exists()) {
    	        	continue;
    	        }

    			// For example, key /Videos and local file /sdcard/DCIM/a.mp4 give /Videos/a.mp4,
    			// so files with the same name in one bucket map to the same remote path.
    			String remotePath = remotePathBegin + "/" + localFile.getName();
    			String hash = Utils.getSignature(localFile.getAbsolutePath());
    			// The response map is kept and passed to backupUploading, which hands it to every
    			// mini chunk call.
    			Map<String, Object> resp = mApi.putFileMiniSec(remotePath, localFile.getName(), hash, localFile.length());
    			BelrifenAPI.Entry fileEntry = new BelrifenAPI.Entry(resp);
    			// An empty path in the response means the server does not already have this
    			// content, so the bytes are sent in chunks; the file is recorded only once the
    			// server has it.
    			if (!TextUtils.isEmpty(fileEntry.path)
    					|| backupUploading(localFile, remotePath, hash, resp, true)) {
    				// Storing the id with its modified time lets getAlbumsInfo skip this video on
    				// later runs until that time changes.
    				BackupVideoTable.insert(mediaCamera.getId(), mediaCamera.getData(), mediaCamera.getDateModified());
    			}
    		}
    	}
    }

    /**
     * 普通云的备份方法
     *
     * @param medaiCameras  备份视频列表
     * @throws BelrifenException
     * @throws IOException
     * @throws IllegalStateException
     * @throws URISyntaxException
     */
    private void autoNormalBackup(Map<String, List<MediaCamera>> medaiCameras) throws BelrifenException,IOException, IllegalStateException, URISyntaxException {
    	for (Map.Entry<String, List<MediaCamera>> entry : medaiCameras.entrySet()) {
    		String remotePathBegin = entry.getKey();
    		List<MediaCamera> cameras = entry.getValue();
    		for (MediaCamera mediaCamera : cameras) {
                if (!isRun) {
                    return;
                }

                File localFile = new File(mediaCamera.getData());
                // 文件不存在则跳过
                if (!localFile.exists()) {
                	continue;
                }

                String remotePath = remotePathBegin+ "/" + localFile.getName();
    			String hash = Utils.getSignature(localFile.getAbsolutePath());
    			int putFileRes = mApi.putFileSec(remotePath, hash, null);
    			// 200 from putFileSec means the server already has the content; 303 means it must
    			// be uploaded. Other codes, or an unfinished upload, leave it for a later run.
    			if (putFileRes == 200 || (putFileRes == 303
    					&& backupUploading(localFile, remotePath, hash, null, false))) {
    				BackupVideoTable.insert(mediaCamera.getId(), mediaCamera.getData(), mediaCamera.getDateModified());
    			}
            }

    	}
    }

	/**
	 * 文件处理
	 *
	 * @param file
	 * @param path
	 * @param hash
	 * @param resp
	 * @param isMiniStore
	 * @return true once the last chunk is confirmed
	 * @throws IllegalStateException
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private boolean backupUploading(File file, String path, String hash,Map<String, Object> resp, boolean isMiniStore)
			throws IllegalStateException, BelrifenException,
			IOException, URISyntaxException {

		// Gives the byte count already confirmed for this upload. Dividing it by the chunk size
		// below gives the first chunk to send.
		long uploaded = BackupFileBlockTable.getData(path, hash,
				file.getAbsolutePath(), file.lastModified(), file.length());

		long filesize = file.length();
		// 按4MB分片
		int block = (int) (filesize % 4194304L == 0 ? filesize
				/ 4194304L : filesize
				/ 4194304L + 1);
		// Integer division rounds down, so a count inside a chunk restarts that chunk. For
		// example, 4194304 bytes recorded resumes at index 1.
		int uploadedBlock = (int) (uploaded / 4194304L);
		for (int i = uploadedBlock; i < block; i++) {

			long blockSize = 4194304L;
			if (i == block - 1) {// 最后一片
				// For the 10485760-byte example, the last chunk is 10485760 - 2 * 4194304 =
				// 2097152 bytes.
				blockSize = filesize - i * 4194304L;
			}

			int res = 0;

			if (isMiniStore) {
				// The offset is always the chunk index times 4 MiB. The inverted run flag is read
				// at each call.
				res = mApi.putMiniStoreFile(resp, file, file.getName(), i * 4194304L,
						blockSize, filesize, hash, !isRun, null);

			} else {
				res = mApi
						.postFile(file, path, file.getName(), hash,
								blockSize, i * 4194304L, true,
								null, filesize, !isRun, null);
			}

			// Any code other than 200 stops the loop and returns false, leaving the saved progress
			// for a later run.
			if (res == 200) {
				// 添加一条文件分片信息到数据库中
				long uploadBytes = i * 4194304L + blockSize;
				BackupFileBlockTable.update(hash, file.getAbsolutePath(),
						path, uploadBytes);
				// Only the final chunk brings the total to filesize. At that point the resume
				// record is deleted before success is reported.
				if (uploadBytes == filesize) {
					BackupFileBlockTable.delete(file.getAbsolutePath(), path);
					return true;
				}

			} else {
				break;
			}
		}
		// Also reached when no chunk is sent: an empty file gives zero blocks, and a saved count
		// already at the end skips the loop.
		return false;
	}


    /**
     * 获取媒体库中视频信息
     *
     * @param cursor    视频库
     * @return
     */
    private List<MediaCamera> getAlbumsInfo(Cursor cursor, String bucketDisplayName) {
    	List<MediaCamera> cameras = new ArrayList<MediaCamera>();
    	while (cursor.moveToNext()) {
    		// 1、实例化视频对象
    		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
    		String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    		long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
    		//大小非0，防止数据库脏数据
			long file_length = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
    		// Skips zero-size rows, rows without a path, and ids whose modified time already
    		// appears in BackupVideoTable.
    		if (file_length != 0 && !TextUtils.isEmpty(videoPath) && !BackupVideoTable.isExist(id, dateModified)) {
            	// The bucket name passed in is stored on each item instead of being read from the
            	// row.
            	MediaCamera camera = new MediaCamera(id, bucketDisplayName, videoPath, dateModified);
                cameras.add(camera);
    		}
    	}

    	// Closed here, after the loop, so the query made in run releases its resources.
    	if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    	return cameras;
    }
}
