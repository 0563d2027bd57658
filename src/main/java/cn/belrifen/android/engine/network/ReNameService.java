/*
 * Renames one remote item by moving src to path, then rewrites the FileTable cache entries and,
 * for a downloaded file, renames the local copy within its folder and updates its download record.
 * Work runs on a background AsyncTask behind a non-cancelable dialog; success shows nothing, a
 * server error goes to Utils.httpFalse and any other failure shows the rename-failed toast.
 */
package cn.belrifen.android.engine.network;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.belrifen.android.R;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.component.MiniProgressDialog;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.List;

/**
 * Rename service
 * 
 * 修改服务端数据之后，本地数据库数据缓存也需要修改
 * 
 * 
 */
public class ReNameService {
	/**
	 * path is the new full remote path, src the old one, dst the new name used for the local copy;
	 * hash identifies the item and hashs lists the hashes whose local copies should follow the
	 * rename.
	 */
	public static void reName(final Context context, final String path,
			final String src, final String dst, final List<String> hashs,
			final String hash) {
		new AsyncTask<Void, Void, BelrifenException>() {
			private Dialog pd;
			private BelrifenAPI<AuthSession> mApi;

			@Override
			protected void onPreExecute() {
				pd = MiniProgressDialog.createLoadingDialog(context,
						context.getResources().getString(R.string.rename_file));
				pd.setCancelable(false);
				pd.show();
				mApi = AppManager.getInstance().getApi();
			}

			@Override
			protected BelrifenException doInBackground(Void... params) {
				try {
					// If the move throws, none of the cache or local updates below run.
					mApi.move(src, path);
					// 更新数据库中的数据源
					FileTable.updateParentDirectory(src, path);
					// Both the parent-directory and path columns are rewritten from src to path,
					// so cached rows below a renamed folder follow it.
					FileTable.updatePath(src, path);
					// 同时修改本地已经下载到本地同名的文件
					if (hashs.contains(hash)) {
						// Only runs for hashes the caller listed in hashs.
						String localPath = FileDownloadTable.getLocalPath2Hash(hash);
						if (!TextUtils.isEmpty(localPath)) {
							File localFile = new File(localPath);
							if (localFile.exists()) {
								String mPath = localFile.getParent();
								// 更新本地文件目录和文件夹名
								localFile.renameTo(new File(mPath, dst));
								// The record gets the renamed local path and the new remote path,
								// keyed by hash.
								FileDownloadTable.updatePath2Hash(mPath + "/"
										+ dst, path, hash);
							}
						}
					}

				} catch (BelrifenException e) {
					Log.e(Utils.class.getName(), e.getMessage(),e);
					return e;
				}
				// Null signals success to onPostExecute.
				return null;
			}

			@Override
			protected void onPostExecute(BelrifenException result) {
				pd.dismiss();
				// A null result means success, which shows no message.
				if (result != null) {
					if (result instanceof BelrifenServerException) {
						Utils.httpFalse(context,
								(BelrifenServerException) result);
					} else {
						Utils.showToast(R.string.file_rename_faile);
					}
				}
			}
		}.execute();
	}
}
