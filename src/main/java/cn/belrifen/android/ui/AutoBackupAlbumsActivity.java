/*
 * Turns photo or video auto-backup on and off, chosen by the "type" extra (0 photo, 1 video). The
 * on/off state is kept in the "service" preferences under AUTOBACKUP_PHOTO or AUTOBACKUP_VIDEO.
 * onStart copies that state onto the toggle, and onCheckedChanged acts on the user's changes:
 * checking opens the matching folder picker, and unchecking deletes that type's stored backup
 * paths and writes false. The folder row opens the picker for a result, and tag2 opens
 * MainActivity on the auto-backup root.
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
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.ui.base.BaseActivity;

public class AutoBackupAlbumsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private Button goBackBtn;
	private TextView captionTv;
	private ToggleButton openBackupAlbum;
	private RelativeLayout selectAlbumLayout;
	private TextView autobackupPrompt;
	private Button autobackupedBt;
	private TextView backupHintTv;
	private TextView backupTitleTv;
	private TextView selectAlbumTv;
	// 0: photo backup, 1: video backup
	private int type = -1;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_autobackup_albums);
		super.onCreate(savedInstanceState);
		// onStart reads sp, and Android runs onStart after onCreate, so sp is already set by then.
		sp = getSharedPreferences("service", MODE_PRIVATE);
	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		autobackupPrompt = (TextView) findViewById(R.id.autobackup_prompt);
		openBackupAlbum = (ToggleButton) findViewById(R.id.album_checkbox);
		selectAlbumLayout = (RelativeLayout) findViewById(R.id.select_alumb_layout);
		selectAlbumTv = (TextView)findViewById(R.id.select_album_tag);
		autobackupedBt = (Button) findViewById(R.id.tag2);
		backupHintTv = (TextView) findViewById(R.id.tag1);
		backupTitleTv = (TextView) findViewById(R.id.tag3);
	}

	@Override
	protected void initListener() {
		autobackupedBt.setOnClickListener(this);
		goBackBtn.setOnClickListener(this);
		openBackupAlbum.setOnCheckedChangeListener(this);
		selectAlbumLayout.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		// onStart, onClick and onCheckedChanged all branch on this value.
		type = getIntent().getIntExtra("type", -1);
		if (type == 0) {
			captionTv.setText(R.string.album_autobackup);
		}else if (type == 1) {
			backupHintTv.setText(R.string.video_msg2);
			autobackupedBt.setText(R.string.vidoe_backuped);
			backupTitleTv.setText(R.string.video_autobackup);
			captionTv.setText(R.string.video_autobackup);
			selectAlbumTv.setText(R.string.select_videofolder);
		}
		// album_msg is a format string filled with the host from MiniSharePre; photo and video use
		// the same text.
		String text = String.format(getString(R.string.album_msg), MiniSharePre.getHost());
		autobackupPrompt.setText(text);
	}
	
	/**
	 * The toggle is re-synced with the stored flag every time the screen becomes visible. The
	 * listener is detached meanwhile, so restoring the state neither opens the folder picker nor
	 * clears that type's stored paths.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		openBackupAlbum.setOnCheckedChangeListener(null);
		if (type == 0) {
			boolean enabled = sp.getBoolean("AUTOBACKUP_PHOTO", false);
			if (enabled) {
				openBackupAlbum.setChecked(true);
				openBackupAlbum.setButtonDrawable(R.drawable.check_true);
			} else {
				openBackupAlbum.setChecked(false);
				openBackupAlbum.setButtonDrawable(R.drawable.check_false);
			}
		}
		else if(type == 1)
		{
			boolean enabled = sp.getBoolean("AUTOBACKUP_VIDEO", false);
			if (enabled) {
				openBackupAlbum.setChecked(true);
				openBackupAlbum.setButtonDrawable(R.drawable.check_true);
			} else {
				openBackupAlbum.setChecked(false);
				openBackupAlbum.setButtonDrawable(R.drawable.check_false);
			}
		}
		openBackupAlbum.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.tag2:
			// Unlike the picker intents, this extra carries the int type rather than a boolean,
			// along with the auto-backup root path.
			intent.putExtra("autobackup", type);
			intent.putExtra("autobackupPath", BelrifenConst.AUTOBACKUP_ROOT);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.select_alumb_layout:
			if (type == 0) {
				intent.putExtra("autobackup", true);
				intent.setClass(this, FolderImageActivity.class);
				// When the picker closes and this screen starts again, onStart re-reads the stored
				// flag and resets the toggle to match it.
				startActivityForResult(intent, 0);
			}else if (type == 1) {
				intent.putExtra("autobackup", true);
				intent.setClass(this, FolderVideoActivity.class);
				startActivityForResult(intent, 0);
			}
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Setting the value the button already has does not fire this listener again, so the
			// call only refreshes the button; the drawable shows the state.
			openBackupAlbum.setChecked(true);
			openBackupAlbum.setButtonDrawable(R.drawable.check_true);
			Intent intent = new Intent();
			intent.putExtra("autobackup", true);
			if (type == 0) {
				intent.setClass(this, FolderImageActivity.class);
			}
			else if (type == 1) {
				intent.setClass(this, FolderVideoActivity.class);
			}
			// Started without a result, and the flag is not written here. If the flag is still
			// false when this screen starts again, onStart turns the toggle back off: check, open
			// the picker, return, the flag reads false, the toggle is unchecked.
			startActivity(intent);
		} else {
			openBackupAlbum.setChecked(false);
			openBackupAlbum.setButtonDrawable(R.drawable.check_false);
			if (type == 0) {
				// Removes every stored path of this type, even if the stored flag was already
				// false.
				BackupFilePathsTable.delDataForType(0);
				// commit writes synchronously, so the next onStart already reads false.
				sp.edit().putBoolean("AUTOBACKUP_PHOTO", false).commit();
			}else if (type == 1) {
				BackupFilePathsTable.delDataForType(1);
				sp.edit().putBoolean("AUTOBACKUP_VIDEO", false).commit();
			}
		}
	}
}
