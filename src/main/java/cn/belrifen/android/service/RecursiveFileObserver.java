package cn.belrifen.android.service;

import android.content.Context;
import android.os.FileObserver;

import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches a backup folder and all its sub folders: a file created, written and closed, or moved
 * in is queued for upload to the remote backup folder; a new or moved-in sub folder is watched
 * too and its files queued.
 */
public class RecursiveFileObserver extends FileObserver
{
	/** 监听的事件 */
	private static final int MASK = FileObserver.CREATE | FileObserver.CLOSE_WRITE
			| FileObserver.MOVED_TO;

	/** 本地目录 */
	private String localDir;

	/** 远程目录 */
	private String remoteDirUrl;

	private Context context;

	/** one observer per sub folder; the root is this observer itself */
	private List<FileObserver> observers = new ArrayList<FileObserver>();

	/** the upload queued last; a not yet queued one until then, so it is never null */
	private volatile SingleBackupThread thread;

	/**
	 * @param localDir     本地目录
	 * @param remoteDirUrl 远程目录
	 * @param context      上下文
	 */
	public RecursiveFileObserver(String localDir, String remoteDirUrl, Context context)
	{
		// This observer watches only the root. FileObserver does not descend into sub folders, so
		// each sub folder gets its own SingleFileObserver.
		super(localDir, MASK);
		this.localDir = localDir;
		this.remoteDirUrl = remoteDirUrl;
		this.context = context;
		this.thread = new SingleBackupThread(localDir, remoteDirUrl);
	}

	/**
	 * @return the upload queued last, so it can be stopped
	 */
	public SingleBackupThread getThread()
	{
		return thread;
	}

	@Override
	public void startWatching()
	{
		super.startWatching();
		// Existing sub folders are only watched here; their files are not queued. Only a folder
		// that appears later has its contents uploaded at once.
		watchSubfolders(new File(localDir));
	}

	@Override
	public void stopWatching()
	{
		super.stopWatching();
		// Event callbacks add observers while stopWatching clears the list, so both take this
		// lock.
		synchronized (observers)
		{
			for (FileObserver observer : observers)
			{
				observer.stopWatching();
			}
			observers.clear();
		}
	}

	/**
	 * Events of the root folder; path is relative to it.
	 */
	@Override
	public void onEvent(int event, String path)
	{
		if (path != null)
		{
			handle(event, new File(localDir, path));
		}
	}

	private void handle(int event, File file)
	{
		// Masking drops flag bits such as the directory flag, so only the event type is compared.
		int type = event & FileObserver.ALL_EVENTS;
		if (type != FileObserver.CREATE && type != FileObserver.CLOSE_WRITE
				&& type != FileObserver.MOVED_TO)
		{
			return;
		}
		if (file.isDirectory())
		{
			// 新目录：监听它及其子目录，并备份其中已有的文件
			if (type != FileObserver.CLOSE_WRITE)
			{
				// A new folder is watched before it is listed. Files written after this point
				// raise events, and files already there are caught by uploadAll, so a file can be
				// queued twice. A folder only reacts to CREATE or MOVED_TO.
				watch(file);
				watchSubfolders(file);
				uploadAll(file);
			}
		}
		else if (file.isFile())
		{
			// Sent when created, and again once written (CLOSE_WRITE); the single-threaded backup
			// executor sends them in order, so the last upload carries the final content.
			upload(file);
		}
	}

	private void watchSubfolders(File dir)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that is gone or unreadable. Nothing below it is
		// watched then.
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				watch(file);
				watchSubfolders(file);
			}
		}
	}

	private void watch(File dir)
	{
		FileObserver observer = new SingleFileObserver(dir.getAbsolutePath());
		observer.startWatching();
		synchronized (observers)
		{
			observers.add(observer);
		}
	}

	private void uploadAll(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				uploadAll(file);
			}
			else
			{
				// Every file at every depth becomes its own upload task.
				upload(file);
			}
		}
	}

	/**
	 * Queues one file on the backup executor when a network is available; otherwise the next full
	 * directory pass takes it.
	 */
	private void upload(File file)
	{
		if (Utils.isNetworkAvailable(context))
		{
			// each sub folder's observer calls this on its own thread, so the field is not read back
			SingleBackupThread upload = new SingleBackupThread(file.getAbsolutePath(), remoteDirUrl);
			thread = upload;
			BackupExecutorService.getInstance().execute(upload);
		}
	}

	/**
	 * Watches one sub folder and hands its events, with full paths, to the outer observer.
	 */
	private class SingleFileObserver extends FileObserver
	{
		private String dir;

		public SingleFileObserver(String dir)
		{
			super(dir, MASK);
			this.dir = dir;
		}

		@Override
		public void onEvent(int event, String path)
		{
			if (path != null)
			{
				handle(event, new File(dir, path));
			}
		}
	}
}
