package cn.belrifen.android.engine;

import android.content.Intent;
import android.net.Uri;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.util.Utils;

import java.io.File;

/**
 * Opening a local file: builds the intent that shows a local file in an app able to view it.
 */
public class OpenFileService {

	/**
	 * @param file
	 *            the local file
	 * @return ACTION_VIEW intent for the file, with the MIME type of its ending (the endings of
	 *         the fileEnding* arrays, as Utils.getFileIcon reads them); any type when the ending
	 *         names none of the viewable ones
	 */
	public Intent openFile(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Activities receive implicit intents through startActivity only when they declare the
		// DEFAULT category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The type follows the file ending only, not the file's content.
		intent.setDataAndType(Uri.fromFile(file), getMimeType(Utils.getFileIcon(file)));
		return intent;
	}

	private String getMimeType(BelrifenConst.FileType type) {
		String mimeType = "*/*";
		if (BelrifenConst.FileType.BT_JPG == type) {
			mimeType = "image/*";
		} else if (BelrifenConst.FileType.BT_AVI == type) {
			mimeType = "video/*";
		} else if (BelrifenConst.FileType.BT_MP3 == type) {
			mimeType = "audio/*";
		} else if (BelrifenConst.FileType.BT_HTML == type) {
			mimeType = "text/html";
		} else if (BelrifenConst.FileType.BT_TXT == type) {
			mimeType = "text/plain";
		} else if (BelrifenConst.FileType.BT_DOC == type) {
			mimeType = "application/msword";
		} else if (BelrifenConst.FileType.BT_PPT == type) {
			mimeType = "application/vnd.ms-powerpoint";
		} else if (BelrifenConst.FileType.BT_XLS == type) {
			mimeType = "application/vnd.ms-excel";
		} else if (BelrifenConst.FileType.BT_PDF == type) {
			mimeType = "application/pdf";
		} else if (BelrifenConst.FileType.BT_APK == type) {
			mimeType = "application/vnd.android.package-archive";
		}
		return mimeType;
	}
}
