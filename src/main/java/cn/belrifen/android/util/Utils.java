/*
 * Static helpers shared by the app's screens. They build thumbnail request URLs from the current
 * API session and list local SD-card entries as Detail rows. They also map file names to FileType
 * values and then to drawables, format sizes and times, turn HTTP error codes into toast messages,
 * and keep a stable device identifier. Many methods read the application Context through
 * Belrifen.getContext() and the session through AppManager, so both must be ready before these
 * methods are called. Many failures are logged or swallowed, and callers then see an empty string,
 * null, false or a partial list.
 */
package cn.belrifen.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.RESTUtility;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.datasets.ReaderDatabase;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.manager.MiniActivityManager;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.manager.SiteManager;
import cn.belrifen.android.model.Detail;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.ui.ImagePagerActivity;
import cn.belrifen.android.ui.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.util.EncodingUtils;

/**
 * 此类为一些基础功能的类
 */
public class Utils {

	/**
	 * Starts clazz with an explicit Intent that carries no extras or flags.
	 */
	public static void openActivity(Context context, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		context.startActivity(intent);
	}

	/**
	 * Opens ImagePagerActivity on the images in lists. URLs and names are passed as parallel
	 * arrays, and the start position comes from matching the encoded thumbnail path of fileName
	 * against each URL.
	 */
	public static void startImagePagerActivity(Context context,
			List<MiniFile> lists, String fileName) {
		String[] imgUrls = MiniFile.getImageUrls(lists);
		String[] imgNames = MiniFile.getImageName(lists);
		// isExistArray matches substrings and falls back to 0, so a name that matches no URL opens
		// the pager on the first image.
		int position = isExistArray(getTargets(fileName), imgUrls);
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("belrifen.IMAGES", imgUrls);
		intent.putExtra("belrifen.IMAGE_NAMES", imgNames);
		intent.putExtra("belrifen.IMAGE_POSITION", position);
		context.startActivity(intent);
	}

	/**
	 * Builds the encoded path part of a thumbnail request, /version/thumbnails/accessType +
	 * imagePath, so it can be searched for inside the image URLs.
	 */
	private static String getTargets(String imagePath) {
		int apiVersion = BelrifenAPI.VERSION;
		String target = "/thumbnails/"
				+ AppManager.getInstance().getApi().getSession()
						.getAccessType() + imagePath;
		try {
			target = URLEncoder.encode("/" + apiVersion + target, "UTF-8");
			// URLEncoder also escapes slashes as %2F, and restoring them keeps the separators
			// literal. For example, /v/thumbnails/t/a b.jpg becomes /v/thumbnails/t/a+b.jpg
			// instead of %2Fv%2Fthumbnails%2Ft%2Fa+b.jpg.
			target = target.replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support. If this branch were reached anyway, target would stay
			// unencoded and without the version prefix.
			Log.e(Utils.class.getName(), e.getMessage(), e);
		}
		return target;
	}

	/**
	 * 获取缩略图url
	 * 
	 * @param imagePath
	 * @return
	 */
	public static String getThumImageUrlByPixel(String imagePath) {
		// Stays empty if buildURL throws, so callers get an empty string, never null.
		String url = "";
		int apiVersion = BelrifenAPI.VERSION;
		String target = "/thumbnails/"
				+ AppManager.getInstance().getApi().getSession()
						.getAccessType() + imagePath;
		// The params alternate name and value. The size is the screen resolution, for example
		// 720x1280, and the thumbnail is requested as JPEG in the session's locale.
		String[] params = { "size", getPhonePixels(), "format",
				BelrifenAPI.ThumbFormat.JPEG.toString(), "locale",
				AppManager.getInstance().getApi().getSession()
						.getLocale().toString() };
		try {
			// The content server and session are looked up through AppManager again on every call,
			// so the URL always reflects the current session.
			url = RESTUtility
					.buildURL(
							AppManager.getInstance().getApi()
									.getSession().getContentServer(),
							apiVersion, target, params, AppManager
									.getInstance().getApi().getSession());
		} catch (BelrifenException e) {
			Log.e(Utils.class.getName(), e.getMessage(), e);
		}
		return url;
	}

	/**
	 * 获取缩略图url
	 * 
	 * @param file
	 * @return
	 */
	public static String getThumImageUrlX64(MiniFile file) {
		// Returns an empty string when buildURL fails. file must not be null, because its path is
		// read before the try block.
		String url = "";
		int apiVersion = BelrifenAPI.VERSION;
		String target = "/thumbnails/"
				+ AppManager.getInstance().getApi().getSession()
						.getAccessType() + file.getFilePath();
		// Same request as the screen-sized thumbnail, except the size comes from
		// ICON_64x64.toAPISize().
		String[] params = {
				"size",
				BelrifenAPI.ThumbSize.ICON_64x64.toAPISize(),
				"format",
				BelrifenAPI.ThumbFormat.JPEG.toString(),
				"locale",
				AppManager.getInstance().getApi().getSession()
						.getLocale().toString() };
		try {
			url = RESTUtility
					.buildURL(
							AppManager.getInstance().getApi()
									.getSession().getContentServer(),
							apiVersion, target, params, AppManager
									.getInstance().getApi().getSession());
		} catch (BelrifenException e) {
			Log.e(Utils.class.getName(), e.getMessage(), e);
		}
		return url;
	}

