/*
 * On each broadcast it receives, reads three auto-backup flags from the private "service"
 * preferences and starts the listener service for each flag that is set. Photo, video and folder
 * backup can therefore resume without the user opening the app.
 */
package cn.belrifen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.service.BackupAlbumListenerService;
import cn.belrifen.android.service.BackupVideoListenerService;

/**
 * 开机自动启动服务
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sp = context.getSharedPreferences("service", Context.MODE_PRIVATE);
		// Each flag defaults to false, so a missing key leaves that backup off.
		boolean camera = sp.getBoolean("AUTOBACKUP_PHOTO", false);
		boolean video = sp.getBoolean("AUTOBACKUP_VIDEO", false);
		boolean folder = sp.getBoolean("AUTOBACKUP_FOLDER", false);
		if (camera)
		{
			context.startService(new Intent(context,
					BackupAlbumListenerService.class));// 开启自动备份相册服务
		}
		if (video)
		{
			context.startService(new Intent(context,
					BackupVideoListenerService.class));// 开始自动备份视频服务
		}
		if (folder)
		{
			context.startService(new Intent(context,
					AutoBackupFolderListenerService.class));// 开始自动备份文件夹服务
		}

	}

}
