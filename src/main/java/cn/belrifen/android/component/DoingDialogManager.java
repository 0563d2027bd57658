package cn.belrifen.android.component;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.belrifen.android.R;

/**
 * Busy dialog: a spinning progress bar with a message, for work the user waits on (login,
 * creating a folder, making a link).
 */
public class DoingDialogManager {

	/**
	 * Builds the dialog; the caller sets cancelable, shows and dismisses it.
	 * 
	 * @param context
	 *            context the dialog is shown in
	 * @param message
	 *            text shown beside the progress bar
	 * @return the dialog, not yet shown
	 */
	public static Dialog show(Context context, String message) {
		Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
		// The content view must be set before findViewById, which searches it.
		dialog.setContentView(R.layout.dialog_layout);
		TextView messageTv = (TextView) dialog.findViewById(R.id.tipTextView);
		messageTv.setText(message);
		// Not shown here despite the method name.
		return dialog;
	}
}
