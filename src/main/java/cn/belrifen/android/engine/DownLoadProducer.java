/*
 * Holds the process-wide download queue and the Handler that download tasks report to. push and
 * pushFile append files whose remote path is not already queued, then start a new DownLoadConsumer
 * over the whole list, and the consumer skips files already running or cancelled. Instance methods
 * lock the singleton. The static setHandler and awaitHandler share the class monitor, which
 * DownLoadFileTask waits on until a handler is handed over.
 */
package cn.belrifen.android.engine;

import android.os.Handler;

import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.model.MiniFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 下载生产者，负责将下载按钮点击的文件放到队列中，同时通知消费者进行消费
 * 
 */
public class DownLoadProducer {
	/**
	 * Stays null until setHandler is called; download tasks block in awaitHandler until then.
	 */
	private static Handler handler;

	private static volatile DownLoadProducer downLoadProducer = null;

	private static List<MiniFile> files = null;

	/**
	 * 保证此类只能通过此mehtod实例化
	 * 
	 * @return DownloadProducer对象
	 */
	public static DownLoadProducer getInstance() {
		// The list is created before the instance is published, so it exists once getInstance
		// has returned.
		if (downLoadProducer == null)
			synchronized (DownLoadProducer.class) {
				if (downLoadProducer == null) {
					files = new ArrayList<MiniFile>();
					downLoadProducer = new DownLoadProducer();
				}
			}
		return downLoadProducer;
	}

	/**
	 * 私有化构造方法
	 */
	private DownLoadProducer() {

	}

	/**
	 * 删除下载完成或者已经停止的任务
	 */
	public synchronized void clean() {

		Iterator<MiniFile> iterator = getFiles().iterator();
		while (iterator.hasNext()) {
			MiniFile file = iterator.next();
			// Only finished or cancelled entries are removed; failed entries stay queued with
			// doing reset, so they can be retried.
			if (file.isSuccess()
					|| file.getListener().getStatus() == ProgressListener.ProgressType.CANCEL) {
				iterator.remove();
			}
		}

	}

	public synchronized void removeFile(MiniFile file) {
		if (getFiles().contains(file)) {
			getFiles().remove(file);
		}
	}

	/**
	 * 获取文件列表
	 * 
	 * @return 文件列表
	 */
	public synchronized List<MiniFile> getFiles() {
		return files;
	}

	/**
	 * 获取消息
	 * 
	 * @return Handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 设置handler
	 * 
	 * @param handler
	 *            Handler
	 */
	public static synchronized void setHandler(Handler handler) {
		DownLoadProducer.handler = handler;
		// Wakes every task blocked in awaitHandler, since they all wait on this class monitor.
		DownLoadProducer.class.notifyAll();
	}

	/**
	 * 等待传输界面交出handler，之后的消息才有接收者
	 * 
	 * @throws InterruptedException
	 *             等待被中断
	 */
	public static synchronized void awaitHandler() throws InterruptedException {
		while (handler == null) {
			// wait releases the class lock while sleeping, and the loop checks again because a
			// wake-up does not guarantee that a handler is set.
			DownLoadProducer.class.wait();
		}
	}

	/**
	 * 将点击下载的文件加入到队列中，如果文件已经存在于下载队列中则不处理，否则加入队列，然后通知消费者处理队列
	 * 
	 * @param files
	 *            文件列表
	 */

	public synchronized void push(List<MiniFile> files) {
		// The parameter shadows the static field, so the queue itself is reached only through
		// getFiles().
		for (MiniFile miniFile : files) {
			boolean isExisted = false;
			String remotePath = miniFile.getFilePath();
			// Empty files and files already at 100% progress are never queued, for example a
			// 0-byte file or one finished earlier.
			if (miniFile.getFileSize() == 0 || miniFile.getProgress() == 100) {
				isExisted = true;
			} else {
				for (MiniFile tempFile : getFiles()) {
					String queuedPath = tempFile.getFilePath();
					if (remotePath.equals(queuedPath)) {
						isExisted = true;
					}
				}
			}
			if (!isExisted) {
				getFiles().add(miniFile);
			}

		}
		// The consumer gets the shared list, not just the new files; entries already running or
		// cancelled are filtered out there.
		new DownLoadConsumer(getFiles());
	}

	/**
	 * Unlike push, this does not skip empty or completed files; only the remote-path duplicate
	 * check applies.
	 */
	public synchronized void pushFile(MiniFile miniFile) {
		boolean isExisted = false;
		String remotePath = miniFile.getFilePath();
		for (MiniFile tempFile : getFiles()) {
			String queuedPath = tempFile.getFilePath();
			if (remotePath.equals(queuedPath)) {
				isExisted = true;
			}
		}

		if (!isExisted) {
			getFiles().add(miniFile);
		}
		new DownLoadConsumer(getFiles());
	}

}
