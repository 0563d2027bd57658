package cn.belrifen.android.component;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示框: a plain toast with the given text and duration.
 */
public class MiniToast {

	/**
	 * @param context
	 *            上下文
	 * @param text
	 *            提示文字
	 * @param duration
	 *            Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * @param resId
	 *            string resource of the text
	 */
	public static void show(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
