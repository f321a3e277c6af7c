/*
 * Keeps one static HttpClient, backed by a multithreaded connection manager, that all callers
 * share. getUrlContent turns a parameter map into name-value pairs, sends them as a GET query
 * string or a POST form, and returns the response body decoded with the given charset.
 */
package com.eltevel.utils.client;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * 共享的长连接HttpClient
 */
public class HTTPLongClient {
	private static final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

	public static HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * 发送参数并返回内容，服务不可达时抛出异常
	 * @param isGet true为GET，false为POST
	 */
	public static String getUrlContent(String url, boolean isGet, Map<String, Object> params, String charset) throws IOException {
		// params must not be null; an empty map sends no parameters.
		NameValuePair[] pairs = new NameValuePair[params.size()];
		int i = 0;
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// String.valueOf turns a null value into the literal text "null".
			pairs[i++] = new NameValuePair(entry.getKey(), String.valueOf(entry.getValue()));
		}
		HttpMethod method;
		if (isGet) {
			method = new GetMethod(url);
			method.setQueryString(EncodingUtil.formUrlEncode(pairs, charset));
		} else {
			PostMethod post = new PostMethod(url);
			post.addParameters(pairs);
			method = post;
		}
		method.getParams().setContentCharset(charset);
		try {
			// The status code is not checked, so the body is returned for any HTTP status.
			httpClient.executeMethod(method);
			return method.getResponseBodyAsString();
		} finally {
			// Returns the connection to the shared manager; without this, pooled connections would
			// stay held after each call.
			method.releaseConnection();
		}
	}
}
