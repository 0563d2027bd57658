/*
 * Runs one album backup pass when created. If the active network is Wi-Fi, onCreate starts a
 * BackupAlbumThread on a new thread, and onDestroy asks that thread to stop. Further start
 * requests start no new pass, because onCreate runs once per service instance.
 */
package cn.belrifen.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * 自动相册备份-基于WIFI，仅执行一遍备份
 */
public class AutoBackupAlbumService extends Service
{
	/*相册备份线程*/
	private BackupAlbumThread thread;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
        if(isWifiNetwork())//判断WIFI是否可用
        {
        	thread = new BackupAlbumThread(this);
			new Thread(thread).start();//开启自动备份相册线程
        }
	}
	
	/**
	 * 判断WIFI是否可用
	 * @return WIFI可用返回true,否则返回false
	 */
	private boolean isWifiNetwork()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();   //获取当前激活的网络连接信息
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public void onDestroy()
	{
		// thread stays null when Wi-Fi was absent at creation, so there is nothing to stop.
		if (thread != null)
		{
			thread.setRun(false);//停止自动备份相册线程
		}
		super.onDestroy();
	}
}
