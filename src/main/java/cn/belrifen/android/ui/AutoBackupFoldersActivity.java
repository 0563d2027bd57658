/*
 * Turns folder auto-backup on and off. On every start the toggle is set from the AUTOBACKUP_FOLDER
 * flag in the "service" preferences. Checking it opens AutoBackupAddFoldersActivity to pick
 * folders, and unchecking removes the stored folder paths and stops the folder watcher service.
 * The folder row opens the same screen for a result, and tag2 opens MainActivity on the
 * auto-backup root with backup type 2.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.ui.base.BaseActivity;

public class AutoBackupFoldersActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private Button goBackBtn;
	private TextView captionTv;
	private ToggleButton openBackupFolder;
	private RelativeLayout selectFolderLayout;
	private Button autobackupedBt;
	private TextView autobackupPrompt;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_autobackup_folder);
		super.onCreate(savedInstanceState);
		
		// onStart reads sp, and Android runs onStart after onCreate, so sp is set in time.
		sp = getSharedPreferences("service", MODE_PRIVATE);
	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		autobackupPrompt = (TextView) findViewById(R.id.autobackup_prompt);
		openBackupFolder = (ToggleButton) findViewById(R.id.folder_checkbox);
		selectFolderLayout = (RelativeLayout) findViewById(R.id.select_folder_layout);
		autobackupedBt = (Button) findViewById(R.id.tag2);
	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);
		openBackupFolder.setOnCheckedChangeListener(this);
		selectFolderLayout.setOnClickListener(this);
		autobackupedBt.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		captionTv.setText(R.string.folder_autobackup);
		String text = String.format(getString(R.string.album_msg), MiniSharePre.getHost());
		autobackupPrompt.setText(text);
		// This sets only the check image, from OptionTable. onStart sets both the image and the
		// checked state from the preference flag, which is a separate store.
		if(OptionTable.getValue("AUTOBACKUP_FOLDER").equals("1")){
			openBackupFolder.setButtonDrawable(R.drawable.check_true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 恢复开关状态时不触发监听
		openBackupFolder.setOnCheckedChangeListener(null);
		// A missing key reads as false, so the toggle starts off until something stores true.
		boolean enabled = sp.getBoolean("AUTOBACKUP_FOLDER", false);
		if (enabled) {
			openBackupFolder.setChecked(true);
			openBackupFolder.setButtonDrawable(R.drawable.check_true);
		} else {
			openBackupFolder.setChecked(false);
			openBackupFolder.setButtonDrawable(R.drawable.check_false);
		}
		openBackupFolder.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.tag2:
			// backup type 2: folder backup
			intent.putExtra("autobackup", 2);
			intent.putExtra("autobackupPath", BelrifenConst.AUTOBACKUP_ROOT);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.select_folder_layout:
			// The boolean extra is true here, while the toggle path passes false; both open the
			// same activity.
			intent.putExtra("autobackup", true);
			intent.setClass(this, AutoBackupAddFoldersActivity.class);
			// When that screen closes and this one starts again, onStart re-reads the flag and
			// resets the toggle to match it.
			startActivityForResult(intent, 0);
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Setting the value the button already has does not fire this listener again; only the
			// drawable visibly changes.
			openBackupFolder.setChecked(true);
			openBackupFolder.setButtonDrawable(R.drawable.check_true);
			Intent intent = new Intent(this, AutoBackupAddFoldersActivity.class);
			intent.putExtra("autobackup", false);
			// The flag is not set here. If it is still false when this screen starts again,
			// onStart unchecks the toggle.
			startActivity(intent);
		} else {
			// Unchecking removes all folder-backup paths (type 2) and clears the flag, mirroring
			// the photo/video screen, and stops the service that watches the folders.
			openBackupFolder.setChecked(false);
			openBackupFolder.setButtonDrawable(R.drawable.check_false);
			BackupFilePathsTable.delDataForType(2);
			sp.edit().putBoolean("AUTOBACKUP_FOLDER", false).commit();
			// Stopping a service that is not running has no effect on Android, so unchecking twice
			// is harmless.
			stopService(new Intent(this, AutoBackupFolderListenerService.class));
		}
		
	}
}
