/*
 * Lists the folders chosen for folder backup (type 2 in BackupFilePathsTable) and lets the user
 * add or remove them. initList loads their display names and, when there are any, replaces the
 * empty-state layout with a list. Both add buttons open FileBrowserActivity for a result, and
 * onActivityResult reloads the list whatever code comes back. Tapping a row stores its position
 * and opens a confirm dialog whose buttons come back to onClick by id. Confirming deletes that
 * entry and restarts AutoBackupFolderListenerService.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.adapter.AddBackupFolderAdapter;
import cn.belrifen.android.component.ShowDialog;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.ui.base.BaseActivity;

import java.util.List;

public class AutoBackupAddFoldersActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button goBackBtn;
	private Button addFolderBtn;
	private Button emptyBtn;
	private TextView captionTv;
	private RelativeLayout emptyLayout;
	private ListView localList;
	private List<String> folderAutobackupList;
	private AddBackupFolderAdapter adapter;
	/**
	 * Passed to each new adapter. It is false until one of the add buttons is pressed, so only
	 * lists built after returning from the browser get true.
	 */
	private boolean autobackup;
	private ShowDialog dialog;
	/**
	 * Row index saved by onItemClick and read when the dialog is confirmed; it refers to the
	 * adapter's rows as they were at the time of the tap.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViewById, initListener and initView are not called in this class, and they read
		// views from this layout, so the layout is set before super.onCreate.
		setContentView(R.layout.activity_autobackup_addfolder);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		addFolderBtn = (Button) findViewById(R.id.add_sever);
		emptyBtn = (Button) findViewById(R.id.add_autobackup_folder);
		emptyLayout = (RelativeLayout) findViewById(R.id.add_autobackupfolder_layout);
		localList = (ListView) findViewById(R.id.loacllist);

	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);
		addFolderBtn.setOnClickListener(this);
		emptyBtn.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		captionTv.setText(R.string.folder_msg3);
		addFolderBtn.setVisibility(Button.VISIBLE);
		// The empty state is shown first; initList hides it only when at least one folder is
		// stored.
		emptyLayout.setVisibility(RelativeLayout.VISIBLE);
		initList();
		// The dialog gets this activity as its listener, which is how the negativeButton and
		// positiveButton ids reach onClick.
		dialog = new ShowDialog(this, false, null,
				null, getString(R.string.dialog),
				getString(R.string.del_backup_folder),
				getString(R.string.dialog_ok),
				getString(R.string.dialog_cancel), this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		initList();
	}

	private void initList() {
		// backup type 2: folder backup
		folderAutobackupList = BackupFilePathsTable
				.selectDisplayNames(2);
		// On an empty result nothing is changed, so the views keep whatever visibility they
		// already have.
		if (folderAutobackupList.size() != 0) {
			emptyBtn.setVisibility(Button.GONE);
			emptyLayout.setVisibility(RelativeLayout.GONE);
			localList.setVisibility(ListView.VISIBLE);
			adapter = new AddBackupFolderAdapter(this, folderAutobackupList,
					R.layout.item_filebrowser_row, autobackup, new Handler());
			localList.setAdapter(adapter);
			localList.setOnItemClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.add_sever:
			autobackup = true;
			intent.putExtra("autobackup", autobackup);
			intent.setClass(this, FileBrowserActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.add_autobackup_folder:
			autobackup = true;
			intent.putExtra("autobackup", autobackup);
			intent.setClass(this, FileBrowserActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.negativeButton:
			dialog.dimissDialog();
			
			break;
		case R.id.positiveButton:
			// Removal is by value, so with duplicate display names the first matching entry in the
			// list is removed.
			String dispalyName= adapter.getItem(position);
			// The list entry is dropped only when the table delete succeeds; the service restart,
			// refresh and empty check below run either way.
			if(BackupFilePathsTable.del4Displayname(dispalyName))
				folderAutobackupList.remove(dispalyName);
			// Restarted, the folder backup service stops watching the deleted folder.
			startService(new Intent(this, AutoBackupFolderListenerService.class));
			adapter.notifyDataSetChanged();
			// When the last folder is deleted the empty state comes back: one stored folder,
			// delete it, size 0, list hidden.
			if (folderAutobackupList.size() == 0) {
				emptyBtn.setVisibility(Button.VISIBLE);
				emptyLayout.setVisibility(RelativeLayout.VISIBLE);
				localList.setVisibility(ListView.GONE);
			}
			dialog.dimissDialog();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dialog.showDialog();
		this.position =  position;
	}
}
