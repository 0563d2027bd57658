package cn.belrifen.android;

import cn.belrifen.android.model.SystemInfo;

/**
 * Application-wide constants and the few shared mutable values.
 */
public class BelrifenConst {

	/**
	 * Access type handed to every AuthSession; also the URL root of the user's files.
	 */
	public static final String ACCESS_TYPE = "belrifen";

	/**
	 * Remote folder currently shown by the file list; the upload screens use it as the default
	 * target.
	 */
	public static String NOW_PATH = "/";

	/**
	 * Remote root of all automatic backups (no trailing slash). Album, video and folder backups
	 * live in sub folders of it.
	 */
	public static final String AUTOBACKUP_ROOT = "/自动备份";

	/**
	 * True when the build carries a config.json asset (set by WelcomeActivity).
	 */
	public static boolean CUSTOMIZED_VERSION = false;

	/**
	 * Local system information; never null.
	 */
	public static SystemInfo mSystemInfo = new SystemInfo();

	/**
	 * Display class code for a HVGA (320x480) screen, compared with SystemInfo.getDisplay().
	 * 0 is the unset display, so HVGA is a code of its own.
	 */
	public static final int HVGA = 1;

	/**
	 * Kinds of entries shown in the lists. The names are stored in SQLite and read back with
	 * valueOf, so toString() stays the enum name.
	 */
	public static enum FileType {
		/**
		 * valueOf throws for an unknown name, so renaming or removing a constant makes stored rows
		 * holding the old name fail to load.
		 */
		BACK_UP_LEVEL, BT_FOLDER, BT_SHAREFOLDER, BT_READONLYFOLDER, BT_FILE, BT_JPG, BT_RAR,
		BT_AVI, BT_MP3, BT_HTML, BT_TXT, BT_DOC, BT_PPT, BT_XLS, BT_PDF, BT_APK, BT_EXE
	}
}
