package cn.belrifen.android.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belrifen.android.R;

/**
 * Custom dialog: a title, either an input field or a message, and an OK and a cancel button.
 * Both buttons (R.id.positiveButton / R.id.negativeButton) report to the listener given by the
 * caller, which decides when to close the dialog.
 */
public class ShowDialog {

	private Dialog dialog;
	private EditText editText;
	/**
	 * True when no text was given to edit, i.e. the dialog adds a new entry.
	 */
	private boolean isAdd;

	/**
	 * @param context
	 *            context the dialog is shown in
	 * @param withEdit
	 *            show the input field instead of the message
	 * @param editText
	 *            text to edit, null when adding
	 * @param editHint
	 *            hint of the input field
	 * @param title
	 *            title of the dialog
	 * @param message
	 *            message shown when there is no input field, or null
	 * @param okText
	 *            text of the OK button
	 * @param cancelText
	 *            text of the cancel button
	 * @param listener
	 *            gets the clicks of both buttons
	 */
	public ShowDialog(Context context, boolean withEdit, String editText,
			String editHint, String title, String message, String okText,
			String cancelText, View.OnClickListener listener) {
		// Depends only on editText being null, not on withEdit. A message-only dialog with no text
		// also counts as adding.
		this.isAdd = editText == null;
		dialog = new Dialog(context, R.style.MyDialogStyle);
		// The content must be set before the findViewById calls below.
		dialog.setContentView(R.layout.dialog_custom);
		TextView titleTv = (TextView) dialog.findViewById(R.id.dialog_title);
		LinearLayout editLayout = (LinearLayout) dialog.findViewById(R.id.dialog_edit_layout);
		this.editText = (EditText) dialog.findViewById(R.id.dialog_edit);
		TextView messageTv = (TextView) dialog.findViewById(R.id.message);
		Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);

		titleTv.setText(title);
		if (withEdit) {
			editLayout.setVisibility(View.VISIBLE);
			if (editText != null) {
				this.editText.setText(editText);
				// Puts the cursor after the given text, so typing appends to it.
				this.editText.setSelection(editText.length());
			}
			// Set even when a text is given. It shows only once the field is emptied.
			this.editText.setHint(editHint);
		} else {
			editLayout.setVisibility(View.GONE);
		}
		// Only null hides the message. An empty string leaves an empty message view visible.
		if (message != null) {
			messageTv.setVisibility(View.VISIBLE);
			messageTv.setText(message);
		} else {
			messageTv.setVisibility(View.GONE);
		}
		positiveButton.setText(okText);
		negativeButton.setText(cancelText);
		// Both buttons share one listener, which tells them apart by view id. Neither click closes
		// the dialog; the listener must call dimissDialog.
		positiveButton.setOnClickListener(listener);
		negativeButton.setOnClickListener(listener);
	}

	public void showDialog() {
		dialog.show();
	}

	public void dimissDialog() {
		dialog.dismiss();
	}

	/**
	 * @return the text typed in the input field
	 */
	public String getEditText() {
		// Reads the field even when it is hidden (withEdit false). It then holds only what the
		// layout gives it.
		return editText.getText().toString();
	}

	/**
	 * @return true when the dialog was opened without a text to edit
	 */
	public boolean isAdd() {
		return isAdd;
	}
}
