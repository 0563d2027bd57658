/*
 * Lets the user search the remote store by keyword, browse into result folders and open or
 * download result files. A key typed in the edit box goes through searching() when the button is
 * pressed or Enter is released. searching() checks the key and the network, then runs
 * SearchAsyncTask, which refreshes the site state, searches from "/" and fills the shared fileList
 * before building the adapter. Tapping a result folder runs RefreshFormAsyncTask for that path,
 * which replaces fileList and hands it to the existing adapter. The step-up row walks back through
 * the path field and re-runs the search at the root. The UI thread and both background tasks all
 * read and write fileList and path.
 */
package cn.belrifen.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.FileListAdapter;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.datasets.FileTable;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.engine.OpenFileService;
import cn.belrifen.android.engine.network.FileListService;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnKeyListener {

    //  目录 显示的 TextView
    private TextView searchTag;

    // 搜索的编辑
    private EditText searchEdit;

    /**
     *  无搜索到文件显示的 layout
     */
    private LinearLayout noSearchFileLayout;

    /**
     * 文件列表 Model
     */
    private ArrayList<MiniFile> fileList;

    private Button searchBack;

    /**
     * Created fresh for each non-empty search result in setListView; RefreshFormAsyncTask later
     * swaps its data rather than making a new one.
     */
    private FileListAdapter fileAdapter;

    /**
     * 显示 fileList 列表
     */
    private ListView listView;

    private Button searchBtn;

    /**
     * Progress text that takes the list's place while a task runs.
     */
    private TextView loading;

    /**
     * Created in initView and used on RefreshFormAsyncTask's background thread to list a folder.
     */
    private FileListService service;

    /**
     * Folder currently browsed inside the results; "" or "/" means the view is back at the plain
     * search results.
     */
    private String path="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that it is already inflated when the base class
        // looks views up during its own onCreate.
        setContentView(R.layout.activity_search);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void findViewById() {
        // initListener and initView use these fields, so these lookups must run before them.
        noSearchFileLayout = (LinearLayout) findViewById(R.id.search_empty_layout);
        searchEdit = (EditText) findViewById(R.id.title_search_edit);
        searchBack = (Button) findViewById(R.id.search_go_back);
        searchBtn = (Button) findViewById(R.id.search_btn);
        searchTag = (TextView) findViewById(R.id.search_tag);
        loading = (TextView) findViewById(R.id.loading);
        listView = (ListView) findViewById(R.id.search_listview);
    }

    @Override
    protected void initListener() {
        // Routes the edit box's key events to onKey, so the Enter key can start a search as well
        // as the button.
        searchEdit.setOnKeyListener(this);
        searchBack.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        service=new FileListService();
    }

    /**
     * 初始化ListView
     */
    private void setListView() {
        // Wraps the same fileList instance that onItemClick indexes by position.
        fileAdapter = new FileListAdapter(this, fileList);
        listView.setAdapter(fileAdapter);
        // The item listener is attached only here, so item clicks can only arrive once a search
        // has produced a non-empty list.
        listView.setOnItemClickListener(this);
    }

    /**
     * 点击事件监听
     *
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_go_back:
                /**
                 * 关闭当前界面
                 */
                finish();
                break;
            case R.id.search_btn:
                /**
                 * 根据用户输入内容搜索
                 */
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searching();

                break;

        }
    }

    /**
     * TextView 的键盘事件监听
     *
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter sends a key down and a key up; the search runs once, on the up
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searching();
            return true;
        } else {
            // Every other key, and the Enter key-down, falls through to the edit box's normal
            // handling.
            return false;
        }
    }

    /**
     * 列表 ItemClick事件
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes fileList directly; this holds because RefreshFormAsyncTask passes its
        // new list to the adapter as well.
        MiniFile file = fileList.get(position);
        if (Utils.isFolder(file)) {
            // 进入子文件夹
            searchTag.setText(intoPath(file));
        } else {
            // A row that Utils.isReturnLevel recognises moves path one level up instead of opening
            // anything.
            if (Utils.isReturnLevel(this, file)) {
                // 返回上一级
                searchTag.setText(backPath(file));
            } else if (BelrifenConst.FileType.BT_JPG == file.getFileMimeType()) {
                // Images open in a pager built from the whole current list, starting at the tapped
                // file's path.
                Utils.startImagePagerActivity(this, fileList, file.getFilePath());
            } else {
                String localPath = null;
                // Without a hash, a downloaded copy is looked up by remote path; otherwise it is
                // looked up by hash.
                if(TextUtils.isEmpty(file.getFileHash())){
                    localPath = FileDownloadTable.getremotFile2localFile(file.getFilePath());
                }else{
                    localPath = FileDownloadTable.getLocalPath2Hash(file.getFileHash());
                }
                if (TextUtils.isEmpty(localPath)) {
                    // With no local copy, a zero-size file only produces a toast, and any other
                    // file is queued for download.
                    if(file.getFileSize() == 0){
                        Utils.showToast(R.string.file_null);
                    }else{
                        //加入下载队列
                        file.getListener().setStatus(ProgressListener.ProgressType.RUN);
                        file.setDoing(false);
                        DownLoadProducer.getInstance().pushFile(file);
                        // 添加成功之后跳转到传输页
                        Intent intent = new Intent(this, TransferActivity.class);
                        intent.putExtra("flag", false);
                        startActivity(intent);
                    }

                } else {
                    // Records the found copy on the model before trying to open it.
                    file.setLocalPath(localPath);
                    // Any exception while building or starting the viewer intent ends in a toast
                    // rather than propagating.
                    try{
                        File f = new File(localPath);
                        OpenFileService service = new OpenFileService();
                        Intent intent = service.openFile(f);
                        startActivity(intent);
                    }catch(Exception e){
                        Utils.showToast(R.string.not_open_file);
                    }
                }
            }
        }
    }

    /**
     * 请求服务器获取搜索结果
     *
     */
    private void searching() {
        // The tag is made visible for every outcome because it carries the status text in each
        // branch.
        searchTag.setVisibility(View.VISIBLE);
        String key = searchEdit.getText().toString().trim();
        // The key is trimmed first, so an all-space entry counts as empty and never reaches the
        // network check.
        if(TextUtils.isEmpty(key)){
            searchTag.setText(getString(R.string.searching_null));
        }else if (Utils.isNetworkAvailable(this)) {
             //执行搜索
                new SearchAsyncTask(key).execute();
        } else {
            searchTag.setText(getString(R.string.search_network));
        }
    }

    /**
     * 进入子文件夹结果
     *
     */
    public String intoPath(MiniFile file) {
        //获取当前点击item 的path
        path = file.getFilePath(); // kept in the field, from which backPath finds the parent

        // 重新加载数据
        new RefreshFormAsyncTask().execute(path);
        // The returned label is the app-name string followed by the path, and onItemClick puts it
        // into searchTag straight away while the load is still running.
        return getString(R.string.belrifen) + path;
    }

    /**
     * 返回上级结果
     */
    public String backPath(MiniFile file) {
        String setpath;
        // 根据当前文件夹的 path 获取父目录  文件list
        path = FileTable.getParentDirectoryByPath(path);
        // At the root, the search runs again with the edit box's current text. execute() runs
        // onPreExecute at once, so the "searching" text is set first, then overwritten by the
        // label returned here, and later by the finish text.
        if ("/".equals(path) || "".equals(path)) {
            setpath = getString(R.string.belrifen);
            searching();
        } else {
            setpath = getString(R.string.belrifen) + path;
            new RefreshFormAsyncTask().execute(path);
        }
        return setpath;
    }

    /**
     * 搜索返回
     */
    private class RefreshFormAsyncTask extends AsyncTask< String, Void, Void> {
        /**
         * The two error fields keep server failures apart from local ones; onPostExecute reads
         * them.
         */
        private BelrifenServerException httpError;

        private BelrifenException localError;

        @Override
        protected void onPreExecute() {
            listView
                    .setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            // This local path shadows the activity's field and is the folder this load was started
            // for.
            String path = params[0];
            try {
                // On failure, fileList keeps whatever list it held before.
                fileList = service.getResult(path);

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
            loading.setVisibility(View.GONE);
            listView
                    .setVisibility(View.VISIBLE);

            // A server error takes precedence, and only a non-server error marks the site offline.
            if (httpError != null) {
                Utils.httpFalse(SearchActivity.this, httpError);
            } else if (localError != null) {
                Utils.LocalFalse(SearchActivity.this, localError);
                // 本地错误
                SiteManager.getInstance().setOffline();
            } else {
                // fileAdapter is non-null here because folder clicks only come from a list that
                // setListView has already set up.
                fileAdapter.setFileList(fileList);
            }

        }
    }

    /**
     * 搜索
     *
     */
    private class SearchAsyncTask extends AsyncTask<Void, Void, Integer> {
        int limit;

        private String key;

        /**
         * Package-private so onPostExecute can pick the message to show.
         */
        BelrifenServerException httpError;

        BelrifenException localError;

        public SearchAsyncTask(String key) {
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            searchTag.setText(getString(R.string.searching));
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays false if the site refresh throws, so any refresh failure ends the task with
            // the http_util message.
            boolean isOnLine = false;
            //刷新站点信息,以获取站点是否在线
            try {
                // The site is refreshed first so that the online flag read next reflects the
                // current state.
                SiteManager.getInstance().refresh();
                isOnLine = SiteManager.getInstance().getSite().isOnline();
            } catch (BelrifenException e) {
                if (e instanceof BelrifenServerException) {
                    httpError = (BelrifenServerException) e;
                } else {
                    localError = e;
                }
            }
            if (!isOnLine) {
                // A string resource id is returned; onPostExecute shows it with setText(int) and
                // skips the result handling.
                return R.string.http_util;
            } else {
                try {
                    // Searches from the root "/" for the trimmed key.
                    List<BelrifenAPI.Entry> entry = AppManager
                            .getInstance()
                            .getApi()
                            .search("/", key, limit, false);
                    // 设置数据
                    fileList=MiniFile.setValue(entry);
                } catch (BelrifenException e) {
                    // An earlier search's list must not pass for this one's
                    fileList = null;
                    if (e instanceof BelrifenServerException) {
                        httpError = (BelrifenServerException) e;
                    } else {
                        localError = e;
                    }
                }
            }
            // null tells onPostExecute that a search was attempted; the outcome sits in fileList
            // and the error fields.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                searchTag.setText(result.intValue());
                loading.setVisibility(View.GONE);
            } else {
                searchTag.setText(getString(R.string.search_finish));
                // INVISIBLE keeps the loading view's layout space; only the non-empty branch below
                // removes it with GONE.
                loading.setVisibility(View.INVISIBLE);
                // Here fileList is null after a failed search, because the catch clears it.
                if (fileList == null) {
                    // Local errors are checked before server errors here, the reverse of
                    // RefreshFormAsyncTask's order.
                    if (localError != null) {
                        Utils.LocalFalse(SearchActivity.this, localError);
                        // 本地错误
                        SiteManager.getInstance().setOffline();
                    } else if (httpError != null) {
                        Utils.httpFalse(SearchActivity.this, httpError);
                    }
                } else if (fileList.size() == 0) {
                    noSearchFileLayout.setVisibility(View.VISIBLE);
                } else {
                    noSearchFileLayout.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    setListView();
                }
            }
        }
    }
}