	/*
	 * 获取手机分辨率
	 */
	private static String getPhonePixels() {
		// Uses the default display's width and height in the current orientation. The same phone
		// gives 720x1280 in portrait and 1280x720 in landscape, so thumbnail URLs differ between
		// the two.
		WindowManager manager = (WindowManager) Belrifen.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	// 获得SD卡目录
	public static String getSDPath() {
		// Returns an empty string unless external storage is mounted read-write. getDeviceUuid
		// checks for that empty value before touching the card.
		String sdDir = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory().toString();
		}
		return sdDir;
	}

	/**
	 * The same mounted test as getSDPath, returned as a boolean.
	 */
	public static boolean existSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Computes the SHA-1 of the whole file in 1 KB chunks and returns it as 40 lowercase hex
	 * characters. Any failure, including a missing file, is logged and gives null.
	 */
	public static String getSignature(String filePath) {
		String retval = null;
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(filePath));
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			int numRead = 0;
			byte[] buffer = new byte[1024];
			// The loop ends when read returns -1 at end of file.
			do {
				numRead = input.read(buffer);
				if (numRead > 0) {
					md.update(buffer, 0, numRead);
				}
			} while (numRead > 0);

			retval = bytes2Hex(md.digest());
		} catch (Exception e) {
			Log.e(Utils.class.getName(), e.getMessage(), e);
		} finally {
			// Closing in finally releases the file handle even when hashing fails part way.
			if (input != null) {
				try {
					input.close();
				} catch (Exception ex) {
					Log.e(Utils.class.getName(), ex.getMessage(), ex);
				}
			}
		}
		return retval;
	}

	/**
	 * Each byte becomes two hex digits, high nibble first. Masking with 0xF0 before the shift
	 * drops the sign bits of negative bytes, so (byte)0xAB yields A then B, lowercased to ab at
	 * the end. A null array gives null.
	 */
	private static String bytes2Hex(byte[] raw) {
		final String HEXES = "0123456789ABCDEF";
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString().toLowerCase(Locale.US);
	}

	/**
	 * Joins manufacturer and model with one space.
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * 根据设备号、SIM卡序列号和ANDROID_ID生成设备标识
	 */
	public static String getDeviceInfo() {
		// Derives a deterministic UUID: the ANDROID_ID hash fills the high 64 bits, and the
		// device-id hash shifted left 32 bits, ORed with the SIM serial hash, fills the low 64
		// bits. The same three inputs therefore always give the same string.
		TelephonyManager mTelephonyMgr = (TelephonyManager) Belrifen
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with an empty string turns a null result into the text null, so hashCode
		// is never called on null.
		String tmDevice = "" + mTelephonyMgr.getDeviceId();
		String tmSerial = "" + mTelephonyMgr.getSimSerialNumber();
		String androidId = ""
				+ android.provider.Settings.Secure.getString(Belrifen
						.getContext().getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * 显示提醒信息
	 * 
	 * @param id
	 *            提示信息的資源ID
	 */
	public static void showToast(int id) {
		// Both overloads show a long toast on the application context, so they must run on a
		// thread with a Looper, such as the main thread.
		String text = Belrifen.getContext().getResources().getString(id);
		Toast.makeText(Belrifen.getContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 显示提醒信息
	 * 
	 * @param text
	 *            提醒信息
	 */
	public static void showToast(String text) {
		Toast.makeText(Belrifen.getContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 判断是否存在父目录，如果不存在，创建父目录
	 * 
	 * @param file
	 */
	public static void makeParentDir(File file) {
		// Creates any missing parent directories, then an empty .nomedia file inside them.
		// createNewFile leaves an existing marker alone, and a failure to create it is ignored.
		File directory = file.getParentFile();
		if (!directory.exists() && !directory.isDirectory()) {
			directory.mkdirs();
		}
		// 创建.nomedia文件，使媒体库忽略该目录
		try {
			new File(directory, ".nomedia").createNewFile();
		} catch (IOException ex) {

		}
	}

	/**
	 * 判断一个数组中是否存在Str字符串，如果存在返回该下标，否则返回0
	 * 
	 * @param targets
	 *            ：判断字串
	 * @param strList
	 *            ：字符串列表
	 * @return 若存在返回下标，不存在返回0
	 */
	public static int isExistArray(String targets, String[] strList) {
		// Returns the first index whose element contains targets as a substring, not as an exact
		// match. 0 means either a hit at index 0 or no hit at all. For example, b in {a, abc}
		// gives 1, and z gives 0.
		for (int i = 0; i < strList.length; i++) {
			if ((strList[i].indexOf(targets) != -1)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Only the checked name is lowercased, so the endings in the resource arrays must already be
	 * lowercase to match. PHOTO.JPG matches jpg but would not match JPG.
	 */
	private static boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.toLowerCase(Locale.US).endsWith(aEnd))
				return true;
		}
		return false;
	}

	/**
	 * 输出圆角图片
	 * 
	 * @param bitmap
	 * @param roundPx
	 * @return Bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// ARGB_8888 keeps an alpha channel, so the area outside the rounded rectangle stays
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws a filled rounded rectangle, then draws the source with SRC_IN, which keeps source
		// pixels only where the rectangle covered the canvas. Only the mask's coverage matters,
		// not its colour.
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent before the mask is drawn, so the corners stay
		// empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination rects are the same, so the image is copied 1:1 without scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 缩放位图
	 * 
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap getResizeImage(Bitmap bitmap) {
		// Produces a square icon of 48 px, or 72 px when the stored display type equals
		// BelrifenConst.HVGA, with rounded corners.
		int reSize = 48;
		if (BelrifenConst.mSystemInfo.getDisplay() == BelrifenConst.HVGA) {
			reSize = 72;
		}
		return getResizeImage(bitmap, reSize, reSize);
	}

	/**
	 * 缩放位图
	 * 
	 * @param bitmap
	 * @return Bitmap
	 */
	private static Bitmap getResizeImage(Bitmap bitmap, float width,
			float height) {
		// Scales x and y separately, so aspect ratio is not kept. A 100x50 bitmap sized to 48x48
		// uses factors 0.48 and 0.96. A null bitmap returns null, and every result gets 5 px
		// rounded corners.
		Bitmap resized = null;
		if (bitmap == null) {
			return resized;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = width / w;
		float scaleHeight = height / h;
		matrix.postScale(scaleWidth, scaleHeight);
		// filter=true applies bilinear filtering, which smooths the scaled pixels.
		resized = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		resized = Utils.getRoundedCornerBitmap(resized, 5.0f);
		return resized;
	}

	/**
	 * 获取本地列表
	 * 
	 * @param root
	 *            : 当前目录
	 * @return 查询的个结列表
	 */
	public static ArrayList<Detail> getThumbnailForLocal(File root) {
		// Lists the direct children of root as Detail rows. A missing root gives an empty list.
		// Any exception stops the scan and returns the rows built so far.
		ArrayList<Detail> arrList = new ArrayList<Detail>();
		try {
			if (root.exists()) {
				File[] filesArray = root.listFiles();
				for (File currentFile : filesArray) {
					String name = currentFile.getName();
					// Entries named ".belrifen" are left out of the local listing.
					if (name.equals(".belrifen")) {
						continue;
					}
					String absolutePath = currentFile.getAbsolutePath();
					String path = "";
					Detail detail = null;
					boolean isUp = false;
					// Folders get fileType 1 and the folder icon. Files get fileType 0, their byte
					// length and an icon chosen from the extension by getFileIcon.
					if (currentFile.isDirectory()) {
						isUp = true;
						detail = new Detail();
						detail.setFileType(1);
						detail.setName(name);
						detail.setObjectPath(absolutePath);
						// Paths under the user SD path are stored relative to it. With prefix
						// /mnt/card and child /mnt/card/Music, the stored path is /Music. Outside
						// that prefix, setPath is not called.
						if (absolutePath.startsWith(BelrifenConst.mSystemInfo
								.getUserSdPath())) {
							detail.setPath(absolutePath
									.substring(BelrifenConst.mSystemInfo
											.getUserSdPath().length()));
						}
						detail.setIcon(BelrifenConst.FileType.BT_FOLDER);
						// The thumbnail key is the same relative path.
						detail.setThumbnail(detail.getPath());
						detail.setSuccess(false);
					} else {
						if (currentFile.getAbsolutePath().startsWith(
								BelrifenConst.mSystemInfo.getUserSdPath())) {
							path = currentFile.getAbsolutePath().substring(
									BelrifenConst.mSystemInfo.getUserSdPath()
											.length());
							Log.i(Utils.class.getName(), "utils path---->" + path);
						}
						if (path != null) {
							detail = new Detail();
							detail.setFileType(0);
							detail.setName(name);
							detail.setObjectPath(absolutePath);
							if (absolutePath.startsWith(BelrifenConst.mSystemInfo
									.getUserSdPath())) {
								detail.setPath(absolutePath
										.substring(BelrifenConst.mSystemInfo
												.getUserSdPath().length()));
							}
							detail.setSize(currentFile.length());
							detail.setIcon(getFileIcon(new File(detail
									.getObjectPath())));
							detail.setThumbnail(detail.getPath());
							detail.setSuccess(false);
							detail.setThumbExists(false);
						}
						detail.setObjectPath(absolutePath);
					}
					// Directories are inserted at index 0, so they precede files but appear in
					// reverse listFiles order. Files are appended in listFiles order.
					if (isUp) {
						arrList.add(0, detail);
					} else {
						arrList.add(detail);
					}
				}
			}
		} catch (Exception error) {
			Log.e(Utils.class.getName(), error.getMessage(), error);
		}
		return arrList;
	}

	/**
	 * Prepends a back-navigation entry unless parentDirectory is the root /. The entry carries
	 * parentDirectory, the localized last-level label and BACK_UP_LEVEL. The list is changed in
	 * place and also returned.
	 */
	public static ArrayList<MiniFile> getCompleteFileList(
			ArrayList<MiniFile> fileList, String parentDirectory) {
		try {
			if (!"/".equals(parentDirectory)) {
				MiniFile file = new MiniFile(
						parentDirectory,
						Belrifen.getContext().getString(
								R.string.listview_last_level),
						BelrifenConst.FileType.BACK_UP_LEVEL);
				fileList.add(0, file);
			}
		} catch (NullPointerException error) {
			// A null fileList is logged here, and that null is returned.
			Log.e(Utils.class.getName(), error.getMessage(), error);
		}
		return fileList;
	}

	/**
	 * 根据文件名取得文件类型，然后返回对应的图标。
	 * 
	 * @param file
	 *            : 文件
	 * @return 返回对应的文件Icon
	 */
	public static BelrifenConst.FileType getFileIcon(File file) {
		// Tests the name against the resource ending arrays in a fixed order, and the first match
		// wins. An ending listed in two arrays takes the earlier category, and a name matching
		// none stays BT_FILE. Each branch reloads its array from resources.
		Context context = Belrifen.getContext();
		BelrifenConst.FileType currentIcon = BelrifenConst.FileType.BT_FILE;
		if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingImage))) {
			currentIcon = BelrifenConst.FileType.BT_JPG;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingPackage))) {
			currentIcon = BelrifenConst.FileType.BT_RAR;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingVideo))) {
			currentIcon = BelrifenConst.FileType.BT_AVI;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingAudio))) {
			currentIcon = BelrifenConst.FileType.BT_MP3;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingWeb))) {
			currentIcon = BelrifenConst.FileType.BT_HTML;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingText))) {
			currentIcon = BelrifenConst.FileType.BT_TXT;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingDoc))) {
			currentIcon = BelrifenConst.FileType.BT_DOC;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingPpt))) {
			currentIcon = BelrifenConst.FileType.BT_PPT;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingXls))) {
			currentIcon = BelrifenConst.FileType.BT_XLS;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingPdf))) {
			currentIcon = BelrifenConst.FileType.BT_PDF;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingApk))) {
			currentIcon = BelrifenConst.FileType.BT_APK;
		} else if (Utils.checkEndsWithInStringArray(file.getName(), context
				.getResources().getStringArray(R.array.fileEndingExe))) {
			currentIcon = BelrifenConst.FileType.BT_EXE;
		}
		return currentIcon;
	}

	/**
	 * 返回不同类型文件对应的图标
	 * 
	 * @param icon
	 *            : 当前图标
	 * @return 对应的图标
	 */
	public static int getDetailsIcon(BelrifenConst.FileType icon) {
		// Maps a FileType to its drawable id. A null value or a type with no branch gives 0, which
		// is not a valid resource id.
		int currentIcon = 0;
		if (BelrifenConst.FileType.BACK_UP_LEVEL == icon) {
			currentIcon = R.drawable.go_last_list;
		} else if (BelrifenConst.FileType.BT_FOLDER == icon) {
			currentIcon = R.drawable.folder;
		} else if (BelrifenConst.FileType.BT_SHAREFOLDER.equals(icon)) {
			currentIcon = R.drawable.publicfolder;
		} else if (BelrifenConst.FileType.BT_READONLYFOLDER.equals(icon)) {
			currentIcon = R.drawable.sharefolder;
		} else if (BelrifenConst.FileType.BT_FILE == icon) {
			currentIcon = R.drawable.file;
		} else if (BelrifenConst.FileType.BT_JPG == icon) {
			currentIcon = R.drawable.img;
		} else if (BelrifenConst.FileType.BT_RAR == icon) {
			currentIcon = R.drawable.rar;
		} else if (BelrifenConst.FileType.BT_AVI == icon) {
			currentIcon = R.drawable.avi;
		} else if (BelrifenConst.FileType.BT_MP3 == icon) {
			currentIcon = R.drawable.mp3;
		} else if (BelrifenConst.FileType.BT_HTML == icon) {
			currentIcon = R.drawable.html;
		} else if (BelrifenConst.FileType.BT_TXT == icon) {
			currentIcon = R.drawable.txt;
		} else if (BelrifenConst.FileType.BT_DOC == icon) {
			currentIcon = R.drawable.doc;
		} else if (BelrifenConst.FileType.BT_PPT == icon) {
			currentIcon = R.drawable.ppt;
		} else if (BelrifenConst.FileType.BT_XLS == icon) {
			currentIcon = R.drawable.xls;
		} else if (BelrifenConst.FileType.BT_PDF == icon) {
			currentIcon = R.drawable.pdf;
		} else if (BelrifenConst.FileType.BT_APK == icon) {
			currentIcon = R.drawable.apk;
		} else if (BelrifenConst.FileType.BT_EXE == icon) {
			currentIcon = R.drawable.exe;
		}
		return currentIcon;
	}

	/**
	 * 根据字节大小转换成B、KB、MB、GB或者TB
	 * 
	 * @param size
	 *            : 文件大小（bytes）
	 * @return 格式化后的大小
	 */
	public static String formatSize(long size) {
		// Divides by 1024 until the value is under 1024, up to TB. Bytes are shown as a whole
		// number, for example 500B. The larger units show at least one decimal and at most one for
		// KB or two for MB and above.
		String sizeText;
		DecimalFormat nFormat = new DecimalFormat("####.00");
		double bsize = (double) size;

		if (bsize < 1024) { // B
			sizeText = String.valueOf((int) bsize);
			sizeText = sizeText + "B";
		} else {
			// Setting the maximum below the pattern's minimum of 2 also lowers that minimum to 1,
			// and later steps keep it there. So 1024 gives 1.0KB, 1536 gives 1.5KB and 5000000
			// bytes give 4.77MB.
			nFormat.setMaximumFractionDigits(1);
			double ksize = bsize / 1024;
			if (ksize < 1024) { // KB
				sizeText = nFormat.format(ksize);
				sizeText = sizeText + "KB";
			} else {
				nFormat.setMaximumFractionDigits(2);
				double msize = ksize / 1024;
				if (msize < 1024) { // MB
					sizeText = nFormat.format(msize);
					sizeText = sizeText + "MB";
				} else {
					double gsize = msize / 1024; // GB
					if (gsize < 1024) {
						sizeText = nFormat.format(gsize);
						sizeText = sizeText + "GB";
					} else {
						double tsize = gsize / 1024; // TB
						sizeText = nFormat.format(tsize);
						sizeText = sizeText + "TB";
					}
				}
			}
		}
		return sizeText;
	}

	/**
	 * 格式化时间，显示效果如2011-12-12 12:05:00
	 * 
	 * @param time
	 *            ：当前时间
	 * @return 返回格式: yyyy-MM-dd HH:mm:ss
	 */
	public static String formatTime(long time) {
		// Formats epoch milliseconds in the device's default time zone as yyyy-MM-dd HH:mm:ss. A
		// new formatter is built per call because SimpleDateFormat instances are not thread-safe.
		String dateString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINA);
			Date date = new Date(time);
			dateString = sdf.format(date);
		} catch (Exception error) {
			Log.e(Utils.class.getSimpleName(),
					" toDate error " + error.getMessage(), error);
		}
		return dateString;
	}
	
	/**
	 * 格式化时间，显示效果如：2018-03-23
	 * @param time
	 * @return String
	 */
	public static String formatTimeYMD(long time) {
		String dateString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			// The output has the yyyy-MM-dd shape that daysBetween parses as bdate.
			Date date = new Date(time);
			dateString = sdf.format(date);
		} catch (Exception error) {
			Log.e(Utils.class.getSimpleName(),
					" toDate error " + error.getMessage(), error);
		}
		return dateString;
	}
    /**
     * 格式化时间，显示效果如：2018-03
     * @param time
     * @return String
     */
    public static String formatTimeYM(long time) {
        String dateString = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM",
                    Locale.CHINA);
            // The output has the yyyy-MM shape that daysBetween compares ym against.
            Date date = new Date(time);
            dateString = sdf.format(date);
        } catch (Exception error) {
            Log.e(Utils.class.getSimpleName(),
                    " toDate error " + error.getMessage(), error);
        }
        return dateString;
    }

	/**
	 * 格式化时间，显示效果如Thu, 27 Oct 2011 08:19:00 +0000，转换出来的时间是0时区的时间，因此要根据实际情况，转换成可视的时间
	 * 
	 * @param time
	 *            : 被转换的时间时间
	 * @return 返回格式: yyyy-MM-dd HH:mm:ss
	 */
	public static String formatTime(String time) {
		// Parses an RFC 1123 style date with English day and month names and a numeric offset,
		// then prints it in the device's default time zone. Locale.US lets Thu and Oct parse on
		// devices set to other languages. Unparseable input is logged and gives an empty string.
		String dateString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.PRC);
			dateString = sdf2.format(sdf.parse(time));
		} catch (Exception error) {
			Log.e(Utils.class.getSimpleName(),
					" formatTime error " + error.getMessage(), error);
		}
		return dateString;
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getCurrentTime() {
		Date date = new Date();
		// Uses the default locale's medium time style, so the exact text depends on device
		// settings.
		return DateFormat.getTimeInstance().format(date);
	}

	/**
	 * 计算时间差，单位为天
	 * 
	 * @param bdate
	 *            ：文件修改日期，时间格式为yyyy-MM-dd
	 * @param ym
	 *            ：文件年月，时间格式：yyyy-MM
	 * @return 返回值：今天、一周内、一周前，或者文件年月
	 */
	public static String daysBetween(String bdate, String ym) {
		// Returns the localized today label when bdate is today's date. For the current month, it
		// returns the this-week label when the dates are at most 6 days apart in either direction,
		// and the before-this-week label when they are further apart. Any other case returns ym
		// itself.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdfYM = new SimpleDateFormat("yyyy-MM", Locale.US);
		String dateNowStr = "";
		String dateNowStrYM = "";
		Date d = new Date();
		dateNowStr = sdf.format(d);
		dateNowStrYM = sdfYM.format(d);
		Calendar cal = Calendar.getInstance();
		long time1 = 0;
		long time2 = 0;
		long betweenDays = 0;
		try {
			// Today is reparsed from its own yyyy-MM-dd text, so both times fall at midnight and
			// the division counts whole days. A bdate three days back gives 3.
			cal.setTime(sdf.parse(dateNowStr));
			time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			time2 = cal.getTimeInMillis();
			betweenDays = Math.abs((time2 - time1) / (1000 * 3600 * 24));
		} catch (ParseException e) {
		}
		int timeDifference = Integer.parseInt(String.valueOf(betweenDays));
		String timestamp = "";
		if (dateNowStr.equals(bdate)) {
			timestamp = Belrifen.getContext().getString(R.string.today);
		} else {
			if (dateNowStrYM.equals(ym) && timeDifference <= 6) {
				timestamp = Belrifen.getContext().getString(R.string.the_week);
			} else if (dateNowStrYM.equals(ym) && timeDifference > 6) {
				timestamp = Belrifen.getContext()
						.getString(R.string.before_week);
			} else if (!dateNowStr.equals(bdate)) {
				timestamp = ym;
			}
		}
		return timestamp;
	}

	/**
	 * 向Handler发送消息
	 * 
	 * @param handler
	 * @param what
	 * @param data
	 * @param responeCode
	 */
	public static void sendMessage(Handler handler, int what, Object data,
			int responeCode) {
		// Message.obtain reuses a pooled Message. The status code travels in arg1 and the payload
		// in obj.
		Message message = Message.obtain();
		message.what = what;
		message.obj = data;
		message.arg1 = responeCode;
		handler.sendMessage(message);
	}

	/**
	 * 向Handler发送错误
	 * 
	 * @param handler
	 * @param what
	 * @param data
	 */
	public static void sendError(Handler handler, int what, BelrifenException data) {
		// Leaves arg1 at 0. The handler tells errors apart by what and by the exception in obj.
		Message message = Message.obtain();
		message.what = what;
		message.obj = data;
		handler.sendMessage(message);
	}

	/**
	 * 递归删除本地文件
	 * 
	 * @param dir
	 *            : 文件路径
	 */
	public static boolean deleteDir(File dir) {
		// Deletes children depth-first so each directory is empty when its own delete runs. The
		// result reflects only the deletion of dir itself. Any exception leaves the result false,
		// including the null listing of a plain file.
		boolean resultFlag = false;
		try {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file);
				} else {
					file.delete();
				}
			}
			resultFlag = dir.delete();
		} catch (Exception e) {
		}
		return resultFlag;
	}


	/**
	 * 判断当前文件是否是返回上一级的节点
	 * 
	 * @param context
	 *            : 上下文
	 * @param miniFile
	 *            : 当前列表
	 * @return true:相同，否则不同
	 */
	public static boolean isReturnLevel(Context context, MiniFile miniFile) {
		// Calls equals on the label, so a null file path gives false instead of throwing.
		return context.getString(R.string.listview_last_level).equals(
				miniFile.getFilePath());
	}

	/**
	 * 判断文件类型是否是文件夹
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isFolder(MiniFile file) {
		// File types 1, 2, 3 and 16 count as folders, and every other value counts as a file. The
		// value is cast to int before the switch.
		boolean flag = false;
		switch ((int) file.getFileType()) {
		case 1:
			flag = true;
			break;
		case 2:
			flag = true;
			break;
		case 3:
			flag = true;
			break;
		case 16:
			flag = true;
			break;
		}
		return flag;
	}

	/**
	 * HTTP异常统一处理
	 * 
	 * @param context
	 *            : 上下文
	 * @param err
	 *            : HTTP异常
	 * @return 返回true为列表刷新
	 */
	public static boolean httpFalse(Context context, BelrifenServerException err) {
		// Shows one toast for err.error and returns true, or returns false for a null err. 500,
		// 501, 502 and every code without a case share the generic server error text.
		if (err == null) {
			return false;
		} else {
			int content = 0;
			switch (err.error) {
			case HttpStatus.SC_BAD_REQUEST:
				content = R.string.hf_bad_request_400;
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				content = R.string.hf_unauthorized_401;
				break;
			// For 402, a match of the marker in the exception text shows the verification-error
			// message. Before that toast, it also clears AppManager, finishes every tracked
			// activity and starts WelcomeActivity. Without a match, the plain 402 text is used.
			case 402:
				// indexOf gives -1 when the marker is absent. The index is turned into a string
				// and parsed back, so the test is just index >= 0.
				String error = (err + "").indexOf(
						"402  ()")
						+ "";
				if (Integer.parseInt(error) >= 0) {
					content = R.string.hf_402_verification_error;
					AppManager.clean();
					MiniActivityManager.getAppManager().finishAllActivity();
					Utils.openActivity(context,
							WelcomeActivity.class);
				} else {
					content = R.string.hf_unauthorized_required_402;
				}
				break;
			case HttpStatus.SC_FORBIDDEN:
				content = R.string.hf_forbiddent_403;
				break;
			case HttpStatus.SC_NOT_FOUND:
				content = R.string.hf_not_found_404;
				break;
			case HttpStatus.SC_METHOD_NOT_ALLOWED:
				content = R.string.hf_method_not_allowed_405;
				break;
			case HttpStatus.SC_NOT_ACCEPTABLE:
				content = R.string.hf_not_acceptable_406;
				break;
			case 407:
				content = R.string.hf_not_permit_407;
				break;
			case HttpStatus.SC_CONFLICT:
				content = R.string.hf_conflict_409;
				break;
			case HttpStatus.SC_GONE:
				content = R.string.hf_device_full_410;
				break;
			case HttpStatus.SC_LENGTH_REQUIRED:
				content = R.string.hf_length_required_full_411;
				break;
			case HttpStatus.SC_PRECONDITION_FAILED:
				content = R.string.hf_need_permission_412;
				break;
			case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
				content = R.string.hf_unsupported_media_415;
				break;
			case HttpStatus.SC_LOCKED:
				content = R.string.hf_disable_apps_423;
				break;
			case 442:
				content = R.string.hf_error_storage_442;
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				content = R.string.hf_internal_server_error_500_501_502;
				break;
			case HttpStatus.SC_NOT_IMPLEMENTED:
				content = R.string.hf_internal_server_error_500_501_502;
				break;
			case HttpStatus.SC_BAD_GATEWAY:
				content = R.string.hf_internal_server_error_500_501_502;
				break;
			case 507:
				content = R.string.hf_insufficient_storage_507;
				break;
			case 509:
				content = R.string.hf_connection_refused_509;
				break;
			default:
				content = R.string.hf_internal_server_error_500_501_502;
				break;
			}
			// The toast uses the application context, not the passed one, and comes after any 402
			// navigation.
			Utils.showToast(content);
			return true;
		}
	}

	/**
	 * HTTP异常统一处理
	 * 
	 * @param responeCode
	 *            : HTTP状态码
	 * @return 错误描述
	 */
	public static String httpFalse(int responeCode) {
		// Returns the text for a status code from the same resources as the other overload, with
		// no toast, navigation or 402 marker check. A code without a case gives an empty string
		// rather than the generic server text.
		String content = "";
		Context context = Belrifen.getContext();
		switch (responeCode) {
		case HttpStatus.SC_BAD_REQUEST:
			content = context.getString(R.string.hf_bad_request_400);
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			content = context.getString(R.string.hf_unauthorized_401);
			break;
		case 402:
			content = context.getString(R.string.hf_unauthorized_required_402);
			break;
		case HttpStatus.SC_FORBIDDEN:
			content = context.getString(R.string.hf_forbiddent_403);
			break;
		case HttpStatus.SC_NOT_FOUND:
			content = context.getString(R.string.hf_not_found_404);
			break;
		case HttpStatus.SC_METHOD_NOT_ALLOWED:
			content = context.getString(R.string.hf_method_not_allowed_405);
			break;
		case HttpStatus.SC_NOT_ACCEPTABLE:
			content = context.getString(R.string.hf_not_acceptable_406);
			break;
		case 407:
			content = context.getString(R.string.hf_not_permit_407);
			break;
		case HttpStatus.SC_CONFLICT:
			content = context.getString(R.string.hf_conflict_409);
			break;
		case HttpStatus.SC_GONE:
			content = context.getString(R.string.hf_device_full_410);
			break;
		case HttpStatus.SC_LENGTH_REQUIRED:
			content = context.getString(R.string.hf_length_required_full_411);
			break;
		case HttpStatus.SC_PRECONDITION_FAILED:
			content = context.getString(R.string.hf_need_permission_412);
			break;
		case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
			content = context.getString(R.string.hf_unsupported_media_415);
			break;
		case HttpStatus.SC_LOCKED:
			content = context.getString(R.string.hf_disable_apps_423);
			break;
		case 442:
			content = context.getString(R.string.hf_error_storage_442);
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			content = context
					.getString(R.string.hf_internal_server_error_500_501_502);
			break;
		case HttpStatus.SC_NOT_IMPLEMENTED:
			content = context
					.getString(R.string.hf_internal_server_error_500_501_502);
			break;
		case HttpStatus.SC_BAD_GATEWAY:
			content = context
					.getString(R.string.hf_internal_server_error_500_501_502);
			break;
		case 507:
			content = context.getString(R.string.hf_insufficient_storage_507);
			break;
		case 509:
			content = context.getString(R.string.hf_connection_refused_509);
			break;
		}
		return content;
	}

	/**
	 * 本地服务问题
	 * 
	 * @param context
	 *            : 上下文
	 * @param err
	 *            : HTTP异常
	 */
	public static void LocalFalse(final Context context, BelrifenException err) {
		// Shows the server-error toast, then marks the current site offline through SiteManager on
		// a background thread. A failure there is reported back on the main thread in
		// onPostExecute.
		String error = (err + "").indexOf("refused") + "";
		if (Integer.parseInt(error) >= 0) {
			Utils.showToast(R.string.hf_sever_erro);
		} else {
			Utils.showToast(R.string.hf_sever_erro);
		}
		// AsyncTask must be created and executed on the main thread, so this method must be called
		// from there.
		new AsyncTask<Void, Void, Void>() {
			private BelrifenException localError;
			private BelrifenServerException httpError;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					SiteManager.getInstance().getSite().setOnline(false);
				} catch (BelrifenException e) {
					// BelrifenServerException is tested first because it is a subtype of
					// BelrifenException. HTTP failures go through httpFalse, and other failures
					// show the http_util message.
					if (e instanceof BelrifenServerException) {
						httpError = (BelrifenServerException) e;
					} else {
						localError = e;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (httpError != null) {
					Utils.httpFalse(context, httpError);
				} else if (localError != null) {
					Utils.showToast(R.string.http_util);
				}
			}
		}.execute();
	}

	/**
	 * 获取设备屏幕宽度
	 * 
	 * @return
	 */
	public static int getsmartWidth() {
		// Returns the shorter screen side in pixels, so the value is the same in both
		// orientations. A 720x1280 display gives 720 in portrait and in landscape.
		WindowManager manager = (WindowManager) Belrifen.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		int width = 0;
		if (dm.widthPixels < dm.heightPixels) {
			width = dm.widthPixels;
		} else {
			width = dm.heightPixels;
		}
		return width;
	}

	/**
	 * 获取文件大小
	 * 
	 * @param file
	 * @return
	 */
	public static long getFileSize(File file) {
		// Sums the byte lengths of every file under a directory, recursing into subdirectories,
		// which add nothing themselves. file must be a readable directory, because listFiles
		// otherwise returns null and the loop then throws.
		long size = 0;
		File flist[] = file.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static String sanitizeFilePath(String path) {
		if (!path.startsWith("file://")) {
			if (path.startsWith("/"))
				path = "file://" + path;
			else
				path = "file:///" + path;
		}
		return path;
	}

	/**
	 * 输入流转字符串
	 * 
	 * @param inputStream
	 * @param encode
	 * @return
	 */
	public static String changeInputStream(InputStream inputStream, String encode) {
		// Reads the stream to its end into memory and decodes all bytes at once with encode, so a
		// multi-byte character split across two 1 KB reads still decodes correctly. A null stream,
		// an IOException or an unsupported encoding gives an empty string. The stream is left
		// open.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		String result = "";
		if (inputStream != null) {
			try {
				int len = 0;
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				result = new String(outputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 检查网络是否可用
	 * 
	 * @param context
	 * @return 可用返回true,否则返回false
	 */

	public static boolean isNetworkAvailable(Context context) {
		// True only when there is an active network that is both available and connected. The
		// service comes from the application context, so any Context may be passed.
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			result = false;
		} else {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isAvailable()
					|| !networkInfo.isConnected()) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	

	/**
	 * 判断账号是否登录
	 * 
	 * @return if hasLogin return true
	 */
	public static boolean hasLogin() {
		// Besides answering, switches ReaderDatabase to the user's uid as its name the first time
		// a logged-in user is seen, then opens it with getDatabase.
		boolean flag = true;
		String uid = MiniSharePre.getUid();
		// An empty uid, an empty host or the demo host that WelcomeActivity's demo login stores
		// all count as not logged in.
		if ("".equals(uid) || "".equals(MiniSharePre.getHost())
				|| "http://demo.cloud.example".equals(MiniSharePre.getHost())) {
			flag = false;
		} else {
			// This runs on every logged-in call, but it changes nothing once DB_NAME no longer
			// holds its default name.
			if (ReaderDatabase.DB_NAME.equals("_belrifen.db") &&
					!MiniSharePre.getUid().equals("") && MiniSharePre.getUid() != null) {
				ReaderDatabase.setDBName(MiniSharePre.getUid());
				ReaderDatabase.getDatabase();
			}
		}
		return flag;
	}

	/**
	 * 获取设备唯一标识
	 * 
	 * @return
	 */
	public static String getDeviceUuid() {
		// Looks for the id in BelriFen/config.txt on the SD card, then in shared preferences. Only
		// if both are empty does it generate a new 32-character hex UUID, which it stores in
		// preferences and, when a card is mounted, in the file.
		String uuid = "";
		boolean isStorSD = true;
		boolean isStorShare = true;
		String sdPath = getSDPath();
		if (!TextUtils.isEmpty(sdPath)) {
			uuid = readFileSdcard(sdPath + "/BelriFen/config.txt");
		}
		if (TextUtils.isEmpty(uuid)) {
			isStorSD = false;
			uuid = MiniSharePre.getDeviceUuid();
		}
		if (TextUtils.isEmpty(uuid)) {
			isStorShare = false;
			uuid = UUID.randomUUID().toString().replace("-", "");
			if (!TextUtils.isEmpty(sdPath)) {
				writeFileSdcard(sdPath + "/BelriFen/config.txt", uuid);
			}
			MiniSharePre.setDeviceUuid(uuid);
		}
		// Copies the id to the card only when it came from preferences, because a freshly
		// generated id was already written above.
		if (!isStorSD && isStorShare && !TextUtils.isEmpty(sdPath)) {
			writeFileSdcard(sdPath + "/BelriFen/config.txt", uuid);
		}
		return uuid;
	}

	/**
	 * Overwrites fileName with message in the platform default charset, after creating parent
	 * directories and a .nomedia marker. Every error is ignored.
	 */
	public static void writeFileSdcard(String fileName, String message) {
		try {
			File file = new File(fileName);
			makeParentDir(file);
			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = message.getBytes();
			try {
				fout.write(bytes);
			} finally {
				fout.close();
			}
		} catch (Exception e) {
		}
	}

	// 读卡
	public static String readFileSdcard(String fileName) {
		// Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. A missing
		// or unreadable file gives an empty string.
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * 正则验证host
	 * 
	 * @param host
	 *            输入host
	 * @return 输入host是否符合格式
	 */
	public static boolean regular(String host) {
		String ipReg = "(([1-9])|([1-9]\\d)|([1]\\d{2})|([2][0-4]\\d)|([2][5][0-5]))(\\.((\\d)|([1-9]\\d)|([1]\\d{2})|([2][0-4]\\d)|([2][5][0-5]))){3}";
		String domainReg = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
		Pattern pattern = Pattern.compile(ipReg);
		Matcher matcher = pattern.matcher(host);
		boolean flag = matcher.matches();
		if (!flag) {
			pattern = Pattern.compile(domainReg);
			matcher = pattern.matcher(host);
			flag = matcher.matches();
		}
		return flag;
	} 
	/**
     * 判断是否是WIFI网络
     * 
     * @param context
     * @return 是wifi返回true,否则false
     */
	public static boolean isWifiNetwork(Context context) {

		// Reports only the type of the active network, not whether it is connected, and gives
		// false when there is no active network.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}

		return false;
	}
}
