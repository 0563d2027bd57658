/*
 * Lets the user browse external storage from its root and pick entries for one of two jobs, chosen
 * by the autobackup intent extra. In upload mode, clicked files are checked, and the upload button
 * hands the check list to UploadingProducer with a remote folder picked through
 * SelectRemoteFolderActivity, then opens TransferActivity. In autobackup mode the upload bar is
 * hidden. Checked folders are written to BackupFilePathsTable, the folder listener service is
 * started and a preference flag is saved. One LocalFileBrowserAdapter, created on the first
 * browse, holds the rows and the check list; every directory change refills it and clears the
 * checks.
 */
package cn.belrifen.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.LocalFileBrowserAdapter;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.engine.UploadingProducer;
import cn.belrifen.android.model.Detail;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件目录
 * 
 * @ClassName: FileBrowserActivity
 * 
 */
public class FileBrowserActivity extends ListActivity implements View.OnClickListener {
	/** 自动备份的文件目录名 **/
	private static final String FILE_NAME = "/文件目录/";
	/** 根目录的文件对象 **/
	private static final File ROOT_FILE = Environment
			.getExternalStorageDirectory();
	/** 当前目录对象 **/
	private File currentDirectory;
	/** 文件列表适配器 **/
	private LocalFileBrowserAdapter fileAdpater;
	/** 返回按钮 **/
	private Button goBackBtn;
	/** 上传目录布局文件 **/
	private RelativeLayout uploadLayout;
	/** 上传按钮 **/
	private Button uploadBtn;
	/** 选择上传目录按钮 **/
	private RelativeLayout uploadPath;
	/** 选择目录结果 **/
	private TextView uploadPathResult;
	/** 标题 **/
	private TextView captionTv;
	/** 上传的远程目录 **/
	private String remotePath = "/";
	/** 自动备份 **/
	private boolean autobackup = false;
	/** 选择目录成功 **/
	private Button selectFolderBtn;
	/** 共享偏好设置 **/
	private SharedPreferences sp;

