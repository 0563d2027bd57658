// Stand-in for the Umeng update SDK (the maker's update service, which cannot be had here):
// only the members AboutActivity calls. Every check answers "no update".
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Update check stand-in.
 */
public class UmengUpdateAgent {

	/** status passed to the listener: no update */
	private static final int NO_UPDATE = 1;

	private static UmengUpdateListener listener;

	/**
	 * Checks for an update. The answer, status 1 (no update), reaches the listener set at that
	 * time on the main looper, after this call returns.
	 */
	public static void forceUpdate(Context context) {
		// Always answers no update, without contacting the update service.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener current = listener;
				if (current != null) {
					current.onUpdateReturned(NO_UPDATE, null);
				}
			}
		});
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}
}
