/*
 * Uploads one UploadingFile as a task on UploadingConsumer's pool. It waits for the handler,
 * checks the file is still in RUN, reads the data server type, hashes the whole file and looks up
 * a resume offset in UploadFileBlockTable. It then asks the server whether content with that hash
 * is already stored. If it is, the saved block row is dropped; if not, processUploading sends the
 * file in 4 MiB blocks from the offset and saves progress after each one. Results go to
 * UploadingConsumer's handler: message 2 on success, and 3 with a status or error code on failure.
 */
package cn.belrifen.android.engine;

import android.content.Context;
import android.text.TextUtils;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.DataServer;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * 上传线程
 * 
 */
public class UploadThread implements Runnable {

	private UploadingFile file;
	private BelrifenAPI<AuthSession> mApi;
	/**
	 * Taken once per instance when it is created, and used only for the success text.
	 */
	private Context context = Belrifen.getContext();

	/**
	 * 构造方法
	 * 
	 * @param file
	 *            文件对象
	 * @param mApi
	 *            BelrifenAPI
	 */
	public UploadThread(UploadingFile file, BelrifenAPI<AuthSession> mApi) {
		this.file = file;
		this.mApi = mApi;
	}

	@Override
	public void run() {
		try {
			UploadingConsumer.awaitHandler();
		} catch (InterruptedException e) {
			return;
		}
		// A file paused or cancelled while queued is skipped without any message.
		if (file.getListener().getStatus() != ProgressListener.ProgressType.RUN) {
			return;
		}
		DataServer dataServer = null;
		try {
			dataServer = SiteManager.getInstance().getSite().getDataServer();
		} catch (BelrifenException e) {
			if (e instanceof BelrifenServerException) {
				BelrifenServerException httpError = (BelrifenServerException) e;
				Utils.sendMessage(UploadingConsumer.getHandler(),
						3, file, httpError.error);
			}

			return;
		}
		// 上传文件
		try {
			checkSecAndUpload(file, dataServer);
		} catch (Exception e) {
			// An exception whose message is "cancel the upload" ends the task with no report;
			// every other failure sends message 3 with 0.
			if (!"cancel the upload".equals(e.getMessage())) {
				Utils.sendMessage(UploadingConsumer.getHandler(),
						3, file, 0);
			}
			return;
		}
	}

	/**
	 * 文件上传分两步：1. 首先进行秒传检测。 2. 文件秒传失败则上传文件
	 * 
	 * @param file
	 *            文件对象
	 * @param dataServer
	 *            数据服务器
	 * @throws IllegalStateException
	 *             抛出状态异常
	 * @throws IOException
	 *             抛出IO异常
	 * @throws URISyntaxException
	 *             抛出URI转换异常
	 * @throws BelrifenException
	 */
	private void checkSecAndUpload(UploadingFile file, DataServer dataServer)
			throws BelrifenException, IllegalStateException, IOException,
			URISyntaxException {
		String remotePath = file.getRemotePath();
		File targetFile = file.getFile().getFile();
		// 计算hash值
		String hash = Utils.getSignature(file.getFile().getFile().getAbsolutePath());
		file.setHash(hash);
		// A non-zero offset comes back only when the stored hash and modification time still match
		// this file; otherwise getData rewrites the row and returns 0.
		long offset = UploadFileBlockTable.getData(file.getRemotePath(), hash,
				targetFile.getAbsolutePath(), targetFile.lastModified(),
				targetFile.length());
		// For a MINISTOR data server the check returns a map; an empty path in it means the server
		// lacks the content, and the same map is passed on to putMiniStoreFile for the block
		// upload.
		if (dataServer != null
				&& DataServer.MINISTOR.equals(dataServer.getType())) {
			Map<String, Object> map = mApi.putFileMiniSec(remotePath,
					targetFile.getName(), hash, targetFile.length());
			BelrifenAPI.Entry uploadCallbackEntry = new BelrifenAPI.Entry(map);
			if (TextUtils.isEmpty(uploadCallbackEntry.path)) {
				if (!processUploading(file, true, remotePath, targetFile, hash,
						offset, map)) {
					// processUploading has already sent message 3, so nothing more is reported.
					return;
				}
			} else {
				// 删除上传片段数据
				UploadFileBlockTable.delete(targetFile.getAbsolutePath(),
						remotePath);
			}
		} else {
			// Other servers answer 200 when the content is already stored and 303 when it must be
			// uploaded; any other code is reported as message 3 and the upload stops.
			int secResponseCode = mApi.putFileSec(remotePath, hash, null);
			if (secResponseCode == 200) {
				// 删除上传片段数据
				UploadFileBlockTable.delete(targetFile.getAbsolutePath(), remotePath);
			} else if (secResponseCode == 303) {
				if (!processUploading(file, false, remotePath, targetFile, hash,
						offset, null)) {
					return;
				}
			} else {
				Utils.sendMessage(UploadingConsumer.getHandler(),
						3, file, secResponseCode);
				return;
			}
		}
		// 上传成功以后提示用户
		file.setSuccess(true);
		file.setProgress(100);
		file.setMsg(context.getResources().getString(R.string.file_post_success));
		Utils.sendMessage(UploadingConsumer.getHandler(),
				2, file, 0);
	}