	/**
	 * Message 1 relabels the folder button from the check list size. Three checked folders give
	 * selected_folder formatted with 3 and an enabled button; none gives selected_folder1 on a
	 * gray, disabled button. Other message codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String btnWord = "";
				int listSize = fileAdpater.getCheckList().size();
				if (listSize > 0) {
					selectFolderBtn.setEnabled(true);
					selectFolderBtn
							.setBackgroundResource(R.drawable.down_btn_selector);
					btnWord = String.format(
							FileBrowserActivity.this
									.getString(R.string.selected_folder),
							listSize);
				} else {
					btnWord = FileBrowserActivity.this
							.getString(R.string.selected_folder1);
					selectFolderBtn.setBackgroundColor(Color.GRAY);
					selectFolderBtn.setEnabled(false);
				}
				selectFolderBtn.setText(btnWord);
				break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_filebrowser);
		findViewById(); // 实例化控件
		initListener();// 初始化监听器
		init();// 初始化控件

		// The preferences are used only in onClick, so loading them after init is still in time.
		sp = getSharedPreferences("service", MODE_PRIVATE);
	}

	// 实例化控件
	private void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		selectFolderBtn = (Button) findViewById(R.id.select_folder_btn);
		uploadLayout = (RelativeLayout) findViewById(R.id.upload_layout);
		uploadPath = (RelativeLayout) uploadLayout
				.findViewById(R.id.upload_path);
		uploadBtn = (Button) uploadLayout.findViewById(R.id.bt_upload);
		uploadPathResult = (TextView) uploadLayout
				.findViewById(R.id.uploadpath_result);
	}

	// 初始化监听器
	private void initListener() {
		goBackBtn.setOnClickListener(this);
		uploadPath.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		selectFolderBtn.setOnClickListener(this);
	}

	// 初始化控件
	private void init() {
		autobackup = getIntent().getBooleanExtra("autobackup", false);// 是否是自动备份
		// The remote target starts as BelrifenConst.NOW_PATH. An empty string or "/" shows just
		// the upload_belrifen label, while a path such as "/docs" is appended to that label.
		remotePath = BelrifenConst.NOW_PATH;
		captionTv.setText(R.string.upload_select_file);
		uploadLayout.setVisibility(View.VISIBLE);
		currentDirectory = ROOT_FILE;
		// browseToRoot creates the adapter through currentView, so it has to run before the
		// check-list read below.
		browseToRoot();// 浏览到根目录
		if ("".equals(remotePath) || "/".equals(remotePath)) {
			uploadPathResult.setText(R.string.upload_belrifen);
		} else {
			uploadPathResult.setText(getString(R.string.upload_belrifen)
					+ remotePath);
		}

		// 如果是自动备份
		if (autobackup) {
			uploadLayout.setVisibility(View.GONE);
			selectFolderBtn.setVisibility(View.VISIBLE);
			int listSize = fileAdpater.getCheckList().size();
			if (listSize == 0) {
				selectFolderBtn.setText(R.string.selected_folder1);
				selectFolderBtn.setBackgroundColor(Color.GRAY);
				selectFolderBtn.setEnabled(false);
			}
		}
	}

	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no data returned, for example when the picker is cancelled, the label and
		// remotePath keep their old values.
		if (data != null) {
			// Any returned intent is taken as the picker's answer, since no request code is
			// checked; an empty or "/" path shows the belrifen label in place of the path.
			remotePath = data.getStringExtra("PATHRESULT");
			if ("".equals(remotePath) || "/".equals(remotePath)) {
				uploadPathResult.setText(getString(R.string.belrifen));
			} else {
				uploadPathResult.setText(remotePath);
			}

		}
	}

	/**
	 * 返回键：有上一级目录时返回上一级，否则退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When row 0 has the go_last_list icon, back steps up one level; otherwise it
			// finishes. Every key returns false, and other keys get no default handling.
			BelrifenConst.FileType goback = fileAdpater.getItem(0).getIcon();
			if (Utils.getDetailsIcon(goback) == R.drawable.go_last_list) {
				this.upOneLevel();
			} else {
				this.finish();
			}
		}
		return false;
	}

	/**
	 * 浏览到根目录
	 */
	private void browseToRoot() {
		this.browseTo(ROOT_FILE);

	}

	/**
	 * 返回上一级目录
	 */
	private void upOneLevel() {
		// Does nothing at the root, so navigation here never climbs above external storage.
		if (!currentDirectory.getAbsolutePath().equals(ROOT_FILE.getPath())) {
			this.browseTo(currentDirectory.getParentFile());
		}
	}

	/**
	 * 浏览到指定目录
	 * 
	 * @param aDirectory
	 */
	private void browseTo(final File aDirectory) {
		// Anything that is not a directory is ignored, and the view stays as it was.
		if (aDirectory.isDirectory()) {
			// 获取本地文件列表
			ArrayList<Detail> arrList = Utils.getThumbnailForLocal(aDirectory);
			this.setTitle(aDirectory.getAbsolutePath() + " :: " + this.getString(R.string.filebrowser));
			currentDirectory = aDirectory;

			// Outside the root a back entry goes to index 0, the only row onKeyDown inspects.
			if (!currentDirectory.getAbsolutePath().equals(ROOT_FILE.getPath())) {
				arrList.add(0, new Detail(this.getString(R.string.up_one_level),
						"retreat"));
			}
			this.currentView(arrList);
			// 如果是自动备份
			if (autobackup) {
				selectFolderBtn.setText(R.string.selected_folder1);
				selectFolderBtn.setBackgroundColor(Color.GRAY);
				selectFolderBtn.setEnabled(false);
			}
			// Checks never carry over to another directory: the check list is cleared and the
			// upload label reset on every successful browse.
			fileAdpater.getCheckList().clear();
			uploadBtn.setText(this.getString(R.string.upload));
		}
	}

