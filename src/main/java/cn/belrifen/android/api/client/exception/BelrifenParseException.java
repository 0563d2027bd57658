package cn.belrifen.android.api.client.exception;

/**
 * A reply of the server that could not be parsed.
 */
public class BelrifenParseException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public BelrifenParseException(String detailMessage) {
		// Carries only the parser's message text, not its exception.
		super(detailMessage);
	}
}
