package cn.belrifen.android.api.client;

/**
 * Standard Base64 with padding and no line breaks.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		// NO_WRAP keeps the output on one line; the padding is kept.
		return android.util.Base64.encodeToString(data,
				android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}
}
