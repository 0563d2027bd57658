/*
 * Builds and keeps the one authenticated API client the app uses. A login calls initSession with a
 * server address and credentials, which creates a session and asks it for an access token built
 * from the login arguments. After that, or after a restart, getApi rebuilds a client from the
 * token pair saved in OptionTable and the host saved in MiniSharePre. The static clean wipes the
 * current user's preferences, folder on external storage, current path and reader database.
 */
package cn.belrifen.android.manager;

import android.os.Environment;
import android.util.Log;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.session.AccessTokenPair;
import cn.belrifen.android.api.client.session.AppKeyPair;
import cn.belrifen.android.api.client.session.AuthSession;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.datasets.ReaderDatabase;
import cn.belrifen.android.util.Utils;

import java.io.File;

import org.json.JSONException;

public class AppManager {

    private static AppManager sInstance;
    
    /**
     * Null until one of the initSession methods runs; the public one replaces it on every call.
     */
    private BelrifenAPI<AuthSession> mApi;

    public static AppManager getInstance() {
        if (sInstance == null) {
            // The lock taken is the UserManager class object, the same monitor SiteManager and
            // UserManager use when they create themselves.
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new AppManager();
                }
            }
        }
        return sInstance;
    }

    private AppManager() {
    }

    /**
     * 获取Api对象
     */
    public BelrifenAPI<AuthSession> getApi() {
        // The first call restores a client from stored values, so no login is needed here when a
        // token pair was saved earlier.
        if (mApi == null) {
            initSession();
        }
        return mApi;
    }
    
    public void initSession(String serverUrl, String userName, String passwd)
            throws BelrifenException, JSONException, Exception {
        AppKeyPair appKeyPair = new AppKeyPair(
                "YOUR_APP_ID", "YOUR_APP_SECRET");
        AuthSession session = 
                new AuthSession(appKeyPair, BelrifenConst.ACCESS_TYPE);
        session.setAPIServer(serverUrl);
        // mApi is assigned before the token request, so if initAccessToken throws, later getApi
        // calls return this session rather than rebuilding one from storage.
        mApi = new BelrifenAPI<AuthSession>(session);
        mApi.getSession().initAccessToken(getLoginArgs(mApi, userName, passwd));
    }

    /**
     * 初始化Session值
     */
    private void initSession() {
        String accessToken = OptionTable.getValue("accessToken");
        String accessSecret = OptionTable.getValue("accessSecret");
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_ID", "YOUR_APP_SECRET");
        AccessTokenPair accessTokenPair = new AccessTokenPair(accessToken, accessSecret);


        AuthSession session = 
                new AuthSession(appKeyPair, BelrifenConst.ACCESS_TYPE, accessTokenPair);
        // getHost returns an empty string when no host was saved.
        String serverUrl = MiniSharePre.getHost();
        session.setAPIServer(serverUrl);
        mApi = new BelrifenAPI<AuthSession>(session);
        mApi.getSession().setAccessTokenPair(accessTokenPair);
    }

    /**
     * 获取登录参数
     * @param mApi api
     * @param account 用户名
     * @param password 用户密码
     * @return 登录参数
     * @throws Exception
     */
    private String[] getLoginArgs(BelrifenAPI<AuthSession> mApi, String account, String password)
            throws Exception {
        // Only the password returned by toDESPassWord goes into the arguments, not the one passed
        // in.
        String pas = mApi.toDESPassWord(password, "YOUR_APP_ID");
        // A flat key, value sequence of sixteen entries, eight pairs, so every key must be
        // followed directly by its value.
        String[] args = { "grant_type",
                "password", "username", account, "password", pas,
                "client_id", "YOUR_APP_ID",
                "client_secret", "YOUR_APP_SECRET",
                "device_name", Utils.getDeviceName(),
                "device_type", "4",
                "device_info", Utils.getDeviceInfo() };

        return args;
    }
    
    public static void clean() {
        // The uid is read before delSharePre blanks it, because it names the folder to delete;
        // with uid 42 the folder is BelriFen/42 under external storage, and with an empty uid the
        // path ends at the BelriFen folder itself.
        String uid = MiniSharePre.getUid();
        MiniSharePre.delSharePre();
        String localPath = Environment.getExternalStorageDirectory()+"/BelriFen/"+uid;
        Utils.deleteDir(new File(localPath));
        BelrifenConst.NOW_PATH = "/";
        // The database is closed before it is deleted; ReaderDatabase.clean runs only when
        // deleteDatabase reports success, otherwise the error is just logged.
        ReaderDatabase.getDatabase().close();
        if(ReaderDatabase.getDatabase().deleteDatabase()){
           ReaderDatabase.clean();
        }else{
            Log.e("system.out", "deleteDB ERROR");
        }
    }

}
