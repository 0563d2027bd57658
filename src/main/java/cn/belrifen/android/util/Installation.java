package cn.belrifen.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Installation id: a random UUID made on first use and kept in the app's files dir.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Gets the installation id.
	 * 
	 * @param context
	 *            Context
	 * @return the id, the same on every call of this installation
	 */
	public synchronized static String id(Context context) {
		// The file is read once per process; later calls return the cached id.
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				// Written only when absent, so the id stays the same across restarts until the
				// app's files are removed.
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				// A failure to read or write becomes an unchecked exception; there is no fallback
				// id.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is the id. A UUID string is 36 ASCII bytes.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes, "UTF-8");
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		out.close();
	}
}
