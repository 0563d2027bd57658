/*
 * Login screen that collects account, password and server address, checks that none is empty, and
 * starts LoginAsyncTask with all three. The source of the address depends on the mode.
 * BelrifenConst.CUSTOMIZED_VERSION takes it from a Config in the intent, and a
 * BELRIFEN_CHOOSER_LOGIN code of 1 takes it from the EXTRA_APP_HOST extra. Otherwise the user
 * picks it, prefilled with the last host saved in MiniSharePre. In that last mode a worker thread
 * asks the httpauto service for a host for this device. The reply goes into httpHost and reaches
 * the main thread through handler, which may offer a one-tap switch to that host.
 */
package cn.belrifen.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.ServiceTable;
import cn.belrifen.android.engine.LoginAsyncTask;
import cn.belrifen.android.engine.BelrifenHttpService;
import cn.belrifen.android.manager.CustomizedVersionManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.Config;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 * 
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {
    /**
     * 登录按钮
     */
    private Button loginBtn;

    /**
     * logo图片附加文字
     */
    private ImageView logoImageView;

    /**
     * 用户名编辑框
     */
    private EditText accEdt;

    /**
     * 密码编辑框
     */
    private EditText pwdEdit;

    /**
     * 服务器地址编辑框
     */
    private TextView serverUrlEdit;

    /**
     * 判断是从文件夹浏览器调到登录界面，还是mainactivity因为未登录，跳转到登录界面
     */
    private int threeAppLoginCode;

    /**
     * 选择服务器布局,含上传照片时，隐藏
     */
    private RelativeLayout selectSerLayout;

    /**
     * 自动登录线性布局
     */
    private LinearLayout autoLinear;

    /**
     * 自动登录图片
     */
    private ImageView autoImageView;
    /**
     * ipaddress
     */
    private String ipAddress;
    /**
     * 是否是多选
     */
    private boolean isMultiselect;
    /**
     * 进度条
     */
    private ProgressBar progressBar;

    /**
     * 对应 REQUEST_SUCCESS=1 成功时。
     */
    private String httpHost;

    /**
     * 自动登录httpauto请求失败
     */
    protected static final int REQUEST_ERR = 0;

    /**
     * 自动登录httpauto请求成功
     */
    protected static final int REQUEST_SUCCESS = 1;

    /**
     * 上次登录的IP地址
     */
    private String autoHost;

    /**
     * 配置文件
     */
    private Config config;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 密码
     */
    private String password;

    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * 数据操作类
     */
    private ServiceTable dao;

    /**
     * The layout is set before super.onCreate, so it is already in place when the base class
     * starts; the view lookups in the overridden hooks below depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViewById() {
        logoImageView = (ImageView) super.findViewById(R.id.welcome_logo_img);
        autoImageView = (ImageView) super.findViewById(R.id.iv_auto);
        loginBtn = (Button) super.findViewById(R.id.logining_btn);
        selectSerLayout = (RelativeLayout) super.findViewById(R.id.select_server_layout);
        accEdt = (EditText) super.findViewById(R.id.account_ed);
        pwdEdit = (EditText) super.findViewById(R.id.pwd_ed);
        serverUrlEdit = (TextView) super.findViewById(R.id.selet_server);
        autoLinear = (LinearLayout) super.findViewById(R.id.linear_auto);
        progressBar = (ProgressBar) super.findViewById(R.id.progressBar);
    }

    @Override
    protected void initListener() {
        loginBtn.setOnClickListener(this);
        selectSerLayout.setOnClickListener(this);
        // The Go action gives the password keyboard a Go key, and onKey below treats Enter there
        // as a login request.
        pwdEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        pwdEdit.setOnKeyListener(this);
        autoImageView.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        dao = new ServiceTable(this);
        Intent intent = getIntent();
        // A missing extra gives 0, the normal mode; only 1 selects the mode that takes the host
        // from another app.
        threeAppLoginCode = intent.getIntExtra("BELRIFEN_CHOOSER_LOGIN", 0);
        ipAddress = intent.getStringExtra("EXTRA_APP_HOST");
        isMultiselect = intent.getBooleanExtra("EXTRA_ISMULTISELECT", false);
        // This flag is checked first, so the customized version wins over a launch code of 1.
        if (BelrifenConst.CUSTOMIZED_VERSION) {
            selectSerLayout.setVisibility(View.INVISIBLE);
            config = (Config) getIntent().getSerializableExtra("config");
            CustomizedVersionManager versionManager = new CustomizedVersionManager();
            // A null bitmap leaves the layout's default logo in place.
            Bitmap logo = versionManager.getImageFromAssetsFile(config.getLogo());
            if (null != logo) {
                logoImageView.setImageBitmap(logo);
            }
        } else if (threeAppLoginCode == 1) {
            selectSerLayout.setVisibility(View.GONE);
        } else {

            // 获取上次成功登录上的url
            autoHost = MiniSharePre.getAutoHost();
            // An empty saved host leaves both the field and the stored host unchanged. On a first
            // run the address then comes only from the httpauto reply or the user.
            if (!TextUtils.isEmpty(autoHost)) {
                //获取httphost信息，设置服务器地址
                serverUrlEdit.setText(autoHost);
                MiniSharePre.setHost(autoHost);

            }

            //请求httpauto方法
            getHttpAutoIp();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String ip = "http://" + data.getStringExtra("ip");
            serverUrlEdit.setText(ip);
            if (!TextUtils.isEmpty(httpHost) && !httpHost.equals(ip)) {
                autoLinear.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                autoImageView.setVisibility(View.VISIBLE);
            } else {
                autoLinear.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 检查登录信息是否合法
     * 
     * @return
     */
    private boolean checkLegal() {
        userName = accEdt.getText().toString().trim();
        password = pwdEdit.getText().toString().trim();

        //大客户版本
        if (BelrifenConst.CUSTOMIZED_VERSION) {
            serverUrl = "http://" + config.getHost();
            MiniSharePre.setHost(serverUrl);
            //miniyun聊天器未登录跳转
        } else if (threeAppLoginCode == 1) {// 用于从别的应用(例：聊天)直接打开列表
            serverUrl = "http://" + ipAddress;
            ServiceTable dao = new ServiceTable(this);
            dao.addIp(ipAddress);
            MiniSharePre.setHost(serverUrl);
            //来自miniyun
        } else {
            serverUrl = serverUrlEdit.getText().toString().trim();
        }
        // Checks run in order and only the first failure is shown, so an empty address is reported
        // before an empty name or password. The method returns true only when all three are
        // non-empty after trimming.
        if (TextUtils.isEmpty(serverUrl)) {
            Utils.showToast(getString(R.string.login_error_url));
        } else if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            Utils.showToast(getString(R.string.login_error_namepwd));
        } else {
            return true;
        }
        return false;
    }

    /**
     * 登陆操作
     */
    private void login() {
        if (checkLegal()) {
            // 登陆
            LoginAsyncTask task = new LoginAsyncTask(this, threeAppLoginCode,isMultiselect);
            // The task receives address, user name and password as positional parameters, in that
            // order.
            task.execute(serverUrl, userName, password);
        }
    }

    /**
     * 通过httphost获取服务器地址
     *
     * */
    private void getHttpAutoIp() {
        // 统计登录用户手机的uuid
        new Thread() {
            // Runs off the main thread because it makes a network request; results reach the views
            // only through handler.
            public void run() {
                String uuid = Utils.getDeviceUuid();
                Map<String, String> map = new HashMap<>();
                map.put("deviceId", uuid);
                // The request URL comes from the httpauto string resource and carries the device
                // UUID under the key deviceId.
                InputStream in = BelrifenHttpService.getInputStreamForService(getString(R.string.httpauto), map);
                String jsonStr = Utils.changeInputStream(in, "utf-8");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonStr);
                    boolean success = jsonObject.getBoolean("success");
                    //获取httphost成功
                    if (success) {
                        // httpHost is assigned before the message is sent, so the handler reads
                        // the new value.
                        httpHost = jsonObject.getString("host");
                        // If success is true but host is empty, no message is sent and the auto
                        // row keeps its current state.
                        if (!TextUtils.isEmpty(httpHost)) {
                            Message message = Message.obtain();
                            message.what = REQUEST_SUCCESS;
                            handler.sendMessage(message);
                        }
                    } else {
                        Message message = Message.obtain();
                        message.what = REQUEST_ERR;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    Message message = Message.obtain();
                    message.what = REQUEST_ERR;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 请求httpauto回传回来的数据处理类
     *
     **/
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //获取服务器地址成功
                case REQUEST_SUCCESS:

                    //第一次登录时显示
                    if (TextUtils.isEmpty(autoHost)) {
                        serverUrlEdit.setText(httpHost);
                        MiniSharePre.setHost(httpHost);
                        autoLinear.setVisibility(View.GONE);
                    } else if (!httpHost.equals(autoHost)) {
                        //自动登录显示IP与用户选择不同时，显示IP
                        progressBar.setVisibility(View.GONE);
                        autoImageView.setVisibility(View.VISIBLE);
                    } else {
                        //与上次登录的地址相同，无需提示
                        autoLinear.setVisibility(View.GONE);
                    }

                    String host = httpHost.substring(httpHost.lastIndexOf("/") + 1);
                    dao.addIp(host);
                    break;
                //获取服务器地址失败
                case REQUEST_ERR:

                    autoLinear.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_server_layout: // 服务器地址

                // The chosen server comes back through onActivityResult, which ignores request
                // code 0.
                Intent intent = new Intent(this, HostActivity.class);
                startActivityForResult(intent, 0);

                break;
            case R.id.logining_btn: // 登录
                login();
                break;
            case R.id.iv_auto://自动登录
                // Adopts the fetched host as both the visible address and the stored host, then
                // hides the switch row.
                serverUrlEdit.setText(httpHost);
                autoLinear.setVisibility(View.GONE);
                MiniSharePre.setHost(httpHost);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls MiniSharePre.delSharePre before the key is passed on to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MiniSharePre.delSharePre();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter delivers both a down and an up event; acting only on up logs in once per
                // press. The keyboard is hidden first, and returning true consumes the event.
                // Other keys return false and get default handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    login();
                    ret = true;
                }
                break;
        }
        return ret;
    }
}
