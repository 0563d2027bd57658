/*
 * Lets the user pick a remote folder as an upload destination and returns it to the calling
 * screen. The path field tracks the folder shown. getFolderList fetches that folder's metadata in
 * the background, writes it through MiniFile.setValue, then reads only its subfolders back from
 * FileTable into a new adapter. Tapping a row moves down or up, BACK moves up until the root, and
 * the confirm button returns path as "PATHRESULT" with RESULT_OK. The add button opens a dialog
 * whose buttons report back to onClick, which creates a folder under the current path and moves
 * into it.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileListAdapter;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.component.ShowDialog;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.engine.network.CreateFolderService;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.util.List;

/**
 * 上传路径
 */
public class SelectRemoteFolderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener  {

        /**
         * 文件列表 Model
         */
        private List<MiniFile> fileList;

        /**
         * Replaced with a new adapter on every successful load.
         */
        private FileListAdapter fileAdapter;

        /**
         * 目录 显示的 TextView
         */
        private TextView pathTag;

        /**
         * 显示 fileList 列表
         */
        private ListView uploadPathList;

        /**
         * 返回按钮
         */
        private Button goBackBtn;

        /**
         * 标题,显示存储路径
         */
        private TextView caption;
        /**
         * 上传到此路径
         */
        private Button resultPathBtn;

        /**
         * Starts at the root "/", the only value at which BACK closes the page.
         */
        private String path="/";

        private Button add;

        /**
         * Created on each add click; the positive and negative cases read it, and those clicks can
         * only come from a dialog already shown.
         */
        private ShowDialog dialog;
        /**
         * Holds the full path of the new folder once the positive button has been handled.
         */
        private String folderName;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The layout is set before super.onCreate so that it is already inflated when the base
            // class looks views up during its own onCreate.
            setContentView(R.layout.activity_upload_path);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void findViewById() {
            caption = (TextView) findViewById(R.id.title_caption);
            goBackBtn = (Button) findViewById(R.id.title_go_back);
            pathTag = (TextView) findViewById(R.id.uploadpath_tag);
            uploadPathList=(ListView) findViewById(R.id.upload_path_list);
            resultPathBtn = (Button) findViewById(R.id.result_path);
            add = (Button) findViewById(R.id.add_sever);
        }

        @Override
        protected void initListener() {
            goBackBtn.setOnClickListener(this);
            resultPathBtn.setOnClickListener(this);
            add.setOnClickListener(this);
        }

        @Override
        protected void initView() {
            caption.setText(R.string.upload_address);
            add.setVisibility(View.VISIBLE);
            // The first load lists the root, matching path's starting value.
            getFolderList("/");
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // 当存储路径是根目录时，退出此页面
            if(path.equals("/") || keyCode != KeyEvent.KEYCODE_BACK){
                // At the root, or for any key other than BACK, default handling applies, so BACK
                // at the root closes the page.
                return super.onKeyDown(keyCode, event);
            }else {
                // BACK other than at the root moves up one folder and is consumed by returning
                // false without calling super, so the page stays open.
                path=FileTable.getParentDirectoryByPath(path);
                if("/".equals(path)){
                    // The root shows the app-name label alone; any other folder shows the label
                    // followed by its path.
                    pathTag.setText(getString(R.string.belrifen));
                }else{
                    pathTag.setText(getString(R.string.belrifen)
                            + path);
                }
                getFolderList(path);
            }
            return false;
        }



