/*
 * Starts video backups by queuing a BackupVideoThread on the shared backup executor. This happens
 * on each start command while on Wi-Fi, and whenever the media store's external video table
 * changes while any network is up. The content observer is registered in onCreate and removed in
 * onDestroy. Only the thread made by the last start command is kept in a field, so onDestroy stops
 * just that one.
 */
package cn.belrifen.android.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import cn.belrifen.android.util.Utils;

/**
 * 自动视频备份-监听视频内容变化
 */
public class BackupVideoListenerService extends Service
{
	private MediaContentObserver observer;

	private BackupVideoThread videoThread;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		// A Handler made here binds to the looper of the thread running onCreate, so onChange is
		// delivered on that thread.
		observer = new MediaContentObserver(new Handler());

		// 注册内容观察者
		getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	/**
	 * Each start command queues a full video pass when on Wi-Fi.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 如果WIFI可用，备份一遍视频内容
		if (Utils.isWifiNetwork(this))
		{
			videoThread = new BackupVideoThread(this);
			BackupExecutorService.getInstance().execute(videoThread);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 视频内容变化开始备份视频
	 */
	private class MediaContentObserver extends ContentObserver
	{
		public MediaContentObserver(Handler handler)
		{
			super(handler);
		}

		/**
		 * A change on any network queues a full video pass.
		 */
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// 如果网络可用，执行视频备份线程
			if (Utils.isNetworkAvailable(BackupVideoListenerService.this))
			{
				// Threads queued here are not kept in videoThread, so setRun in onDestroy does not
				// reach them.
				BackupExecutorService.getInstance().execute(
						new BackupVideoThread(BackupVideoListenerService.this));
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (videoThread != null)
		{
			videoThread.setRun(false);// 关闭文件上传线程
		}

		getContentResolver().unregisterContentObserver(observer);// 注销内容观察者

		super.onDestroy();
	}

}