	/**
	 * Uploads in 4 MiB blocks. Example: 10485760 bytes gives 3 blocks of 4, 4 and 2 MiB.
	 * Returns false when the server refuses a block.
	 */
	private boolean processUploading(UploadingFile file, boolean isMinistor,
			String remotePath, File targetFile, String hash, long offset,
			Map<String, Object> map) throws BelrifenException, IOException,
			IllegalStateException, URISyntaxException {
		long size = targetFile.length();
		// 按4MB分块上传
		int blockCount = (int) ((size % 4194304L == 0) ? size
				/ 4194304L : size / 4194304L + 1);
		// Offsets saved below are multiples of 4194304 until the last block, after which the row
		// is deleted, so dividing gives the next block to send. Example: 8388608 bytes saved for a
		// 10485760-byte file gives block 2, so only the final 2097152 bytes are sent.
		int block = (int) (offset / 4194304L);
		// A 0-byte file gives blockCount 0, so the loop does not run and the method returns true.
		for (int j = block; j < blockCount; j++) {
			long tempBlockSize;
			if (j == blockCount - 1) {
				tempBlockSize = size - j * 4194304L;
			} else {
				tempBlockSize = 4194304L;
			}
			int responseCode = 0;
			if (isMinistor) {
				// Both branches start the block at byte 4194304 * j; the MINISTOR branch passes
				// the map from the check, and the other passes the remote path.
				responseCode = mApi.putMiniStoreFile(map, targetFile,
						targetFile.getName(), 4194304L * j,
						tempBlockSize, size, hash, false, file.getListener());
			} else {
				responseCode = mApi.postFile(targetFile, remotePath,
						targetFile.getName(), hash, tempBlockSize,
						j * 4194304L, true, null, size, false,
						file.getListener());
			}
			// After each accepted block the offset is saved, and the record is deleted after the
			// last block. Any other status is reported as message 3 and ends the upload; the saved
			// offset stays, so a restart resumes there.
			if (responseCode == 200) {
				// j is promoted to long by the 4194304L factor, so the byte offset does not
				// overflow int for large files.
				offset = j * 4194304L + tempBlockSize;
				// 更新偏移量
				UploadFileBlockTable.update(hash,
						targetFile.getAbsolutePath(), remotePath, offset);
				if (offset == size) {
					// 删除上传片段数据
					UploadFileBlockTable.delete(
							targetFile.getAbsolutePath(), remotePath);
				}
			} else {
				Utils.sendMessage(UploadingConsumer.getHandler(),
						3, file, responseCode);
				return false;
			}
		}
		return true;
	}
}
