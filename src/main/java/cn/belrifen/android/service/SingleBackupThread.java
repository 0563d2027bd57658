package cn.belrifen.android.service;

import android.text.TextUtils;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.datasets.BackupFileBlockTable;
import cn.belrifen.android.datasets.BackupFilesTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.DataServer;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Uploads one local file to the remote folder path given at construction, reusing the chunked
 * resume logic.
 */
public class SingleBackupThread implements Runnable {
	/**
	 * 设置线程是否运行
	 * @param isRun         true 运行
	 */
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	/**
	 * 缓存本地文件路径
	 */
	private String path;
	/**
	 * 标记线程是否执行
	 */
	private volatile boolean isRun = true;

	/**
	 * 远程目录路径
	 */
	private String remoteUrl;
	
	/**
	 * 构造方法
	 *
	 * @param path        本地路径
	 * @param remoteUrl   远程目录路径
	 */
	public SingleBackupThread(String path, String remoteUrl) {
		this.path = path;
		this.remoteUrl = remoteUrl;
	}

	/**
	 * Api接口
	 */
	private BelrifenAPI<AuthSession> mApi = AppManager.getInstance().getApi();

	@Override
	public void run() {
		// Maps the local path into the remote tree. The last segment of remoteUrl is found in
		// path as a whole path segment, and everything after it is appended. For example,
		// remoteUrl "/a/Docs" with path "/sd/MyDocs/Docs/x/y.txt" gives "/a/Docs/x/y.txt".
		String dirName = remoteUrl.substring(remoteUrl.lastIndexOf("/")+1);
		String endString = path.substring(path.indexOf("/"+dirName+"/")+dirName.length()+1);
		String remotePath = remoteUrl+endString;
		System.out.println(endString+"=========="+remotePath);
		 if (isRun) {
		startSinglePointUpload(path,remotePath);
		 }
	}

	/**
	 * single point to upload
	 */
	private void startSinglePointUpload(String localPath, String remotePath) {
		DataServer dataServer;
		try {
			dataServer = SiteManager.getInstance().getSite().getDataServer();
		} catch (BelrifenException e) {
			return;
		}

		// A null or non-MINISTOR data server falls back to the plain upload path.
		if (dataServer != null
				&& DataServer.MINISTOR.equals(dataServer.getType())) {

			// Exceptions are swallowed, so a failed upload leaves no BackupFilesTable record.
			try {
				autoMiniBackup(localPath, remotePath);
			} catch (Exception e) {
			}

		} else {
			try {
				autoNormalBackup(localPath, remotePath);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 自己司的miniStore备份方法
	 *
	 *
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws IllegalStateException
	 */
	private void autoMiniBackup(String localPath, String remotePath)
			throws BelrifenException, IllegalStateException,
			IOException, URISyntaxException {

		// Uses the field path rather than the localPath argument. Both carry the same value from
		// run().
		File localFile = new File(path);
		String hash = Utils.getSignature(path);

		Map<String, Object> resp = mApi.putFileMiniSec(remotePath,localFile.getName(), hash, localFile.length());
		BelrifenAPI.Entry fileEntry = new BelrifenAPI.Entry(resp);
		// An empty returned path means the server lacks the content, so the file is sent in 4 MiB
		// chunks. It is recorded only once the server has it, else a later pass tries again.
		if (!TextUtils.isEmpty(fileEntry.path)
				|| backupUploading(localFile, remotePath, hash, resp, true)) {// 秒传未成功，分片上传文件
			BackupFilesTable.insert(path, localFile.lastModified());
		}
		
		
	}

	/**
	 * 普通云的备份方法
	 *
	 * @param localPath
	 *            本地路径
	 * @param remotePath
	 *            远程路径
	 *
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws URISyntaxException
	 */
	private void autoNormalBackup(String localPath, String remotePath)
			throws BelrifenException,
			IllegalStateException, IOException, URISyntaxException {


			File localFile = new File(path);
			String hash = Utils.getSignature(path);
		    int putFileRes = mApi.putFileSec(remotePath, hash, null);
			// 200: the server already has the content; 303: the content is sent. The file is
			// recorded only once the server has it.
			if (putFileRes == 200 || putFileRes == 303
					&& backupUploading(localFile, remotePath, hash, null, false)) {// 需要上传文件内容
				BackupFilesTable.insert(path, localFile.lastModified());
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
	 * @return true once the last block is accepted
	 * @throws IllegalStateException
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private boolean backupUploading(File file, String path, String hash,
								 Map<String, Object> resp, boolean isMiniStore) throws BelrifenException, IOException,
			IllegalStateException, URISyntaxException  {
		
			long uploaded = BackupFileBlockTable.getData(path, hash,
					file.getAbsolutePath(), file.lastModified(), file.length());

			long filesize = file.length();
			// 按4MB分片
			int block = (int) (filesize % 4194304L == 0 ? filesize
					/ 4194304L
					: filesize / 4194304L + 1);
			// Resumes from the last fully confirmed chunk. A partial chunk is resent.
			int uploadedBlock = (int) (uploaded / 4194304L);
			for (int i = uploadedBlock; i < block; i++) {

				long blockSize = 4194304L;
				if (i == block - 1) {// 最后一片
					blockSize = filesize - i * 4194304L;
				}

				int res = 0;

				if (isMiniStore) {
					res = mApi.putMiniStoreFile(resp, file, file.getName(),
							i * 4194304L, blockSize, filesize,
							hash, !isRun, null);

				} else {
					res = mApi.postFile(file, path, file.getName(),
							hash, blockSize, i * 4194304L,
							true, null, filesize, !isRun, null);
				}

				if (res == 200) {
					// 添加一条文件分片信息到数据库中
					long uploadBytes = i * 4194304L
							+ blockSize;
					BackupFileBlockTable.update(hash,
							file.getAbsolutePath(), path, uploadBytes);
					// Deletes the resume record once the final chunk is confirmed.
					if (uploadBytes == filesize) {
						BackupFileBlockTable.delete(file.getAbsolutePath(),
								path);
					}

				} else {
					// Stops at the first non-200 response, keeping the recorded progress for a
					// retry.
					return false;
				}
			}
			return true;
	}

}
