package cn.belrifen.android.api.client.session;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.RESTUtility;
import cn.belrifen.android.api.client.exception.BelrifenException;

import java.util.Locale;
import java.util.Map;

/**
 * A session that logs in with a user name and password and then keeps the
 * access token pair the server gave.
 */
public class AuthSession implements Session {

	private final AppKeyPair appKeyPair;
	private final String accessType;
	private AccessTokenPair accessTokenPair;
	private String apiServer;

	public AuthSession(AppKeyPair appKeyPair, String accessType) {
		// With no token the session stays unlinked until initAccessToken or setAccessTokenPair.
		this(appKeyPair, accessType, null);
	}

	public AuthSession(AppKeyPair appKeyPair, String accessType,
			AccessTokenPair accessTokenPair) {
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
		this.accessTokenPair = accessTokenPair;
	}

	/**
	 * Asks the server for an access token (POST /oauth2/token with the given
	 * key/value form, no token sent) and keeps the pair it returns.
	 */
	@SuppressWarnings("unchecked")
	public void initAccessToken(String[] kvArgs) throws BelrifenException {
		// A null session adds no token to this request; setAPIServer must have been called first.
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, getAPIServer(),
				"/oauth2/token", BelrifenAPI.VERSION, kvArgs, null);
		// Replaces any earlier pair; a reply without access_token gives a null key even though
		// isLinked becomes true.
		setAccessTokenPair(new AccessTokenPair(
				(String) resp.get("access_token"),
				(String) resp.get("refresh_token")));
	}

	public void setAPIServer(String serverUrl) {
		this.apiServer = serverUrl;
	}

	@Override
	public String getAPIServer() {
		return apiServer;
	}

	@Override
	public String getContentServer() {
		// File contents come from the API server too.
		return apiServer;
	}

	@Override
	public String getAccessType() {
		return accessType;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public boolean isLinked() {
		// Linked only means a pair is held, whatever its key.
		return accessTokenPair != null;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}
}
