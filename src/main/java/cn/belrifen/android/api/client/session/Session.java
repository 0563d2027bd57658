package cn.belrifen.android.api.client.session;

import java.util.Locale;

/**
 * What the API client needs from a session: the server, the access type, the
 * locale and the access token.
 */
public interface Session {

	/**
	 * Whether the session holds an access token pair.
	 */
	boolean isLinked();

	/**
	 * buildURL reads this only when isLinked() is true.
	 */
	AccessTokenPair getAccessTokenPair();

	/**
	 * The server URL with scheme and without trailing slash.
	 */
	String getAPIServer();

	/**
	 * The server for file contents; the same as the API server.
	 */
	String getContentServer();

	/**
	 * The root segment of the paths, e.g. "belrifen".
	 */
	String getAccessType();

	/**
	 * AuthSession gives the device default.
	 */
	Locale getLocale();
}
