/*
 * Shows account details: server host, display name, user name and used/total space. initView first
 * fills them from the locally stored user, then an AsyncTask refreshes the user from the server.
 * Its result, or the stored user on failure, updates the same views and the shared usedSpace/space
 * fields. From those fields initChartProgress sets a target, which a background thread animates in
 * small steps.
 */
package cn.belrifen.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.component.TasksCompletedView;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.manager.UserManager;
import cn.belrifen.android.model.User;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

/**
 * miniyun账户设置
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView captionTv;

	private Button goBackBtn;

	private TasksCompletedView tasks_view;
	private float mCurrentProgress;
	private float mTotalProgress;
	/**
	 * The amount added every 10 ms. For example, a target of 50 takes 51 steps of 0.97 (49.47)
	 * plus one of 0.53, so about 52 steps.
	 */
	private static final float PROGRESS_STEP = 0.97F;

	/**
	 * 服务器地址显示
	 */
	private TextView serverPathTv;
	/**
	 * 显示名称
	 */
	private TextView displayNameTv;
	/**
	 * 用户名称
	 */
	private TextView userNameTv;
	/**
	 * 容量使用情况
	 */
	private TextView spaceTv;

	/**
	 * 使用空间
	 */
	private long usedSpace;
	/**
	 * 总共空间
	 */
	private long space;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_acc_setting);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void findViewById() {
		tasks_view = (TasksCompletedView) findViewById(R.id.tasks_view);
		captionTv = (TextView) findViewById(R.id.title_caption);

		goBackBtn = (Button) findViewById(R.id.title_go_back);

		displayNameTv = (TextView) findViewById(R.id.user_name);
		serverPathTv = (TextView) findViewById(R.id.server_path);
		userNameTv = (TextView) findViewById(R.id.user_id);
		spaceTv = (TextView) findViewById(R.id.space);

	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);

	}

	@Override
	protected void initView() {

		captionTv.setText(R.string.account_setting);

		User user = UserManager.getInstance().getUserForDB();
		serverPathTv.setText(MiniSharePre.getHost());
		displayNameTv.setText(user.getDisplayName());
		userNameTv.setText(user.getUserName());

		usedSpace = user.getUsedSpace();
		space = user.getSpace();

		spaceTv.setText(Utils.formatSize(usedSpace) + "/" + Utils.formatSize(space));
		new AccountUserInfoAsyncTask().execute();
	}

	/**
	 * Progress的显示规则
	 */
	private void initChartProgress() {
		// Percentage used. For example, 2 GB of 10 GB gives 20, so the animated target is 80.
		// Rates under 0.01 are raised so the target stays at most 99.99.
		float useRate = ((float) usedSpace / (float) space) * 100;
		if (useRate < 0.01) {
			useRate = 0.01f;
		}
		mTotalProgress = 100 - useRate;
		// Reset to zero so each completed refresh animates from the start.
		mCurrentProgress = 0;
	}

	private class ProgressRunable implements Runnable {
		@Override
		public void run() {
			// The view gets its target before any progress is set.
			tasks_view.setmCountProgress(mTotalProgress);

			while (mCurrentProgress < mTotalProgress) {
				float remaining = mTotalProgress - mCurrentProgress;
				if (remaining > PROGRESS_STEP) {
					mCurrentProgress += PROGRESS_STEP;
				} else {
					// Adding only the remainder lands exactly on the target, which ends the loop.
					mCurrentProgress += remaining;
				}
				tasks_view.setProgress(mCurrentProgress);
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}

			}
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		default:
			break;
		}

	}


	private class AccountUserInfoAsyncTask extends AsyncTask<Void, Void, User> {
		private BelrifenServerException httpError;
		private BelrifenException localError;

		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				UserManager.getInstance().refresh();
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
			if (user == null) {
				// On failure the screen still shows the locally stored user.
				user = UserManager.getInstance().getUserForDB();
			}

			// A server error takes precedence over a local one, and the views below are filled
			// either way.
			if (httpError != null) {
				Utils.httpFalse(AccountSettingActivity.this, httpError);
			} else if (localError != null) {
				Utils.showToast(R.string.http_util);
			}

			serverPathTv.setText(MiniSharePre.getHost());
			displayNameTv.setText(user.getDisplayName());
			userNameTv.setText(user.getUserName());

			usedSpace = user.getUsedSpace();
			space = user.getSpace();
			spaceTv.setText(Utils.formatSize(usedSpace) + "/" + Utils.formatSize(space));
			initChartProgress();
			// A new thread is started for each completed refresh, and it reads the fields just set
			// by initChartProgress.
			new Thread(new ProgressRunable()).start();

		}

	}

}
