/*
 * Shows the settings screen: the user's display name, the size of the local cache folder, and
 * entries for account settings, about, cache cleaning and logout. BaseActivity's onCreate drives
 * findViewById, initListener and initView, and after that every click goes through one onClick
 * that switches on the view id. The display name is shown first from the local store and then
 * refreshed by GetUserInfoAsyncTask from UserManager.getUser. Cache cleaning and logout each open
 * the dialog_prompt layout and act only on its positive button. The cleaning task shares the
 * cleanPg dialog and the fileSizeTv label with initView.
 */
package cn.belrifen.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.component.MiniProgressDialog;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.MiniActivityManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.manager.UserManager;
import cn.belrifen.android.model.User;
import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.service.BackupAlbumListenerService;
import cn.belrifen.android.service.BackupVideoListenerService;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;

/****
 * 设置主界面
 */
public class SettingActivity extends BaseActivity implements OnClickListener {
	private TextView captionTv;
	private Button goBackBtn;
	private RelativeLayout accLayout;
	private RelativeLayout cleanCacheLayout;
	private LinearLayout aboutLayout;
	private TextView displayNameTv;
	private Button logoutBtn;
	private TextView fileSizeTv;
	/**
	 * Loading dialog built once in initView and reused by every cache-clean run. It is not
	 * cancelable, so it stays on screen until the task's onPostExecute dismisses it.
	 */
	private Dialog cleanPg;