        /**
         * The task reads this parameter rather than the field, so each load lists the folder it
         * was started for even if path changes meanwhile.
         */
        public void getFolderList(final String path) {
         AsyncTask<Void, Void, String>   asyncTask = new AsyncTask<Void, Void, String>() {

                /**
                 * Written by the background step and read in onPostExecute; each load has its own,
                 * so a failed or overtaken load never shows another folder's listing.
                 */
                private BelrifenAPI.Entry entry;

                @Override
                protected void onPostExecute(String result) {
                    // When metadata fails, entry stays null and the list is left as it is.
                    if(entry != null){
                        //更新数据库
                        MiniFile.setValue(entry, path);
                        // 从数据库中 获取文件夹列表
                        fileList=Utils.getCompleteFileList(FileTable.getAllFoldersByParentDirectory(path),path);

                        fileAdapter = new FileListAdapter(SelectRemoteFolderActivity.this,
                                fileList);
                        uploadPathList.setAdapter(fileAdapter);
                        // Item clicks become possible only after a load has succeeded, so fileList
                        // is set whenever onItemClick reads it.
                        uploadPathList.setOnItemClickListener(SelectRemoteFolderActivity.this);

                    } else {
                        Utils.showToast(R.string.hf_sever_erro);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        //文件夹列表请求数据
                        entry = AppManager.getInstance().getApi().metadata(path, 0, null,true,
                           null);
                    } catch (BelrifenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            asyncTask.execute();
        }

        /**
         * 进入子文件夹
         *
         */
        public void intoPath(MiniFile file) {
            // The label is set after the load starts; the list keeps showing the old folder until
            // the load finishes.
            path=file.getFilePath();
            getFolderList(path);
            pathTag.setText(getString(R.string.belrifen) + path);

        }

        /**
         * 返回上级目录
         */
        public void backPath(MiniFile file) {
            // 根据当前文件夹的 path 获取父目录  文件list
            path=FileTable.getParentDirectoryByPath(path);
            // Same labelling rule as onKeyDown: the root gets the label alone.
            if("/".equals(path)){
                pathTag.setText(getString(R.string.belrifen));
            }else{
                pathTag.setText(getString(R.string.belrifen)
                        + path);
            }
            getFolderList(path);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //关闭
                case R.id.title_go_back:
                    finish();
                    break;
                case R.id.result_path:
                    //回传 路径给 上层页面
                    Intent intent = new Intent();
                    // Returns whatever folder is shown at that moment, e.g. "/docs" after entering
                    // it.
                    intent.putExtra("PATHRESULT", path);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.negativeButton:
                    dialog.dimissDialog();
                    break;
                case R.id.positiveButton:
                    folderName=dialog.getEditText();
                    // An empty name only shows a toast, and the dialog stays open for another try.
                    if(TextUtils.isEmpty(folderName)){
                        Utils.showToast(R.string.edit_empty);
                    }else{
                        // The root case avoids a double slash: name "a" becomes "/a" at the root
                        // and "/docs/a" under "/docs".
                        if(path.equals("/")){
                            folderName="/"+folderName;
                            CreateFolderService.create(this,folderName);
                        }else{
                            folderName=path+"/"+folderName;
                            CreateFolderService.create(this,folderName);
                        }
                        dialog.dimissDialog();
                        // Moves straight into the new folder; the reload starts as soon as create
                        // returns.
                        path=folderName;
                        getFolderList(path);
                        pathTag.setText(getString(R.string.belrifen)
                                + path);
                    }
                    break;
                case R.id.add_sever:
                    // This activity is passed as the dialog's listener, so the dialog's buttons
                    // arrive in this same onClick.
                    dialog = new ShowDialog(this, true, null,
                            getResources().getString(R.string.create_folder_hint),
                            getResources().getString(R.string.create_folder), null,
                            getResources().getString(R.string.dialog_ok),
                            getResources().getString(R.string.dialog_cancel), this);
                    dialog.showDialog();
                    break;
            }

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // 这里的就只是文件夹
            MiniFile file = fileList.get(position);
            // The step-up row is recognised by its path equalling the listview_last_level string;
            // every other row is a folder.
            if (getString(R.string.listview_last_level).equals(
                    file.getFilePath())) {
                // 返回上一级
                backPath(file);
            } else {
                // 进入子文件夹
                intoPath(file);
            }
        }

}