	/**
	 * 设置激活条目
	 * 
	 * @param mDetails
	 * @param position
	 */
	private void choseFile(final Detail mDetails, int position) {
		// Marks the row through the adapter, then labels the upload button with the check list
		// size, e.g. upload_multi formatted with 2 once two files are checked.
		fileAdpater.checked(position);
		String uploadText = String.format(this.getString(R.string.upload_multi),
				fileAdpater.getCheckList().size());
		uploadBtn.setText(uploadText);
	}

	/**
	 * 显示当前列表
	 * 
	 * @param arrList
	 */
	private void currentView(ArrayList<Detail> arrList) {
		ListView currentListView = this.getListView();
		// The adapter is built once with the mode and the handler; later calls refill it in place,
		// so the same adapter and check list serve every directory.
		if (fileAdpater == null) {
			fileAdpater = new LocalFileBrowserAdapter(this, arrList,
					R.layout.item_filebrowser_row, autobackup, handler);
			currentListView.setAdapter(fileAdpater);
			currentListView.setFocusableInTouchMode(true);
			currentListView.setFocusable(true);
		} else {
			fileAdpater.clear();
			for (Detail item : arrList) {
				fileAdpater.add(item);
			}
		}
		fileAdpater.notifyDataSetChanged();
	}

	/**
	 * 条目点击事件
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Detail selected = fileAdpater.getItem(position);
		if (Utils.getDetailsIcon(selected.getIcon()) == R.drawable.go_last_list) {
			this.upOneLevel();// 目录上一层
		} else if (selected.getFileType() == 1L) { // 是目录
			this.browseTo(new File(selected.getObjectPath()));
		}
		// 设置激活条目
		else {
			this.choseFile(selected, position);
		}
	}

	/**
	 * 响应用户点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			this.finish();
			break;
		case R.id.upload_path:
			// The folder picker is started by action name, and its answer arrives in
			// onActivityResult.
			Intent intent = new Intent("cn.belrifen.android.ui.SelectRemoteFolderActivity");
			this.startActivityForResult(intent, 1);
			break;
		case R.id.bt_upload:
			if (!Utils.isNetworkAvailable(this)) {
				Utils.showToast(R.string.http_disConnect);
				return;
			}

			// Upload needs a network and at least one checked entry; each unmet condition shows
			// its own toast and stops here.
			if (fileAdpater.getCheckList() == null
					|| fileAdpater.getCheckList().size() == 0) {
				Utils.showToast(R.string.select_file);
				return;
			}
			// The checked entries are queued against remotePath into the application's upload
			// list. The transfer screen then opens with flag true, and this screen closes.
			List<UploadingFile> files = ((Belrifen) this.getApplication())
					.getUploadList();
			UploadingProducer.getInstance().addFile2UploadQueue(remotePath,
					files, fileAdpater.getCheckList());
			Intent transferIntent = new Intent(this, TransferActivity.class);
			transferIntent.putExtra("flag", true);
			this.startActivity(transferIntent);
			this.finish();
			break;
		// 选择文件文件夹
		case R.id.select_folder_btn:
			List<Detail> details = fileAdpater.getCheckList();
			if (details.size() != 0) {
				for (Detail detail : details) {
					String localFolderPath = detail.getObjectPath();
					// The remote folder reuses the last path segment: /sdcard/DCIM gives DCIM,
					// placed under AUTOBACKUP_ROOT plus FILE_NAME.
					String folder = localFolderPath.substring(localFolderPath
							.lastIndexOf("/") + 1);
					String remoteFolderPath = BelrifenConst.AUTOBACKUP_ROOT
							+ FILE_NAME + folder;
					BackupFilePathsTable.insert(localFolderPath,
							remoteFolderPath, folder, 2);
				}

				// 开启自动备份目录服务
				Intent serviceIntent = new Intent(this,
						AutoBackupFolderListenerService.class);
				startService(serviceIntent);// 开启自动备份目录文件服务

				// 保存变量，表示已经开启了自动备份目录文件服务
				sp.edit().putBoolean("AUTOBACKUP_FOLDER", true)
						.commit();

				// The AUTOBACKUP_FOLDER flag is committed before finishing. With nothing checked
				// the whole case does nothing and the screen stays open.
				finish();
			}
			break;
		default:
			break;
		}
	}
}