	/**
	 * The "service" preferences file. It is assigned only after super.onCreate returns, so it is
	 * still null while findViewById, initListener and initView run; only the logout confirm
	 * handler uses it, and it clears the whole file.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, which calls findViewById,
		// initListener and initView in turn, so the views must exist by then.
		setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("service", MODE_PRIVATE);

	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) this.findViewById(R.id.title_caption);
		goBackBtn = (Button) this.findViewById(R.id.title_go_back);
		accLayout = (RelativeLayout) this.findViewById(R.id.setting_account);
		cleanCacheLayout = (RelativeLayout) this
				.findViewById(R.id.cache_clean_tag);
		aboutLayout = (LinearLayout) this.findViewById(R.id.setting_about);
		displayNameTv = (TextView) this.findViewById(R.id.user_name);
		logoutBtn = (Button) this.findViewById(R.id.setting_logout_btn);
		fileSizeTv = (TextView) this.findViewById(R.id.tv_fileSize);

	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);
		accLayout.setOnClickListener(this);
		cleanCacheLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		captionTv.setText(R.string.setting);
		// The locally stored name is shown at once; GetUserInfoAsyncTask below may replace it with
		// the value from getUser.
		User user = UserManager.getInstance().getUserForDB();
		displayNameTv.setText(user.getDisplayName());
		cleanPg = MiniProgressDialog.createLoadingDialog(SettingActivity.this,getResources().getString(R.string.clear_data));
		cleanPg.setCancelable(false);
		//获取用户信息
		new GetUserInfoAsyncTask().execute();
		// The size is read from the SD path plus "/BelriFen/" and the uid. Cleaning builds its path
		// from external storage and the user's uid, so both should point at the same directory.
		String cachePath = Utils.getSDPath() + "/BelriFen/"
				+ MiniSharePre.getUid();
		File cacheFile = new File(cachePath);
		// 判断路径是否存在
		if (cacheFile.exists() && cacheFile.isDirectory()) {
			// Total size of the cache folder, formatted for display. The literal "0KB" in the else
			// branch is the marker that onClick compares against to skip cleaning.
			long fileSize = Utils.getFileSize(cacheFile);
			fileSizeTv.setText(Utils.formatSize(fileSize));
		} else {
			fileSizeTv.setText("0KB");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.setting_account:
			openActivity(AccountSettingActivity.class);
			break;
		case R.id.setting_logout_btn:
			// The logout prompt is not cancelable, so only its two buttons can close it.
			final Dialog logoutDialog = new Dialog(this, R.style.MyDialogStyle);
			logoutDialog.setContentView(R.layout.dialog_prompt);
			logoutDialog.setCancelable(false);
			TextView dialogText = (TextView) logoutDialog
					.findViewById(R.id.message);
			dialogText.setText(R.string.dialog_logout);
			Button logoutSureBtn = (Button) logoutDialog
					.findViewById(R.id.positiveButton);
			Button logoutCancelBtn = (Button) logoutDialog
					.findViewById(R.id.negativeButton);
			logoutSureBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Order matters here: prefs are cleared and the backup services are stopped
					// first. The welcome screen is started before all activities are finished, so
					// the task is never left empty.
					logoutDialog.dismiss();
					// commit writes the cleared preferences synchronously, so they are gone before
					// the services are stopped and the welcome screen opens.
					sp.edit().clear().commit();
					// The three auto-backup listener services are stopped by class; a service that
					// must also end on logout has to be added to this array.
					for (Class<?> backup : new Class<?>[] { BackupAlbumListenerService.class,
							BackupVideoListenerService.class, AutoBackupFolderListenerService.class }) {
						stopService(new Intent(SettingActivity.this, backup));
					}
					openActivity(WelcomeActivity.class);
					AppManager.clean();
					MiniActivityManager.getAppManager().finishAllActivity();
				}

			});
			logoutCancelBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					logoutDialog.dismiss();
				}

			});
			logoutDialog.show();
			break;
		case R.id.cache_clean_tag:
			// Cleaning is skipped when the label reads "0KB", which initView sets when the folder
			// is missing and a successful clean sets afterwards. The size is not recomputed here,
			// so the label alone decides.
			if ("0KB".equals(fileSizeTv.getText())) {
				Utils.showToast(R.string.cache_clean_null);
				return;
			}
			// 清除缓存提示框
			final Dialog cleanCacheDialog = new Dialog(this,
					R.style.MyDialogStyle);
			cleanCacheDialog.setContentView(R.layout.dialog_prompt);
			// Unlike the logout prompt, this one can be dismissed with back, which simply skips
			// the clean.
			cleanCacheDialog.setCancelable(true);
			cleanCacheDialog.show();
			TextView cacheDialogText = (TextView) cleanCacheDialog
					.findViewById(R.id.message);
			cacheDialogText.setText(R.string.dialog_cache_clean);
			Button cacheSureBtn = (Button) cleanCacheDialog
					.findViewById(R.id.positiveButton);
			Button cacheCancelBtn = (Button) cleanCacheDialog
					.findViewById(R.id.negativeButton);
			// 确定按钮事件监听器
			cacheSureBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					cleanCacheDialog.dismiss();
					// The background step only resolves the folder path through
					// UserManager.getUser, which may throw. Listing and deleting happen in
					// onPostExecute, on the main thread, after the progress dialog is hidden.
					new AsyncTask<Void, Void, File>() {
						// At most one of these two fields is set, chosen by the type of the
						// exception caught in doInBackground; onPostExecute reads them to pick the
						// message.
						private BelrifenServerException httpError;
						private BelrifenException localError;

						@Override
						protected void onPreExecute() {
							cleanPg.show();
						}

						@Override
						protected File doInBackground(Void... params) {
							// If getUser throws, localPath stays empty and the File points at "".
							// listFiles() then returns null, so the user sees the error, not a
							// delete attempt.
							String localPath = "";
							try {
								localPath = Environment
										.getExternalStorageDirectory()
										+ "/BelriFen/"
										+ UserManager.getInstance().getUser()
												.getUid();
							} catch (BelrifenException e) {
								if (e instanceof BelrifenServerException) {
									httpError = (BelrifenServerException) e;
								} else {
									localError = e;
								}
							}
							return new File(localPath);
						}

						@Override
						protected void onPostExecute(File file) {
							cleanPg.dismiss();
							// 目录无法列出时提示没有缓存
							if (file.listFiles() == null) {
								if (httpError != null) {
									Utils.httpFalse(SettingActivity.this, httpError);
								} else {
									Utils.showToast(localError != null ? R.string.http_util : R.string.cache_clean_null);
								}
							} else {
								// 提示删除成功或失败
								if (Utils.deleteDir(file)) {
									Utils.showToast(R.string.cache_clean_success);
									// Resetting the label keeps the "0KB" check in onClick in step
									// with the emptied folder.
									fileSizeTv.setText("0KB");
								} else {
									Utils.showToast(R.string.cache_clean_fail);
								}
								// 提示服务端错误
								if (httpError != null) {
									Utils.httpFalse(SettingActivity.this,
											httpError);
								}
								// 提示本地错误
								else if (localError != null) {
									Utils.showToast(R.string.http_util);
								}
							}
						}
					}.execute();
				}
			});

			// 取消按钮事件监听器
			cacheCancelBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					cleanCacheDialog.dismiss();
				}

			});
			break;
		case R.id.setting_about:
			openActivity(AboutActivity.class);
			break;

		default:
			break;
		}
	}

	/**
	 * 获取用户信息异步处理类
	 * 
	 */
	private class GetUserInfoAsyncTask extends AsyncTask<Void, Void, User> {

		/**
		 * Split the same way as in the clean task: a BelrifenServerException goes to httpError,
		 * and any other BelrifenException goes to localError.
		 */
		private BelrifenException localError;
		private BelrifenServerException httpError;

		/**
		 * Runs off the main thread and returns null on any BelrifenException, recording which kind
		 * was thrown for onPostExecute.
		 */
		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				user = UserManager.getInstance().getUser();
			} catch (BelrifenException e) {
				if (e instanceof BelrifenServerException) {
					httpError = (BelrifenServerException) e;
				} else {
					localError = e;
				}
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// A null user means getUser threw. An empty display name is ignored, so the name
			// loaded from the local store stays. A server error is reported in preference to a
			// local one; both are never shown.
			if (user != null) {
				String displayName = user.getDisplayName();
				if(!TextUtils.isEmpty(displayName)){
					displayNameTv.setText(displayName);
				}
			}
			// 提示服务端错误
			if (httpError != null) {
				Utils.httpFalse(SettingActivity.this, httpError);
			}
			// 提示本地错误
			else if (localError != null) {
				Utils.showToast(R.string.http_util);
			}
		}
	}
}
