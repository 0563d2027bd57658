package cn.belrifen.android.component;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;

/**
 * Loading dialog: a dialog with a turning image and a tip text.
 */
public class MiniProgressDialog {

	/**
	 * Builds the dialog; the caller shows and dismisses it.
	 * 
	 * @param context
	 *            context the dialog is shown in
	 * @param msg
	 *            tip text
	 * @return the dialog, not yet shown
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);
		// The content must be set before findViewById, or the lookups return null.
		loadingDialog.setContentView(R.layout.dialog_progress);
		ImageView img = (ImageView) loadingDialog.findViewById(R.id.img);
		TextView tipTextView = (TextView) loadingDialog.findViewById(R.id.tipTextView);
		// 旋转动画
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.load_animation);
		// Started while the dialog is still hidden. The rotation runs once the image is drawn.
		img.startAnimation(animation);
		tipTextView.setText(msg);
		return loadingDialog;
	}
}
