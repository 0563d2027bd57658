/*
 * Hosts the remote file list fragment and routes every button of the screen, including the shared
 * dialog's buttons, through one onClick. A long press in the fragment calls callBack, which swaps
 * the title and footer bars for the multi-select bars and broadcasts action.showCheck. Download,
 * delete and more act on the fragment's selected files and then leave multi-select. One ShowDialog
 * field serves both the new-folder and rename dialogs, told apart by renameFile. Back first leaves
 * multi-select, then climbs the folder tree by broadcast, and falls through to the default only at
 * the root.
 */
package cn.belrifen.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.component.ShowDialog;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.engine.network.CreateFolderService;
import cn.belrifen.android.engine.network.DeleteService;
import cn.belrifen.android.engine.network.MoveService;
import cn.belrifen.android.engine.network.ReNameService;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;

/**
 * 主页面：远程文件列表（BelrifenFragment），上传、传输、工具、设置入口，以及多选后的下载、删除、重命名、移动
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		BelrifenFragment.ShowMenu {
	/** 选择移动的目标文件夹 */
	private static final int REQUEST_MOVE = 1;

	/** 自动备份目录，下标是"autobackup"的类型：0相册，1视频，2文件目录 */
	private static final String[] BACKUP_FOLDERS = { "/\u76f8\u518c", "/\u89c6\u9891", "/文件目录" };

	/** 上传页面：文件、图片、视频 */
	private static final Class<?>[] UPLOAD_ACTIVITIES = {
			FileBrowserActivity.class, FolderImageActivity.class,
			FolderVideoActivity.class };

	private BelrifenFragment fragment;
	private View titleBar, headerOpe, foot, footOpe;
	private ShowDialog dialog;
	/** 正在重命名的文件，为null时对话框用于新建文件夹 */
	private MiniFile renameFile;
	/**
	 * Toggled by the select-all button and reset to false by showMenu, so the first press after
	 * any mode change selects all.
	 */
	private boolean allChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Swapping these two lines would make the lookups in findViewById() below return null.
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		titleBar = findViewById(R.id.title_bar);
		headerOpe = findViewById(R.id.header_ope);
		foot = findViewById(R.id.foot);
		footOpe = findViewById(R.id.foot_ope);
	}

	@Override
	protected void initListener() {
		int[] ids = { R.id.search, R.id.dialog_create_folder,
				R.id.imgBtn_callBack, R.id.imgBtn_select, R.id.nav_upload,
				R.id.nav_transfer, R.id.nav_tools, R.id.nav_options,
				R.id.download, R.id.delete, R.id.more };
		for (int id : ids) {
			// Every id listed must exist in activity_main, or findViewById returns null and this
			// call throws.
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void initView() {
		// 从自动备份页面进入时打开备份目录；fragment创建时读取NOW_PATH
		int autobackup = getIntent().getIntExtra("autobackup", -1);
		if (autobackup >= 0) {
			BelrifenConst.NOW_PATH = getIntent().getStringExtra("autobackupPath")
					+ BACKUP_FOLDERS[autobackup];
		}
		fragment = new BelrifenFragment();
		fragment.showMenuTitle(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.file_fragment, fragment).commit();
	}

	/**
	 * 长按文件后进入多选状态
	 */
	@Override
	public void callBack() {
		showMenu(true);
	}

	/**
	 * 显示或隐藏多选操作栏，并通知fragment显示或隐藏选择框
	 */
	private void showMenu(boolean show) {
		allChecked = false;
		// The normal bars and the multi-select bars are always in opposite states; onKeyDown reads
		// headerOpe's visibility to tell which mode is on.
		titleBar.setVisibility(show ? View.GONE : View.VISIBLE);
		foot.setVisibility(show ? View.GONE : View.VISIBLE);
		headerOpe.setVisibility(show ? View.VISIBLE : View.GONE);
		footOpe.setVisibility(show ? View.VISIBLE : View.GONE);
		Intent intent = new Intent("action.showCheck");
		intent.putExtra("showCheck", show);
		sendBroadcast(intent);
	}

	/**
	 * 刷新当前目录
	 */
	private void refresh() {
		sendBroadcast(new Intent("action.refreshRootList"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// 多选操作需要先选择文件
		if ((id == R.id.download || id == R.id.delete || id == R.id.more)
				&& fragment.getSelectedFile().isEmpty()) {
			Utils.showToast(R.string.select_file);
			return;
		}
		switch (id) {
		case R.id.search:
			openActivity(SearchActivity.class);
			break;
		case R.id.nav_transfer:
			openActivity(TransferActivity.class);
			break;
		case R.id.nav_tools:
			openActivity(ToolboxActivity.class);
			break;
		case R.id.nav_options:
			openActivity(SettingActivity.class);
			break;
		case R.id.nav_upload:
			new AlertDialog.Builder(this)
					.setTitle(R.string.upload)
					.setItems(new String[] {
							getString(R.string.dialog_upload_file),
							getString(R.string.dialog_upload_img),
							getString(R.string.dialog_upload_video) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									// which is the tapped item's index, so the three labels above
									// must stay in UPLOAD_ACTIVITIES order: 0 files, 1 images, 2
									// videos.
									openActivity(UPLOAD_ACTIVITIES[which]);
								}
							}).show();
			break;
		case R.id.dialog_create_folder:
			// A null renameFile tells the OK handler below to create a folder.
			renameFile = null;
			dialog = new ShowDialog(this, true, null,
					getString(R.string.create_folder_hint),
					getString(R.string.create_folder), null,
					getString(R.string.dialog_ok),
					getString(R.string.dialog_cancel), this);
			dialog.showDialog();
			break;
		// ShowDialog的按钮
		case R.id.negativeButton:
			dialog.dimissDialog();
			break;
		case R.id.positiveButton:
			String name = dialog.getEditText();
			// A null or empty name shows a toast and keeps the dialog open; whitespace-only text
			// passes.
			if (TextUtils.isEmpty(name)) {
				Utils.showToast(R.string.edit_empty);
				break;
			}
			dialog.dimissDialog();
			if (renameFile == null) {
				createFolder(name);
			} else {
				rename(name);
			}
			break;
		case R.id.imgBtn_callBack:
			showMenu(false);
			break;
		case R.id.imgBtn_select:
			allChecked = !allChecked;
			if (allChecked) {
				fragment.allChecked();
			} else {
				fragment.clearChecked();
			}
			break;
		case R.id.download:
			// getDownLoad2File加入文件夹下已缓存的文件，结果累积在fragment.downFiles中
			DownLoadProducer.getInstance().push(
					fragment.getDownLoad2File(fragment.getSelectedFile()));
			// Without this clear, the next download would send these files again, since results
			// pile up in downFiles.
			fragment.downFiles.clear();
			showMenu(false);
			Intent intent = new Intent(this, TransferActivity.class);
			intent.putExtra("flag", false);
			startActivity(intent);
			break;
		case R.id.delete:
			// 删除在后台进行，refresh的任务排在它之后
			DeleteService.deleteFile(this, fragment.getSelectedFile());
			showMenu(false);
			refresh();
			break;
		case R.id.more:
			new AlertDialog.Builder(this)
					.setItems(new String[] { getString(R.string.pop_rename),
							getString(R.string.pop_moving) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									if (which == 0) {
										showRenameDialog();
									} else {
										// Starts the picker by action name; the chosen folder
										// comes back in onActivityResult as the PATHRESULT extra.
										startActivityForResult(new Intent(
												"cn.belrifen.android.ui.SelectRemoteFolderActivity"),
												REQUEST_MOVE);
									}
								}
							}).show();
			break;
		}
	}

	/**
	 * 重命名对话框，只能选择一个文件或文件夹
	 */
	private void showRenameDialog() {
		// The count is checked here rather than in onClick, because only rename needs exactly one
		// file; move takes the whole selection.
		if (fragment.getSelectedFile().size() != 1) {
			Utils.showToast(R.string.select_one);
			return;
		}
		// A non-null renameFile makes the shared dialog's OK button rename instead of creating a
		// folder.
		renameFile = fragment.getSelectedFile().get(0);
		dialog = new ShowDialog(this, true,
				new File(renameFile.getFilePath()).getName(), null,
				getString(R.string.dialog_rename), null,
				getString(R.string.dialog_ok),
				getString(R.string.dialog_cancel), this);
		dialog.showDialog();
	}

	/**
	 * 在当前目录下新建文件夹，成功后CreateFolderService发送"action.createFolder"，fragment刷新列表
	 */
	private void createFolder(String name) {
		// At the root the name is joined without a second slash: docs gives /docs at the root and
		// /a/docs under /a.
		final String folder = "/".equals(BelrifenConst.NOW_PATH) ? "/" + name
				: BelrifenConst.NOW_PATH + "/" + name;
		fragment.set(new BelrifenFragment.CallBack() {
			@Override
			public String getPath(String path) {
				// fragment在刷新后以此作标题：仍是当前目录（path），不是新文件夹
				return "/".equals(path) ? getString(R.string.belrifen) : path;
			}
		});
		CreateFolderService.create(this, folder);
	}

	/**
	 * 重命名选中的文件或文件夹
	 */
	private void rename(String name) {
		String src = renameFile.getFilePath();
		// Keeps everything up to and including the last slash, so renaming /a/b.txt to c.txt gives
		// /a/c.txt. For a path with no slash, lastIndexOf returns -1 and dst is just the new name.
		String dst = src.substring(0, src.lastIndexOf("/") + 1) + name;
		ReNameService.reName(this, dst, src, name, fragment.getHashList(),
				renameFile.getFileHash());
		showMenu(false);
		// AsyncTask默认串行执行，刷新在重命名完成后进行
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker does not return RESULT_OK and may send no data, so nothing is moved.
		if (requestCode == REQUEST_MOVE && resultCode == RESULT_OK) {
			// 移动在后台进行，refresh的任务排在它之后
			MoveService.move(this, data.getStringExtra("PATHRESULT"),
					fragment.getSelectedFile(), fragment.getHashList());
			showMenu(false);
			refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 多选时先退出多选
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& headerOpe.getVisibility() == View.VISIBLE) {
			showMenu(false);
			return true;
		}
		// 不在根目录时返回上级目录
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !"/".equals(BelrifenConst.NOW_PATH)) {
			sendBroadcast(new Intent("action.backPath"));
			return true;
		}
		// Back reaches the default handling only at the root and outside multi-select.
		return super.onKeyDown(keyCode, event);
	}
}
