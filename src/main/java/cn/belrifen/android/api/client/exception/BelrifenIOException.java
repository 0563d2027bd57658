package cn.belrifen.android.api.client.exception;

import java.io.IOException;

/**
 * An I/O error while talking to the server.
 */
public class BelrifenIOException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public BelrifenIOException(IOException e) {
		// The IOException is kept as the cause, and the message is its toString().
		super(e);
	}
}
