/*
 * Runs queued downloads on a fixed thread pool. The constructor marks each eligible MiniFile as in
 * progress and submits a DownLoadFileTask for it. Each task waits until DownLoadProducer has a
 * Handler, builds a local path under the per-user download folder on the SD card, checks the path
 * stays inside that folder, deletes any old copy and fetches the whole file through the API.
 * Outcomes go back through the producer's handler: message 5 on success, 7 on failure with an
 * error code or 0, and 8 when the API fails with the message "handler stop".
 */
package cn.belrifen.android.engine;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.UserManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载消费者
 * 
 */
public class DownLoadConsumer {
	/**
	 * Each consumer owns its own pool of three threads, and every push builds a new consumer. The
	 * pool is shut down once its files are submitted, so its threads end when those files are done.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3); // 创建一个可重用固定线程数的线程池

	/**
	 * 构造方法启动从消息队列中取出的
	 * 
	 * @param downLoadFiles
	 *            文件列表
	 */
	public DownLoadConsumer(List<MiniFile> downLoadFiles) {
		for (MiniFile miniFile : downLoadFiles) {

			// setDoing(true) happens before submission, so a later consumer built over the same
			// shared list skips this file; failures reset it to false so a new push can retry,
			// while successes keep it true.
			if (!miniFile.isDoing()
					&& miniFile.getListener().getStatus() != ProgressListener.ProgressType.CANCEL) {
				miniFile.setDoing(true);
				executorService.submit(new DownLoadFileTask(miniFile));
			}
		}
		executorService.shutdown();
	}

	/**
	 * 下载文件线程
	 * 
	 */
	private class DownLoadFileTask implements Runnable {
		private MiniFile miniFile;
		BelrifenAPI<AuthSession> mApi;
		String localFilePath;

		/**
		 * 构造方法
		 * 
		 * @param file
		 *            MiniFile
		 */
		public DownLoadFileTask(MiniFile file) {
			this.miniFile = file;
			this.mApi = AppManager.getInstance().getApi();
		}

		/**
		 * run方法
		 */
		@Override
		public void run() {
			try {
				// Blocks on the producer's class monitor until setHandler supplies a handler, so
				// the messages below have a receiver; an interrupt ends the task without
				// downloading.
				DownLoadProducer.awaitHandler();
			} catch (InterruptedException e) {
				return;
			}
			// Cancellation is checked again after the wait, because the status may have changed
			// while the task was queued.
			if (miniFile.getListener().getStatus() == ProgressListener.ProgressType.CANCEL) {
				return;
			}
			String sdPath = Utils.getSDPath();
			String uid = "";
			// If the user lookup throws, uid stays empty and the task goes on; only a server error
			// sends message 7 here.
			try {
				uid = UserManager.getInstance().getUser().getUid();
			} catch (BelrifenException e) {
				if (e instanceof BelrifenServerException) {
					BelrifenServerException httpError = (BelrifenServerException) e;
					Utils.sendMessage(DownLoadProducer.getInstance()
							.getHandler(), 7,
							miniFile, httpError.error);
				}

			}

			// Example: "/sdcard", uid "42" and path "/a/b.txt" give
			// "/sdcard/BelriFen//42/download/a/b.txt". The replace turns this into
			// "/sdcard/BelriFen/42/download/a/b.txt".
			localFilePath = sdPath + "/BelriFen//" + uid + "/download"
					+ miniFile.getFilePath();
			localFilePath = localFilePath.replace("//", "/");
			File targetFile = new File(localFilePath);
			File downloadDir = new File(sdPath + "/BelriFen/" + uid
					+ "/download");
			// Canonical paths resolve ".." segments, so a remote path such as "/../x" that leads
			// outside the download folder is refused with message 7 and code 0 before anything is
			// written.
			if (!isInsideDir(downloadDir, targetFile)) {
				miniFile.setSuccess(false);
				miniFile.setDoing(false);
				miniFile.setProgress(0);
				Utils.sendMessage(DownLoadProducer.getInstance().getHandler(),
						7, miniFile, 0);
				return;
			}
			miniFile.setLocalPath(localFilePath);
			// Any existing file is removed and the fetch below starts at offset 0 for the full
			// size, so downloads always restart rather than resume.
			if (targetFile.exists()) {
				targetFile.delete();
			}
			Utils.makeParentDir(targetFile);
			try {
				mApi.getFile(miniFile.getFilePath(),
						miniFile.getFileVersion(), 0L,
						miniFile.getFileSize(), targetFile,
						miniFile.getListener());

				miniFile.setSuccess(true);
				miniFile.setProgress(100);
				Utils.sendMessage(DownLoadProducer.getInstance().getHandler(),
						5, miniFile, 0);
			} catch (Exception e) {
				miniFile.setSuccess(false);
				miniFile.setDoing(false);
				miniFile.setProgress(0);
				// The failure report depends on the exception: a message of "handler stop" gives
				// message 8, a server exception gives message 7 with its error code, and anything
				// else gives message 7 with 0.
				if ("handler stop".equals(e.getMessage())) {
					Utils.sendMessage(DownLoadProducer.getInstance()
							.getHandler(), 8, miniFile, 0);
				}else if(e instanceof BelrifenServerException){
					System.out.println("dsafasdfasdfa");
					BelrifenServerException httpError = (BelrifenServerException) e;
					Utils.sendMessage(DownLoadProducer.getInstance()
							.getHandler(), 7, miniFile, httpError.error);
				}else{
					Utils.sendMessage(DownLoadProducer.getInstance()
							.getHandler(), 7, miniFile, 0);
				}
			}

		}

		/**
		 * 判断目标文件是否位于指定目录之内
		 */
		private boolean isInsideDir(File dir, File target) {
			try {
				String dirPath = dir.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				// The separator is appended so that a sibling such as ".../download2/f" does not
				// count as inside ".../download"; an IOException counts as outside.
				if (!dirPath.endsWith(File.separator)) {
					dirPath = dirPath + File.separator;
				}
				return targetPath.startsWith(dirPath);
			} catch (java.io.IOException e) {
				return false;
			}
		}

	}
}
