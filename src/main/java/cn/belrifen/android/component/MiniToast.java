package cn.belrifen.android.component;

import android.content.Context;
import android.widget.Toast;

/**
 * A plain toast with the given text and duration.
 */
public class MiniToast {

	/**
	 * @param context
	 *            context the toast is shown from
	 * @param text
	 *            text shown
	 * @param duration
	 *            Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public static void show(Context context, String text, int duration) {
		// Shown at once. Toast.makeText needs a thread with a Looper, normally the UI thread.
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * @param resId
	 *            string resource of the text
	 */
	public static void show(Context context, int resId, int duration) {
		// resId must name a string resource, otherwise the lookup throws
		// Resources.NotFoundException.
		Toast.makeText(context, resId, duration).show();
	}
}
