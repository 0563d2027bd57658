package cn.belrifen.android.api.client.exception;

/**
 * A call that needs a logged-in session was made without one.
 */
public class BelrifenUnlinkedException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public BelrifenUnlinkedException() {
		// Fixed message with no further detail.
		super("Session is not linked");
	}
}
