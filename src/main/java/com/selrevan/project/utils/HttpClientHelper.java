package com.selrevan.project.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Each call builds a new client and returns it with the request already started.
 */
public class HttpClientHelper {
	public static  AsyncHttpClient get(String urlStr,RequestParams params,AsyncHttpResponseHandler asyncHttpResponseHandler) {
		// Arguments are fixNoHttpResponseException off, HTTP port 80 and HTTPS port 443.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(false,80,443);
		asyncHttpClient.get(apiUrl(urlStr),params,asyncHttpResponseHandler);
		return asyncHttpClient;
	}
	
	/**
	 * 向指定URL发送POST方法的请求
	 * @param urlString
	 * @param params
	 * @param asyncHttpResponseHandler
	 * @return
	 */
	public static  AsyncHttpClient post(String urlString,RequestParams params,AsyncHttpResponseHandler asyncHttpResponseHandler) {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(false,80,443);
		asyncHttpClient.post(apiUrl(urlString),params,asyncHttpResponseHandler);
		return asyncHttpClient;
	}

	/**
	 * When the system property "api.base" is set (e.g. "http://127.0.0.1:34567"), it replaces the
	 * scheme, host and port of the URL; unset, the URL is returned as written.
	 * @param urlString
	 * @return
	 */
	public static String apiUrl(String urlString) {
		String base = System.getProperty("api.base");
		int start = urlString == null ? -1 : urlString.indexOf("://");
		if (base == null || base.isEmpty() || start < 0) {
			return urlString;
		}
		int end = start + 3;
		while (end < urlString.length() && "/?#".indexOf(urlString.charAt(end)) < 0) {
			end++;
		}
		return base.replaceAll("/+$", "") + urlString.substring(end);
	}
}
