/*
 * Deletes the selected remote files one by one on a background AsyncTask behind a non-cancelable
 * loading dialog. After each successful delete it drops the cached FileTable rows under that path
 * and removes any downloaded local copy found by file hash, clearing its download record only when
 * the local delete works. Failures do not stop the loop; onPostExecute shows a count of non-server
 * failures first, otherwise the last server error, otherwise a success toast.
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
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除业务处理
 * 
 *
 */
public class DeleteService {
	/**
	 * 删除文件请求
	 * 
	 * @param context
	 * @param selectedList
	 */
	public static void deleteFile(final Context context,
			final List<MiniFile> selectedList) {
			// execute() returns at once; the deletes run in the background and onPostExecute is
			// posted to the main thread afterwards.
			new AsyncTask<Void, Void, Integer>() {
				// Fields below are set in onPreExecute on the main thread before doInBackground
				// reads them.
				private Dialog pd;
				private BelrifenAPI<AuthSession> mApi;
				// Paths whose delete failed with a non-server exception.
				private List<String> errs;
				// Holds only the most recent server exception; earlier ones are overwritten.
				private BelrifenServerException belrifenServerException;

				@Override
				protected void onPreExecute() {
					pd = MiniProgressDialog.createLoadingDialog(context,
							context.getResources().getString(
									R.string.delete_file));
					pd.setCancelable(false);
					pd.show();
					mApi = AppManager.getInstance().getApi();
					errs = new ArrayList<String>();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Each file is handled independently; a failed delete skips its cleanup but
					// not the next file.
					for (int i = 0; i < selectedList.size(); i++) {
						MiniFile file = selectedList.get(i);
						String path = file.getFilePath();
						String hash = file.getFileHash();
						try {
							mApi.delete(path);
						} catch (BelrifenException e) {
							Log.w(Utils.class.getName(), e.getMessage(),e);
							if (e instanceof BelrifenServerException) {
								belrifenServerException = (BelrifenServerException) e;
							} else {
								errs.add(path);
							}
							// Skips the local cleanup, so cached rows and downloaded copies stay
							// for files the server did not delete.
							continue;
						}
						// 删除数据库中的对应关系
						FileTable.deleteByParentDirectory(path);
						// 同时要删除本地对应的文件
						String localPath = FileDownloadTable
								.getLocalPath2Hash(hash);
						if (!TextUtils.isEmpty(localPath)) {
							File localFile = new File(localPath);
							if (localFile.exists()) {
								// The download record is removed only if the file itself was
								// removed, so a failed local delete leaves the record pointing at
								// the still-existing file.
								boolean result = localFile.delete();
								if (result) {
									FileDownloadTable.deleteData2Hash(hash);
								}
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Integer result) {
					pd.dismiss();
					if (result != null) {
						Utils.showToast(result);
					} else {
						// Non-server failures take precedence: with 3 files and 1 network failure
						// the toast is "1" followed by the file_del_err text, even if a server
						// error also occurred.
						long err = errs.size();
						if (err > 0L) {
							Utils.showToast(err
									+ context.getResources().getString(
											R.string.file_del_err));
						} else if (belrifenServerException != null) {
							Utils.httpFalse(context, belrifenServerException);
						} else {
							Utils.showToast(R.string.file_del_ok);
						}
					}

				}
			}.execute();
	}

}
