/*
 * Caches the server's site description as a Site, mapped field by field from the JSON that
 * SiteService.getSite returns. getSite loads it on first use and refresh reloads it. When no JSON
 * arrives or parsing fails, the previous Site is kept, or an empty one is created, and it is
 * marked offline. UserManager reads this online flag to choose between the network and stored
 * values.
 */
package cn.belrifen.android.manager;

import android.util.Log;

import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.engine.network.SiteService;
import cn.belrifen.android.model.DataServer;
import cn.belrifen.android.model.Site;
import cn.belrifen.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统管理对象,该对象获取系统属性
 * 
 */
public class SiteManager {

    private static SiteManager sInstance;
    /**
     * Null until getSite, refresh or setOffline first runs.
     */
    private Site site;

    public static SiteManager getInstance() {
        if (sInstance == null) {
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new SiteManager();
                }
            }
        }
        return sInstance;
    }

    private SiteManager() {

    }

    public Site getSite() throws BelrifenException {
        // refresh sets the field on both of its branches, so null comes back here only if
        // SiteService.getSite throws.
        if (site == null) {
            refresh();
        }
        return site;
    }

    public void refresh() throws BelrifenException {
        Site tempSite = json2Site(SiteService.getSite());
        // After a failed parse the older values, such as version, stay readable while online is
        // false.
        if (tempSite != null) {
            site = tempSite;
        } else {
            setOffline();
        }
    }

    public void setOffline() {
        if (site == null) {
            site = new Site();
        }
        site.setOnline(false);
    }

    /**
     * 将Json对象转换成 Site 对象
     * 
     * @param jsonObject
     * @return
     */
    private Site json2Site(JSONObject jsonObject) {
        // All eight top-level keys are read with getString, so a single missing key throws and the
        // whole result becomes null.
        Site site = null;
        if (jsonObject != null) {
            try {
                site = new Site();
                site.setVersion(jsonObject.getString("version"));
                site.setStatus(jsonObject.getString("status"));
                site.setAppname(jsonObject.getString("appname"));
                site.setDefaultsize(jsonObject.getString("defaultsize"));
                site.setEnableReg(jsonObject.getString("enableReg"));
                site.setMultUser(jsonObject.getString("mult_user"));
                site.setRegurl(jsonObject.getString("regurl"));
                site.setBlockSize(jsonObject.getString("block_size"));

                // optJSONObject returns null when dataMode is absent or not an object, which skips
                // this block; once it is present, all five inner keys are required.
                if (jsonObject.optJSONObject("dataMode") != null) {
                    JSONObject dataModeJson = jsonObject
                            .getJSONObject("dataMode");
                    DataServer dataModel = new DataServer();
                    dataModel.setType(dataModeJson.getString("source"));
                    dataModel.setDisabled(dataModeJson.getString("disabled"));
                    dataModel.setIsBreakpoint(dataModeJson
                            .getString("isBreakpoint"));
                    dataModel.setHash(dataModeJson.getString("hash"));
                    dataModel.setHashWhole(dataModeJson.getString("hashWhole"));
                    site.setDataServer(dataModel);
                }
                // Online is set only after every field has parsed.
                site.setOnline(true);
            } catch (JSONException e) {
                site = null;
                // The cached Site is marked offline here, and refresh does it again on the null
                // result.
                setOffline();
                Log.w(Utils.class.getName(), e.getMessage(), e);
            }
        }
        return site;
    }
}
