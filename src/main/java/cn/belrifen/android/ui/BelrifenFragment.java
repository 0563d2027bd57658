/*
 * Shows the remote file list of the folder held in BelrifenConst.NOW_PATH and lets the user browse
 * folders, open or download files and multi-select entries. Lists are fetched on AsyncTasks
 * through FileListService. Each task's onPostExecute rebinds the adapter, the item listeners and
 * the empty-list view. Broadcasts registered in onCreate let the host refresh the list, go up a
 * level, create a folder or toggle check mode; set() must store a folder name before the
 * create-folder broadcast does anything. A document opened in the external office app is
 * remembered so that app's close broadcast can compare hashes and offer to upload the edited file.
 */
package cn.belrifen.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileListAdapter;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.component.DoingDialogManager;
import cn.belrifen.android.component.MiniListView;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.engine.OpenFileService;
import cn.belrifen.android.engine.UploadingProducer;
import cn.belrifen.android.engine.network.FileListService;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.MiniActivityManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MiniListViewListener so that a pull on the list calls onRefresh, which runs
 * MiniRefresh on NOW_PATH.
 */
public class BelrifenFragment extends Fragment implements
		MiniListView.MiniListViewListener {
	private FileListService service;
	/**
	 * Working path shared by the navigation methods and CreateFolderAsyncTask. After intoPath or a
	 * successful folder create it holds only a last name segment, so set() reloads it from
	 * NOW_PATH first.
	 */
	private String path = "";
	private ArrayList<MiniFile> fileList;
	private FileListAdapter fileAdapter;
	private TextView loading;
	/**
	 * Output list of getDownLoad2File; entries accumulate across calls because the method only
	 * appends to it.
	 */
	public List<MiniFile> downFiles = new ArrayList<MiniFile>();
	/**
	 * Hashes of files already downloaded, reloaded in onStart and shared with the adapter.
	 * getDownLoad2File uses it to skip files that are already local.
	 */
	private List<String> hashList;
	public List<String> getHashList() {
		return hashList;
	}
	private MiniListView listView;
	private TextView desInfo;
	private ShowMenu menu;
	/**
	 * Entries checked in multi-select mode; each add or remove is paired with setChecked on the
	 * MiniFile so the adapter rows match this list.
	 */
	private List<MiniFile> selectedFile = new ArrayList<MiniFile>();
	/**
	 * Check-mode flag written by showCheckRec; a long press starts a selection only while it is
	 * false.
	 */
	private boolean visiable;
	private LinearLayout nullFilelistLayout;
	/**
	 * wps打开的文件
	 */
	private MiniFile wpsMiniFile;
	/**
	 * wps 包名
	 */
	private String wpsPackage;

	/**
	 * wps 关闭应用广播
	 */
	protected BroadcastReceiver mCloseReceiver = new MCloseWpsReceiver();

	/**
	 * wps 保存文件广播
	 */
	protected BroadcastReceiver mSaveReceiver =  new MSaveWpsReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Host-driven actions, each registered with priority 10 and each handled by one receiver
		// field further down.
		IntentFilter rootFileter = new IntentFilter();
		rootFileter.addAction("action.refreshRootList");
		rootFileter.setPriority(10);
		this.getActivity().registerReceiver(rootListRec, rootFileter);

		IntentFilter backPathFilter = new IntentFilter();
		backPathFilter.addAction("action.backPath");
		backPathFilter.setPriority(10);
		this.getActivity().registerReceiver(backPathRec, backPathFilter);

		IntentFilter createFolderFilter = new IntentFilter();
		createFolderFilter.addAction("action.createFolder");
		createFolderFilter.setPriority(10);
		this.getActivity().registerReceiver(createFolderRec, createFolderFilter);

		IntentFilter showCheckFilter = new IntentFilter();
		showCheckFilter.addAction("action.showCheck");
		showCheckFilter.setPriority(10);
		this.getActivity().registerReceiver(showCheckRec, showCheckFilter);

		// Close and save broadcasts that the office app sends back because of the extras set when
		// it is launched from a list click.
		IntentFilter intentFilter = new IntentFilter("cn.wps.moffice.file.close");
		this.getActivity().registerReceiver(mCloseReceiver, intentFilter);

		IntentFilter saveFilter = new IntentFilter("cn.wps.moffice.file.save");
		this.getActivity().registerReceiver(mSaveReceiver, saveFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_belrifen, container,
				false);
		// Views must be bound before initData, which writes to desInfo and listView; the first
		// load of NOW_PATH then starts right away.
		findViewById(view);
		initData();
		new RefreshFormAsyncTask().execute(BelrifenConst.NOW_PATH);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloaded on every start so downloads finished elsewhere show as local. The office app
		// package is looked up again, so installing or removing it between visits is picked up.
		hashList = FileDownloadTable.getAllHash();
		fileAdapter.setHashList(hashList);
		wpsPackage = getWpsPackage();
	}

	@Override
	public void onDestroy() {
		// The receivers are registered once in onCreate, so they go here, not with the view
		this.getActivity().unregisterReceiver(rootListRec);
		this.getActivity().unregisterReceiver(backPathRec);
		this.getActivity().unregisterReceiver(createFolderRec);
		this.getActivity().unregisterReceiver(showCheckRec);
		this.getActivity().unregisterReceiver(mCloseReceiver);
		this.getActivity().unregisterReceiver(mSaveReceiver);

		super.onDestroy();
	}

	private void findViewById(View view) {
		loading = (TextView) view.findViewById(R.id.loading);
		desInfo=(TextView) view.findViewById(R.id.des_info);
		listView = (MiniListView) view.findViewById(R.id.xListView);
		nullFilelistLayout=(LinearLayout) view.findViewById(R.id.linear_no_filelist);
	}

	private void initData() {
		// Title rule also used by backPath and onKeyDownBackPath: "/" shows the app name string,
		// any other path shows its last segment, e.g. "/docs/reports" gives "reports".
		path = BelrifenConst.NOW_PATH;
		String setpath;
		if ("/".equals(path)) {
			setpath = getString(R.string.belrifen);
		} else {
			setpath = path.substring(path.lastIndexOf("/") + 1);
		}
		desInfo.setText(setpath);
		service = new FileListService();
		listView.setPullLoadEnable(true);
		fileAdapter = new FileListAdapter(getActivity());
		listView.setAdapter(fileAdapter);
		listView.setXListViewListener(this);
	}
	
	private void showView(ArrayList<MiniFile> fileList){
		// A null list and an empty list both show the empty-folder layout.
		if(fileList==null||fileList.size()==0){
			nullFilelistLayout.setVisibility(View.VISIBLE);
		}else{
			nullFilelistLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called after every load so both listeners capture the newest fileList; the image pager and
	 * the long-press index lookup read that captured list.
	 */
	private void initListener(final ArrayList<MiniFile> fileList) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is ignored here and in the long-click handler, which maps position p
				// to fileList index p - 1, so row 1 is the first file.
				if(position != 0){
					MiniFile file = (MiniFile) listView
							.getItemAtPosition(position);

					// In check mode a click only toggles selection; the return-to-parent entry can
					// never be selected.
					if (fileAdapter.isVisible()) {
						// 点击返回上层不能多选
						if (!Utils.isReturnLevel(getActivity(), file)) {
							if (file.isChecked() && selectedFile.contains(file)) {
								file.setChecked(false);
								selectedFile.remove(file);

							} else {
								file.setChecked(true);
								selectedFile.add(file);

							}
							fileAdapter.notifyDataSetChanged();
						}
					} else {

						// Branch order matters: folders and the return entry navigate, images open
						// the pager, and everything else is opened locally or downloaded.
						if (Utils.isFolder(file)) {

							desInfo.setText(intoPath(file));

						} else if (Utils.isReturnLevel(getActivity(), file)) {
							desInfo.setText(backPath(file));

						}else if (BelrifenConst.FileType.BT_JPG == file
								.getFileMimeType()) {

							// The pager gets the whole current list and starts at the clicked
							// file's path.
							Utils.startImagePagerActivity(getActivity(),fileList,file.getFilePath());
						} else {
							// A null or empty local path for the file's hash means it has not been
							// downloaded yet.
							String localPath = FileDownloadTable
									.getLocalPath2Hash(file.getFileHash());

							if(localPath == null || "".equals(localPath)) {
								// A zero-size file only gets a toast and is never queued for
								// download.
								if(file.getFileSize() == 0L) {
									Utils.showToast(R.string.file_null);
								} else {
									// The file is queued with RUN status and not doing, then the
									// transfer screen opens with flag false.
									file.getListener().setStatus(
											ProgressListener.ProgressType.RUN);
									file.setDoing(false);
									DownLoadProducer.getInstance().pushFile(file);
									Intent intent = new Intent(getActivity(),
											TransferActivity.class);
									intent.putExtra("flag", false);
									startActivity(intent);
								}
								return;
							}

							file.setLocalPath(localPath);
							OpenFileService service;
							try {
								Intent intent;
								BelrifenConst.FileType icon = file.getFileMimeType();
								// Text, word-processor, slide, sheet and PDF types prefer the
								// office app; without it the user gets a suggestion toast and the
								// generic OpenFileService intent.
								if (BelrifenConst.FileType.BT_TXT == icon
										|| BelrifenConst.FileType.BT_DOC == icon
										|| BelrifenConst.FileType.BT_PPT == icon
										|| BelrifenConst.FileType.BT_XLS == icon
										|| BelrifenConst.FileType.BT_PDF == icon) {
									if(wpsPackage == null) {
										Utils.showToast(R.string.suggest_wps);
										service = new OpenFileService();
										intent = service
												.openFile(new File(localPath));
										startActivity(intent);
									}else {
										Intent wpsIntent=getActivity().getPackageManager()
												.getLaunchIntentForPackage(wpsPackage);

										// These extras ask the office app to send close and save
										// broadcasts back, so MCloseWpsReceiver can check for
										// edits after the user leaves it.
										Bundle bundle = new Bundle();
										bundle.putString("ThirdPackage", getActivity().getPackageName());
										bundle.putString("OpenMode", "Normal");
										bundle.putBoolean("SendCloseBroad", true);
										bundle.putBoolean("SendSaveBroad", true);
										bundle.putBoolean("AutoJump", true);
										bundle.putFloat("ViewProgress", 0);

										wpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										wpsIntent.setAction(android.content.Intent.ACTION_VIEW);

										String filePath = localPath;
										// Spaces are encoded before the path becomes a Uri, e.g.
										// "/sdcard/a b.doc" becomes "/sdcard/a%20b.doc", which is
										// then sanitized and parsed.
										filePath = filePath.replace(" ", "%20");
										filePath= Utils.sanitizeFilePath(filePath);
										Uri fileUri = Uri.parse(filePath);
										wpsIntent.setData(fileUri);
										wpsIntent.putExtras(bundle);
										// Kept so the close broadcast knows which file to compare
										// and upload; a later open replaces it.
										wpsMiniFile = file;
										startActivity(wpsIntent);
									}
								} else {
									service = new OpenFileService();
									intent = service
											.openFile(new File(localPath));
									startActivity(intent);
								}
							} catch (Exception e) {
								// Any failure while building or starting an open intent, such as
								// no app handling the type, ends in this toast.
								Utils.showToast(R.string.not_open_file);
							}
						}
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 returns false so the event is not consumed. Other rows enter
				// selection through the host's callBack only when a menu is set, check mode is off
				// and the row is not the return entry.
				boolean consumed = true;
				if(position != 0) {
					MiniFile file = fileList.get(position - 1);
					if (!Utils.isReturnLevel(getActivity(), file)
							&& menu != null && !visiable) {
						menu.callBack();
						if (!selectedFile.contains(file)) {
							file.setChecked(true);
							selectedFile.add(file);

						}
					}
				} else {
					consumed = false;
				}
				return consumed;
			}
		});
	}

	/**
	 * Ends both the pull-refresh and load-more indicators and stamps the refresh time, whether the
	 * load succeeded or not.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(Utils.getCurrentTime());
	}

	@Override
	public void onRefresh() {
		new MiniRefresh().execute();
	}

	/**
	 * Pull-to-refresh path. It refreshes the site state first and fetches NOW_PATH only if the
	 * site reports online. If the site is offline without any exception, fileList is left as it
	 * was and rebound.
	 */
	private class MiniRefresh extends AsyncTask<Void, Void, Void> {
		private BelrifenServerException httpError;
		private BelrifenException localError;

		@Override
		protected Void doInBackground(Void... params) {
			boolean online = false;
			try {
				SiteManager.getInstance().refresh();
				online = SiteManager.getInstance().getSite().isOnline();
			} catch (BelrifenException e) {
				// Server and local failures are kept apart because onPostExecute handles them
				// differently; a failure in the later fetch overwrites the one stored here.
				if (e instanceof BelrifenServerException) {
					httpError = (BelrifenServerException) e;
				} else {
					localError = e;
				}
				
			}
			if (online) {
				try {
					fileList = service.getResult(BelrifenConst.NOW_PATH);
				} catch (BelrifenException e) {
					if (e instanceof BelrifenServerException) {
						httpError = (BelrifenServerException) e;
					} else {
						localError = e;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoad();
			if (httpError != null) {
				String httpErrorString = httpError + "";
				// A server error whose text contains the 402 verification message clears app
				// state, finishes all activities and returns to the welcome screen. Other server
				// errors go to Utils.httpFalse.
				int error = httpErrorString.indexOf("402 Verification Error ()");
				if(error >= 0){
					Utils.showToast(R.string.hf_402_verification_error);
					AppManager.clean();
					MiniActivityManager.getAppManager().finishAllActivity();
					Utils.openActivity(getActivity(), WelcomeActivity.class);
				}else {
					Utils.httpFalse(getActivity(), httpError);
				}
				
				Log.e(Utils.class.getName(), httpError.getMessage(), httpError);
			} else if (localError != null) {
				Log.e(Utils.class.getName(), localError.getMessage(),
						localError);
				Utils.LocalFalse(getActivity(), localError);
				// A local error also marks the site offline; unlike RefreshFormAsyncTask, neither
				// error branch rebinds the list.
				SiteManager.getInstance().setOffline();
			} else {
				initListener(fileList);
				fileAdapter.setFileList(fileList);
				showView(fileList);
			}
		}
	}

	/**
	 * Stores the host callback that a long press uses to switch the host into selection mode.
	 */
	public void showMenuTitle(ShowMenu menu) {
		this.menu = menu;
	}

	public interface ShowMenu {
		void callBack();
	}

	private String intoPath(final MiniFile file) {

		// The task gets the full path as its argument, so setting NOW_PATH after execute does not
		// change what is fetched. The return value and path are reduced to the last name, e.g.
		// "/docs/reports" gives "reports".
		path = file.getFilePath();
		
		new RefreshFormAsyncTask().execute(path);
		BelrifenConst.NOW_PATH = path;
		path = new File(path).getName();
		return path;

	}

	private void createFolderIntoPath() {
		new CreateFolderAsyncTask(getActivity()).execute();
	}

	/**
	 * Goes up by taking FileTable's parent of the entry's parent directory, then updates NOW_PATH
	 * and reloads that path.
	 */
	private String backPath(final MiniFile file) {
		String setpath;
		path = FileTable.getParentDirectoryByPath(file
				.getFileParentDirectory());

		if ("/".equals(path)) {
			setpath = getString(R.string.belrifen);
		} else {
			setpath = path.substring(path.lastIndexOf("/") + 1);
		}
		BelrifenConst.NOW_PATH = path;
		new RefreshFormAsyncTask().execute(path);
		return setpath;
	}

	/**
	 * Back-key path: at "/" it does nothing, otherwise it moves NOW_PATH to its parent, reloads it
	 * and retitles.
	 */
	private void onKeyDownBackPath() {
		System.out.println("BelrifenConst.NOW_PATH------->"
				+ BelrifenConst.NOW_PATH);
		if (!BelrifenConst.NOW_PATH.equals("/")) {
			path = FileTable
					.getParentDirectoryByPath(BelrifenConst.NOW_PATH);
			System.out.println("path-------》" + path);
			String setpath;
			if ("/".equals(path)) {
				setpath = getString(R.string.belrifen);
			} else {
				setpath = path.substring(path.lastIndexOf("/") + 1);
			}
			BelrifenConst.NOW_PATH = path;
			new RefreshFormAsyncTask().execute(path);
			desInfo.setText(new File(setpath).getName());
		} 
	}

	/**
	 * Main loader. It hides the list behind the loading text and, on any BelrifenException, falls
	 * back to the locally stored list from updateListView4Sqlite so the folder can still show
	 * content.
	 */
	private class RefreshFormAsyncTask extends AsyncTask<String, Void, Void> {

		private BelrifenServerException httpError;
		private BelrifenException localError;

		@Override
		protected void onPreExecute() {
			listView.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {
			String path=params[0];
			try {
				fileList = service.getResult(path);
			} catch (BelrifenException e) {
				fileList = service.updateListView4Sqlite(path);
				if (e instanceof BelrifenServerException) {
					httpError = (BelrifenServerException) e;
				} else {
					localError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loading.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Server errors are reported and local errors mark the site offline, but the list,
			// listeners and empty view are rebound in every case, using the fallback list after a
			// failure.
			if (httpError != null) {
				Utils.httpFalse(getActivity(), httpError);

			} else if (localError != null) {
				SiteManager.getInstance().setOffline();

			}
			initListener(fileList);
			fileAdapter.setFileList(fileList);
			showView(fileList);
		}
	}

	public List<MiniFile> getSelectedFile() {
		return selectedFile;
	}

	public List<MiniFile> getDownLoad2File(List<MiniFile> selectedFile) {
		for (MiniFile file : selectedFile) {
			String hash = file.getFileHash();
			// An entry is queued when its hash is not among the downloaded hashes or is empty.
			if (!hashList.contains(hash) || "".equals(hash)) {
				downFiles.add(file);
			}

			// For these file types the children stored in FileTable under the entry's path are
			// loaded and handled recursively, so nested items are added too. Any error in that
			// lookup is swallowed and the loop continues.
			if (file.getFileType() == 1 || file.getFileType() == 16
					|| file.getFileType() == 2 || file.getFileType() == 3) {
				String path = file.getFilePath();
				try {
					List<MiniFile> selectedALLFile = FileTable
							.getALLByParentDirectory(path);
					getDownLoad2File(selectedALLFile);
				} catch (Exception e) {

				}
			}
		}
		return downFiles;
	}

	/**
	 * Runs after set() has stored a folder name. It shows a modal dialog that cannot be cancelled,
	 * fetches NOW_PATH and then path, and on success makes path the new NOW_PATH.
	 */
	private class CreateFolderAsyncTask extends AsyncTask<Void, Void, Void> {

		private Context context;

		public CreateFolderAsyncTask(Context context) {
			this.context = context;
		}

		private Dialog dialog;
		private BelrifenServerException httpError;
		private BelrifenException localError;

		@Override
		protected void onPreExecute() {
			dialog = DoingDialogManager.show(context, Belrifen.getContext()
					.getString(R.string.creating_folder));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				service.getResult(BelrifenConst.NOW_PATH);
				fileList = service.getResult(path);
				BelrifenConst.NOW_PATH = path;
			} catch (BelrifenException e) {
				if (e instanceof BelrifenServerException) {
					httpError = (BelrifenServerException) e;
				} else {
					localError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dialog.dismiss();
			if (httpError != null) {
				String httpErrorString = httpError + "";
				int error = httpErrorString.indexOf("402 Verification Error ()");
				if(error >= 0){
					Utils.showToast(R.string.hf_402_verification_error);
					AppManager.clean();
					MiniActivityManager.getAppManager().finishAllActivity();
					Utils.openActivity(getActivity(), WelcomeActivity.class);
				}else {
					Utils.httpFalse(getActivity(), httpError);
				}
				
				
			} else if (localError != null) {
				Utils.LocalFalse(getActivity(), localError);
				SiteManager.getInstance().setOffline();
				
			} else {
				// The title shows the last segment of the name that set() stored, e.g. "a/new"
				// gives "new".
				path = new File(path).getName();
				desInfo.setText(new File(createFolderName).getName());
				initListener(fileList);
				fileAdapter.setFileList(fileList);
			}
			// Cleared whatever the outcome, so createFolderRec ignores further broadcasts until
			// set() is called again.
			createFolderName = null;
		}

	}

	private void clearDownLoadList() {
		// Unchecks each selected file before clearing the list so no row stays drawn as checked.
		for (int i = 0; i < selectedFile.size(); i++) {
			selectedFile.get(i).setChecked(false);
		}
		selectedFile.clear();

	}

	BroadcastReceiver showCheckRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false; leaving check mode drops the whole selection before
			// the adapter redraws.
			visiable = intent.getBooleanExtra("showCheck", false);
			if (!visiable) {
				clearDownLoadList();
			}
			fileAdapter.setVisible(visiable);
			fileAdapter.notifyDataSetChanged();
		}

	};
	BroadcastReceiver backPathRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onKeyDownBackPath();
		}

	};
	BroadcastReceiver createFolderRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SelectRemoteFolderActivity sends it too; only a create asked for through set() refreshes
			if (createFolderName != null) {
				createFolderIntoPath();
			}
		}

	};

	BroadcastReceiver rootListRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads whatever folder NOW_PATH names at the time the broadcast arrives.
			new RefreshFormAsyncTask().execute(BelrifenConst.NOW_PATH);
		}

	};
	/**
	 * Given the current path, returns the name used as the folder-create target and title.
	 */
	interface CallBack {
		String getPath(String path);
	}

	private String createFolderName;

	public void set(CallBack callBack) {
		// Resets path from NOW_PATH first because navigation can leave it holding only a name.
		path = BelrifenConst.NOW_PATH;
		createFolderName = callBack.getPath(path);
	}

	public void allChecked() {
		// Rebuilds the selection from every adapter row except the return entry, so repeated calls
		// do not add duplicates.
		selectedFile.clear();
		for (int i = 0; i < fileAdapter.getCount(); i++) {
			MiniFile minFile = (MiniFile) fileAdapter.getItem(i);
			if (!Utils.isReturnLevel(getActivity(), minFile)) {
				minFile.setChecked(true);
				selectedFile.add(minFile);
			}

		}
		fileAdapter.notifyDataSetChanged();
	}

	public void clearChecked() {
		// Unlike allChecked, this unchecks every adapter row, including the return entry.
		selectedFile.clear();
		for (int i = 0; i < fileAdapter.getCount(); i++) {
			MiniFile minFile = (MiniFile) fileAdapter.getItem(i);
			minFile.setChecked(false);
		}
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 *
	 * @return 当前手机安装的 wps 应用的包名, 如果未安装, 则返回null
	 */
	private String getWpsPackage() {

		String checkPkg = null;
		PackageManager pManager = getActivity().getPackageManager();

		ArrayList<PackageInfo> appList = (ArrayList<PackageInfo>) pManager.getInstalledPackages(0);

		for (PackageInfo pi : appList) {
			// The argument is a regex, so its dots match any character; the first matching package
			// in the returned order wins. If nothing matches, null is returned, which the click
			// handler treats as not installed.
			if (pi.packageName.matches("cn.wps.moffice.*")) {
				checkPkg = pi.packageName;
				break;
			}
		}

		return checkPkg;
	}

	/**
	 * WPS 关闭广播监听者
	 */
	private class MCloseWpsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Acts only for a file opened from this list and a broadcast naming a third package. A
			// local-file signature that differs from the stored hash is treated as an edit.
			if(null != wpsMiniFile && null != extras) {
				String thirdPkg = extras.getString("ThirdPackage");
				if(!TextUtils.isEmpty(thirdPkg) && null != wpsMiniFile) {
					String  oldHash =  wpsMiniFile.getFileHash();
					String newHash = Utils.getSignature(wpsMiniFile.getLocalPath());
					if(!oldHash.equals(newHash)) {
						String fileName =  new File(wpsMiniFile.getLocalPath()).getName();
						final Dialog updateFileDialog = new Dialog(getActivity(), R.style.MyDialogStyle);
						updateFileDialog.setContentView(R.layout.dialog_prompt);
						updateFileDialog.setCancelable(false);
						TextView messageTv = (TextView) updateFileDialog.findViewById(R.id.message);
						messageTv.setText(getResources().getString(R.string.syn_before) + fileName + getResources().getString(R.string.syn_after));
						Button updateSureBtn = (Button) updateFileDialog.findViewById(R.id.positiveButton);
						Button updateCancelBtn = (Button) updateFileDialog
								.findViewById(R.id.negativeButton);
						updateSureBtn.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateFileDialog.dismiss();
								// Confirming queues the edited file into the application's shared
								// upload list and opens the transfer screen with flag true.
								List<UploadingFile> uploadingFiles = ((Belrifen) getActivity().getApplication())
										.getUploadList();
								UploadingProducer.getInstance().addWPS2UploadQueue(uploadingFiles, wpsMiniFile);
								Intent intent = new Intent(getActivity(),
										TransferActivity.class);
								intent.putExtra("flag", true);
								startActivity(intent);
							}
						});
						updateCancelBtn
								.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										updateFileDialog.dismiss();
									}
								});
						updateFileDialog.show();
					}
				}
			}
		}
	}


	/**
	 * WPS 保存广播监听
	 */
	private class MSaveWpsReceiver extends BroadcastReceiver {

		/**
		 * Registered for the office app's save broadcast; receiving it has no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
