/*
 * Creates a remote folder on a background AsyncTask while a loading dialog is shown, then reports
 * on the main thread. Success broadcasts "action.createFolder" so listeners can refresh and shows
 * a toast with the new folder's name; a server error goes to Utils.httpFalse and any other failure
 * to a generic server-error toast.
 */
package cn.belrifen.android.engine.network;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.component.MiniProgressDialog;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.util.Utils;

import java.io.File;

/**
 * 新建文件夹
 * 
 *
 */
public class CreateFolderService {
	/**
	 * Static API handle shared by every call, reassigned from AppManager at the start of each
	 * background run.
	 */
	private static BelrifenAPI<AuthSession> mApi = null;

	public static boolean create(final Context context, final String folderName) {
		boolean succ = false;
		new AsyncTask<Void, Void, Boolean>() {
			private Dialog pd;
			// Set only for server-side failures, so onPostExecute can tell them from other errors.
			private BelrifenServerException error;

			@Override
			protected void onPostExecute(Boolean result) {
				// The dialog was created in onPreExecute, which always runs before this on the
				// main thread.
				pd.dismiss();
				if (result) {
					final Intent refreshFileList = new Intent();
					refreshFileList.setAction("action.createFolder");
					context.sendBroadcast(refreshFileList);
					// Toast text is the success string plus the last path segment, for example
					// folderName "/docs/new" gives "new".
					Utils.showToast(Belrifen.getContext().getString(
							R.string.create_folder_success)
							+ new File(folderName).getName());
				} else if (error != null) {
					Utils.httpFalse(context, error);
				} else {
					// Failure without a server exception, such as a network error.
					Utils.showToast(R.string.hf_sever_erro);
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				pd = MiniProgressDialog.createLoadingDialog(
						context,
						context.getResources().getString(
								R.string.creating_folder));
				pd.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs on the worker thread; returning true only after createFolder returns
					// means any BelrifenException yields false.
					mApi = AppManager.getInstance().getApi();
					mApi.createFolder(folderName);
					return true;
				} catch (BelrifenException e) {
					Log.e(Utils.class.getName(), e.getMessage(),e);
					if (e instanceof BelrifenServerException) {
						error = (BelrifenServerException) e;
					}
					return false;
				}
			}
		}.execute();
		return succ;
	}

}
