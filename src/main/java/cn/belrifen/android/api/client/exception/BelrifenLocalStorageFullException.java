package cn.belrifen.android.api.client.exception;

/**
 * The local storage ran out of space during a download.
 */
public class BelrifenLocalStorageFullException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public BelrifenLocalStorageFullException() {
		// Fixed message; no size or path is carried.
		super("Local storage is full");
	}
}
