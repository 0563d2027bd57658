// Stand-in for the Umeng update SDK (the maker's update service, which cannot be had here):
// the listener AboutActivity implements.
package com.umeng.update;

/**
 * Receives the result of an update check. Status 1: no update, 2: not on Wi-Fi, 3: time out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
