package cn.belrifen.android.api.client.exception;

import java.util.Map;

/**
 * A non-2xx reply of the server. error is the HTTP status.
 */
public class BelrifenServerException extends BelrifenException {

	private static final long serialVersionUID = 1L;

	public int error;

	/**
	 * With an empty reason and no body error: toString() gives e.g. "402  ()".
	 */
	public BelrifenServerException(int error) {
		this(error, "", null);
	}

	/**
	 * From the status, the reason phrase and the parsed reply body (its
	 * "error" field is kept when the body is a JSON object).
	 */
	public BelrifenServerException(int error, String reason, Object body) {
		// e.g. 404, "Not Found" and {"error":"no file"} give "404 Not Found (no file)"; a null
		// reason becomes empty.
		super(error + " " + (reason == null ? "" : reason) + " ("
				+ bodyError(body) + ")");
		this.error = error;
	}

	private static String bodyError(Object body) {
		// Only a JSON object has an error field, so arrays and null give empty text.
		if (body instanceof Map) {
			Object err = ((Map<?, ?>) body).get("error");
			if (err != null) {
				return err.toString();
			}
		}
		return "";
	}

	/**
	 * "<error> <reason> (<body error>)".
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
