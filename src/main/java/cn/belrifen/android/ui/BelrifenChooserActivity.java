/*
 * Runs a picker that browses a remote file tree and returns links to the chosen files to the
 * calling activity. onCreate sends users who are not logged in to LoginActivity; otherwise it
 * binds the views, then loads the root folder through RefreshFormAsyncTask, which fetches the
 * listing off the main thread and hands it to the adapter. Opening a folder, tapping the return
 * row and pressing back all update the static ChooserBelrifenConst.CHOOSER_NOW_PATH and start a
 * new load. In single mode a file tap requests its link at once; in multi mode taps fill
 * selectedFile until the confirm button requests every link and returns them under
 * EXTRA_CHOOSER_RESULTS.
 */
package cn.belrifen.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.ChooserBelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileChooserAdapter;
import cn.belrifen.android.component.DoingDialogManager;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.engine.BelrifenHttpService;
import cn.belrifen.android.engine.network.FileListService;
import cn.belrifen.android.manager.MiniActivityManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.MiniChooser;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so onClick handles both the cancel and the confirm views.
 */
public class BelrifenChooserActivity extends Activity implements
        View.OnClickListener {

	private TextView sureTv;
	private TextView navBackTv;
	private TextView desInfoTv;
	private TextView loadingTv;
	private TextView titleTv;
	private TextView noFileTv;
	private ListView chooserLv;
	private RelativeLayout mainRelative;
	private LinearLayout noWifiLinear;

	private FileListService service;
	private FileChooserAdapter fileChooserAdapter;
	/**
	 * Written by RefreshFormAsyncTask.doInBackground and read in its onPostExecute; each load
	 * replaces it.
	 */
	private ArrayList<MiniFile> fileList;
	/**
	 * Decides whether the confirm view is shown and whether a file tap toggles a check or requests
	 * a link immediately.
	 */
	private boolean isMultiselect;
	private String ipAddress;
	private String action;
	/**
	 * Caller's app key, sent as "key" with every link request.
	 */
	private String key;
	private int version;

	/**
	 * Scratch field shared by intoFile, returnFile and onKeyDown; intoFile leaves it holding only
	 * the last name, not a full path.
	 */
	private String path = "";
	/**
	 * Files checked in multi-select mode, in tap order; that order becomes the order of the
	 * returned results.
	 */
	private List<MiniFile> selectedFile = new ArrayList<MiniFile>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chooser);
		MiniActivityManager.getAppManager().addActivity(this);
		ChooserBelrifenConst.centerWindow(getWindow());
		Intent intent = getIntent();
		key = intent.getStringExtra("EXTRA_APP_KEY");

		// Defaults to 0 when the caller sent no version.
		this.version = intent.getIntExtra("EXTRA_SDK_VERSION",
				0);
		// Get the action we were bootstrapped into
		action = intent.getAction();

		ipAddress = intent.getStringExtra("EXTRA_APP_HOST");
		// 是否多选
		isMultiselect = intent.getBooleanExtra(
				"EXTRA_ISMULTISELECT", false);
		// 此处要作判断，如果没有登陆，先让用户登陆
		if (!Utils.hasLogin()) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra(
					"BELRIFEN_CHOOSER_LOGIN", 1);
			loginIntent.putExtra(
					"EXTRA_APP_HOST",
					ipAddress);
			loginIntent.putExtra(
					"EXTRA_ISMULTISELECT",
					isMultiselect);
			// 登录后打开的选择器沿用调用方的参数，并把结果交回调用方
			loginIntent.putExtras(intent);
			// With this flag the result set at the end of the login flow goes to the activity that
			// started this chooser, not to this instance.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(loginIntent);
			// This instance closes, so its views are never bound and no listing is loaded on this
			// path.
			finish();
		} else {
			// Views must be bound before initData and initListener touch them.
			findById();
			initData();
			initListener();
		}

	}

	/**
	 * 初始化控件
	 */
	private void findById() {
		sureTv = (TextView) findViewById(R.id.tv_sure);
		navBackTv = (TextView) findViewById(R.id.nav_cancel);
		desInfoTv = (TextView) findViewById(R.id.des_info);
		loadingTv = (TextView) findViewById(R.id.loading);
		titleTv = (TextView) findViewById(R.id.tv_title);
		noFileTv = (TextView) findViewById(R.id.tv_no_file);
		chooserLv = (ListView) findViewById(R.id.chooser_list);
		mainRelative = (RelativeLayout) findViewById(R.id.relative_chooser_main);
		noWifiLinear = (LinearLayout) findViewById(R.id.linea_no_wifi);
	}

	/**
	 * 初始化加载数据</br>
	 * 根据网络状态现实相应的内容
	 */
	private void initData() {
		if (isMultiselect) {
			sureTv.setVisibility(View.VISIBLE);
		} else {
			sureTv.setVisibility(View.GONE);
		}
		// 判断是否有网络:没有网络，显示“无网络”，有网络则显示同步列表
		if (!Utils.isNetworkAvailable(this)) {
			mainRelative.setVisibility(View.GONE);
			titleTv.setText(R.string.chooser_title_ofline);
			noWifiLinear.setVisibility(View.VISIBLE);
		} else {
			// The service and adapter are created only when a network is available; offline they
			// stay null and no load starts.
			service = new FileListService();
			fileChooserAdapter = new FileChooserAdapter(this, isMultiselect);
			chooserLv.setAdapter(fileChooserAdapter);
			// The first load always starts at the root "/", and so does the shared current path.
			ChooserBelrifenConst.CHOOSER_NOW_PATH = "/";
			new RefreshFormAsyncTask().execute("/");
		}
	}

	/**
	 * 为各个控件注册事件
	 */
	private void initListener() {
		sureTv.setOnClickListener(this);
		navBackTv.setOnClickListener(this);
		chooserLv.setOnItemClickListener(new ChooserFileItemListener());
	}

	/**
	 * 文件选择列表是否显示</br>
	 * 如果list为0，不显示列表，此时显示提示语句noFileTv
	 */
	private void showView(ArrayList<MiniFile> fileList) {
		// Only hides views; onPostExecute has already made the list visible before calling this,
		// so an empty folder ends with just the message shown.
		if (fileList == null || fileList.size() == 0) {
			chooserLv.setVisibility(View.GONE);
			noFileTv.setVisibility(View.VISIBLE);
		} else {
			noFileTv.setVisibility(View.GONE);
		}
	}

	/**
	 * 跳转到下一个目录，并且使用AsyncTask加载该目录的内容。
	 */
	private String intoFile(MiniFile file) {
		// execute is called while path still holds the full folder path, so the load uses it, e.g.
		// "/docs/a"; the return value is the last name, "a", for the title.
		path = file.getFilePath();
		new RefreshFormAsyncTask().execute(path);
		ChooserBelrifenConst.CHOOSER_NOW_PATH = path;
		path = path.substring(path.lastIndexOf("/") + 1);
		return path;
	}

	/**
	 * 返回父目录，并且AsyncTask父目录中的内容。
	 */
	private String returnFile(MiniFile file) {
		String setpath;
		// The target is FileTable's parent of the directory the return row belongs to, so the load
		// moves up from the folder being shown.
		path = FileTable.getParentDirectoryByPath(file
				.getFileParentDirectory());
		if ("/".equals(path)) {
			setpath = getString(R.string.belrifen);
		} else {
			// The label shows the last name, e.g. "a" for "/docs/a"; only the root maps to the
			// app name.
			setpath = path.substring(path.lastIndexOf("/") + 1);
		}
		ChooserBelrifenConst.CHOOSER_NOW_PATH = path;
		new RefreshFormAsyncTask().execute(path);
		return setpath;
	}

	/**
	 * 返回键：不在根目录时返回上一级目录，否则按默认方式处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String setpath;
		boolean isBackReturn = false;
		// Back at a non-root path moves up one level; at the root, or for any other key, default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !ChooserBelrifenConst.CHOOSER_NOW_PATH.equals("/")) {
			// Same parent lookup as returnFile, but starting from the shared current path instead
			// of a tapped row.
			path = FileTable
					.getParentDirectoryByPath(ChooserBelrifenConst.CHOOSER_NOW_PATH);
			if ("/".equals(path)) {
				setpath = getString(R.string.belrifen);
			} else {
				setpath = path.substring(path.lastIndexOf("/") + 1);
			}
			ChooserBelrifenConst.CHOOSER_NOW_PATH = path;
			new RefreshFormAsyncTask().execute(path);
			// setpath already has no "/", so lastIndexOf gives -1 and substring(0) leaves it
			// unchanged, e.g. "a" stays "a".
			desInfoTv.setText(setpath.substring(setpath.lastIndexOf("/") + 1));
		} else {
			// The navigation branch skips this call, so the default back action that would close
			// the activity is not started there.
			isBackReturn = super.onKeyDown(keyCode, event);
		}
		return isBackReturn;
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_cancel:
			// No setResult is made first, so the caller receives Activity's default
			// RESULT_CANCELED.
			finish();
			break;
		case R.id.tv_sure:
			// 多选确定：逐个取得选中文件的链接，全部成功后一并交回调用方，结果的格式与单选相同
			new AsyncTask<Void, Void, Integer>() {

				Dialog dialog;
				// Sized when the task is created; with nothing selected the array is empty, the
				// loop does not run and status 3 returns an empty result.
				Parcelable[] parcelables = new Parcelable[selectedFile.size()];

				@Override
				protected void onPreExecute() {
					dialog = DoingDialogManager.show(BelrifenChooserActivity.this, getString(R.string.create_chooser_link));
					// A non-cancelable dialog keeps the user from acting while the links are
					// fetched.
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					String url = MiniSharePre.getHost() + "/index.php/MiniinsAjax/AndroidFileInfo";
					for (int i = 0; i < parcelables.length; i++) {
						Map<String, String> map = new HashMap<String, String>();
						// The server path is the file path prefixed with "/1", sent with the app
						// key and type "2", as in the single-pick request.
						map.put("path", "/1" + selectedFile.get(i).getFilePath());
						map.put("key", key);
						map.put("type", "2");
						MiniChooser chooser = BelrifenHttpService.getObjectInfo(url, map, "utf-8");
						// 3 means success; the first other status stops the loop and is returned,
						// discarding the bundles built so far. For example, if the second of three
						// files yields 2, a toast is shown and the activity stays open.
						if (chooser.getStatus() != 3) {
							return chooser.getStatus();
						}
						Bundle bundle = new Bundle();
						bundle.putParcelable("uri", Uri.parse(chooser.getLink()));
						bundle.putString("name", chooser.getName());
						bundle.putLong("bytes", chooser.getSize());
						bundle.putParcelable("icon", Uri.parse(chooser.getIcon()));
						Bundle childBundle = new Bundle();
						childBundle.putParcelable("64x64", Uri.parse(chooser.getThumb64x64()));
						childBundle.putParcelable("200x200", Uri.parse(chooser.getThumb200x200()));
						childBundle.putParcelable("640x480", Uri.parse(chooser.getThumb640x480()));
						bundle.putParcelable("thumbnails", childBundle);
						parcelables[i] = bundle;
					}
					return 3;
				}

				@Override
				protected void onPostExecute(Integer status) {
					dialog.dismiss();
					// Status 2 has its own message, 3 returns the results and ends the picker, and
					// any other status shows the generic message.
					switch (status) {
					case 2:
						Utils.showToast(R.string.chooser_status_2);
						break;
					case 3:
						Intent intent = new Intent();
						intent.putExtra("EXTRA_CHOOSER_RESULTS", parcelables);
						setResult(Activity.RESULT_OK, intent);
						finish();
						break;
					default:
						Utils.showToast(R.string.chooser_status_0);
						break;
					}
				}
			}.execute();
			break;
		}
	}

	/**
	 * 异步刷新表单的子类（AsynTask）</br>
	 * 使用此方法，加载数据不会阻塞UI界面
	 * 
	 */
	private class RefreshFormAsyncTask extends AsyncTask<String, Void, Exception> {

		protected void onPreExecute() {
			// The list is hidden while loading so stale entries are not tapped during the fetch.
			chooserLv.setVisibility(View.GONE);
			loadingTv.setVisibility(View.VISIBLE);
		}

		@Override
		protected Exception doInBackground(String... params) {
			// This local shadows the activity's path field; the method runs on a worker thread.
			String path = params[0];
			try {
				fileList = service.getResult(path);
				return null;
			} catch (Exception e) {
				// The exception is returned rather than thrown, so onPostExecute on the UI thread
				// can switch to the error view.
				return e;
			}
		}

		protected void onPostExecute(Exception result) {
			if (result != null) {
				// On failure the whole main area is replaced by the offline panel with the error
				// title, instead of an inline message.
				mainRelative.setVisibility(View.GONE);
				titleTv.setText(R.string.chooser_title_error);
				noWifiLinear.setVisibility(View.VISIBLE);
			} else {
				loadingTv.setVisibility(View.GONE);
				chooserLv.setVisibility(View.VISIBLE);
				// The adapter gets the new list first; showView then swaps in the empty-folder
				// message when needed.
				fileChooserAdapter.setFileList(fileList);
				showView(fileList);
			}
		}

	}

	/**
	 * 文件列表某项点击事件监听器
	 * 
	 */
	private class ChooserFileItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MiniFile file = (MiniFile) chooserLv.getItemAtPosition(position);
			// Folders are checked first, then the return row, so only plain files reach the
			// selection logic.
			if (Utils.isFolder(file)) {
				desInfoTv.setText(intoFile(file));
			} else if (Utils.isReturnLevel(BelrifenChooserActivity.this, file)) {
				desInfoTv.setText(returnFile(file));
			} else {
				if (isMultiselect) {
					// A tap deselects only when the file is both marked checked and in
					// selectedFile; otherwise it is marked and appended.
					if (file.isChecked() && selectedFile.contains(file)) {
						file.setChecked(false);
						selectedFile.remove(file);
					} else {
						file.setChecked(true);
						selectedFile.add(file);
					}
					// Redraws the rows so the changed check marks appear.
					fileChooserAdapter.notifyDataSetChanged();
				} else {
					// The request parameters are built on the UI thread and passed to the task
					// through execute.
					Map<String, String> map = new HashMap<String, String>();
					map.put("path", "/1" + file.getFilePath());
					map.put("key", key);
					map.put("type", "2");
					new AsyncTask<Map<String, String>, Void, MiniChooser>() {

						Dialog dialog;
						@Override
						protected void onPreExecute() {
							dialog = DoingDialogManager.show(BelrifenChooserActivity.this, getString(R.string.create_chooser_link));
							dialog.setCancelable(false);
							dialog.show();
						}
						@Override
						protected MiniChooser doInBackground(
								Map<String, String>... map) {
							String url = MiniSharePre.getHost() + "/index.php/MiniinsAjax/AndroidFileInfo";
							return BelrifenHttpService.getObjectInfo(url, map[0], "utf-8");
						}

						@Override
						protected void onPostExecute(MiniChooser chooser) {
							dialog.dismiss();
							// Same status handling as the multi-select confirm: 2 and other
							// failures show a toast, and 3 returns a one-element result.
							switch (chooser.getStatus()) {
							case 2:
								Utils.showToast(R.string.chooser_status_2);
								break;
							case 3:
								Intent intent = new Intent();
								// A single pick is a one-element Parcelable array; each element
								// is a Bundle with uri, name, bytes, icon and a nested thumbnails
								// Bundle keyed by size.
								Parcelable[] parcelables = new Parcelable[1];
								Bundle bundle = new Bundle();
								
								bundle.putParcelable("uri", Uri.parse(chooser.getLink()));
								bundle.putString("name", chooser.getName());
								bundle.putLong("bytes", chooser.getSize());
								bundle.putParcelable("icon", Uri.parse(chooser.getIcon()));
								Bundle childBundle = new Bundle();
								childBundle.putParcelable("64x64", Uri.parse(chooser.getThumb64x64()));
								childBundle.putParcelable("200x200", Uri.parse(chooser.getThumb200x200()));
								childBundle.putParcelable("640x480", Uri.parse(chooser.getThumb640x480()));
								bundle.putParcelable("thumbnails", childBundle);
								parcelables[0] = bundle;
								intent.putExtra("EXTRA_CHOOSER_RESULTS", parcelables);
								setResult(Activity.RESULT_OK,intent);
								finish();
								break;
							default:
								Utils.showToast(R.string.chooser_status_0);
								break;
							}
						}}.execute(map);

				}
				
			}

		}

	}

}
