/*
 * Lists the uploaded-file records read from FileUploadedTable, with a placeholder layout when
 * there are none. The title's "more" button toggles a popup whose only item clears the table in an
 * AsyncTask behind a loading dialog and then reloads the records. The popup is closed by touching
 * the activity or pressing back; popupWindow is reset to null each time so the next toggle builds
 * a new popup.
 */
package cn.belrifen.android.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileUploadedAdapter;
import cn.belrifen.android.component.MiniProgressDialog;
import cn.belrifen.android.datasets.FileUploadedTable;
import cn.belrifen.android.model.UploadedFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.util.List;

/**
 * 已经上传的文件页面
 */
public class UploadedActivity extends BaseActivity implements OnClickListener {
    private FileUploadedAdapter adapter;
    private TextView titleCaptionTv;
    private Button moreSeverBtn;
    private Button goBackBtn;
    private PopupWindow popupWindow;
    private RelativeLayout relativeLayout;
    private ListView filesListView;
    private List<UploadedFile> uploadedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup during the base class's
        // onCreate finds it.
        setContentView(R.layout.activity_alread_upload);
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
    }

    @Override
    protected void initView() {
        titleCaptionTv.setText(getResources().getString(
                R.string.already_upload));
        moreSeverBtn.setVisibility(View.VISIBLE);
        // When no records exist, no adapter is created and the placeholder replaces the list.
        uploadedList = FileUploadedTable.getAllUploadFile();
        if (uploadedList.size() == 0) {
            filesListView.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
        } else {

            adapter = new FileUploadedAdapter(this,
                    uploadedList);
            filesListView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_go_back:
            finish();
            break;
        // The popup's clear item uses this activity as its click listener, so it is handled here.
        case R.id.tv_clear:
            popupWindow.dismiss();
            // Checks the list from the last load, not the table as it is now.
            if (uploadedList.size() == 0) {
                Utils.showToast(R.string.no_clear);
            } else {
                new AsyncTask<Void, Void, Void>() {
                    private Dialog pd;

                    @Override
                    protected void onPreExecute() {
                        // The loading dialog is created and shown on the UI thread before the
                        // deletion starts.
                        pd = MiniProgressDialog
                                .createLoadingDialog(
                                        UploadedActivity.this,
                                        getResources()
                                                .getString(
                                                        R.string.clear_data));
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pd.dismiss();
                        // Reloads after the clear; if the table is now empty, the list is replaced
                        // by the placeholder.
                        uploadedList = FileUploadedTable.getAllUploadFile();
                        if (uploadedList.size() == 0) {
                            filesListView.setVisibility(View.GONE);
                            relativeLayout.setVisibility(View.VISIBLE);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        // The table is cleared on the AsyncTask worker thread; onPreExecute and
                        // onPostExecute run on the UI thread.
                        FileUploadedTable.clean();
                        return null;
                    }
                }.execute();

            }
            break;
        case R.id.more_sever:
            getPopupWindowInstance();
            break;
        default:
            break;
        }
    }

    /**
     * Toggles: if a popup is showing it is closed and dropped, otherwise a new one is built and
     * shown.
     */
    private void getPopupWindowInstance() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        int xPos, yPos;
        int[] moreSeverBtnLocation = new int[2];
        moreSeverBtn.getLocationOnScreen(moreSeverBtnLocation);
        // Places the popup 20 px left of the button and 3 px below its bottom edge; a button at
        // (600, 50) with height 40 gives (580, 93).
        xPos = moreSeverBtnLocation[0] - 20;
        yPos = moreSeverBtnLocation[1] + moreSeverBtn.getHeight() + 3;

        View popupView = View.inflate(this, R.layout.popupwindow_transfer, null);
        TextView tv_clear = (TextView) popupView.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(this);
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupView);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // Fixed width in pixels; the height follows the content.
        popupWindow.setWidth(180);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_popup));
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // With TOP | LEFT, xPos and yPos are offsets from the top-left corner of the window.
        popupWindow.showAtLocation(tv_clear, Gravity.TOP | Gravity.LEFT, xPos, yPos);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity closes an open popup and clears the field before
        // normal handling continues.
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the popup open only closes the popup and reports the key as handled; all other
        // keys go to the base class.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && null != popupWindow
                && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
