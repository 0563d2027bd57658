package cn.belrifen.android.api.client;

import android.util.Log;

import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenIOException;
import cn.belrifen.android.api.client.exception.BelrifenLocalStorageFullException;
import cn.belrifen.android.api.client.exception.BelrifenParseException;
import cn.belrifen.android.api.client.exception.BelrifenPartialFileException;
import cn.belrifen.android.api.client.exception.BelrifenUnlinkedException;
import cn.belrifen.android.api.client.session.Session;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.SyncFailedException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BelrifenAPI<SESS_T extends Session> {

	/**
	 * The version of the Belrifen API that this client uses.
	 */
	public static final int VERSION = 1;

	// Default limits for file operations
	protected static final int METADATA_DEFAULT_LIMIT = 10000;
	private static final int REVISION_DEFAULT_LIMIT = 1000;
	private static final int SEARCH_DEFAULT_LIMIT = 10000;

	protected final SESS_T session;

	private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

	public enum ThumbFormat {
		PNG, JPEG
	}

	/**
	 * The sizes of thumbnails that can be returned from the Belrifen API.
	 */
	public enum ThumbSize {
		/** Thumbnail of an image in 32x32 case. */
		ICON_32x32("small"), /**
		 * Thumbnail of an image in 64x64 case.
		 */
		ICON_64x64("medium"), /**
		 * Thumbnail of an image in 128x128 case.
		 */
		ICON_128x128("large"), /**
		 * Bestfit thumbnail of an image in 320x240 case.
		 */
		BESTFIT_320x240("320x240_bestfit"), /**
		 * Bestfit thumbnail of an image in 480x320 case.
		 */
		BESTFIT_480x320("480x320_bestfit"), /**
		 * Bestfit thumbnail of an image in 640x480 case.
		 */
		BESTFIT_640x480("640x480_bestfit"), /**
		 * Bestfit thumbnail of an image in 960x640 case.
		 */
		BESTFIT_960x640("960x640_bestfit"), /**
		 * Bestfit thumbnail of an image in 1024x768 case.
		 */
		BESTFIT_1024x768("1024x768_bestfit");

		private String size;

		private ThumbSize(String size) {
			this.size = size;
		}

		/**
		 * Returns the value sent to the server, for example "medium" for ICON_64x64.
		 */
		public String toAPISize() {
			return this.size;
		}
	}

	public static final String SDK_VERSION = "1.0";


	/**
	 * Basic Belrifen API client constructor.
	 * 
	 * @param session
	 *            An instance of a subclass of {@link Session} used to
	 *            authenticate to Belrifen and provide access to the correct user
	 *            session.
	 */
	public BelrifenAPI(SESS_T session) {
		// Rejecting null here lets every later session call go unchecked.
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * Gets information about the user's account.
	 * 
	 * @return The user's {@link Account}, having parsed the response from the
	 *         server.
	 * 
	 * @throws BelrifenException.
	 */
	public Account accountInfo() throws BelrifenException {
		assertAuthenticated();
		@SuppressWarnings("unchecked")
		Map<String, Object> accountInfo = (Map<String, Object>) RESTUtility
				.request(RESTUtility.RequestMethod.GET, session.getAPIServer(),
						"/account/info", VERSION,
						new String[] { "locale",
								session.getLocale().toString() }, session);
		return new Account(accountInfo);
	}

	/**
	 * Copies a range of a remote file into a local file.
	 * 
	 * @param path
	 *            The path to the file, realtive to the base directory of the
	 *            application's access type.
	 * @param rev
	 *            The revision of the file.
	 * @param startPos
	 *            Where the range starts in the file.
	 * @param endPos
	 *            Where the range ends in the file.
	 * @param file
	 *            The local file the range is written into.
	 * @param listener
	 *            Used to handle progress updates, may be <code>null</code>.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unused")
	public void getFile(String path, String rev, long startPos, long endPos,
			File file, ProgressListener listener) throws BelrifenException, InterruptedException    {
		    BelrifenInputStreamRange dis = getFileStreamRange(path, rev, startPos,
		            endPos);
		    // The range is written into file at startPos, and bytes outside it are left as they
		    // are.
		    dis.copyStreamToOutput(file, startPos, endPos, listener);
	}

	/**
	 * Get the contents of a file as a stream. Also returns information about
	 * the file.
	 * 
	 * @param path
	 *            The path to the file, relative to the base directory of the
	 *            application's access type.
	 * @param rev
	 *            The revision of the file.
	 * 
	 * @return An {@link BelrifenInputStreamRange} instance representing the
	 *         file being downloaded.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	public BelrifenInputStreamRange getFileStreamRange(String path, String rev,
			long startPos, long endPos) throws BelrifenException {
		assertAuthenticated();

		// Adds the leading slash so "a/b" and "/a/b" give the same target. metadata, revisions,
		// search, restore, media and share append path as-is, so there it must already start with
		// "/".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		String target = "/files/" + session.getAccessType() + path;

		String urlPath = RESTUtility.buildURL(session.getContentServer(),
				VERSION, target, new String[] { "locale",
						session.getLocale().toString() }, session);
		try {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			// A Range header is sent only when startPos > 0, and endPos is exclusive: 100 and 200
			// give "bytes=100-199". With startPos 0 the whole file is requested, and endPos is
			// enforced only by the clipping in copyStreamToOutput.
			if (startPos > 0) {
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
			}
			return new BelrifenInputStreamRange(conn);
		} catch (Exception e) {
			throw new BelrifenException(e);
		}
	}

	/**
	 * Sets of requesting files breakpoint post.
	 * 
	 * @param localFile
	 *            The local file to upload.
	 * @param remotePath
	 *            The full path to upload data into.
	 * @param fileName
	 *            The filename.
	 * @param hash
	 *            The hash of the file.
	 * @param length
	 *            The length of the file.
	 * @param contentLength
	 *            The total size of the file.
	 * 
	 * @return The response code of the request.
	 * 
	 * @throws BelrifenException.
	 */
	public int postFile(File localFile, String remotePath, String fileName,
			String hash, long length, long offset, boolean overwrite,
			String parentRev, long contentLength, boolean isCancel,
			ProgressListener listener )
			throws BelrifenException, IOException {
		    return postFileRequest(localFile, remotePath, fileName, hash, length,
		            offset, overwrite, parentRev, contentLength, isCancel,
		            listener);
	}

	/**
	 * Sets go on requesting file's security upload.
	 * 
	 * @param path
	 *            Non-empty string with no leading slash.
	 * @param hash
	 *            compute the hash of the file.
	 * @param parentRev
	 *            The parent revision of the file.
	 * 
	 * @return The response code of the request.
	 * 
	 * @throws BelrifenException
	 */
	public int putFileSec(String path, String hash, String parentRev)
			throws BelrifenException {
		return putFileSecRequest(path, hash, true, parentRev);
	}

	/**
	 * Returns metadata information about the given path, as well as its
	 * children if it is a folder.
	 * 
	 * @param path
	 *            The path to the file or folder on Belrifen.
	 * @param fileLimit
	 *            The max number of files and folders to return.
	 * @param hash
	 *            The hash code of the current directory.
	 * @param list
	 *            If false, directory contents won't be listed, and only the top
	 *            level metadata will be returned.
	 * @param rev
	 *            If not <code>null</code>, the metadata of the given revision
	 *            is returned.
	 * 
	 * 
	 * @return A {@link Entry} containing with the metadata of the file or
	 *         folder. For {@link Entry}s representing folders,
	 *         {@link Entry}s for the top-level of files and folders inside that
	 *         folder are also returned.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public Entry metadata(String path, int fileLimit, String hash,
			boolean list, String rev) throws BelrifenException {
		assertAuthenticated();

		// A fileLimit of 0 or less asks for 10000 entries.
		String[] params = {
				"file_limit",
				String.valueOf(fileLimit <= 0 ? METADATA_DEFAULT_LIMIT
						: fileLimit),
				"hash", hash,
				"list", String.valueOf(list),
				"rev", rev,
				"locale", session.getLocale().toString() };

		String url_path = "/metadata/" + session.getAccessType() + path;
		Map<String, Object> dirinfo = (Map<String, Object>) RESTUtility
				.request(RESTUtility.RequestMethod.GET, session.getAPIServer(), url_path,
						VERSION, params, session);
		return new Entry(dirinfo);

	}

	/**
	 * Returns revision information about the given path.
	 * 
	 * @param path
	 *            The path to the file or folder on Belrifen.
	 * @param revLimit
	 *            The max number of revisions to return.
	 * 
	 * 
	 * @return A list of {@link Entry}s containing the revisions information of
	 *         the file or folder.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public List<Entry> revisions(String path, int revLimit)
			throws BelrifenException {
		assertAuthenticated();

		// A revLimit of 0 or less asks for 1000 revisions.
		String[] params = {
				"rev_limit",
				String.valueOf(revLimit <= 0 ? REVISION_DEFAULT_LIMIT
						: revLimit),
				"locale", session.getLocale().toString() };

		String url_path = "/revisions/" + session.getAccessType() + path;
		// The response must be a JSON array of objects, or the casts throw ClassCastException.
		JSONArray revs = (JSONArray) RESTUtility.request(RESTUtility.RequestMethod.GET,
				session.getAPIServer(), url_path, VERSION, params, session);

		List<Entry> entries = new LinkedList<Entry>();
		for (Object metadata : revs) {
			entries.add(new Entry((Map<String, Object>) metadata));
		}
		return entries;
	}

	/**
	 * Searches the given path for files matching the search query.
	 * 
	 * @param path
	 *            The path to the folder you want to search in.
	 * @param query
	 *            the search query.
	 * @param fileLimit
	 *            Limits the number of results to return.
	 * @param includeDeleted
	 *            Determines whether or not to include deleted items in your
	 *            search.
	 * 
	 * @return A list of {@link Entry}s for files and folders whose name matches
	 *         the query string.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Entry> search(String path, String query, int fileLimit,
			boolean includeDeleted) throws BelrifenException {
		assertAuthenticated();

		// A fileLimit of 0 or less searches with a limit of 10000.
		int limit = fileLimit <= 0 ? SEARCH_DEFAULT_LIMIT : fileLimit;
		String target = "/search/" + session.getAccessType() + path;

		String[] params = {
				"query",
				query,
				"file_limit",
				String.valueOf(limit),
				"include_deleted",
				String.valueOf(includeDeleted),
				"locale", session.getLocale().toString() };

		Object response = RESTUtility.request(RESTUtility.RequestMethod.GET,
				session.getAPIServer(), target, VERSION, params, session);

		ArrayList<Entry> ret = new ArrayList<Entry>();
		// A response that is not an array yields an empty list, and items that are not objects are
		// skipped.
		if (response instanceof JSONArray) {
			JSONArray jresp = (JSONArray) response;
			for (Object next : jresp) {
				if (next instanceof Map) {
					Entry ent = new Entry((Map) next);
					ret.add(ent);
				}
			}
		}
		return ret;
	}

	/**
	 * Moves a file or folder to a new location.
	 * 
	 * @param fromPath
	 *            The path to the file or folder to be moved.
	 * @param toPath
	 *            The apth to the destination file or folder.
	 * 
	 * @return A {@link Entry} for the newly-created or renamed file or
	 *         folder.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public Entry move(String fromPath, String toPath) throws BelrifenException {
		assertAuthenticated();

		String[] params = { "root", session.getAccessType().toString(),
				"from_path", fromPath, "to_path", toPath,
				"locale", session.getLocale().toString() };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/fileops/move", VERSION, params, session);
		return new Entry(resp);
	}

	/**
	 * Copies a file or folder to a new location. This will return the same type
	 * of information as the {@link BelrifenAPI#metadata} call, only it will have
	 * the side effect of having the file copied.
	 * 
	 * @param fromPath
	 *            The path to the file or folder to be copied.
	 * @param toPath
	 *            The apth to the destination file or folder.
	 * 
	 * @return A {@link Entry} for the newly-created or renamed file or
	 *         folder.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public Entry copy(String fromPath, String toPath) throws BelrifenException {
		assertAuthenticated();

		String[] params = { "root", session.getAccessType().toString(),
				"from_path", fromPath, "to_path", toPath,
				"locale", session.getLocale().toString() };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/fileops/copy", VERSION, params, session);
		return new Entry(resp);
	}

	/**
	 * Creates a new folder.
	 * 
	 * @param path
	 *            The path to the new folder. The last segment will be the name
	 *            of the folder.
	 * 
	 * @return A {@link Entry} for the newly-created or renamed file or
	 *         folder.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public Entry createFolder(String path) throws BelrifenException {
		assertAuthenticated();

		String[] params = { "root", session.getAccessType().toString(),
				"path", path, "locale",
				session.getLocale().toString() };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/fileops/create_folder", VERSION, params,
				session);
		return new Entry(resp);
	}

	/**
	 * Deletes a file or folder.
	 * 
	 * @param path
	 *            The path to the file to delete.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	public void delete(String path) throws BelrifenException {
		assertAuthenticated();

		String[] params = { "root", session.getAccessType().toString(),
				"path", path, "locale",
				session.getLocale().toString() };
		RESTUtility.request(RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/fileops/delete", VERSION, params, session);
	}

	/**
	 * Restores a file to the given revision.
	 * 
	 * @param path
	 *            The file to restore.
	 * 
	 * @param rev
	 *            The revision to restore to.
	 * 
	 * @return An {@link Entry} with the metadata of the restored file.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public Entry restore(String path, String rev) throws BelrifenException {
		assertAuthenticated();

		String[] params = { "rev", rev, "locale",
				session.getLocale().toString() };

		String target = "/restore/" + session.getAccessType() + path;

		Map<String, Object> metadata = (Map<String, Object>) RESTUtility
				.request(RESTUtility.RequestMethod.GET, session.getAPIServer(), target,
						VERSION, params, session);
		return new Entry(metadata);
	}

	/**
	 * Creates a link that can be used to stream a particular audio or video
	 * file.
	 * 
	 * @param path
	 *            The path to the file to stream.
	 * 
	 * @return A {@link BelrifenLink} with the link to the streamable file and the
	 *         link's expiration date.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public BelrifenLink media(String path, boolean ssl) throws BelrifenException {
		assertAuthenticated();

		String target = "/medias/" + session.getAccessType() + path;
		Map<String, Object> map = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.GET, session.getAPIServer(), target, VERSION,
				new String[] { "locale", session.getLocale().toString() },
				session);
		return new BelrifenLink(map, ssl);
	}

	/**
	 * Creates a link which, when given to anyone, lets them download a file
	 * without needing a Belrifen account.
	 * 
	 * @param path
	 *            The path to the file to share.
	 * @return A {@link BelrifenLink} with the shared link and its expiration
	 *         date.
	 * 
	 * @throws BelrifenException
	 *             If any error occurs along the way.
	 */
	@SuppressWarnings("unchecked")
	public BelrifenLink share(String path) throws BelrifenException {
		assertAuthenticated();

		String target = "/shares/" + session.getAccessType() + path;
		Map<String, Object> map = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.GET, session.getAPIServer(), target, VERSION,
				new String[] { "locale", session.getLocale().toString() },
				session);
		String url = (String) map.get("url");
		Date expires = RESTUtility.parseDate((String) map.get("expires"));
		// share rejects a response missing url or with an expires that does not parse, whereas
		// media accepts either.
		if (url == null || expires == null) {
			throw new BelrifenParseException("Could not parse share response.");
		}
		return new BelrifenLink(map);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> putFileMiniSec(String path, String fileName,
			String hash, long length) throws BelrifenException {
		assertAuthenticated();

		// offset 0, overwrite true and parent_rev "0" are always sent, whatever the file.
		String[] params = {
				"path", path,
				"hash", hash,
				"size", String.valueOf(length),
				"offset", String.valueOf(0),
				"overwrite", String.valueOf(true),
				"parent_rev", "0",
				"locale", session.getLocale().toString() };

		String target = "/paramsdata/" + session.getAccessType() + path;
		return (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(), target, VERSION,
				params, session);
	}

	public int putMiniStoreFile(Map<String, Object> resp, File localFile,
			String fileName, long offset, long length, long contentLength,
			String hash, boolean isCancel, ProgressListener listener)
			throws URISyntaxException, BelrifenException,
			IllegalStateException, IOException {
		String end = "\r\n"; // 换行
		String twoHyphens = "--"; // 前缀
		String boundary = "******"; // 分割线
		Source source = new Source();
		source.setData(resp);
		String path = source.uri;
		// Without a uri in resp, the call fails before any connection is opened.
		if (path == null || path.equals("")) {
			throw new BelrifenException("Not Found Source URI");
		}
		// Each request entry becomes a key/value pair for buildS3Url. "offset" takes this call's
		// offset, and every other value must be a String because of the cast. The array holds two
		// slots per entry.
		if (source.request != null) {
			String[] array = new String[source.request.size() * 2];
			int i = 0;
			for (String key : source.request.keySet()) {
				if ("offset".equals(key)) {
					array[i++] = key;
					array[i++] = String.valueOf(offset);
				} else {
					array[i++] = key;
					array[i++] = (String) source.request.get(key);
				}
			}
			path = RESTUtility.buildS3Url(path, array);
		}
		HttpURLConnection conn = null;
		URL url = new URL(path);
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true); // 允许输入
		conn.setDoOutput(true); // 允许输出
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data;"
				+ "boundary=" + boundary);

		// 第一部分：
		String startPart = twoHyphens + boundary + end; // 请求消息的开始
		startPart += "Content-Disposition: form-data; name=\"files\"; " +
				"filename=\"" + URLEncoder.encode(fileName, "utf-8") + "\"" + end;
		startPart += end;
		String endPart = end;
		endPart += twoHyphens + boundary + twoHyphens + end; // 请求消息的结束
		// A length of 0 means "the rest of the file from offset". For example, contentLength 5000
		// and offset 2000 give 3000.
		if (length == 0) {
			length = contentLength - offset;
		}

		// The fixed length must match the bytes written exactly: header, then exactly length file
		// bytes, then footer. For filename "a.txt" the header is 76 bytes and the footer 14, so
		// length 1000 gives 1090. URL-encoding the filename keeps the header ASCII, so writeBytes
		// (one byte per char) and getBytes() agree. The (int) cast means one chunk must fit in an
		// int.
		conn.setFixedLengthStreamingMode((int) length + startPart.getBytes().length + endPart.getBytes().length);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes(startPart);
		// 加上总长度
		long total = contentLength;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		long sum = offset;
		int count = 0; // 流读取字节长度
		InputStream fis = new FileInputStream(localFile);
		if (offset > 0) {
			fis.skip(offset);
		}
		while ((count = fis.read(buffer, 0, bufferSize)) != -1) {
			// The stop check runs after a read, so once length bytes are sent the next chunk read
			// is discarded. The clamp keeps the last chunk inside length: length 2500 goes out as
			// 1024, 1024, 452.
			if (sum >= (offset + length)) {
				break;
			}
			count = (int) Math.min(count, offset + length - sum);
			// isCancel is fixed for the whole call. When true, the upload is abandoned at the
			// first chunk, after the multipart header has already been written. A listener whose
			// status is not RUN abandons it the same way.
			if (isCancel) {
				throw new BelrifenException("cancel the upload");
			}

			if (listener != null) {
				if (listener.getStatus() == ProgressListener.ProgressType.RUN) {
					dos.write(buffer, 0, count);
					sum += count;

					dos.flush(); // 将剩余的数据进行输出

					// Progress counts from offset and is reported against contentLength. With
					// offset 2000, length 3000 and contentLength 5000, reports climb from 3024 to
					// 5000.
					listener.onProgress(sum, total);
				} else {
					throw new BelrifenException("cancel the upload");
				}
			} else {
				dos.write(buffer, 0, count);
				sum += count;
				dos.flush(); // 将剩余的数据进行输出
			}
		}

		fis.close();
		dos.writeBytes(endPart);
		dos.flush();
		return conn.getResponseCode();

	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> paramsDataResume(String path, String hash,
			long length, long offset, ProgressListener listener)
			throws BelrifenException, URISyntaxException,
			IllegalStateException, IOException {
		assertAuthenticated();

		String[] params = {
				"path", path,
				"hash", hash,
				"size", String.valueOf(length),
				"offset", String.valueOf(offset),
				"overwrite", String.valueOf(true),
				"parent_rev", "0",
				"locale", session.getLocale().toString(),
				"XDEBUG_SESSION_START", "ECLIPSE_DBGP",
				"KEY", "10000000000001" };

		String target = "/paramsdata/" + session.getAccessType() + path;
		return (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(), target, VERSION,
				params, session);
	}

	// 确保用户已登录
	protected void assertAuthenticated() throws BelrifenUnlinkedException {
		// Every API call except checkUpGrade runs this check first.
		if (!session.isLinked()) {
			throw new BelrifenUnlinkedException();
		}
	}

	protected static String getFromMapAsString(Map<String, Object> map,
			String name) {
		Object val = map.get(name);
		if (val == null) {
			return null;
		}
		return val.toString();
	}

	// 字符串形式的值按十六进制解析，缺省为0
	protected static long getFromMapAsLong(Map<String, Object> map, String name) {
		Object val = map.get(name);
		long ret = 0;
		if (val instanceof Number) {
			ret = ((Number) val).longValue();
		} else if (val instanceof String) {
			// Strings are read as hex: "ff" gives 255 and "10" gives 16. A string that is not hex
			// throws NumberFormatException, and numbers are taken as they are.
			ret = Long.parseLong((String) val, 16);
		}
		return ret;
	}

	// 值为1或true时返回true，缺省为true
	protected static boolean getFromMapAsBoolean(Map<String, Object> map,
			String name) {
		Object val = map.get(name);
		if (val instanceof String) {
			// Strings are read as decimal integers: "1" gives true, "0" or "2" give false, and
			// "true" throws NumberFormatException.
			return Integer.valueOf((String) val).intValue() == 1;
		} else if (val instanceof Boolean) {
			return (Boolean) val;
		} else if (val instanceof Number) {
			return ((Number) val).intValue() == 1;
		}
		return true;
	}

	// 值为1或true时返回true，缺省为false
	protected static boolean getFromMapAsBooleanF(Map<String, Object> map,
			String name) {
		Object val = map.get(name);
		if (val instanceof String) {
			return Integer.valueOf((String) val).intValue() == 1;
		} else if (val instanceof Boolean) {
			return (Boolean) val;
		} else if (val instanceof Number) {
			return ((Number) val).intValue() == 1;
		}
		return false;
	}

	/**
	 * Data structure representing a Belrifen account.
	 */
	public static class Account implements Serializable {
		private static final long serialVersionUID = 2097522622341535732L;

		/** The user's display name. */
		public final String displayName;
		public final String userName; /* 登录帐号 */
		public final String uid;
		public final String did;

		/** The number of bytes allocated to the user. */
		public final long space;

		/** The number of bytes used by the user. */
		public final long usedSpace;

		/** The block size. */
		public final long blockSize;

		/* 昵称 */
		public final String nick;
		/* 手机号 */
		public final String phone;
		/* 邮箱 */
		public final String email;
		public final String objectPath;
		/* 设备id */
		public final long deviceID;
		/* 证书 */
		public final String licenseInfo;
		/* 网站id */
		public final String siteID;

		public Map<String, Object> map;

		protected Account(Map<String, Object> map) {
			this.displayName = getFromMapAsString(map, "display_name");
			this.uid = getFromMapAsString(map, "uid");
			this.did = getFromMapAsString(map, "did");
			this.userName = getFromMapAsString(map, "user_name");
			this.space = getFromMapAsLong(map, "space");
			this.usedSpace = getFromMapAsLong(map, "used_space");
			this.blockSize = getFromMapAsLong(map, "block_size");
			// nick is read from display_name, just like displayName.
			this.nick = getFromMapAsString(map, "display_name");
			this.phone = getFromMapAsString(map, "phone");
			this.email = getFromMapAsString(map, "email");
			this.objectPath = getFromMapAsString(map, "object_path");
			this.deviceID = getFromMapAsLong(map, "device_id");
			this.licenseInfo = getFromMapAsString(map, "license_info");
			this.siteID = getFromMapAsString(map, "siteid");
			// Keeps the raw map. The field-by-field constructor leaves map null.
			this.map = map;
		}

		protected Account(String userName, String displayName, String uid,
				String did, long space, long usedSpace, long blockSize,
				String nick, String phone, String email, String objectPath,
				long deviceID, String licenseInfo, String siteID) {

			this.displayName = displayName;
			this.userName = userName;
			this.uid = uid;
			this.did = did;
			this.space = space;
			this.usedSpace = usedSpace;
			this.blockSize = blockSize;
			this.nick = nick;
			this.phone = phone;
			this.email = email;
			this.objectPath = objectPath;
			this.deviceID = deviceID;
			this.licenseInfo = licenseInfo;
			this.siteID = siteID;
		}
	}

	@SuppressWarnings("unchecked")
	public Contact contactsList(int limit, int offset, long time, int show)
			throws BelrifenException {
		assertAuthenticated();
		String[] params = { "limit", String.valueOf(limit), "offset",
				String.valueOf(offset), "time", String.valueOf(time),
				"show", String.valueOf(show) };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/contacts/api/list", VERSION, params,
				session);
		return new Contact(resp);
	}

	@SuppressWarnings("unchecked")
	public long[] contactsCount(long time) throws BelrifenException {
		assertAuthenticated();
		String[] params = { "time", String.valueOf(time), "show", "0" };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/contacts/api/count", VERSION, params,
				session);
		long[] retval = { getFromMapAsLong(resp, "count"),
				getFromMapAsLong(resp, "modify"),
				getFromMapAsLong(resp, "photo_count") };
		return retval;
	}

	@SuppressWarnings("unchecked")
	public Contact contactsUpload(Contact contacts) throws BelrifenException {
		assertAuthenticated();
		String[] params = { "contacts",
				contactsToJson(contacts).toString() };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/contacts/api/update", VERSION, params,
				session);
		return new Contact(resp);
	}

	@SuppressWarnings("unchecked")
	public Contact contactsDelete(String ids) throws BelrifenException {
		assertAuthenticated();
		String[] params = { "ids", ids };
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.POST, session.getAPIServer(),
				"/contacts/api/delete", VERSION, params,
				session);
		return new Contact(resp);
	}

	/**
	 * 将联系人列表转换为上传用的JSON数组，多个other项依次命名为other、other0、other1……
	 */
	@SuppressWarnings("unchecked")
	private JSONArray contactsToJson(Contact contacts) {
		JSONArray params = null;
		// Returns null when the contact has no contacts list.
		if (contacts.contacts != null) {
			params = new JSONArray();
			JSONObject data;
			for (Contact contact : contacts.contacts) {
				data = new JSONObject();
				data.put("id", contact.id);
				data.put("first_name", contact.firstName);
				data.put("last_name", contact.lastName);
				data.put("company", contact.company);
				data.put("notes", contact.notes);
				data.put("is_delete", contact.isDeleted);
				// Only the first client uid is sent.
				if (contact.clientUid != null && !contact.clientUid.isEmpty()) {
					Contact.ClientUID item = contact.clientUid.get(0);
					JSONObject clientUid = new JSONObject();
					clientUid.put(item.key, item.value);
					data.put("client_uid", clientUid);
				}
				if (contact.phones != null) {
					JSONObject phones = new JSONObject();
					if (contact.phones.home != null) {
						phones.put("home", contact.phones.home);
					}
					if (contact.phones.work != null) {
						phones.put("work", contact.phones.work);
					}
					if (contact.phones.mobile != null) {
						phones.put("mobile", contact.phones.mobile);
					}
					if (contact.phones.home_fax != null) {
						phones.put("home_fax", contact.phones.home_fax);
					}
					if (contact.phones.work_fax != null) {
						phones.put("work_fax", contact.phones.work_fax);
					}

					if (contact.phones.other != null) {
						int num;
						for (String item : contact.phones.other) {
							String key = "other";
							num = 0;
							while (phones.containsKey(key)) {
								key = "other" + String.valueOf(num++);
							}
							phones.put(key, item);
						}
					}
					data.put("phones", phones);
				}

				if (contact.emails != null) {
					JSONObject emails = new JSONObject();
					if (contact.emails.home != null) {
						emails.put("home", contact.emails.home);
					}
					if (contact.emails.work != null) {
						emails.put("work", contact.emails.work);
					}
					if (contact.emails.other != null) {
						int num;
						for (String item : contact.emails.other) {
							String key = "other";
							num = 0;
							while (emails.containsKey(key)) {
								key = "other" + String.valueOf(num++);
							}
							emails.put(key, item);
						}
					}
					data.put("emails", emails);
				}

				if (contact.urls != null) {
					JSONObject urls = new JSONObject();
					if (contact.urls.home != null) {
						urls.put("home", contact.urls.home);
					}
					if (contact.urls.work != null) {
						urls.put("work", contact.urls.work);
					}
					if (contact.urls.other != null) {
						int num;
						for (String item : contact.urls.other) {
							String key = "other";
							num = 0;
							while (urls.containsKey(key)) {
								key = "other" + String.valueOf(num++);
							}
							urls.put(key, item);
						}
					}
					data.put("urls", urls);
				}

				if (contact.weibo != null) {
					JSONObject weibo = new JSONObject();
					if (contact.weibo.qq != null) {
						weibo.put("qq", contact.weibo.qq);
					}
					if (contact.weibo.sina != null) {
						weibo.put("sina", contact.weibo.sina);
					}
					if (contact.weibo.renren != null) {
						weibo.put("renren", contact.weibo.renren);
					}
					if (contact.weibo.other != null) {
						int num;
						for (String item : contact.weibo.other) {
							String key = "other";
							num = 0;
							while (weibo.containsKey(key)) {
								key = "other" + String.valueOf(num++);
							}
							weibo.put(key, item);
						}
					}
					data.put("weibo", weibo);
				}
				JSONObject address = new JSONObject();
				if (contact.address != null) {
					for (Contact.Address item : contact.address) {
						JSONObject add = new JSONObject();
						if (item.city != null) {
							add.put("city", item.city);
						}
						if (item.country != null) {
							add.put("country", item.country);
						}
						if (item.street != null) {
							add.put("street", item.street);
						}
						if (item.state != null) {
							add.put("state", item.state);
						}
						if (item.ZIP != null) {
							add.put("ZIP", item.ZIP);
						}
						// Addresses are keyed by type, so two of the same type keep only the last.
						// The address object is written even when it is empty.
						address.put(item.type, add);
					}
				}
				data.put("address", address);
				params.add(data);
			}
		}
		return params;
	}

	/**
	 * 发送文件的POST请求,支持断点续传
	 * 
	 * @param localFile
	 *            所要发布的文件
	 * @param path
	 *            发送文件路径
	 * @param fileName
	 *            发送文件名称
	 * @param length
	 *            本次发送的数据长度，为0时取contentLength减去offset
	 * @param offset
	 *            断点续传时，跳过服务器已有的数据
	 * @param overwrite
	 *            覆盖发送
	 * @param parentRev
	 * @param contentLength
	 * @param listener
	 * @return POST请求的响应码
	 * @throws BelrifenException
	 * @throws IOException
	 */
	private int postFileRequest(File localFile, String path, String fileName,
			String hash, long length, long offset, boolean overwrite,
			String parentRev, long contentLength, boolean isCancel,
			ProgressListener listener) throws BelrifenException,
			IOException {

		String end = "\r\n"; // 换行
		String twoHyphens = "--"; // 前缀
		String boundary = "******"; // 分割线

		// Checked before authentication, so a bad path fails even on an unlinked session. A
		// missing leading slash is added below.
		if (path == null || path.equals("")) {
			throw new IllegalArgumentException("path is null or empty.");
		}
		assertAuthenticated();

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String target = "/files_put/" + session.getAccessType() + path;
		String parent = parentRev == null ? "" : parentRev;
		// size carries the full file length, while the body holds only the length bytes that start
		// at offset.
		String[] params = {
				"hash", hash,
				"size", String.valueOf(contentLength),
				"offset", String.valueOf(offset),
				"overwrite", String.valueOf(overwrite),
				"parent_rev", parent,
				"locale", session.getLocale().toString() };
		String urlPath = RESTUtility.buildURL(session.getContentServer(),
				VERSION, target, params, session);

		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// 设置header
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ boundary);

		// 第一部分：
		String startPart = twoHyphens + boundary + end; // 请求消息的开始
		startPart += "Content-Disposition: form-data; name=\"files\"; " +
				"filename=\"" + URLEncoder.encode(fileName, "utf-8") + "\"" + end;
		startPart += end;
		String endPart = end;
		endPart += twoHyphens + boundary + twoHyphens + end; // 请求消息的结束
		if (length == 0) {
			length = contentLength - offset;
		}
		// Same sizing rule as in putMiniStoreFile: header, exactly length file bytes, and footer
		// must add up to this number.
		conn.setFixedLengthStreamingMode((int) length + startPart.getBytes().length + endPart.getBytes().length);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes(startPart);
		// 加上总长度
		long total = contentLength;

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		long sum = offset;
		int count = 0; // 流读取字节长度
		InputStream fis = new FileInputStream(localFile);
		if (offset > 0) {
			fis.skip(offset);
		}
		while ((count = fis.read(buffer, 0, bufferSize)) != -1) {
			if (sum >= (offset + length)) {
				break;
			}
			count = (int) Math.min(count, offset + length - sum);
			if (isCancel) {
				throw new BelrifenException("cancel the upload");
			}

			if (listener != null) {
				if (listener.getStatus() == ProgressListener.ProgressType.RUN) {
					dos.write(buffer, 0, count);
					sum += count;

					dos.flush(); // 将剩余的数据进行输出

					listener.onProgress(sum, total);
				} else {
					throw new BelrifenException("cancel the upload");
				}
			} else {
				dos.write(buffer, 0, count);
				sum += count;
				dos.flush(); // 将剩余的数据进行输出
			}
		}

		fis.close();
		dos.writeBytes(endPart);
		// Closing the stream completes the request body before getResponseCode waits for the
		// reply.
		dos.close();
		return conn.getResponseCode();
	}

	/**
	 * Requests for going on uploads
	 * 
	 * @param path
	 *            Non-empty string with no leading slash.
	 * @param hash
	 *            The hash of file
	 * @param overwrite
	 *            overwrite file
	 * 
	 * @return the response code.
	 * 
	 * @throws BelrifenException
	 */
	private int putFileSecRequest(String path, String hash, boolean overwrite,
			String parentRev) throws BelrifenException {
		if (path == null || path.equals("")) {
			throw new IllegalArgumentException("path is null or empty.");
		}
		assertAuthenticated();

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// No body is written. The request carries only hash, overwrite, parent_rev and locale in
		// the URL, and just the HTTP status code is returned.
		String target = "/files_sec/" + session.getAccessType() + path;
		String parent = parentRev == null ? "" : parentRev;

		String[] params = {
				"hash", hash,
				"overwrite", String.valueOf(overwrite),
				"parent_rev", parent,
				"locale", session.getLocale().toString() };
		String urlPath = RESTUtility.buildURL(session.getContentServer(),
				VERSION, target, params, session);

		URL url;
		try {
			url = new URL(urlPath);

			/**
			 * create urlconnection and create io streams
			 */
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.connect();
			return conn.getResponseCode();

		} catch (IOException e) {
			throw new BelrifenIOException(e);
		}
	}

	/**
	 * 以key的前8位为密钥和向量做DES加密，再把Base64结果转为十六进制字符串
	 * 
	 * @throws Exception
	 */
	public String toDESPassWord(String inPass, String key) throws Exception {

		if (inPass == null || key == null) {
			return null;
		}

		// The key needs at least 8 characters, or substring throws. The bytes of those 8
		// characters serve as both the DES key and the IV. A null input or key returns null.
		String desKey = key.substring(0, 8); // 必须是8位

		String des = encryptDES(inPass, desKey, desKey.getBytes());

		if (des != null) {
			// The hex is taken over the Base64 text, so the result is twice as long as that text.
			// A 5-character input pads to one 8-byte DES block before encoding.
			return bytesToHexString(des.getBytes());
		}
		return null;
	}

	private String encryptDES(String encryptString, String encryptKey, byte iv[])
			throws Exception {

		IvParameterSpec zeroIv = new IvParameterSpec(iv);

		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");

		Cipher cipher = Cipher.getInstance(ALGORITHM_DES);

		cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);

		byte[] encryptedData = cipher.doFinal(encryptString.getBytes());

		return Base64.encode(encryptedData);
	}

	private String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		String sTemp;
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps negative bytes to two digits, so (byte) -1 gives "FF". Single digits
			// are zero-padded: 0x0A gives "0A".
			sTemp = Integer.toHexString(0xFF & bytes[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase(Locale.US));
		}
		return sb.toString();
	}

	public UpGrade checkUpGrade(String type, String version)
			throws BelrifenException {
		// No link check here, so this works on an unlinked session.
		String[] params = { "app_type", type, "version", version };
		@SuppressWarnings("unchecked")
		Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
				RESTUtility.RequestMethod.GET, session.getAPIServer(),
				"/CheckVersion", VERSION, params, session);
		return new UpGrade(resp);
	}

	public static class BelrifenInputStream extends FilterInputStream {
		private final HttpUriRequest request;
		private final BelrifenFileInfo info;

		@SuppressWarnings("unused")
		public BelrifenInputStream(HttpUriRequest request, HttpResponse response)
				throws BelrifenException {
			// FilterInputStream takes its delegate in the constructor. It is given null here and
			// assigned once the entity is known to exist.
			super(null);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new BelrifenException(
						"Didn't get entity from HttpResponse");
			}

			try {
				in = entity.getContent();
			} catch (IOException e) {
				throw new BelrifenIOException(e);
			}

			this.request = request;
			this.info = new BelrifenFileInfo(response);
		}

		@Override
		public void close() throws IOException {
			// Aborts the whole request instead of only closing the content stream, so any unread
			// data is discarded.
			request.abort();
		}

		/**
		 * Gets information about the file whose contents are returned by this
		 * stream.
		 * 
		 * @return A {@link BelrifenFileInfo} instance.
		 */
		public BelrifenFileInfo getFileInfo() {
			return info;
		}

		/**
		 * Copies the data from this stream to the given stream. This method
		 * will block until all the data in this stream can be written to the
		 * given stream.
		 * 
		 * @param os
		 *            The stream to which data is copied.
		 * @param listener
		 *            Used to handle progress updates while copying data. OK to
		 *            <code>null</code> if you don't care about progress.
		 * 
		 * @throws BelrifenIOException
		 *             If an IO error occurs reading from this stream or writing
		 *             to the given stream.
		 * @throws BelrifenPartialFileException
		 *             If the stream terminates before all the data can be
		 *             transferred from this stream (which can happen if, e.g., a
		 *             network connection fails during a download).
		 * @throws BelrifenLocalStorageFullException
		 *             If local storage runs out of space while writing the
		 *             input.
		 * @throws InterruptedException
		 *             If the copy is cancelled through the listener.
		 */
		public void copyStreamToOutput(OutputStream os,
				ProgressListener listener) throws BelrifenIOException,
				BelrifenPartialFileException, BelrifenLocalStorageFullException,
				InterruptedException {
			
			// Closes both os and this stream on every path, so the caller must not reuse os. WAIT
			// is polled every 500 ms with interrupts ignored, and CANCEL ends the copy with
			// InterruptedException.
			BufferedOutputStream bos = null;
			int totalRead = 0;
			long lastListened = 0;
			long length = info.getContentLength();
			try {
				bos = new BufferedOutputStream(os);
				byte[] buffer = new byte[4096];
				int read = 0;
				while (true) {
					// Read as much as we can from this stream, writing to os
					read = read(buffer);
					if (read < 0) {
						// end of stream
						break;
					}
					bos.write(buffer, 0, read);
					totalRead += read;
					if (listener != null) {
						long now = System.currentTimeMillis();
						if (now - lastListened > listener
								.progressInterval()) {
							lastListened = now;
							listener.onProgress(totalRead,
									info.length);
							while (listener.getStatus() == ProgressListener.ProgressType.WAIT) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {

								}
							}
							if (listener.getStatus() == ProgressListener.ProgressType.CANCEL) {
								throw new InterruptedException(
										"handler stop");
							}
						}

					}
				}
				// check to see if we transfered the complete file.
				if (length >= 0 && totalRead < length) {
					// With an unknown length (-1) a stream that ends early is not reported as
					// partial.
					throw new BelrifenPartialFileException(totalRead);
				}
				bos.flush();
				os.flush();

				try {
					// Only a FileOutputStream is synced to disk. A sync failure is ignored, since
					// the data is already flushed.
					if (os instanceof FileOutputStream) {
						((FileOutputStream) os).getFD().sync();
					}
				} catch (SyncFailedException sfe) {
					// The OS was unable to sync the data. Not much we can
					// do at this point, so just continue.

				}
			} catch (IOException e) {
				String msg = e.getMessage();
				// Only an IOException whose message starts "No space" becomes a storage-full
				// error. Every other IO failure reports the bytes copied so far as a partial file.
				if (msg != null && msg.startsWith("No space")) {
					// Out of space on the local filesystem
					throw new BelrifenLocalStorageFullException();
				}
				throw new BelrifenPartialFileException(totalRead);
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				try {
					close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static class BelrifenHttpEntity extends HttpEntityWrapper {
		private final ProgressListener listener;
		private final long length;
		private final long startPos;

		public BelrifenHttpEntity(HttpEntity wrapped, long startPos,
				ProgressListener listener) {
			super(wrapped);

			this.listener = listener;
			this.length = wrapped.getContentLength();
			this.startPos = startPos;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			wrappedEntity.writeTo(new CountingOutputStream(out));
		}

		private class CountingOutputStream extends FilterOutputStream {

			private long lastListened = 0;
			private long intervalMs = 0;
			private long transferred = 0;

			public CountingOutputStream(OutputStream out) {
				super(out);
				// The listener must be non-null, since it is read here. Counting starts at
				// startPos, so resumed uploads report their earlier bytes too, while length
				// remains the wrapped entity's length.
				intervalMs = listener.progressInterval();
				transferred += startPos;
			}

			@Override
			public void write(byte[] buffer, int offset, int count)
					throws IOException {
				out.write(buffer, offset, count);
				transferred += count;
				long now = System.currentTimeMillis();
				if (now - lastListened > intervalMs) {
					lastListened = now;
					listener.onProgress(transferred, length);
					while (listener.getStatus() == ProgressListener.ProgressType.WAIT) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// An interrupt stops the waiting, but the CANCEL check below still
							// applies. CANCEL surfaces as an IOException that ends writeTo.
							break;
						}
					}
					if (listener.getStatus() == ProgressListener.ProgressType.CANCEL) {
						throw new IOException("handler stop");
					}
				}
			}

			@Override
			public void write(int oneByte) throws IOException {
				// Single-byte writes report progress but never wait or cancel.
				super.write(oneByte);
				transferred += 1;
				long now = System.currentTimeMillis();
				if (now - lastListened > intervalMs) {
					lastListened = now;
					listener.onProgress(transferred, length);
				}
			}

		}
	}

	public static final class BelrifenFileInfo {

		private String mimeType;
		private long length;
		private String charset;

		private BelrifenFileInfo(HttpURLConnection conn) {
			mimeType = null;
			length = -1;
			charset = null;
			Map<String, List<String>> map = conn.getHeaderFields();
			length = conn.getContentLength();
			charset = "utf-8";
			if (map != null) {
				// The charset is always "utf-8" here, and mimeType is the whole first Content-Type
				// value, parameters included.
				mimeType = map.get("Content-Type").get(0);
			}
		}

		private BelrifenFileInfo(HttpResponse response) {
			mimeType = null;
			length = -1;
			charset = null;
			HttpEntity entity = response.getEntity();
			length = entity.getContentLength();

			Header contentType = response.getFirstHeader("Content-Type");
			if (contentType != null) {
				String contentVal = contentType.getValue();
				if (contentVal != null) {
					// For "text/plain; charset=UTF-8", mimeType becomes "text/plain" and charset
					// "UTF-8". Only the second segment is examined for a charset.
					String[] splits = contentVal.split(";");
					if (splits.length > 0)
						mimeType = splits[0].trim();
					if (splits.length > 1) {
						splits = splits[1].split("=");
						if (splits.length > 1)
							charset = splits[1].trim();
					}
				}
			}
		}

		/**
		 * The file's MIME content-type, if known.
		 */
		public final String getMimeType() {
			return mimeType;
		}

		/**
		 * The length of the response content (in bytes), or -1 if unknown.
		 */
		public final long getContentLength() {
			return length;
		}

		/**
		 * The charset encoding used, or <code>null</code> if not known.
		 */
		public final String getCharset() {
			return charset;
		}

	}

	public static class BelrifenInputStreamRange extends FilterInputStream {
		private HttpURLConnection conn;
		private BelrifenFileInfo info;

		public BelrifenInputStreamRange(HttpURLConnection conn) throws IOException {
			super(null);
			this.conn = conn;
			try {
				in = conn.getInputStream();
				info = new BelrifenFileInfo(conn);
			} catch (IOException e) {
				// Logs and rethrows, so a stream that fails to open is never returned.
				Log.e(BelrifenAPI.class.getSimpleName(), e.getMessage());
				throw e;
			}
		}

		@Override
		public void close() throws IOException {
			conn.disconnect();
		}

		/**
		 * Gets information about the file whose contents are returned by this
		 * stream.
		 * 
		 * @return A {@link BelrifenFileInfo} instance.
		 */
		public BelrifenFileInfo getFileInfo() {
			return info;
		}

		/**
		 * Copies the data from this stream to the given path. This method will
		 * block until all the data in this stream can be written to the given
		 * stream.
		 * 
		 * @param file
		 *            The targetFile to which data is copied.
		 * @param startPos
		 *            Where to start the copy in the target file.
		 * @param endPos
		 *            Where to stop the copy in the target file.
		 * @param listener
		 *            Used to handle progress updates while copying data. OK to
		 *            <code>null</code> if you don't care about progress.
		 * @throws InterruptedException
		 */
		public void copyStreamToOutput(File file, long startPos, long endPos,
				ProgressListener listener) throws BelrifenIOException,
				BelrifenPartialFileException, BelrifenLocalStorageFullException,
				InterruptedException {

			int downloadRead = 0;
			long lastListened = 0;
			long length = info.getContentLength();
			FileChannel fc = null;
			try {
				// The block is endPos - startPos, clipped to Content-Length when that is known.
				// With startPos 1000, endPos 5000 and Content-Length 3000, bytes 1000 to 3999 of
				// the file are mapped. A READ_WRITE mapping grows the file when it is shorter than
				// startPos + block.
				long block = endPos - startPos;
				try {
					if (length >= 0) {
						block = Math.min(block, length);
					}
					fc = new RandomAccessFile(file, "rwd").getChannel();
					MappedByteBuffer mbbo = fc.map(
							FileChannel.MapMode.READ_WRITE, startPos, block);
					final int txFrameSize = 4096;// 传输粒度 4K
					byte[] buffer = new byte[txFrameSize];
					int read;
					read = 0;
					while (true) {
						read = this.read(buffer, 0, buffer.length);

						// The read comes before this check, so once the block is full one more
						// chunk is read and dropped. The clamp below trims the overshoot when a
						// startPos of 0 made the server send the whole file.
						if (downloadRead >= block) {
							break;
						}
						if (read < 0) {
							break;
						}
						read = (int) Math.min(read, block - downloadRead);
						mbbo.put(buffer, 0, read);

						downloadRead += read;
						if (listener != null) {
							long now = System.currentTimeMillis();
							if (now - lastListened > listener
									.progressInterval()) {
								lastListened = now;
								listener.onProgress(downloadRead,
										length);
								while (listener.getStatus() == ProgressListener.ProgressType.WAIT) {
									// Here an interrupt during the wait propagates as
									// InterruptedException, unlike BelrifenInputStream, which
									// swallows it.
									Thread.sleep(500);
								}
								if (listener.getStatus() == ProgressListener.ProgressType.CANCEL) {
									throw new InterruptedException(
											"handler stop");
								}
							}
						}
					}
					// check to see if we transfered the complete block.
					if (length >= 0 && downloadRead < block) {
						throw new BelrifenPartialFileException(downloadRead);
					}
				} catch (IOException e) {
					String msg = e.getMessage();
					if (msg != null && msg.startsWith("No space")) {
						// Out of space on the local filesystem

						throw new BelrifenLocalStorageFullException();
					}

					throw new BelrifenPartialFileException(downloadRead);

				}

			} finally {
				// The channel is closed and the connection disconnected on every path, so the
				// stream cannot be reused afterwards.
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
					}
				}

				try {
					close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static final class RequestAndResponse {

		/**
		 * The request that resulted in a {@link #response}.
		 */
		public final HttpUriRequest request;

		/**
		 * The response for the associated {@link #request}.
		 */
		public final HttpResponse response;

		protected RequestAndResponse(HttpUriRequest request,
				HttpResponse response) {
			this.request = request;
			this.response = response;
		}

	}

	public static class Entry {
		/**
		 * Whether the server reported success for this entry.
		 */
		public boolean success = true;
		/** The number of bytes for this file or folder. */
		public long bytes;

		public long blockLength;
		/**
		 * The hash pertaining to this version of the file or folder.
		 */
		public String hash;

		/** The name of the icon associated with this file or folder. */
		public String icon;

		/**
		 * <code>true</code> if this is a folder, <code>false</code> if it's a
		 * file or error.
		 */
		public boolean isDir;

		/** The time the file or folder was last modified. */
		public String modified;

		/** The canonical, absolute path to this file or folder. */
		public String path;

		/** The root directory of this file path */
		public String root;

		/**
		 * A string representing the size of the file or folder.
		 */
		public String size;

		/**
		 * The MIME type of this file or folder.
		 */
		public String mimeType;

		public boolean isDeleted;

		/** The revision of this file. */
		public long rev;

		/** True if thumbnail is available for this file. */
		public boolean thumbExists;

		public boolean thumbUpload;

		public long offset;

		public long sort;

		public long type;

		/**
		 * If this is a directory and its contents were retrieved, their
		 * metadata is here.
		 */
		public List<Entry> contents;

		@SuppressWarnings("unchecked")
		public Entry(Map<String, Object> map) {
			this.bytes = getFromMapAsLong(map, "bytes");
			this.hash = getFromMapAsString(map, "hash");
			this.icon = getFromMapAsString(map, "icon");
			// is_dir, is_deleted and success use the variant that defaults to true, so a map
			// without is_dir yields a folder of type 1. The thumb flags default to false.
			this.isDir = getFromMapAsBoolean(map, "is_dir");
			this.modified = getFromMapAsString(map, "modified");
			this.path = getFromMapAsString(map, "path");
			this.root = getFromMapAsString(map, "root");
			this.size = getFromMapAsString(map, "size");
			this.mimeType = getFromMapAsString(map, "mime_type");
			// A revision sent as a string is parsed as hex.
			this.rev = getFromMapAsLong(map, "revision");
			this.thumbExists = getFromMapAsBooleanF(map, "thumb_exists");
			this.thumbUpload = getFromMapAsBooleanF(map, "thumb_upload");
			this.isDeleted = getFromMapAsBoolean(map, "is_deleted");
			this.success = getFromMapAsBoolean(map, "success");
			this.offset = getFromMapAsLong(map, "offset");
			this.sort = getFromMapAsLong(map, "sort");
			// An explicit type wins even if it disagrees with is_dir. Otherwise a folder gets 1
			// and a file 0.
			if (map.containsKey("type")) {
				this.type = getFromMapAsLong(map, "type");
			} else {
				if (this.isDir) {
					this.type = 1;
				} else {
					this.type = 0;
				}
			}
			

			Object json_contents = map.get("contents");
			// contents stays null unless the response holds an array, and items in it that are not
			// objects are skipped.
			if (null != json_contents && json_contents instanceof JSONArray) {
				contents = new ArrayList<Entry>();
				for (Object entry : (JSONArray) json_contents) {
					if (entry instanceof Map) {
						this.contents.add(new Entry((Map<String, Object>) entry));
					}
				}
			} else {
				this.contents = null;
			}
		}

		public Entry() {
		}

		/**
		 * Returns the name of this file itself without any of the path
		 * information.
		 */
		public String fileName() {
			// "/a/b.txt" gives "b.txt", a path ending in "/" gives "", and a path without a slash
			// is returned whole.
			int ind = path.lastIndexOf('/');
			return path.substring(ind + 1, path.length());
		}

		/**
		 * Returns the path to the parent folder of this file or folder with a
		 * trailing slash. For example, if the path of this <code>Entry</code> is
		 * "/photos", then the return value is "/". If this is
		 * <code>"/cooking/recipes/soup.txt"</code>, then the return value is <code>"/cooking/recipes/"</code>.
		 * For "/" the return value is "".
		 */
		public String parentPath() {
			if (path.equals("/")) {
				return "";
			} else {
				int ind = path.lastIndexOf('/');
				return path.substring(0, ind + 1);
			}
		}
	}

	public static class BelrifenLink {

		/**
		 * The link. When not secure, an "https://" link is turned into
		 * "http://".
		 */
		public final String url;

		/** The expiration date of this link. */
		public final Date expires;

		private BelrifenLink(String returl, boolean secure) {
			if (!secure && returl.startsWith("https://")) {
				returl = returl.replaceFirst("https://", "http://").replaceFirst(":443/", "/");
			}

			this.url = returl;
			this.expires = null;
		}

		/**
		 * This constructor keeps https links as they are, which is what share relies on.
		 */
		private BelrifenLink(Map<String, Object> map) {
			this(map, true);
		}

		private BelrifenLink(Map<String, Object> map, boolean secure) {
			String returl = (String) map.get("url");
			String exp = (String) map.get("expires");
			if (exp != null) {
				this.expires = RESTUtility.parseDate(exp);
			} else {
				this.expires = null;
			}

			if (!secure && returl.startsWith("https://")) {
				returl = returl.replaceFirst("https://", "http://").replaceFirst(":443/", "/");
			}
			this.url = returl;
		}
	}

	public static class UpGrade {

		public String currentVer;
		public String require;
		public String infoCn;
		public String infoEn;
		public String path;
		public String hash;

		@SuppressWarnings("unchecked")
		public UpGrade(Map<String, Object> map) {
			// All fields stay null unless offers is a map. Every nested part is optional.
			Object obj = map.get("offers");
			if (null != obj && obj instanceof Map) {
				Map<String, Object> map1 = (Map<String, Object>) obj;
				this.currentVer = getFromMapAsString(map1, "current");
				this.require = getFromMapAsString(map1, "requirements");
				obj = map1.get("upgrade_info");
				if (null != obj && obj instanceof Map) {
					Map<String, Object> upGradeMap = (Map<String, Object>) obj;
					this.infoCn = getFromMapAsString(upGradeMap, "cn");
					// The decoded bytes become a String in the platform default charset.
					this.infoCn = new String(Base64.decode(infoCn));
					this.infoEn = getFromMapAsString(upGradeMap, "en");
					this.infoEn = new String(Base64.decode(infoEn));
				}
				obj = map1.get("packages");
				if (null != obj && obj instanceof Map) {
					Map<String, Object> packageMap = (Map<String, Object>) obj;
					obj = packageMap.get("full");
					if (null != obj && obj instanceof Map) {
						Map<String, Object> upGradeMap = (Map<String, Object>) obj;
						this.path = getFromMapAsString(upGradeMap, "url");
						this.hash = getFromMapAsString(upGradeMap, "hash");
					}
				}
			}
		}

	}

	public static class Contact {
		public boolean success = true;
		public long id;
		public String firstName;
		public String lastName;
		public String company;
		public String notes;
		public boolean isDeleted;
		public long createdAt;
		public long updatedAt;
		public long lastTime;
		public Photo photo;
		public Phone phones;
		public Email emails;
		public Url urls;
		public Weibo weibo;
		public List<ClientUID> clientUid;
		public List<Address> address;
		public List<Contact> contacts; /*When contacts is an array*/
		
		public Contact() {
			
		}
		
		@SuppressWarnings("unchecked")
		public Contact(Map<String, Object> map) {
			this.id = getFromMapAsLong(map, "id");
			this.firstName = getFromMapAsString(map, "first_name");
			this.lastName = getFromMapAsString(map, "last_name");
			this.company = getFromMapAsString(map, "company");
			this.notes = getFromMapAsString(map, "notes");
			// is_delete and success default to true when absent, as the boolean helper does.
			this.isDeleted = getFromMapAsBoolean(map, "is_delete");
			this.createdAt = getFromMapAsLong(map, "created_at");
			this.updatedAt = getFromMapAsLong(map, "updated_at");
			// lastTime is also read from updated_at.
			this.lastTime = getFromMapAsLong(map, "updated_at");
			this.success = getFromMapAsBoolean(map, "success");
			this.photo = new Photo(map.get("photo"));
			this.phones = new Phone(map.get("phones"));
			this.emails = new Email(map.get("emails"));
			// Urls are read from the key "url".
			this.urls = new Url(map.get("url"));
			this.weibo = new Weibo(map.get("weibo"));
			this.clientUid = new ClientUID().getList(map.get("client_uid"));
			this.address = new Address().getList(map.get("address"));
			
			// Nested contacts are kept only when the response holds an array. Items that are not
			// objects are skipped; otherwise the list is null.
			Object json_contents = map.get("contacts");
			if (null != json_contents && json_contents instanceof JSONArray) {
				contacts = new ArrayList<Contact>();
				for (Object contact : (JSONArray) json_contents) {
					if (contact instanceof Map) {
						contacts.add(new Contact((Map<String, Object>) contact));
					}
				}
			} else {
				contacts = null;
			}
		}

		public static class ClientUID extends MContact implements Serializable {

			private static final long serialVersionUID = -1784634750521963026L;

			private String key;
			private int value;
			
			public ClientUID() {
				
			}
			public ClientUID(String key, int value) {
				this.key = key;
				this.value = value;
			}

			@SuppressWarnings("unchecked")
			public List<ClientUID> getList(Object obj) {
				ArrayList<ClientUID> clientUID = new ArrayList<ClientUID>();
				if (null != obj && obj instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) obj;
					// Each key becomes one ClientUID. The value must be a Number, and an absent
					// value gives 0. This instance's key and value are overwritten with those of
					// the last entry, so call it on a throwaway instance.
					for (
							Iterator<Map.Entry<String, Object>> iterator = map
									.entrySet().iterator(); 
							iterator.hasNext();) {
						Map.Entry<String, Object> entry = iterator.next();
						Object key = entry.getKey();
						if (key == null) {
							continue;
						}
						this.key = String.valueOf(key);
						Object tmp = map.get(this.key);
						this.value = tmp == null ? 0 : ((Number)tmp).intValue();
						ClientUID cli = new ClientUID(this.key, this.value);
						clientUID.add(cli);
					}
				}
				return clientUID;
			}
			
			public String getKey() {
				return key;
			}

			public void setKey(String key) {
				this.key = key;
			}

			public int getValue() {
				return value;
			}

			public void setValue(int value) {
				this.value = value;
			}
		}

		public static class Address extends MAddress implements Serializable {

			private static final long serialVersionUID = 2003576065544937611L;

			protected String type;

			public Address() {
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}
			public Address(String type, Object obj) {
				super(obj);
				this.type = type;
			}
			@SuppressWarnings("unchecked")
			public List<Address> getList(Object obj) {
				// Only home, work and other are read, in that order. Each map fills the MAddress
				// fields by reflection.
				ArrayList<Address> address = new ArrayList<Address>();
				if (obj != null && obj instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) obj;
					Object tmp = map.get("home");
					if (tmp != null) {
						address.add(new Address("home", tmp));
					}
					tmp = map.get("work");
					if (tmp != null) {
						address.add(new Address("work", tmp));
					}
					tmp = map.get("other");
					if (tmp != null) {
						address.add(new Address("other", tmp));
					}
				}
				return address;
			}
		}

		public static class Photo implements Serializable {
			private static final long serialVersionUID = 1L;
			
			protected String path;

			protected String hash;
			
			public Photo() {
			}
			
			@SuppressWarnings("unchecked")
			public Photo(Object obj) {
				if (obj != null && obj instanceof Map) {
					Map<String, String> map = (Map<String, String>) obj;
					this.path = map.get("path");
					this.hash = map.get("hash");
				}
			}

			public String getHash() {
				return hash;
			}

			public void setHash(String hash) {
				this.hash = hash;
			}

			public void setPhoto(String path) {
				this.path = path;
			}

			public String getPhoto() {
				return this.path;
			}
		}

		public static class Weibo extends MPhone implements Serializable {

			private static final long serialVersionUID = 7132653376591993647L;

			/**
			 * Filled reflectively during super(obj). Keep these without initializers, or the
			 * parsed values are overwritten once the superclass constructor returns.
			 */
			public String qq;

			public String sina;

			public String renren;
			
			public Weibo() {
				
			}
			public Weibo(Object obj) {
				super(obj);
			}
			public String getSina() {
				return sina;
			}

			public void setSina(String sina) {
				this.sina = sina;
			}

			public String getQq() {
				return qq;
			}

			public void setQq(String qq) {
				this.qq = qq;
			}

			public String getRenren() {
				return renren;
			}

			public void setRenren(String renren) {
				this.renren = renren;
			}
		}

		public static class Url extends MPhone implements Serializable {

			private static final long serialVersionUID = 269116659324734993L;

			public Url() {
				
			}
			public Url(Object obj) {
				super(obj);
			}
		}

		public static class Email extends MPhone implements Serializable {

			private static final long serialVersionUID = 3174765522631393163L;

			public Email() {
				
			}
			public Email(Object obj) {
				super(obj);
			}
		}

		public static class Phone extends MPhone implements Serializable {

			private static final long serialVersionUID = 4279729421865865146L;
			/**
			 * These fields get their values by reflection inside super(obj), which runs before
			 * this class's field initializers. An initializer added here, even "= null", would run
			 * afterwards and wipe the parsed values. The same holds for the qq, sina and renren
			 * fields of Weibo.
			 */
			private String mobile;
			private String main;
			private String home_fax;
			private String work_fax;
			public Phone(){
				
			}
			public Phone(Object obj) {
				super(obj);
			}
			public String getMobile() {
				return mobile;
			}

			public void setMobile(String mobile) {
				this.mobile = mobile;
			}

			public String getMain() {
				return main;
			}

			public void setMain(String main) {
				this.main = main;
			}

			public String getHomeFax() {
				return home_fax;
			}

			public void setHomeFax(String homeFax) {
				this.home_fax = homeFax;
			}

			public String getWorkFax() {
				return work_fax;
			}

			public void setWorkFax(String workFax) {
				this.work_fax = workFax;
			}

		}

		public static abstract class MPhone extends MContact {

			protected String home;
			protected String work;

			protected Vector<String> other;

			public MPhone() {
				
			}
			public MPhone(Object obj) {
				super(obj);
			}
			public String getHome() {
				return home;
			}

			public void setHome(String home) {
				this.home = home;
			}

			public String getWork() {
				return work;
			}

			public void setWork(String work) {
				this.work = work;
			}

			public Vector<String> getOther() {
				return other;
			}

			/**
			 * Appends rather than replaces. This is what lets other, other0 and other1 from a
			 * response gather into one list.
			 */
			public void setOther(String item) {
				if (this.other == null)
					other = new Vector<String>();
				this.other.add(item);
			}

			/**
			 * Keeps the caller's vector itself, so later setOther calls add to that same vector.
			 */
			public void cloneOther(Vector<String> other) {
				this.other = other;
			}
		}

		public static abstract class MAddress extends MContact {
			protected String city;
			protected String state;
			protected String country;
			protected String ZIP;
			protected String street;
			public MAddress() {
				
			}
			public MAddress(Object obj) {
				super(obj);
			}
			public String getCity() {
				return city;
			}

			public void setCity(String city) {
				this.city = city;
			}

			public String getStreet() {
				return street;
			}

			public void setStreet(String street) {
				this.street = street;
			}

			public String getState() {
				return state;
			}

			public void setState(String state) {
				this.state = state;
			}

			public String getZIP() {
				return ZIP;
			}

			public void setZIP(String zIP) {
				this.ZIP = zIP;
			}

			public String getCountry() {
				return country;
			}

			public void setCountry(String country) {
				this.country = country;
			}
		}

		public static abstract class MContact {
			protected Map<String, Object> map;
			
			public MContact() {
				
			}
			public MContact(Object obj) {
				setMap(obj);
			}
			
			@SuppressWarnings("unchecked")
			private void setMap(Object obj) {
				if (obj != null && obj instanceof Map) {
					this.map = (Map<String, Object>) obj;
					mapToObject();
				}
			}
			
			// 按字段名反射调用对应的setter，先查父类字段，再查本类字段
			private void mapToObject() {
				// Keys beginning with "other" (other, other0, other1…) are all routed to the field
				// "other". setOther appends, so they collect in one vector in map iteration order.
				// The lookup tries the superclass's declared fields first (MPhone's
				// home/work/other, MAddress's city and the rest), then this class's own fields
				// under the raw key. If neither lookup finds a field, or the setter call fails,
				// the entry is dropped silently.
				for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Object> entry = iterator.next();
					try {
						String key = entry.getKey();
						if (key.startsWith("other")) {
							key = "other";
						}
						Field field = getClass().getSuperclass().getDeclaredField(key);
						invokeMethod(this, field.getName(), entry.getValue());
					} catch (Exception e1) {
						try {
							Field field = getClass().getDeclaredField(entry.getKey());
							invokeMethod(this, field.getName(), entry.getValue());
						} catch (Exception e2) {
						}
					}
				} 
			}
			
			// home_fax -> setHomeFax
			private void invokeMethod(Object owner, String fieldName, Object value) throws Exception {    
			    @SuppressWarnings("rawtypes")
				Class ownerClass = owner.getClass();
			    // Only the first underscore is folded. "home_fax" becomes "HomeFax", but "a_b_c"
			    // becomes "AB_c", so a field with two underscores needs a setter with that exact
			    // name.
			    int underscore = fieldName.indexOf('_');
			    String property;
			    if (underscore > 0) {
			    	property = fieldName.substring(0, 1).toUpperCase(Locale.US) + fieldName.substring(1, underscore) 
			    			+ fieldName.substring(underscore + 1, underscore + 2).toUpperCase(Locale.US) 
			    			+ fieldName.substring(underscore + 2);
				} else {
					property = fieldName.substring(0, 1).toUpperCase(Locale.US) + fieldName.substring(1);
				}
			    @SuppressWarnings("unchecked")
				Method method = null;
				try {
					// Only a setter taking one String is looked up, so an entry holding a JSON
					// number or object never reaches a setter.
					method = ownerClass.getMethod("set" + property, String.class);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}
			    method.invoke(owner, value);    
			}    
		}
	}
	
	public static class Source {
		public String uri;
		public long range;
		public Map<String, Object> request;
		public Map<String, Object> header; 
		public String successCode;
		public String style;
		public long isBreakpoint;
		public String path;
		public String type;

		public Source() {
		}

		public Source(String obj) {
			if (obj != null) {
				Map<String, Object> result = setMap(obj);
				// A URISyntaxException is only printed, leaving the fields as far as they were
				// filled.
				try {
					setData(result);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}

		public void setData(Map<String, Object> map) throws URISyntaxException {
			this.path = getFromMapAsString(map, "path");
			this.type = getFromMapAsString(map, "downType");
			this.range = getFromMapAsLong(map, "range");
			this.isBreakpoint= getFromMapAsLong(map, "isBreakpoint");
			this.uri = getFromMapAsString(map, "uri");
			Object requestJson = map.get("request");
			// request and header are taken only when they are JSON objects, and otherwise stay
			// null.
			if (requestJson instanceof JSONObject) {
				this.request = setMap((JSONObject) requestJson);
			}
			Object headerJson = map.get("header");
			if (headerJson instanceof JSONObject) {
				this.header = setMap((JSONObject) headerJson);
			}
			// status inside analyzeResult is itself JSON text and is parsed a second time. If that
			// parse fails, the map is empty and successCode is null.
			Object analyzeResultJson = map.get("analyzeResult");
			if (analyzeResultJson instanceof JSONObject) {
				Map<String, Object> hash = setMap((JSONObject) analyzeResultJson);
				this.style = getFromMapAsString(hash, "style");
				String str = getFromMapAsString(hash, "status");
				hash = setMap(str);
				this.successCode = getFromMapAsString(hash, "successCode");
			}
		}

		private Map<String, Object> setMap(String obj) {
			Map<String, Object> result = new HashMap<String, Object>();
			JSONObject json = null;
			try {
				// On a parse failure the stack trace is printed and an empty map returned.
				json = (JSONObject) new JSONParser().parse(obj);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (json == null) {
				return result;
			}else{
				result = setMap(json);
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		private Map<String, Object> setMap(JSONObject json) {
			Map<String, Object> result = new HashMap<String, Object>();
			Iterator<?> iter = json.entrySet().iterator();
			
			while (iter.hasNext()) {
				Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) iter.next();
				Object key = entry.getKey();
				if (key == null) {
					continue;
				}
				// Keys are assumed to be Strings.
				result.put((String)key, entry.getValue());
			}
			return result;
		}
	}
	
	
	
}
