/*
 * Keeps backup directories watched and backed up. Each start request replaces the
 * RecursiveFileObserver set with one observer per directory read from the local table. If any
 * network is available, it then queues one BackupDirectoryThread pass on the shared single-thread
 * executor. The observer list is created in onCreate and owned here, and onDestroy stops the pass
 * and each observer's thread and watching.
 */
package cn.belrifen.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 自动备份文件目录-监听文件变化
 */
public class AutoBackupFolderListenerService extends Service
{
	/**保存RecursiveFileObserver*/
	private List<RecursiveFileObserver> fileObservers;

	/**文件目录备份线程*/
	private BackupDirectoryThread thread;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		fileObservers = new ArrayList<RecursiveFileObserver>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		//如果列表不为空，停止列表中的所有目录监听
		if(fileObservers != null && fileObservers.size() > 0)
		{
			for(RecursiveFileObserver fileObserver : fileObservers)
			{
				fileObserver.stopWatching();
			}
			fileObservers.clear();//清除list
		}
		//从本地数据库获取需要备份的文件目录
		Map<String, String> directorys = BackupFilePathsTable.selectDirectoryForMap(2);
		
		Set<Entry<String, String>> entrys = directorys.entrySet();
		Iterator<Entry<String, String>> iterator = entrys.iterator();

		//开始监听文件目录
		while (iterator.hasNext())
		{
			Entry<String, String> entry = iterator.next();
			// The map key is the local directory and the value its remote path, the same pairing
			// BackupDirectoryThread uses.
			RecursiveFileObserver fileObserver = new RecursiveFileObserver(entry.getKey(), entry.getValue(),this);
			fileObserver.startWatching();
			fileObservers.add(fileObserver);
		}

		//如果网络可用，执行一遍目录备份
		if (Utils.isNetworkAvailable(this))
		{
			// Only the latest pass is kept in thread, so onDestroy can signal just that one.
			thread = new BackupDirectoryThread();
			BackupExecutorService.getInstance().execute(thread);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if(thread!=null)
		{
			thread.setRun(false);//关闭文件上传线程
		}
		
		//停止列表中的目录监听线程
		if (fileObservers != null && fileObservers.size() > 0)
		{
			for (RecursiveFileObserver fileObserver : fileObservers)
			{
				fileObserver.getThread().setRun(false);
				fileObserver.stopWatching();
			}
		}
		
		super.onDestroy();
	}
	
}
