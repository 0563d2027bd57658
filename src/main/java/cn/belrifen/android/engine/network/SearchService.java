/*
 * Searches the whole remote tree from "/" for a key without hidden files and hands the matches
 * back synchronously by blocking on the AsyncTask. Error reporting happens later in onPostExecute:
 * a non-server error is shown and also marks the site offline, while a server error goes to
 * Utils.httpFalse.
 */
package cn.belrifen.android.engine.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * 搜索业务处理
 * 
 *
 */
public class SearchService {

	/**
	 * Returns the found files, or null when the search failed or the wait was interrupted.
	 */
	public static ArrayList<MiniFile> getSearchEntry(final Context context, final String key) {
		ArrayList<MiniFile> searchFileList = null;
		try {
			// execute().get() blocks the calling thread until doInBackground finishes;
			// onPostExecute runs afterwards on the main thread, so error toasts may appear after
			// this method has returned.
			searchFileList = new AsyncTask<Void, Object, ArrayList<MiniFile>>() {
				int limit;
				BelrifenException localError;
				BelrifenServerException httpError;
				@Override
				protected ArrayList<MiniFile> doInBackground(Void... params) {
					ArrayList<MiniFile> searchFileList = null;
					try {
						//isShowHiddenFile:是否查询隐藏文件
						boolean isShowHiddenFile = false;
						// limit is never assigned, so it keeps its default int value.
						searchFileList = MiniFile.setValue(AppManager.getInstance().getApi()
								.search("/", key,limit, isShowHiddenFile));
					} catch (BelrifenException e) {
						Log.e(getClass().getSimpleName(),
								"## DelRunnable is wrong error info "+e.getMessage());
						// Only one of the two error fields is set per failed search.
						if(e instanceof BelrifenServerException){
							httpError =(BelrifenServerException) e;
						}else{
							localError = e;
						}
					}
					return searchFileList;
				}

				@Override
				protected void onPostExecute(ArrayList<MiniFile> fileList) {
					// Errors are shown only when no list came back; a successful search shows
					// nothing here.
					if(fileList == null){
						if(localError != null){
							Utils.LocalFalse(context, localError);
							// A local error is taken as lost connectivity, so the site is switched
							// to offline.
							SiteManager.getInstance().setOffline();
						}else if (httpError != null) {
							Utils.httpFalse(context, httpError);
						}
					}
				}
			}.execute().get();
		} catch (InterruptedException e) {
			Log.e(Thread.currentThread().getStackTrace()[1].getClassName(),e.getMessage(), e);
		} catch (ExecutionException e) {
			Log.e(Thread.currentThread().getStackTrace()[1].getClassName(),e.getMessage(), e);
		}
		// Null after an interrupt or execution failure, and also after a failed search.
		return searchFileList;
	}
}
