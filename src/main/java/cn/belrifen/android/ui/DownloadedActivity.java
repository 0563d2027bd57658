/*
 * Shows the files recorded in FileDownloadTable as downloaded, or an empty-state layout when there
 * are none, and opens a tapped file through the intent built by OpenFileService. The title's more
 * button toggles a popup whose clear entry routes back into onClick. Clearing runs on a background
 * task that deletes the BelriFen folder on the SD card and, on success, empties the table and
 * messages the handler, which reloads the list on the UI thread. The popup field is shared by the
 * toggle, touch and back-key paths, and each of them nulls it after dismissing.
 */
package cn.belrifen.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileDownLoadedAdapter;
import cn.belrifen.android.component.MiniProgressDialog;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.engine.OpenFileService;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.List;

/**
 * 已经下载
 * 
 * @ClassName: DownloadedActivity
 * 
 */
public class DownloadedActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView filesListView;
	private List<MiniFile> files;
	private FileDownLoadedAdapter adapter;
	private TextView titleCaptionTv;
	private Button moreSeverBtn;
	private Button goBackBtn;
	private RelativeLayout relativeLayout;
	private PopupWindow popupWindow;

	/**
	 * Created on the UI thread with the activity, so the clear task's background thread posts here
	 * instead of touching views itself. It rereads the table and switches to the empty layout when
	 * the table comes back empty.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			files = FileDownloadTable.getAll();
			if (files.size() == 0) {
				filesListView.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.VISIBLE);
			} else {
				adapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the widgets exist if the base class looks
		// them up during its own onCreate.
		this.setContentView(R.layout.activity_alread_down);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		relativeLayout = (RelativeLayout) findViewById(R.id.relative);
		titleCaptionTv = (TextView) findViewById(R.id.title_caption);
		moreSeverBtn = (Button) findViewById(R.id.more_sever);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		filesListView = (ListView) findViewById(R.id.lv_files);

	}

	@Override
	protected void initListener() {
		moreSeverBtn.setOnClickListener(this);
		goBackBtn.setOnClickListener(this);
		filesListView.setOnItemClickListener(new DownFileListItemClick());
	}

	@Override
	protected void initView() {
		titleCaptionTv.setText(getResources().getString(R.string.already_down));
		moreSeverBtn.setVisibility(View.VISIBLE);
		files = FileDownloadTable.getAll();
		// An empty table leaves adapter null and shows the empty-state layout instead of the list.
		if (files.size() == 0) {
			filesListView.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
		} else {
			adapter = new FileDownLoadedAdapter(this, files);
			filesListView.setAdapter(adapter);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			this.finish();
			break;
		case R.id.more_sever:
			// Each tap either closes an open popup or builds a new one.
			getPopupWindowInstance();

			break;
		// Clear entry inside the popup; its click listener is this activity, set in
		// initPopupWindow.
		case R.id.tv_clear:
			popupWindow.dismiss();
			if (files.size() == 0) {
				Utils.showToast(R.string.no_clear);
			} else {
				new AsyncTask<Void, Void, Integer>() {
					private Dialog pd;

					protected void onPreExecute() {
						pd = MiniProgressDialog
								.createLoadingDialog(
										DownloadedActivity.this,
										getResources().getString(
												R.string.clear_data));
						pd.show();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						// Stays false when the BelriFen folder is missing, so there the table is
						// kept and no_clear is returned.
						boolean isDelete = false;
						// Each return value is a string resource id that onPostExecute shows as a
						// toast.
						String SDPath = Utils.getSDPath();
						if (SDPath != null && !"".equals(SDPath)) {
							String filePath = SDPath + "/BelriFen/";
							File file = new File(filePath);
							if (file.exists()) {
								isDelete = Utils.deleteDir(file);
							}
							if (isDelete) {
								// The table is cleaned only after the folder was deleted, so
								// records and files stay in step; the message then refreshes the
								// views on the UI thread.
								FileDownloadTable.clean();
								handler.sendEmptyMessage(0);
								return R.string.clear_success;
							} else {
								return R.string.no_clear;
							}
						} else {
							return R.string.sd_not_exist;
						}
					}

					protected void onPostExecute(Integer result) {
						// Runs on the UI thread after doInBackground and closes the loading dialog
						// opened in onPreExecute.
						pd.dismiss();
						Utils.showToast(result);
					}
				}.execute();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示或关闭popupWindow
	 */
	private void getPopupWindowInstance() {
		// Nulling the field after dismiss makes the next call build a fresh window instead of
		// reusing this one.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
			return;
		} else {
			initPopupWindow();
		}
	}

	private void initPopupWindow() {
		int[] pos = new int[2];
		moreSeverBtn.getLocationOnScreen(pos);
		// Places the popup just under the more button, 20 px to its left and 3 px below it: a
		// button at (300, 50) with height 40 gives (280, 93).
		int offsetX = pos[0] - 20;
		int offsetY = pos[1] + moreSeverBtn.getHeight() + 3;
		View popupView = View.inflate(this, R.layout.popupwindow_transfer, null);
		TextView tv_clear = (TextView) popupView.findViewById(R.id.tv_clear);
		tv_clear.setOnClickListener(this);
		// 创建PopupWindow对象
		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(popupView);// 设置弹出窗口的内容
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);// 设置弹出窗口的高
		popupWindow.setWidth(180);// 设置弹出窗口的宽
		popupWindow.setFocusable(true);// 设置弹出窗口可获取焦点
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.bg_popup));// 设置背景

		popupWindow.setAnimationStyle(R.style.PopupAnimation);// 设置动画效果
		popupWindow.showAtLocation(tv_clear, Gravity.TOP | Gravity.LEFT,
				offsetX, offsetY);
	}

	/**
	 * 点击其他地方会消失
	 * 
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity rather than the focusable popup close it.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 点击返回键会消失
	 * 
	 * @param keyCode
	 *            keyEvent
	 * @return 是否自己处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open popup and consumes the key; the default handling runs only
			// when no popup is showing.
			if (null != popupWindow && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class DownFileListItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Any exception while building or starting the intent, such as no app being able to
			// open the file, shows a toast instead.
			MiniFile miniFile = (MiniFile) adapter.getItem(position);
			try {
				OpenFileService service = new OpenFileService();
				Intent intent = service.openFile(new File(miniFile
						.getLocalPath()));
				DownloadedActivity.this.startActivity(intent);
			} catch (Exception e) {
				Utils.showToast(R.string.not_open_file);
			}
		}

	}

}
