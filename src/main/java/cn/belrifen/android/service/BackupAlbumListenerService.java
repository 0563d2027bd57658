/*
 * Backs up the photo album whenever it changes. onCreate registers a content observer on external
 * images. Each start request queues one BackupAlbumThread pass if Wi-Fi is active, and each change
 * notification queues another pass if any network is available. Passes run one at a time on the
 * shared executor, and onDestroy signals the start-request pass and unregisters the observer.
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
 * 自动相册备份-监听相册内容变化
 */
public class BackupAlbumListenerService extends Service
{
	private MediaContentObserver observer;

	private BackupAlbumThread albumThread;

	@Override
	public IBinder onBind(Intent intent)
	{

		return null;
	}

	@Override
	public void onCreate()
	{
		// The Handler is made on the thread running onCreate, so onChange is delivered there; the
		// upload itself runs on the executor.
		observer = new MediaContentObserver(new Handler());

		// 注册内容观察者
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 如果WIFI可用，备份一遍相册内容
		if (Utils.isWifiNetwork(this))
		{
			albumThread = new BackupAlbumThread(this);
			BackupExecutorService.getInstance().execute(albumThread);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 相册内容变化开始备份照片
	 */
	private class MediaContentObserver extends ContentObserver
	{
		public MediaContentObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			System.out.println("==============相册改变");
			// 如果网络可用，执行相册备份线程
			if (Utils.isNetworkAvailable(BackupAlbumListenerService.this))
			{
				BackupExecutorService.getInstance().execute(
						new BackupAlbumThread(BackupAlbumListenerService.this));
			}
		}

	}

	@Override
	public void onDestroy()
	{
		if (albumThread != null)
		{
			albumThread.setRun(false);// 关闭文件上传线程
		}

		getContentResolver().unregisterContentObserver(observer);// 注销内容观察者
		
		super.onDestroy();
	}

}
