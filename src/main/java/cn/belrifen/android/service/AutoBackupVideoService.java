/*
 * Runs one video backup pass when created. If the active network is Wi-Fi, onCreate starts a
 * BackupVideoThread on its own thread, and onDestroy asks it to stop. Each service instance starts
 * at most one pass.
 */
package cn.belrifen.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * 自动视频备份-基于WIFI，仅执行一遍备份
 */
public class AutoBackupVideoService extends Service
{
    private BackupVideoThread thread;
	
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
        	thread = new BackupVideoThread(this);
			new Thread(thread).start();
        }
    }
    
	private boolean isWifiNetwork()//判断WIFI是否可用
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();   //获取当前激活的网络连接信息
		
		// False when there is no active network or when the active one is not Wi-Fi, such as
		// mobile data.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	
	@Override
	public void onDestroy()
	{
		if(thread!=null)
		{
			thread.setRun(false);//停止自动备份视频线程
		}
		super.onDestroy();
	}
}
