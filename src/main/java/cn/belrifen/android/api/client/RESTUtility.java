package cn.belrifen.android.api.client;

import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenIOException;
import cn.belrifen.android.api.client.exception.BelrifenParseException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.api.client.session.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.parser.JSONParser;

/**
 * Builds the API URLs and makes the JSON requests to the Belrifen server.
 */
public class RESTUtility {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * 30 s applies to the connect and to each read.
	 */
	private static final int TIMEOUT = 30000;

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private RESTUtility() {
	}

	/**
	 * Makes a request and returns the parsed JSON reply (a JSONObject or a
	 * JSONArray). GET sends the params in the query string, POST sends them as
	 * a form body; the access token always goes in the query string.
	 * 
	 * @throws BelrifenServerException
	 *             for any non-2xx reply, with the HTTP status as error.
	 */
	public static Object request(RequestMethod method, String host,
			String target, int apiVersion, String[] params, Session session)
			throws BelrifenException {
		String url;
		String body = null;
		if (method == RequestMethod.GET) {
			url = buildURL(host, apiVersion, target, params, session);
		} else {
			// For POST the URL carries only the path and the token, and the params go in the body.
			url = buildURL(host, apiVersion, target, new String[0], session);
			try {
				body = encodeParams(params);
			} catch (UnsupportedEncodingException e) {
				throw new BelrifenException(e);
			}
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.toString());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			if (body != null) {
				// The length comes from the UTF-8 bytes, not the string, because fixed-length
				// streaming needs the exact byte count; e.g. "名" is 1 char but 3 bytes.
				byte[] bytes = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream os = conn.getOutputStream();
				os.write(bytes);
				os.close();
			}

			int status = conn.getResponseCode();
			// Any code from 200 to 299 is success; e.g. 404 / 100 = 4 fails.
			if (status / 100 != 2) {
				Object errorBody = null;
				// getErrorStream is null when the reply had no body.
				InputStream es = conn.getErrorStream();
				if (es != null) {
					try {
						errorBody = parse(es);
					} catch (BelrifenParseException e) {
						// the error body is not JSON; only the status counts
					}
				}
				throw new BelrifenServerException(status,
						conn.getResponseMessage(), errorBody);
			}
			// parse closes the stream, and the finally block disconnects on every path.
			return parse(conn.getInputStream());
		} catch (IOException e) {
			// Timeouts are IOExceptions too, so they come out as BelrifenIOException.
			throw new BelrifenIOException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds host + "/api.php/" + apiVersion + target + "?" + query, where the
	 * path is URL-encoded with its slashes kept and the query holds the
	 * params (null values skipped) and the session's access token.
	 */
	public static String buildURL(String host, int apiVersion, String target,
			String[] params, Session session) throws BelrifenException {
		try {
			// The slashes are restored after encoding; e.g. version 1 with target "/files/a b"
			// gives "/1/files/a+b".
			String path = URLEncoder.encode("/" + apiVersion + target, "UTF-8")
					.replace("%2F", "/");
			String query = encodeParams(params);
			// A null or unlinked session adds no token, as in the token request itself.
			if (session != null && session.isLinked()) {
				if (query.length() > 0) {
					query += "&";
				}
				query += "access_token="
						+ URLEncoder.encode(session.getAccessTokenPair().key,
								"UTF-8");
			}
			// The "?" is always added, even when the query is empty.
			return host + "/api.php" + path + "?" + query;
		} catch (UnsupportedEncodingException e) {
			throw new BelrifenException(e);
		}
	}

	/**
	 * Appends the params to a storage URI as a query string, without any
	 * session credential.
	 */
	public static String buildS3Url(String uri, String[] params)
			throws UnsupportedEncodingException {
		return uri + "?" + encodeParams(params);
	}

	/**
	 * Parses a date such as "Thu, 27 Oct 2011 08:19:00 +0000"; null when the
	 * text is missing or malformed.
	 */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			// Locale.US makes the day and month names parse on any device locale.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * "k1=v1&k2=v2" from a key/value array, URL-encoded; pairs with a null
	 * value are left out.
	 */
	private static String encodeParams(String[] params)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// A trailing key without a value is ignored; e.g. {"a","1","b",null,"c"} gives "a=1".
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private static Object parse(InputStream in) throws IOException,
			BelrifenParseException {
		try {
			// The whole stream is read as UTF-8 whatever charset the reply names.
			return new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
		} catch (org.json.simple.parser.ParseException e) {
			throw new BelrifenParseException(e.toString());
		} finally {
			// Closed even when parsing fails.
			in.close();
		}
	}
}
