/*
 * Static wrapper over a private SharedPreferences file named BelriFen, holding the user id, server
 * host, auto-resolved host and device uuid as strings, and any boolean under a caller's key. Every
 * method fetches the preferences again from a context taken once at class load, and writes go
 * through commit. Missing strings read as an empty string and missing booleans as false.
 */
package cn.belrifen.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.belrifen.android.Belrifen;

/**
 * miniyun的本地缓存数据
 * 
 */
public class MiniSharePre {
	public static final String SP_NAME = "BelriFen";
	/**
	 * Stored key names; renaming one makes values saved under the old name unreachable.
	 */
	public static final String UID = "uid";
	public static final String HOST = "host";
	public static final String AUTO_HOST = "autoHost";
	public static final String DEVICE_UUID = "uuid";
	/**
	 * Overwritten by each call, so it carries no state from one call to the next.
	 */
	private static SharedPreferences sp;
	/**
	 * Taken when the class initializes, so Belrifen.getContext must already return a context
	 * before this class is first used.
	 */
	private static Context context = Belrifen.getContext();

	/**
	 * 保存用户ID
	 * 
	 * @param uid
	 */
	public static void setUid(String uid) {
		MiniSharePre.save(UID, uid);
	}

	/**
	 * 获取用户ID
	 * 
	 * @return
	 */
	public static String getUid() {
		return MiniSharePre.getValue(UID);
	}

	/**
	 * 保存服务器路径
	 * 
	 * @param host
	 */
	public static void setHost(String host) {
		MiniSharePre.save(HOST, host);
	}

	/**
	 * 获取服务器路径
	 * 
	 * @return
	 */
	public static String getHost() {
		return MiniSharePre.getValue(HOST);
	}

	/**
	 * 获取自动解析的服务器路径
	 * 
	 * @return
	 */
	public static String getAutoHost() {
		return MiniSharePre.getValue(AUTO_HOST);
	}

	/**
	 * 保存自动解析的服务器路径
	 * 
	 * @param autoHost
	 */
	public static void setAutoHost(String autoHost) {
		MiniSharePre.save(AUTO_HOST, autoHost);
	}

	/**
	 * 获取device_uuid
	 * 
	 * @return
	 */
	public static String getDeviceUuid() {
		return MiniSharePre.getValue(DEVICE_UUID);
	}

	/**
	 * 设置device_uuid
	 * 
	 * @param uuid
	 */
	public static void setDeviceUuid(String uuid) {
		MiniSharePre.save(DEVICE_UUID, uuid);
	}

	private static void save(String key, String value) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously; its success result is discarded.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 根据key得到value
	 * 
	 * @param key
	 * @return String 返回有值或者""
	 */
	public static String getValue(String key) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	
	public static void saveBoolean(String key,boolean value){
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}
	
	public static boolean getBooleanValue(String key){
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

    public static void delSharePre() {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Only host, uid and the autobackup flag are cleared, each by its own commit; autoHost and
        // the device uuid survive.
        setHost("");
        setUid("");
        saveBoolean("autobackup", false);
    }
}
