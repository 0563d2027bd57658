/*
 * Holds the chooser's current remote folder as a shared static value and a helper that centers a
 * window.
 */
package cn.belrifen.android;

import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 第三方选择文件页面的常量
 */
public class ChooserBelrifenConst {
	/**
	 * 选择页面当前的远程路径
	 */
	public static String CHOOSER_NOW_PATH = "/";

	/**
	 * 窗口居中显示
	 * 
	 * @param window
	 */
	public static void centerWindow(Window window) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		// Setting the edited attributes back is what makes the new gravity apply to the window.
		window.setAttributes(params);
	}
}
