/*
 * Fetches the server's info JSON with a plain HttpURLConnection GET to check whether the
 * configured host is reachable. Any exception marks the site offline via SiteManager and is
 * rethrown as a BelrifenException.
 */
package cn.belrifen.android.engine.network;

import android.util.Log;

import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 *网站信息
 *
 *
 */
public class SiteService {
	/**
	 * 获取当前的站点信息，根据url获取，为了判断当前的站点状态，是否在线，还是离线
	 * 
	 * @return
	 * @throws BelrifenException 
	 * 
	 */
	public static JSONObject getSite() throws BelrifenException {
		JSONObject result = null;
		// The URL is the stored host plus "/api.php/1/info"; the stored host is used as is.
		String urlString = MiniSharePre.getHost() + "/api.php/1/info";
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			// Connect and read timeouts are 30000 ms each, so an unreachable host fails after
			// about 30 seconds instead of hanging.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Any status other than 200 leaves result null without throwing or marking the site
			// offline.
			if (connection.getResponseCode() == 200) {
				InputStream inputStream = connection.getInputStream();
				String jsonStr = Utils.changeInputStream(inputStream,
						"UTF-8");
				result = new JSONObject(jsonStr);
			}
		} catch (Exception e) {
			// Runs for every caught exception, including bad URLs, timeouts and JSON parse errors.
			SiteManager.getInstance().setOffline();
			Log.w(Utils.class.getName(), e.getMessage(),e);
			if(e instanceof BelrifenServerException){
				BelrifenServerException httpError = (BelrifenServerException) e;
				throw new BelrifenServerException(httpError.error);
			}else{
				throw new BelrifenException(e);
			}
		}
		// Null when the server answered with a non-200 status.
		return result;
	}

}
