package cn.belrifen.android.api.client.exception;

/**
 * Base of every error of the Belrifen API client.
 */
public class BelrifenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BelrifenException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Wraps a lower-level error as the cause, keeping its stack trace.
	 */
	public BelrifenException(Throwable throwable) {
		super(throwable);
	}
}
