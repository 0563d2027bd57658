/*
 * Shows the downloads in progress held by the DownLoadProducer singleton and reacts to its
 * progress messages. onCreateView gives the producer this fragment's handler and builds the
 * adapter over the producer's file list. The handler then marks a file running, records a finished
 * file in FileDownloadTable, or reports and drops a failed one, and refreshes the list after every
 * message. A broadcast receiver, registered for as long as the view exists, re-checks whether the
 * list is empty, and a button opens DownloadedActivity.
 */
package cn.belrifen.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileDownLoadingAdapter;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.component.MiniToast;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.util.List;

public class DownloadFragment extends Fragment implements View.OnClickListener {
	private Button alreadBtn;
	private FileDownLoadingAdapter downLoadingAdapter;
	private LinearLayout linearLayout;
	private RelativeLayout relative;
	private ListView filesLisView;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView. Each view must register it
	 * exactly once, because unregisterReceiver throws if the receiver is not registered.
	 */
	protected BroadcastReceiver mDownloadRefreshList = new MRefreshList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download, container,
				false);
		// Views are looked up first because initData and refreshListUI use them.
		findViewById(view);
		// From here on the producer's progress messages reach this fragment's handler.
		DownLoadProducer.getInstance().setHandler(handler);
		initData();
		initListener();
		IntentFilter saveFilter = new IntentFilter(
				"com.hengwei.android.belrifen.ui.DownloadFragment");
		// The receiver reacts only to broadcasts with exactly this action string.
		getActivity().registerReceiver(mDownloadRefreshList, saveFilter);
		return view;
	}

	private void findViewById(View v) {
		relative = (RelativeLayout) v.findViewById(R.id.relative);
		linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
		filesLisView = (ListView) v.findViewById(R.id.lv_files);
		alreadBtn = (Button) v.findViewById(R.id.btn_alread);
	}

	/**
	 * The adapter is built over the producer's live list even when it is empty, because the
	 * handler refreshes it for every later download.
	 */
	private void initData() {
		List<MiniFile> miniFiles = DownLoadProducer.getInstance().getFiles();
		downLoadingAdapter = new FileDownLoadingAdapter(getActivity(),
				miniFiles);
		filesLisView.setAdapter(downLoadingAdapter);
		refreshListUI();
	}

	private void initListener() {
		alreadBtn.setOnClickListener(this);
		filesLisView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true marks the long press as handled; nothing else is done with it.
				return true;
			}
		});
	}

	/**
	 * new Handler() binds to the looper of the thread that creates the fragment, so handleMessage
	 * runs on that thread and can touch the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every case treats obj as a MiniFile. Other what values skip the switch but still
			// reach the refresh at the end.
			MiniFile miniFile = (MiniFile) msg.obj;
			int responeCode = msg.arg1;
			switch (msg.what) {
			// 8: download running
			case 8:
				miniFile.getListener().setStatus(ProgressListener.ProgressType.RUN);
				downLoadingAdapter.refreshList();
				break;
			// 5: download finished
			case 5:
				if (TextUtils.isEmpty(miniFile.getFileHash())) {
					// The hash is computed from the local file only when it is missing and before
					// the row is stored, so the stored row carries one.
					String hash = Utils.getSignature(miniFile.getLocalPath());
					miniFile.setFileHash(hash);
				}
				FileDownloadTable.insert(miniFile);
				
				DownLoadProducer.getInstance().clean();
				downLoadingAdapter.refreshList();
				break;
			// 7: download failed
			case 7:
				// A nonzero arg1 is a response code turned into a message by Utils.httpFalse; zero
				// shows the file name instead.
				if (responeCode != 0) {
					Utils.showToast(Utils.httpFalse(responeCode));
				} else {
					String path = miniFile.getFilePath();
					// Takes the text after the last '/': "/docs/a.txt" gives "a.txt". With no '/',
					// lastIndexOf returns -1 and the whole path is used.
					String name = path.substring(path.lastIndexOf("/") + 1);
					// The application's context: the fragment may be gone by the time a download fails.
					MiniToast.show(Belrifen.getContext(), name
							+ Belrifen.getContext().getString(R.string.file_get_faile), Toast.LENGTH_SHORT);
				}
				// The failed file is removed from the producer's list, so it disappears from this
				// adapter on the refresh.
				DownLoadProducer.getInstance().removeFile(miniFile);
				downLoadingAdapter.refreshList();
				break;
			}
			// Runs after every message, including unknown what values.
			downLoadingAdapter.notifyDataSetChanged();
			refreshListUI();
		};
	};

	private class MRefreshList extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshListUI();
		}
	}

	private void refreshListUI() {
		// This only switches to the empty layout when the count is zero; nothing here switches the
		// list back on once it has been hidden.
		if (downLoadingAdapter.getCount() == 0) {
			linearLayout.setVisibility(View.GONE);
			filesLisView.setVisibility(View.GONE);
			relative.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alread:
			Intent intent = new Intent(getActivity(), DownloadedActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistered while getActivity() still returns the activity it was registered with,
		// before super.onDestroyView.
		getActivity().unregisterReceiver(mDownloadRefreshList);
		super.onDestroyView();
	}

}
