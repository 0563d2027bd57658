/*
 * Loads the listing of one remote directory for display, always reading the final list from the
 * local FileTable cache. When SiteManager reports the site online after a refresh, the directory's
 * cached rows are first deleted and rebuilt from the server's metadata; offline, the existing
 * cache is used as is. Server failures are rethrown as BelrifenServerException and others as
 * BelrifenException with only the message.
 */
package cn.belrifen.android.engine.network;

import android.util.Log;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;

/**
 * 获取文件列表信息
 * 
 * 
 */
public class FileListService {

	/**
	 * 获取文件列表，如果是online，则先从服务端获取数据并写入数据库，
	 * 然后从数据库获取数据，显示在列表中
	 * 
	 * @throws BelrifenException
	 */
	public ArrayList<MiniFile> getResult(String directory)
			throws BelrifenException {
		ArrayList<MiniFile> fileList = new ArrayList<MiniFile>();
		// 获取服务器的连接状态
		SiteManager.getInstance().refresh();
		// The online check follows refresh, so it reflects the status just fetched.
		if (SiteManager.getInstance().getSite().isOnline()) {
			// Its returned list is discarded; it is called for its effect on the cache before the
			// read below.
			reSet(directory);
		}
		fileList = updateListView4Sqlite(directory);
		return fileList;
	}

	/**
	 * 将服务器数据插入到sqlite数据库中
	 * 
	 * @param path
	 */
	private ArrayList<MiniFile> reSet(String path) throws BelrifenException {
		// Cached rows are deleted before the fetch, so if getFiles throws, the directory's cache
		// is already empty and the exception reaches the caller of getResult.
		ArrayList<MiniFile> fileList;
		// 清空该目录下的表数据
		FileTable.deleteByParentDirectory(path);
		fileList = new ArrayList<MiniFile>();
		// 去服务器端获取数据
		BelrifenAPI.Entry mEntry = getFiles(path);
		// A null entry leaves the directory with no cached rows.
		if (mEntry != null) {
			//将当前文件转换为数据库对象保存到数据库中
			fileList = Utils.getCompleteFileList(MiniFile.setValue(mEntry, path), path);
		}
		return fileList;
	}

	private BelrifenAPI.Entry getFiles(String path) throws BelrifenException {
		BelrifenAPI.Entry result = null;
		try {
			// 从服务器获取目录的元数据
			result = AppManager.getInstance().getApi()
					.metadata(path, 0, null, true, null);
		} catch (BelrifenException e) {
			Log.e(Utils.class.getName(), e.getMessage(),e);
			if (e instanceof BelrifenServerException) {
				BelrifenServerException httpError = (BelrifenServerException) e;
				// Rebuilt with the same error so callers can still test for
				// BelrifenServerException.
				throw new BelrifenServerException(httpError.error);
			} else {
				// Keeps only the message, so the original cause is not attached.
				throw new BelrifenException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 直接使用sqlite数据库来显示
	 * 
	 * @param parentDirectory
	 */
	public ArrayList<MiniFile> updateListView4Sqlite(
			String parentDirectory) {
		ArrayList<MiniFile> fileList = null;
		// 更新列表
		if (!FileTable.isEmpty()) {
			// Runs only when the table holds any rows; otherwise the method returns null rather
			// than an empty list.
			fileList = FileTable
					.getALLByParentDirectory(parentDirectory);
			fileList = Utils.getCompleteFileList(fileList, parentDirectory);
		}
		return fileList;
	}

}
