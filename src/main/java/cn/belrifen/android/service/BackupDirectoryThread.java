/*
 * Uploads every file under the configured backup directories. run walks each directory recursively
 * and pairs its remote and local roots with the file list. startBackupDirectory then picks the
 * MINISTOR or the normal upload path from the server type. Files the server lacks are sent in 4
 * MiB blocks by backupUploading, which resumes from progress stored in BackupFileBlockTable. Each
 * file the server ends up holding is recorded in BackupFilesTable, and the owning service clears
 * isRun to stop the pass between files.
 */
package cn.belrifen.android.service;

import android.text.TextUtils;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.datasets.BackupFileBlockTable;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.datasets.BackupFilesTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.DataServer;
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
 * 自动文件目录备份线程
 */
public class BackupDirectoryThread implements Runnable {

	/** 运行状态 */
	private boolean isRun;
	/**
	 * Client taken from AppManager at construction and used for every request in the pass.
	 */
	private BelrifenAPI<AuthSession> mApi;

	/**
	 * 设置运行状态
	 * 
	 * @param isRun
	 *            该线程是否仍然运行
	 */
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	/**
	 * 构造方法
	 */
	public BackupDirectoryThread() {
		// Starts true; setRun(false) from the owning service makes the upload loops return before
		// the next file.
		isRun = true;
		mApi = AppManager.getInstance().getApi();
	}

