/*
 * Probes a URL with an HTTP HEAD request and reports only the status code; it has no callback, and
 * its execute returns null.
 */
package com.alibaba.mobileim.channel.http;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequestHead extends HttpRequest {

	public HttpRequestHead(String url) {
		super(null, url);
	}

	@Override
	protected byte[] execute() {
		return null;
	}

	public int doHttpRequestHead() {
		int code = 0;
		HttpURLConnection connection = null;
		// This sets a JVM-wide system property, so keep-alive is turned off for every
		// HttpURLConnection in the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		try {
		    URL requestURL = new URL(url);
		    connection = (HttpURLConnection) requestURL.openConnection();
		    connection.setRequestMethod("HEAD");
		    code = connection.getResponseCode();
		    connection.getInputStream().close();
		    WxLog.d("HttpRequestHead","doHttpRequestHead:"+url);
		} catch (MalformedURLException e) {
			WxLog.e("WxException",e.getMessage(),e);
		} catch (IOException e) {
			WxLog.e("WxException",e.getMessage(),e);
		}catch (Throwable e) {
			WxLog.e("WxException",e.getMessage(),e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Stays 0 when the URL is malformed or anything is thrown, since each catch only logs.
		return code;
	}

}
