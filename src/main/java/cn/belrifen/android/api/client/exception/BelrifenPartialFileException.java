package cn.belrifen.android.api.client.exception;

/**
 * A download that ended before all its bytes came.
 */
public class BelrifenPartialFileException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public BelrifenPartialFileException(long bytesSoFar) {
		// e.g. 1024 gives "Partial file, 1024 bytes received".
		super("Partial file, " + bytesSoFar + " bytes received");
	}
}
