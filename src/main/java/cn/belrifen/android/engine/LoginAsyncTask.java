/*
 * Logs a user in off the main thread while a non-cancellable progress dialog is shown.
 * doInBackground takes the server URL, user name and password and refreshes the site. It requires
 * the site to be online and to report a version, then opens the session, refreshes the user,
 * stores the access token pair in OptionTable and sends an installation request. It returns a
 * string resource id for a failure to toast, or null. onPostExecute then opens the next screen
 * when mApi was set, or shows the stored local or server error.
 */
package cn.belrifen.android.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.belrifen.android.R;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.AccessTokenPair;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.component.DoingDialogManager;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.MiniActivityManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.manager.UserManager;
import cn.belrifen.android.model.Site;
import cn.belrifen.android.ui.MainActivity;
import cn.belrifen.android.ui.BelrifenChooserActivity;
import cn.belrifen.android.util.Installation;
import cn.belrifen.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理登录请求
 * 
 */
public class LoginAsyncTask extends AsyncTask<String, Void, Integer> {
	private Context context; // 上下文
	BelrifenAPI<AuthSession> mApi = null;
	private String serverUrl;
	Dialog dialog;
	/**
	 * At most one of localError and httpError is set per run, and onPostExecute looks at them only
	 * when mApi is null.
	 */
	BelrifenException localError;
	BelrifenServerException httpError;
	// 第三方登录类型，0：miniyun登录，1：第三方登录;
	private int threeAppLoginCode;
	private boolean isMultiselect;

	public LoginAsyncTask(Context context, int threeAppLoginCode) {
		this.context = context;
		// 添加第三方登录类型
		this.threeAppLoginCode = threeAppLoginCode;
	}

	/**
	 * isMultiselect is used only for code 1 and is false when the two-argument constructor is
	 * used.
	 */
	public LoginAsyncTask(Context context, int threeAppLoginCode,
			boolean isMultiselect) {
		this.context = context;
		// 添加第三方登录类型
		this.threeAppLoginCode = threeAppLoginCode;
		this.isMultiselect = isMultiselect;
	}

	@Override
	protected void onPreExecute() { // 获取进度通知用户
		dialog = DoingDialogManager.show(context,
				context.getString(R.string.login_state));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params must hold at least three elements in this order: server URL, user name, password.
		this.serverUrl = params[0];
		String userName = params[1];
		String password = params[2];
		Site site = null;
		try {
			SiteManager.getInstance().refresh();
			site = SiteManager.getInstance().getSite();
		} catch (BelrifenException e) {
			if (e instanceof BelrifenServerException) {
				httpError = (BelrifenServerException) e;
			} else {
				localError = e;
			}
			// Returning null with an error field set makes onPostExecute show that error instead
			// of a toast.
			return null;
		}
		// An offline site yields R.string.http_util and a blank version yields
		// R.string.version_error, and both are shown as toasts.
		if (site.isOnline()) {
			// 检测服务器版本是否符合要求
			if (!TextUtils.isEmpty(site.getVersion())) {
				try {
					AppManager.getInstance().initSession(this.serverUrl,
							userName, password);
					mApi = AppManager.getInstance().getApi();
					UserManager.getInstance().refresh();
					AccessTokenPair atp = mApi.getSession().getAccessTokenPair();
					OptionTable.addOrUpdate("accessToken", atp.key);
					OptionTable.addOrUpdate("accessSecret", atp.secret);
				} catch (BelrifenException e) {
					mApi = null;
					if (e instanceof BelrifenServerException) {
						httpError = (BelrifenServerException) e;
					} else {
						localError = e;
					}
					return null;
				} catch (Exception ex) {
					mApi = null;
					return null;
				}
				// //////////////////开始提交安装信息///////////////////////////
				submitInstallaction();
				// //////////////////结束提交安装信息///////////////////////////
			} else {
				return R.string.version_error;
			}

		} else {
			return R.string.http_util;
		}
		return null;
	}

	/**
	 * 开始提交安装信息
	 */
	private void submitInstallaction() {
		// Runs on the background thread because doInBackground calls it; the response stream is
		// not read, and a failed request just returns null, so it cannot fail the login.
		String uuid = Installation.id(context).replace("-", "");
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("deviceId", uuid);
		requestParams.put("host", "t.filehost.example");
		// 发送请求
		BelrifenHttpService.getInputStreamForService(
				context.getString(R.string.installaction), requestParams);
	}

	@Override
	protected void onPostExecute(Integer result) {
		dialog.dismiss();
		if (result != null) {
			Utils.showToast(result.intValue());

		} else {
			if (mApi != null) {
				// The server URL is saved only after a successful login.
				MiniSharePre.setAutoHost(serverUrl);
				switch (threeAppLoginCode) {
				case 0:
					Utils.openActivity(context, MainActivity.class);
					break;
				case 1:
					// context must be an Activity here; the caller's extras are copied, and
					// FLAG_ACTIVITY_FORWARD_RESULT passes the result the chooser sets back to
					// whatever started the calling activity.
					Intent intent = new Intent(context,
							BelrifenChooserActivity.class);
					intent.putExtra("EXTRA_ISMULTISELECT", isMultiselect);
					intent.putExtras(((Activity) context).getIntent());
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					context.startActivity(intent);
					break;
				// Any code other than 0 and 1 behaves like 0.
				default:
					Utils.openActivity(context, MainActivity.class);
					break;
				}

				MiniActivityManager.getAppManager().finishAllActivity();
			} else if (localError != null) {
				Utils.LocalFalse(context, localError);
			} else if (httpError != null) {
				Utils.httpFalse(context, httpError);
			}
		}
	}

}