	@Override
	public void run() {
		// 从数据库中获取所有需要备份的目录
		Map<String, String> directorys = BackupFilePathsTable
				.selectDirectoryForMap(2);

		int size = directorys.size();

		// No configured directories means nothing to walk or upload.
		if (size == 0)
			return;

		// Each key is a new two-element array, remote root then local root, so entries never merge
		// even for equal paths; the map is only iterated, never looked up.
		Map<String[], List<String>> fileMap = new HashMap<String[], List<String>>();
		Iterator<Entry<String, String>> iterator = directorys.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			String localUrl = iterator.next().getKey();
			File file = new File(localUrl);
			List<String> fileLists = new ArrayList<String>();

			// The key is the local directory and the value its remote path, e.g. "/sdcard/Docs"
			// mapped to "/Backup/Docs".
			fileMap.put(new String[] { directorys.get(localUrl), localUrl },
					getFile2Directory(file, fileLists));
		}
		if (isRun) {
			startBackupDirectory(fileMap);
		}
	}

	/**
	 * 获取目录下所有的文件路径
	 * 
	 * @param file
	 *            文件夹
	 * @param fileLists
	 *            保存文件路径的列表
	 * @return List<String>文件路径列表
	 */
	private List<String> getFile2Directory(File file, List<String> fileLists) {
		// 获取文件夹下文件列表
		File[] files = file.listFiles();
		// 目录不存在或无法读取
		if (files == null) {
			// A missing path, an unreadable directory or a plain file contributes no files.
			return fileLists;
		}

		for (File temp : files) {
			if (temp.isDirectory()) {
				// Recurses with the same list, so files nested at any depth are collected flat
				// into one list for the top directory.
				getFile2Directory(temp, fileLists);
			} else {
				fileLists.add(temp.getAbsolutePath());
			}
		}
		return fileLists;
	}

	/**
	 * 开始备份文件目录
	 */
	private void startBackupDirectory(Map<String[], List<String>> fileMap) {
		// A failure to read server info ends the pass; a null server uses the normal upload path.
		DataServer dataServer = null;
		// 获取服务器信息失败，直接返回
		try {
			// 获取服务器信息
			dataServer = SiteManager.getInstance().getSite().getDataServer();
		} catch (BelrifenException e) {
			return;
		}
		if (dataServer != null && DataServer.MINISTOR.equals(dataServer.getType())){
				// Any exception ends the pass silently; the next pass checks every file again and
				// resumes partly sent ones from their saved block progress.
				try {
					// 迷你存储上传
					autoMiniBackup(fileMap);
				} catch (Exception e) {

				}
		} else {
			try {
				 //普通文件上传
				autoNormalBackup(fileMap);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 迷你存储上传
	 * 
	 * @param fileMap
	 * @throws BelrifenException
	 * @throws IllegalStateException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	private void autoMiniBackup(Map<String[], List<String>> fileMap)
			throws BelrifenException, IllegalStateException, URISyntaxException,
			IOException {
		Iterator<Entry<String[], List<String>>> iterator = fileMap.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			Entry<String[], List<String>> entry = iterator.next();
			String[] keys = entry.getKey();
			List<String> fileLists = entry.getValue();
			for (String path : fileLists) {
				if (!isRun) {
					return;
				}
				File localFile = new File(path);
				if (localFile.exists()) {
					// Replaces the local root with the remote root, e.g. "/sdcard/Docs/a/b.txt"
					// with roots "/Backup/Docs" and "/sdcard/Docs" gives "/Backup/Docs/a/b.txt".
					String remotePath = keys[0]
							+ path.replace(keys[1], "");
					String signature = Utils.getSignature(path);

					// An empty path in the reply means the content must be sent; backupUploading
					// then passes this reply with each block.
					Map<String, Object> fileMini = mApi.putFileMiniSec(
							remotePath, localFile.getName(), signature,
							localFile.length());
					BelrifenAPI.Entry fileEntry = new BelrifenAPI.Entry(fileMini);
					// Recorded only once the server has it, else a later pass tries again.
					if (!TextUtils.isEmpty(fileEntry.path)
							|| backupUploading(localFile, remotePath, signature,
									fileMini, true)) {
						// 备份过的文件入库
						BackupFilesTable.insert(path, localFile.lastModified());
					}
				}

			}
		}
	}

	/**
	 * 普通文件上传
	 * 
	 * @param fileMap
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws IllegalStateException
	 */
	private void autoNormalBackup(Map<String[], List<String>> fileMap)
			throws BelrifenException, IOException, IllegalStateException,
			URISyntaxException {

		Iterator<Entry<String[], List<String>>> iterator = fileMap.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			Entry<String[], List<String>> entry = iterator.next();
			// 远程路径与本地路径
			String[] keys = entry.getKey();
			// 全部文件路径列表
			List<String> fileLists = entry.getValue();
			for (String path : fileLists) {
				if (!isRun) {
					return;
				}
				File localFile = new File(path);
				if (localFile.exists()) {
					String remotePath = keys[0]
							+ path.replace(keys[1], "");
					String signature = Utils.getSignature(path);

					// Asks the server about this path and content; the returned code decides
					// whether any data must be sent.
					int responseCode = mApi.putFileSec(remotePath, signature,
							null);

					// 200: the server has it; 303: recorded once its content is sent.
					if (responseCode == 200 || responseCode == 303
							&& backupUploading(localFile, remotePath, signature,
									null, false)) {
						// 备份过的文件入库
						BackupFilesTable.insert(path, localFile.lastModified());
					}
				}

			}
		}
	}

	/**
	 * 上传文件内容
	 * 
	 * @param localFile
	 * @param remotePath
	 * @param signature
	 * @param fileMini
	 * @param isMiniStore
	 * @return true once the last block is accepted
	 * @throws IllegalStateException
	 * @throws BelrifenException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private boolean backupUploading(File localFile, String remotePath,
			String signature, Map<String, Object> fileMini, boolean isMiniStore)
			throws IllegalStateException, BelrifenException, IOException,
			URISyntaxException {
		// 文件块大小
		long blocaSizeDefault = 4194304L;

		long offset = BackupFileBlockTable.getData(remotePath, signature,
				localFile.getAbsolutePath(), localFile.lastModified(),
				localFile.length());
		// The block count rounds up: 10,000,000 bytes give 2 full blocks of 4,194,304 plus a last
		// one, so blockSum is 3.
		long size = localFile.length();
		// 上传文件的块数
		int blockSum = (int) (size % blocaSizeDefault == 0 ? size
				/ blocaSizeDefault : size / blocaSizeDefault + 1);

		// Starts at the block holding the saved offset, e.g. 4,194,304 starts at block 1; an
		// offset inside a block resends that whole block.
		for (int i = (int) (offset / blocaSizeDefault); i < blockSum; i++) {
			long blockSize;
			// 最后一块只计算剩余文件大小
			if (i == blockSum - 1) {
				// The last block takes the remainder, e.g. 10,000,000 − 2 × 4,194,304 = 1,611,392
				// bytes.
				blockSize = size - i * blocaSizeDefault;
			} else {
				blockSize = blocaSizeDefault;
			}
			int uploadResponseCode;
			// 上传部分文件块
			if (isMiniStore) {
				uploadResponseCode = mApi.putMiniStoreFile(fileMini, localFile,
						localFile.getName(), i * blocaSizeDefault, blockSize,
						size, signature, !isRun, null);
			} else {
				uploadResponseCode = mApi.postFile(localFile, remotePath,
						localFile.getName(), signature, blockSize,
						i * blocaSizeDefault, true, null, size, !isRun, null);
			}
			// A failed block stops this file; progress saved so far lets the next pass resume.
			if (uploadResponseCode != 200) {
				return false;
			}
			// Bytes covered after this block, stored so an interrupted upload resumes from the
			// next block.
			long uploadSize = blockSize + (i * blocaSizeDefault);
			// 更新备份块信息
			BackupFileBlockTable.update(signature,
					localFile.getAbsolutePath(), remotePath, uploadSize);

			// Once the last block is accepted, the stored progress is deleted.
			if (uploadSize == size) {
				// 删除已经完成的备份块信息
				BackupFileBlockTable.delete(localFile.getAbsolutePath(),
						remotePath);
			}
		}
		// A zero-length file gives no blocks, so the method returns true without any upload call.
		return true;
	}

}
