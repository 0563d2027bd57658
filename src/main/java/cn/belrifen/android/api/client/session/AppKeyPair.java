package cn.belrifen.android.api.client.session;

/**
 * The app's id and secret.
 */
public class AppKeyPair {

	/**
	 * Both fields are final, so changing the keys needs a new pair.
	 */
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
