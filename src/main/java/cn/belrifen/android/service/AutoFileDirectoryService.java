/*
 * Runs one directory backup pass when created. If the active network is Wi-Fi, onCreate starts a
 * BackupDirectoryThread on its own thread rather than on the shared executor, and onDestroy asks
 * it to stop.
 */
package cn.belrifen.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * 自动文件目录备份-基于WIFI,仅执行一遍备份
 */
public class AutoFileDirectoryService extends Service
{
	private BackupDirectoryThread thread;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
        if(isWifiNetwork())
        {
        	thread = new BackupDirectoryThread();
			new Thread(thread).start();
        }
	}
	
	private boolean isWifiNetwork()//判断WIFI是否可用
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();   //获取当前激活的网络连接信息
		
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	
	@Override
	public void onDestroy()
	{
		// thread is null when Wi-Fi was absent at creation, so the check avoids signalling a pass
		// that never ran.
		if(thread!=null)
		{
			thread.setRun(false);//停止自动备份文件目录线程
		}
		super.onDestroy();
	}

}
