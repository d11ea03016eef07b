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
		asyncHttpClient.get(urlStr,params,asyncHttpResponseHandler);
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
		asyncHttpClient.post(urlString,params,asyncHttpResponseHandler);
		return asyncHttpClient;
	}
}
