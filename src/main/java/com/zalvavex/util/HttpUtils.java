/*
 * Builds URL-encoded query strings from a method name and a Params list, and makes blocking GET
 * requests with a timeout that return the body or null. sendURL runs such a request on a new
 * thread and ignores the answer.
 */
package com.zalvavex.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class HttpUtils {

	private HttpUtils() {}

	public static String createPara(String method, Params params) {
		// For example, method "a.b" with the pair (uid, "x y") gives "method=a.b&uid=x+y", since
		// URLEncoder turns a space into "+"; a null name or value becomes empty, so ("k", null)
		// adds "&k=".
		StringBuilder sb = new StringBuilder("method=").append(encode(method));
		for (String[] p : params.pairs)
			sb.append('&').append(encode(p[0])).append('=').append(encode(p[1]));
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** GET the url: the body, null on any failure */
	public static byte[] getBytesFromUrl(String url, int seconds) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The same number of seconds bounds the connect and each read; 5 gives 5000 ms for
			// each.
			conn.setConnectTimeout(seconds * 1000);
			conn.setReadTimeout(seconds * 1000);
			// Any status other than 200 gives null, as does any exception on the way.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getStringFromUrl(String url, int seconds) {
		byte[] body = getBytesFromUrl(url, seconds);
		return body == null ? null : new String(body, Charset.forName("UTF-8"));
	}

	public static void sendURL(final String url) {
		new Thread() {
			@Override
			public void run() {
				// Uses a 5-second timeout; the body is discarded, failures stay silent and nothing
				// is retried.
				getBytesFromUrl(url, 5);
			}
		}.start();
	}
}
