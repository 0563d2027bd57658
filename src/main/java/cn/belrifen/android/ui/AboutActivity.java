/*
 * Shows the About screen with the app version and rows for sharing, checking for updates and
 * sending feedback. Layout inflation comes first, then the view-binding, listener and view-setup
 * hooks work on that layout. All clicks go to one onClick, which switches on the view id. The
 * update row behaves differently per build channel string, and only one channel uses the update
 * library's callback.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * belrifen 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener{

	private TextView captionTv;

	private RelativeLayout shareLayout;

	private RelativeLayout updateLayout;

	private RelativeLayout suggestionLayout;

	private TextView appVeriosn;

	private Button goBackBtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate because the hooks below look up ids in it.
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		// This call resolves to Activity's findViewById(int), not to the no-argument hook that
		// contains it.
		captionTv = (TextView) findViewById(R.id.title_caption);

		appVeriosn = (TextView) findViewById(R.id.app_version);

		goBackBtn = (Button) findViewById(R.id.title_go_back);

		shareLayout = (RelativeLayout) findViewById(R.id.about_share_tag);
		updateLayout = (RelativeLayout) findViewById(R.id.about_upload_tag);
		suggestionLayout = (RelativeLayout) findViewById(R.id.about_suggestion_tag);

	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);

		shareLayout.setOnClickListener(this);
		suggestionLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);

	}

	@Override
	protected void initView() {
		captionTv.setText(R.string.about_caption);

		PackageManager manager;
		PackageInfo info = null;
		manager = this.getPackageManager();
		// This fallback is shown if the package lookup throws.
		String version = "1.0";
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The version name is appended directly after the label string, with no separator added
		// here.
		appVeriosn.setText(getString(R.string.about_belrifen) + version);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;

		case R.id.about_share_tag:
			// Plain-text share. The subject and body come from resources, and the chooser is
			// titled with the activity title.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra("android.ebox.point.send", true);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_context));
			startActivityForResult(Intent.createChooser(intent, getTitle()), 2007);
			break;

		case R.id.about_upload_tag:

			// Only the "Belrifen" channel checks for updates in-app. The other named channels
			// show a message instead, and unknown channels do nothing.
			if (getString(R.string.channel_name).equals("Belrifen")) {

				// forceUpdate starts the check, and the listener set next turns the returned
				// status into a toast.
				UmengUpdateAgent.forceUpdate(this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

							@Override
							public void onUpdateReturned(int updateStatus,
														 UpdateResponse updateInfo) {
								switch (updateStatus) {
								case 1: // has no update
									Utils.showToast(R.string.about_no_update);
									break;
								case 2: // none wifi
									Utils.showToast(R.string.about_nonewifi_update);
									break;
								case 3: // time out
									// A timeout is reported as a disconnect when no network is
									// available.
									if (Utils.isNetworkAvailable(AboutActivity.this)) {
										Utils.showToast(R.string.about_timeout_update);
									} else {
										Utils.showToast(R.string.http_disConnect);
									}
									break;
								// Other statuses show nothing from this listener.
								default:
									break;
								}
							}
						});
			} else if( getString(R.string.channel_name).equals("xiaomi") ){

				Utils.showToast(R.string.xiaomiupload_error);

			}else if( getString(R.string.channel_name).equals("baidu") ){
				Utils.showToast(R.string.baiduupload_error);
			}else if( getString(R.string.channel_name).equals("tenct") ){
				Utils.showToast(R.string.tenctupload_error);
			}


			break;

		case R.id.about_suggestion_tag:
			// Opens the feedback library's own screen; nothing is returned to this activity.
			FeedbackAgent agent = new FeedbackAgent(this);
            agent.startFeedbackActivity();

			break;

		default:
			break;
		}

	}

}
