/*
 * Base for runnable HTTP requests that report to an IWxCallback. The URL passes through
 * WXUtil.checkHttpUrl once in the constructor, the user agent and app type are process-wide
 * statics set by prepareHttpRequest, and subclasses perform the request in execute.
 */
package com.alibaba.mobileim.channel.http;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class HttpRequest implements Runnable {

	protected String url;
	@SuppressWarnings("rawtypes")
	protected IWxCallback jsonInterpret;
	/**
	 * Shared by every request; until prepareHttpRequest runs they hold null and 0.
	 */
	protected static String sUserAgent;
	protected static int sAppType;

	private static final int TIMEOUT = 30000;
	/**
	 * Canned response body carrying code 410, the value HttpWebTokenCallback.onSuccess treats as
	 * an expired token and answers with a retry.
	 */
	protected final static String SIGN_ERROR_CODE = "{\"msg\":\"token校验失败\",\"code\":410}";
	
	 /**
	  * One code per kind of failure a request can catch, from 1 for a socket timeout to 7 for an
	  * assertion error.
	  */
	 protected final static int HTTP_ERROR_CODE_SocketTimeoutException =1;
	 protected final static int HTTP_ERROR_CODE_ClientProtocolException =2;
	 protected final static int HTTP_ERROR_CODE_IOException =3;
	 protected final static int HTTP_ERROR_CODE_IllegalArgumentException =4;
	 protected final static int HTTP_ERROR_CODE_Exception =5;
	 protected final static int HTTP_ERROR_CODE_OutOfMemoryError =6;
	 protected final static int HTTP_ERROR_CODE_AssertionError =7;

	@SuppressWarnings("rawtypes")
	protected HttpRequest(IWxCallback jsonInterpret, String url) {
		this.jsonInterpret = jsonInterpret;
		this.url = WXUtil.checkHttpUrl(url);
	}

    public static void prepareHttpRequest(String userAgent, int appType) {
        sUserAgent = userAgent;
        sAppType = appType;
    }

    public static int getAppType(){
        return sAppType;
    }
    protected HttpRequest(){
    	
    }
	@Override
	public void run() {
		// Progress 0 signals the start before the blocking call, and the bytes execute returns are
		// discarded here.
		if(jsonInterpret!=null){
			jsonInterpret.onProgress(0);
		}
		execute();
	}
	
	/**
	 * Builds a client with 30-second connect and read timeouts, plain http on port 80 and https on
	 * 443, over a MeasuringClientConnManager; any exception during setup yields null, so callers
	 * must check the result.
	 */
	protected HttpClient createHttpClient() {
		try {

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);

			SchemeRegistry schemeRegistry = new SchemeRegistry();

			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ClientConnectionManager cm = new MeasuringClientConnManager(params,
					schemeRegistry);
			HttpClient result = new DefaultHttpClient(cm, params);
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	protected abstract byte[] execute();
}
