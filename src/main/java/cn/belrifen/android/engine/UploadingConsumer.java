/*
 * Starts uploads one at a time: the single-thread pool runs each submitted UploadThread in
 * submission order, and this class never shuts the pool down. startUpload refreshes the API object
 * and submits only files in RUN that are not already in progress. The static handler, set through
 * setHandler, is what each UploadThread waits for in awaitHandler and then reports to.
 */
package cn.belrifen.android.engine;

import android.os.Handler;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.model.UploadingFile;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传文件的消费方
 * 
 */
public class UploadingConsumer {

	private ExecutorService executorService = Executors.newFixedThreadPool(1); // 创建一个可重用固定线程数的线程池
	private static UploadingConsumer consumer = null;
	private BelrifenAPI<AuthSession> mApi;
	/**
	 * 消息处理器
	 */
	private static Handler handler;

	/**
	 * 静态方法获取实例
	 * 
	 * @return UploadingConsumer
	 */
	public static UploadingConsumer getInstance() {
		if (consumer == null)
			synchronized (UploadingConsumer.class) {
				if (consumer == null) {
					consumer = new UploadingConsumer();
				}
			}
		return consumer;
	}

	/**
	 * 保证此类只能通过此mehtod实例化
	 */
	private UploadingConsumer() {
	}

	/**
	 * 启动列表中等待上传的文件
	 */
	public void startUpload(List<UploadingFile> files) {
		this.mApi = AppManager.getInstance().getApi();
		for (UploadingFile uploadingFile : files) {
			// 如果文件没有处于上传状态
			if (!uploadingFile.isDoing()
					&& uploadingFile.getListener().getStatus() == ProgressListener.ProgressType.RUN) {
				// Marking the file as doing before submission keeps a second startUpload call over
				// the same list from queuing it twice.
				uploadingFile.setDoing(true);
				executorService.submit(new UploadThread(uploadingFile,mApi));
			}
		}
	}

	/**
	 * 获取消息
	 * 
	 * @return Handler
	 */
	public static Handler getHandler() {
		return handler;
	}

	/**
	 * 设置handler
	 * 
	 * @param handler
	 *            Handler
	 */
	public static synchronized void setHandler(Handler handler) {
		UploadingConsumer.handler = handler;
		UploadingConsumer.class.notifyAll();
	}

	/**
	 * 等待传输界面交出handler，之后的消息才有接收者
	 * 
	 * @throws InterruptedException
	 *             等待被中断
	 */
	public static synchronized void awaitHandler() throws InterruptedException {
		while (handler == null) {
			// wait releases the class lock, so setHandler can run, and its notifyAll wakes every
			// waiting upload.
			UploadingConsumer.class.wait();
		}
	}

}
