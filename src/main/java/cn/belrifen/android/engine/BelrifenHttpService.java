/*
 * Performs blocking GET requests against a URL built from a base path and query parameters, and
 * turns one such response into a MiniChooser by reading JSON fields. getInputStreamForService does
 * the network work and yields the raw response stream or null. getObjectInfo decodes that stream
 * as text in the given encoding and parses it.
 */
package cn.belrifen.android.engine;

import android.text.TextUtils;

import cn.belrifen.android.model.MiniChooser;
import cn.belrifen.android.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BelrifenHttpService {

	/**
	 * 获取文件的属性信息
	 * 
	 * @param path
	 *            请求的地址
	 * @param params
	 *            参数
	 * @param encoding
	 *            编码
	 * @return MiniChooser对象
	 */
	public static MiniChooser getObjectInfo(String path,
			Map<String, String> params, String encoding) {
		InputStream is = getInputStreamForService(path, params);
		String result = Utils.changeInputStream(is, encoding);
		MiniChooser chooser = new MiniChooser();
		// Fields are set in order, so a missing or mistyped key throws at that point and the later
		// setters are skipped; the exception is swallowed and the partly filled chooser is
		// returned.
		try {
			JSONObject jsonObject = new JSONObject(result);
			chooser.setStatus(jsonObject.getInt("status"));
			chooser.setLink(jsonObject.getString("link"));
			chooser.setName(jsonObject.getString("fileName"));
			chooser.setSize(jsonObject.getLong("fileSize"));
			chooser.setIcon(jsonObject.getString("icon"));
			chooser.setThumb64x64(jsonObject.getString("thumb64x64"));
			chooser.setThumb200x200(jsonObject.getString("thumb200x200"));
			chooser.setThumb640x480(jsonObject.getString("thumb640x480"));
		} catch (JSONException e) {

		}
		return chooser;
	}

	/**
	 * 服务端请求，返回文本信息
	 * 
	 * @param path
	 *            String 请求的地址
	 * @param params
	 *            Map<String, String> 发送到服务器的参数
	 * @return 获取返回的数据
	 */
	public static InputStream getInputStreamForService(String path,
			Map<String, String> params) {
		InputStream is = null;

		try {
			StringBuilder sb = new StringBuilder(path);

			// Pairs with an empty key or empty value are skipped, and values are UTF-8
			// URL-encoded. Example: a="1 2" and b="" give "?a=1+2&", and the trailing "&" is then
			// removed.
			if (null != params && params.size() > 0) {
				sb.append("?");
				for (String key : params.keySet()) {
					if (!TextUtils.isEmpty(key)&&!TextUtils.isEmpty(params.get(key))) {
						sb.append(key).append("=")
						.append(URLEncoder.encode(params.get(key), "utf-8"))
						.append("&");
					}
				}
				// This drops the last "&", or the "?" itself when every pair was skipped, so no
				// dangling separator is left.
				sb = sb.deleteCharAt(sb.length() - 1);
			}

			URL url = new URL(sb.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置打开连接的方法
			conn.setRequestMethod("GET");
			// 不适用缓存
			conn.setUseCaches(false);
			// 设置超时时间
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// get请求数据，需要设置此属性
			conn.setDoInput(true);
			// 设置 参数输出流 （POST需要，GET不需要）
			conn.setDoOutput(false);
			// Any status other than 200 leaves is null, and any exception while building the URL
			// or connecting is swallowed, so callers get null in both cases.
			int code = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == code) {
				is = conn.getInputStream();
			}

		} catch (Exception e) {

		}

		return is;
	}
}
