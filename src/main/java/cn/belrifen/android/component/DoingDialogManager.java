package cn.belrifen.android.component;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.belrifen.android.R;

/**
 * 正在处理的提示框: a spinning progress bar with a message, for work the user waits on
 * (login, creating a folder, making a link).
 */
public class DoingDialogManager {

	/**
	 * Builds the dialog; the caller sets cancelable, shows and dismisses it.
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            提示文字
	 * @return the dialog, not yet shown
	 */
	public static Dialog show(Context context, String message) {
		Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.dialog_layout);
		TextView messageTv = (TextView) dialog.findViewById(R.id.tipTextView);
		messageTv.setText(message);
		return dialog;
	}
}
