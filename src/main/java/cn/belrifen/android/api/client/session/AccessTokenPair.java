package cn.belrifen.android.api.client.session;

/**
 * The access token (key) and refresh token (secret) of a logged-in user.
 */
public class AccessTokenPair {

	/**
	 * Sent as access_token in every query of a linked session.
	 */
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
