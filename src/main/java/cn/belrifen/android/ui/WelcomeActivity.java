package cn.belrifen.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.engine.LoginAsyncTask;
import cn.belrifen.android.manager.CustomizedVersionManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.Config;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

/**
 * 启动页面-logo页面
 */
public class WelcomeActivity extends BaseActivity implements OnClickListener {
    private ImageView logoImageView,copyImageView;
    private Button loginBtn,oneKeyLoginBtn;
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcome);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViewById() {
        logoImageView = (ImageView) findViewById(R.id.welcome_logo_img);
        copyImageView =(ImageView)findViewById(R.id.copy_img);
        loginBtn = (Button)findViewById(R.id.welcome_login);
        oneKeyLoginBtn = (Button)findViewById(R.id.welcome_demologin);
    }

    @Override
    protected void initListener() {
        loginBtn.setOnClickListener(this);
        oneKeyLoginBtn.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        CustomizedVersionManager versionManager =new CustomizedVersionManager();
        if(versionManager.isHave("config.json")){
            // This static flag is set to true here and later read by this class when it chooses
            // the next screen.
            BelrifenConst.CUSTOMIZED_VERSION = true;
            copyImageView.setVisibility(View.INVISIBLE);
            config =versionManager.getJsonFromAssetsFile("config.json");
            // The default logo is replaced only if the configured image decodes to a non-null
            // bitmap.
            Bitmap logo =versionManager.getImageFromAssetsFile(config.getLogo());
            if(logo != null){
                logoImageView.setImageBitmap(logo);
            }
        }
        // Customized builds skip the buttons and go straight to login when nobody is logged in.
        if(!Utils.hasLogin()&&BelrifenConst.CUSTOMIZED_VERSION){
            loginBtn.setVisibility(View.INVISIBLE);
            oneKeyLoginBtn.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    if(BelrifenConst.CUSTOMIZED_VERSION){
                        Bundle bundle =new Bundle();
                        // The loaded Config is passed to LoginActivity as a Serializable extra
                        // under the key "config".
                        bundle.putSerializable("config", config);
                        intent.putExtras(bundle);
                    }
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so back does not return to
                    // it.
                    finish();
                }
            }, 800);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible. A logged-in user never takes the
        // initView jump, because that jump needs hasLogin to be false.
        if(Utils.hasLogin()){
            loginBtn.setVisibility(View.INVISIBLE);
            oneKeyLoginBtn.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent open = new Intent();
                    open.setClass(WelcomeActivity.this, MainActivity.class);
                    startActivity(open);
                    finish();
                }
            }, 800);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.welcome_login: openActivity(LoginActivity.class);
                break;
            // The demo host is stored first, then the login task is started with that host and a
            // fixed account as its arguments.
            case R.id.welcome_demologin: MiniSharePre.setHost("http://demo.cloud.example");
                new LoginAsyncTask(this,0).execute("http://demo.cloud.example", "admin", "admin");
                break;
            default:
                break;
        }
    }
}
