/*
 * Shows the upload queue returned by the application's getUploadList and lets the user restart,
 * pause or stop it. Upload results arrive as messages on a handler that initData gives to
 * UploadingConsumer: success removes the item and records it in the database on a background
 * thread, failure sets it back to waiting, and code 4 just drops it. The "more" button builds a
 * bottom dialog whose options depend on whether the queue is empty and whether any item is
 * running. A broadcast receiver registered in onCreateView and unregistered in onDestroyView
 * switches between the list and the empty layout.
 */
package cn.belrifen.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileUploadingAdapter;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.component.MiniToast;
import cn.belrifen.android.datasets.FileBackup;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.datasets.FileUploadedTable;
import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.engine.UploadingConsumer;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传队列
 */
public class UploadFragment extends Fragment implements OnClickListener {

    /**
     * Empty-state layout, visible only while the queue has no items; linearLayout and the list are
     * shown in the opposite case.
     */
    private RelativeLayout relative;
    private LinearLayout linearLayout;
    private ListView filesLisView;
    private Button moreBtn;
    /**
     * Kept as a field so DialogOnClickListener can dismiss the dialog that onClick last built.
     */
    private Dialog dialog;
    private FileUploadingAdapter fileUploadAdapter;
    /**
     * Only re-evaluates which layout is visible; it does not notify the adapter.
     */
    protected BroadcastReceiver mUploadRefreshList = new MRefreshList();
    /**
     * Replaced in initData by the application's list, so the adapter, the handler and the dialog
     * all work on the same list object.
     */
    private List<UploadingFile> uploads = new ArrayList<UploadingFile>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container,
                false);
        // Views must be bound before initData, because initData sets the adapter on filesLisView
        // and refreshListUI touches all three layouts.
        findViewById(view);
        initData();
        // Broadcasts must use exactly this action string to reach the receiver.
        IntentFilter saveFilter = new IntentFilter(
                "com.hengwei.android.belrifen.ui.UploadFragment");
        this.getActivity().registerReceiver(mUploadRefreshList,
                saveFilter);
        return view;
    }

    private void findViewById(View v) {
        relative = (RelativeLayout) v.findViewById(R.id.relative);
        linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        filesLisView = (ListView) v.findViewById(R.id.lv_files);
        moreBtn = (Button) v.findViewById(R.id.btn_more);
    }

    private void initData() {
        // The handler field is set when the fragment is constructed, so it is ready here;
        // UploadingConsumer receives it through a static setter.
        UploadingConsumer.setHandler(handler);
        uploads = ((Belrifen) this.getActivity().getApplication())
                .getUploadList();
        // The adapter is built over the live queue even when it is empty; with an empty queue
        // only the empty layout is shown.
        fileUploadAdapter = new FileUploadingAdapter(getActivity(),
                uploads);
        filesLisView.setAdapter(fileUploadAdapter);
        refreshListUI();
        moreBtn.setOnClickListener(this);
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
     * Each message carries the UploadingFile in obj and an HTTP response code in arg1.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            UploadingFile file = (UploadingFile) msg.obj;
            int responeCode = msg.arg1;
            switch (msg.what) {
            case 2:// 上传成功
                refreshAdapter(file);
                break;

            case 3:// 上传失败
                // The failed item is set back to WAIT so the restart action can pick it up again.
                file.getListener().setStatus(ProgressListener.ProgressType.WAIT);
                // A response code of 0 means no HTTP status was received, so a generic message is
                // shown; any other code is turned into text by Utils.httpFalse.
                if (responeCode != 0) {
                    Utils.showToast(Utils.httpFalse(responeCode));
                } else {
                    MiniToast.show(Belrifen.getContext(), R.string.http_not_use,
                            Toast.LENGTH_SHORT);
                }
                break;
            // Drops the item from the queue without writing any database record.
            case 4:
                uploads.remove(file);
                break;
            }
            // Runs for every message, including unknown what values; removing the last item this
            // way switches the screen to the empty layout.
            fileUploadAdapter.notifyDataSetChanged();
            refreshListUI();

        };
    };

    /**
     * 刷新数据库和适配器
     */
    private void refreshAdapter(final UploadingFile file) {
        // The item is removed on the handler's thread before the worker starts, so the
        // notifyDataSetChanged that follows in handleMessage no longer shows it.
        uploads.remove(file);// 上传成功，从队列中移除
        new Thread() {
            public void run() {
                // Path and size are read from the local file when the insert runs, not when the
                // upload finished.
                FileUploadedTable.insert(file.getRemotePath(), file.getFile()
                        .getFile().getAbsolutePath(), file.getFile().getFile()
                        .length());
                // For an updated file, the new hash is stored against its local path in the
                // download table.
                if (file.isUpdate()) {
                    FileDownloadTable.updateHash2LocalPath(file.getFile()
                            .getFile().getAbsolutePath(), file.getHash());
                }
                // A backup record is written only when the bucket name is neither null nor empty.
                if (!TextUtils.isEmpty(file.getBucketDisplayName())) {
                    FileBackup.insert(file.getId(), file.getBucketDisplayName());
                }
            };
        }.start();

    };

    /**
     * Shows the empty layout for an empty queue and the list again when items come back.
     */
    private void refreshListUI() {
        boolean empty = uploads.size() == 0;
        linearLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        filesLisView.setVisibility(empty ? View.GONE : View.VISIBLE);
        relative.setVisibility(empty ? View.VISIBLE : View.GONE);
    };

    @Override
    public void onDestroyView() {
        // Balances the registerReceiver in onCreateView; each view creation registers once, so
        // each destruction must unregister once.
        this.getActivity().unregisterReceiver(mUploadRefreshList);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_more:
            // The dialog is rebuilt on each click so its options match the queue at that moment.
            dialog = getDialogWindow(new DialogOnClickListener());
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.show();
            break;
        default:
            break;
        }
    }

    private Dialog getDialogWindow(OnClickListener listener) {

        final Dialog operaDialog = new Dialog(getActivity(),
                R.style.MyDialogStyle);
        operaDialog.setContentView(R.layout.dialog_upload_operation);

        TextView alreadTv = (TextView) operaDialog.findViewById(R.id.tv_alread);
        TextView restartTv = (TextView) operaDialog
                .findViewById(R.id.tv_restart);
        TextView pauseTv = (TextView) operaDialog.findViewById(R.id.tv_pause);
        TextView stopTv = (TextView) operaDialog.findViewById(R.id.tv_stop);
        TextView shutdownTv = (TextView) operaDialog
                .findViewById(R.id.tv_shutdown);

        View restartDivider = operaDialog.findViewById(R.id.bar1);
        View pauseDivider = operaDialog.findViewById(R.id.bar2);
        View stopDivider = operaDialog.findViewById(R.id.bar3);

        alreadTv.setOnClickListener(listener);
        restartTv.setOnClickListener(listener);
        pauseTv.setOnClickListener(listener);
        stopTv.setOnClickListener(listener);
        shutdownTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                operaDialog.dismiss();
            }
        });

        // With no items, only the "uploaded" entry and the close entry stay visible.
        if (uploads == null || uploads.size() == 0) {
            restartDivider.setVisibility(View.GONE);
            pauseDivider.setVisibility(View.GONE);
            stopDivider.setVisibility(View.GONE);
            restartTv.setVisibility(View.GONE);
            pauseTv.setVisibility(View.GONE);
            stopTv.setVisibility(View.GONE);
        } else {
            // Stop is kept in both cases. Only one of restart and pause is shown: for example,
            // with three items and one of them RUN, pause is shown and restart is hidden.
            boolean isStart = isUploading();
            if (isStart) {
                restartDivider.setVisibility(View.GONE);
                restartTv.setVisibility(View.GONE);
            } else {
                pauseDivider.setVisibility(View.GONE);
                pauseTv.setVisibility(View.GONE);
            }
        }

        return operaDialog;

    }

    /**
     * Stops at the first item whose status is RUN; an empty queue yields false.
     */
    private boolean isUploading() {
        boolean isStart = false;
        for (UploadingFile file : uploads) {
            if (file.getListener().getStatus() == ProgressListener.ProgressType.RUN) {
                isStart = true;
                break;
            }
        }
        return isStart;
    }

    private class DialogOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Every action first dismisses the dialog that opened it.
            switch (v.getId()) {
            case R.id.tv_restart:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Only restart checks the network, and it leaves the queue untouched when the
                // network is down.
                if (!Utils.isNetworkAvailable(getActivity())) {
                    Utils.showToast("网络不给力，请稍后重试");
                    break;
                }
                if (uploads.size() > 0) {
                    for (UploadingFile uploadingFile : uploads) {
                        // Every item has its doing flag cleared and is marked RUN before the whole
                        // list is handed to the consumer.
                        uploadingFile.setDoing(false);
                        uploadingFile.getListener().setStatus(
                                ProgressListener.ProgressType.RUN);
                    }
                    fileUploadAdapter.notifyDataSetChanged();
                    UploadingConsumer.getInstance().startUpload(uploads);
                }
                break;
            case R.id.tv_pause:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Pausing only marks each item WAIT and redraws; the consumer is not called from
                // here.
                if (uploads.size() > 0) {
                    for (UploadingFile uploadingFile : uploads) {
                        uploadingFile.getListener().setStatus(
                                ProgressListener.ProgressType.WAIT);
                    }
                    fileUploadAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_stop:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (uploads.size() > 0) {
                    // Statuses are set to CANCEL before the list is cleared, while the items are
                    // still reachable through it.
                    for (UploadingFile uploadingFile : uploads) {
                        uploadingFile.getListener().setStatus(
                                ProgressListener.ProgressType.CANCEL);
                    }
                    uploads.clear();

                    new Thread() {// 线程清除断点数据

                        @Override
                        public void run() {
                            // Breakpoint block data is cleared off the UI thread.
                            UploadFileBlockTable.clear();
                        }

                    }.start();

                    refreshListUI();
                }
                break;
            case R.id.tv_alread:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Intent intent = new Intent(getActivity(),
                        UploadedActivity.class);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    }

    private class MRefreshList extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshListUI();
        }

    }
}
