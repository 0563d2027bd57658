/*
 * Moves the selected remote files into one target folder on a background AsyncTask behind a
 * non-cancelable dialog. Each item keeps its file name under the target; after a successful move,
 * if its hash is listed in selectedHashs and a downloaded copy exists, the download record is
 * updated to the new remote path. Failures do not stop the loop, and the final toast follows the
 * same precedence as DeleteService: non-server failure count, then the last server error, then
 * success.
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
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Move service
 * 
 * 
 */
public class MoveService {
	/**
	 * 移动文件
	 * 
	 * @param context
	 * @param targetFolder
	 * @param selectedFiles
	 * @param selectedHashs
	 */
	public static void move(final Context context, final String targetFolder,
			final List<MiniFile> selectedFiles, final List<String> selectedHashs) {
			// Returns at once; the moves run in the background, like DeleteService.
			new AsyncTask<Void, Void, List<BelrifenException>>() {
				private Dialog pd;
				private BelrifenAPI<AuthSession> mApi;
				// Created with the task, so it is empty at the start and filled only in
				// doInBackground.
				private List<BelrifenException> errors = new ArrayList<BelrifenException>();
				// Holds only the most recent server exception.
				private BelrifenServerException belrifenServerException;

				@Override
				protected void onPreExecute() {
					pd = MiniProgressDialog.createLoadingDialog(context,
							context.getResources()
									.getString(R.string.move_file));
					pd.setCancelable(false);
					pd.show();
					mApi = AppManager.getInstance().getApi();
				}

				@Override
				protected List<BelrifenException> doInBackground(Void... params) {
					for (int i = 0; i < selectedFiles.size(); i++) {
						String item = selectedFiles.get(i).getFilePath();
						String hash = selectedFiles.get(i).getFileHash();
						String fileName = new File(item).getName();
						// Each item keeps its name under the target folder.
						String movedPath = targetFolder + "/" + fileName;
						try {
							// Target path example: targetFolder "/docs" and item "/a/b.txt" give
							// "/docs/b.txt".
							mApi.move(item, movedPath);
							// 如果当前的文件已经下载到本地，则修改下载路径，因为目录改变了
							if (selectedHashs.contains(hash)) {
								// Local updates are attempted only for hashes the caller listed in
								// selectedHashs.
								String localPath = FileDownloadTable.getLocalPath2Hash(hash);
								if (!TextUtils.isEmpty(localPath)) {
									File localFile = new File(localPath);
									if (localFile.exists()) {
										// The local copy keeps its folder and name, and only the
										// recorded remote path changes to movedPath.
										String path = localFile.getParent();
										// 更新本地文件目录和文件夹名
										localFile.renameTo(new File(path,
												fileName));
										// Records the local path rebuilt from folder and name
										// together with movedPath, keyed by the file's hash.
										FileDownloadTable.updatePath2Hash(path + "/" + fileName, movedPath, hash);
									}
								}
							}
						} catch (BelrifenException e) {
							Log.w(Utils.class.getName(), e.getMessage(),e);
							// Server errors are kept aside and do not count toward the failure
							// total.
							if (e instanceof BelrifenServerException) {
								belrifenServerException = (BelrifenServerException) e;
							} else {
								errors.add(e);
							}
						}
					}
					return errors;
				}

				@Override
				protected void onPostExecute(List<BelrifenException> result) {
					pd.dismiss();
					// Reads the field directly; it is the same list doInBackground returned as
					// result.
					long err = errors.size();
					if (err > 0L) {
						Utils.showToast(err
								+ context.getResources().getString(
										R.string.file_move_err));
					} else if (belrifenServerException != null) {
						Utils.httpFalse(context, belrifenServerException);
					} else {
						Utils.showToast(R.string.file_remove_ok);
					}
				}
			}.execute();
	}
}
