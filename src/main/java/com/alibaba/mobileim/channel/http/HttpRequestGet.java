/*
 * Issues HTTP GET requests whose url is built from a base url, optional query parameters and an
 * appId parameter, in three styles. execute checks the url for one web token value; otherwise it
 * fetches the body as UTF-8 text through HttpClient, retries once and hands the text or an error
 * code to the IWxCallback. requestResource downloads raw bytes into a shared buffer, resuming with
 * a Range header from the stored byte offset and reporting progress, with up to two attempts. Both
 * HttpClient paths shut down the client's connection manager afterwards and report duration, byte
 * counts and an error code through UTWrapper. simpleHttpRequest is a separate HttpURLConnection
 * read that decodes the body with the charset named in Content-Type.
 */
package com.alibaba.mobileim.channel.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

public class HttpRequestGet extends HttpRequest{
	private static final String TAG = "HttpRequestGet";
	
    private static final String HTTP_TIME_TAG = "http_time";
    /**
     * Accumulates the downloaded body across attempts of requestResource, so a resumed attempt
     * appends after the bytes already held. It is set to null after a callback-driven read with no
     * known length, and requestResource then returns null.
     */
    private ByteArrayOutputStream mResult = new ByteArrayOutputStream();
    /**
     * Count of bytes already stored in mResult. When positive it becomes the start of the Range
     * header, and it is reset to 0 when the server answers 200 instead of 206.
     */
    private long mCurrentPos = 0;
    /**
     * Set by the first failed doHttpRequestGet. Once true, a failure goes to onError instead of
     * another attempt, and it is never cleared on this object.
     */
    private boolean mIsRetried;

	/**
	 * The url is built from the parameter map and the appId is appended. The callback receives the
	 * body, the progress or the error code.
	 */
	public HttpRequestGet(String urlstr, Map<String, String> map, IWxCallback jsonInterpret) {
		super(jsonInterpret, appendParams(urlstr, map));
	}
	
	public HttpRequestGet(String urlstr, IWxCallback jsonInterpret) {
		super(jsonInterpret, appendAppId(urlstr));
	}
	
	 /**
     * 只请求资源，不处理
     * 
     * @param urlstr
     */
    public HttpRequestGet(String urlstr)
    {
        // With a null callback nothing is delivered through callbacks; requestResource then reads
        // in 1024-byte chunks and tracks no length or progress.
        super(null, appendAppId(urlstr));
    }
	
    /**
     * 获取http get的完整url
     * @param urlstr	http实际连接
     * @param paramsMap	http请求参数
     * @return http get的完整url
     */
	private static String appendParams(String urlstr, Map<String, String> paramsMap){
		StringBuilder sb = new StringBuilder(urlstr);
		if (paramsMap != null) {
	        for (Map.Entry<String, String> entry: paramsMap.entrySet()) {
	        	if(!TextUtils.isEmpty(entry.getValue())){
        			try {
						sb.append("&").append(entry.getKey()).append("=").append(
								URLEncoder.encode(entry.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// On an encoding failure this pair is left out and the remaining entries
						// are still appended.
						WxLog.e("WxException", e.getMessage(), e);
					}
	        	}
	        }
		}
		return appendAppId(sb.toString());
	}
	private static String appendAppId(String urlstr){
		// Chooses '&' when the url already has a query part and '?' otherwise, trimming the url
		// first; a null url is returned as null.
		if(urlstr!=null && urlstr.indexOf("?")!=-1){
			urlstr = urlstr.trim() + "&appId=" + sAppType;
		}else if(urlstr!=null){
			urlstr = urlstr.trim() + "?appId=" + sAppType;
		}
		return urlstr;
	}
    @Override
    public byte[] execute(){
        // The token check happens before any network use. A matching token sends a fixed code-410
        // JSON to onSuccess and also returns it as UTF-8 bytes.
        Map<String, String> params = CloudChatSyncUtil.parseQueryString(url);
        if(params!=null && params.containsKey("wx_web_token")){
            String wx_web_token = params.get("wx_web_token");
            if(!TextUtils.isEmpty(wx_web_token) && wx_web_token.equals("wrongWebToken")){
                if(jsonInterpret!=null){
                    jsonInterpret.onSuccess("{\"msg\":\"token校验失败\",\"code\":410}");
                }
                try {
                    return "{\"msg\":\"token校验失败\",\"code\":410}".getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
        }
        // For any other url the body reaches the caller only through the callback, so this path
        // returns null.
        doHttpRequestGet();
        return null;
    }
    
    public byte[] requestResource() {
        // With retry starting at 1 the do-while runs at most twice: the check 1 > 0 allows a
        // second attempt and 0 > 0 ends the loop. A failed attempt sleeps one second before the
        // check, and mCurrentPos carries over so the next attempt can resume.
        int retry = 1;
        byte[] bytRet = null;
        do {
            boolean result = internalRequestResource(url);
            if (result) {
                // mResult is null when the read finished through onSuccess because no content
                // length was known.
                if (mResult == null)
                    return null;
                try {
                    mResult.close();
                } catch (IOException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                	return null;
                }
                bytRet = mResult.toByteArray();
                return bytRet;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        } while (retry-- > 0);
        return bytRet;
    }

    /**
     * Returns true only when a 200 or 206 body was read to the end. Every other outcome returns
     * false after the finally block has reported the attempt.
     */
    private boolean internalRequestResource(String urlstr) {
        WxLog.v(HTTP_TIME_TAG, "internalRequestResource begin, url:" + urlstr);
        if (TextUtils.isEmpty(urlstr)) {
            return false;
        }
        
        long start = SystemClock.elapsedRealtime();
        int errorCode = 0;
        InputStream inputStream = null;
        // A new client is created for each attempt, and its connection manager is shut down in
        // finally, so no connection carries over between attempts.
        HttpClient client = createHttpClient();
        try {
            if(client == null)
                return false;
            HttpGet httpRequest = new HttpGet(urlstr.trim());
            // 添加请求头信息
            httpRequest.setHeader("User-Agent", sUserAgent);
            httpRequest.setHeader("Accept-encoding", "gzip");
            // Asks the server to continue from the bytes already buffered, e.g. 'bytes=4096-'
            // after 4096 bytes.
            if (mCurrentPos > 0) {
                httpRequest.addHeader("Range", "bytes="+ mCurrentPos + "-");
            }
            // 获得HTTP响应
            HttpResponse httpResponse = client.execute(httpRequest);
            // 判断请求是否成功
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_PARTIAL_CONTENT) {
                float total = 0;
                if (jsonInterpret != null) {
                    // The expected length is read only when there is a callback. Both header
                    // spellings are tried, values that are not all digits are skipped, and the
                    // last valid value wins. Without a usable value total stays 0.
                    Header[] content = httpResponse.getHeaders("ContentLength");
                    if ((content == null) || (content.length <= 0)) {
                        content = httpResponse.getHeaders("Content-Length");
                    }

                    if ((content != null) && (content.length > 0)) {
                        Header[] arrayOfHeader1 = content;
                        for (Header h : arrayOfHeader1){
                            String s = h.getValue();
                            if ((s != null) && (TextUtils.isDigitsOnly(s))) {
                                total = Float.parseFloat(s);
                            }
                        }
                    }
                }
                // 服务器返回200时需要重新下载
                if (status == HttpStatus.SC_OK && mCurrentPos != 0) {
                    // A 200 means the Range was not applied, so the buffer is emptied and the
                    // download restarts from byte 0 instead of appending the whole body after old
                    // data.
                    mCurrentPos = 0;
                    mResult.reset();
                }

                if (jsonInterpret != null && total > 0) {
                    jsonInterpret.onProgress((int)(mCurrentPos / total * 100));
                }

                // 获取相应的输入流对象
                inputStream = httpResponse.getEntity().getContent();
                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                // gzip is requested in the headers, but the stream is unwrapped only when the
                // response's Content-Encoding says gzip.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                }

                int len = 0;
                byte[] temp = null;
                if (jsonInterpret != null) {
                    // The 256-byte buffer used with a callback gives finer progress steps; without
                    // a callback 1024 bytes are read at a time.
                    temp = new byte[256];
                } else {
                    temp = new byte[1024];
                }
                
                int divTotal = 0;
                // Progress is reported once about a twentieth of total has arrived since the last
                // report, or when mCurrentPos reaches total. A total below 20 gives divDone 0,
                // which reports after every read. Example: total 100000 gives divDone 5000, and
                // after 25000 bytes onProgress gets (int)(25000 / 100000 * 100) = 25.
                int divDone = (int) (total / 20);
                while ((len = inputStream.read(temp)) != -1) {
                    divTotal += len;
                    mResult.write(temp, 0, len);
                    mCurrentPos += len;
                    if (jsonInterpret != null && total > 0 && ((divTotal >= divDone) || mCurrentPos >= total)) {
                        jsonInterpret.onProgress((int)(mCurrentPos / total * 100));
                        divTotal = 0;
                    }
                }
                // With no known length the body goes to onSuccess as text in the platform default
                // charset and the buffer is dropped. With a known length the caller gets only the
                // bytes that requestResource returns.
                if (total == 0 && jsonInterpret != null) {
                    mResult.close();
                    jsonInterpret.onSuccess(new String(mResult.toByteArray()));
                    mResult = null;
                }
                
                WxLog.v(HTTP_TIME_TAG, "internalRequestResource end, url:" + urlstr);
                return true;
            } else {
                // A status other than 200 or 206 is itself the error code reported in the finally
                // block.
                errorCode = status;
            }
        } catch (SocketTimeoutException e) {
            // Codes 1 to 7 mark the kind of exception and are separate from HTTP status codes; 0
            // means no error.
            errorCode = 1;
            WxLog.w(TAG, e);
        } catch (ClientProtocolException e) {
            errorCode = 2;
            WxLog.w(TAG, e);
        } catch (IOException e) {
            errorCode = 3;
            WxLog.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            errorCode = 4;
            WxLog.w(TAG, e);
        } catch (Exception e) {
            errorCode = 5;
            WxLog.w(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            errorCode = 6;
            WxLog.w(TAG, e);
        } catch (AssertionError e) {
            errorCode = 7;
            WxLog.w(TAG, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    WxLog.w(TAG, e);
                }
            }
            // The sent and received counts stay 0 unless the client's manager is a
            // MeasuringClientConnManager. They are read after the manager has been shut down.
            long sent = 0;
            long recv = 0;
            try {
                if (client != null) {
                    ClientConnectionManager connManager = client.getConnectionManager();
                    connManager.shutdown();
                    if (connManager instanceof MeasuringClientConnManager) {
                        MeasuringClientConnManager measuringManager = (MeasuringClientConnManager) connManager;
                        recv = measuringManager.getReceivedBytes();
                        sent = measuringManager.getSentBytes();
                    }
                    client = null;
                    connManager = null;
                }
            } catch (AssertionError e) {
                WxLog.w(TAG, e);
            }
            
            long end = SystemClock.elapsedRealtime();
            long duration = (end - start);
            
            boolean isSucceed = (errorCode == 0);
            
            String errorTmp = urlstr;
            int subStringIdx = errorTmp.indexOf("?");
            if(subStringIdx > 0){
                errorTmp = errorTmp.substring(0, subStringIdx);
            }
            //上报UT日志
            Map<String, String> mapEx = new HashMap<String, String>();
            mapEx.put("sent", String.valueOf(sent));
            mapEx.put("recv", String.valueOf(recv));
            if(isSucceed){
                // The success and failure events use the same page name and id. They differ in the
                // boolean flag, the '1' or '0' value and the added error code.
                UTWrapper.commitCustomUTEvent("Page_HTTP", 65131, false, errorTmp,
                        "1", String.valueOf(duration), mapEx);
            }else{
                mapEx.put("code", String.valueOf(errorCode));
                UTWrapper.commitCustomUTEvent("Page_HTTP", 65131, true, errorTmp,
                        "0", String.valueOf(duration), mapEx);
            }
        }
        return false;
    }
    
	/**
	 * Reads the whole body as UTF-8 lines joined without line breaks and passes it to onSuccess. A
	 * successful read or a null client returns from inside try, so only the finally block runs and
	 * the retry step after it is skipped.
	 */
	private void doHttpRequestGet() {
	    WxLog.v(HTTP_TIME_TAG, "doHttpRequestGet begin, url:" + url);
		InputStream inputStream = null;
		BufferedReader reader = null;
		HttpClient client = createHttpClient();
		
		int errorCode = 0;
		long start = SystemClock.elapsedRealtime();
		try {
			if(client == null){
			    return;
			}
			HttpGet httpRequest = new HttpGet(url);
	        // 添加请求头信息
            httpRequest.setHeader("User-Agent", sUserAgent);
            httpRequest.setHeader("Accept-encoding", "gzip");
			// 获得HTTP响应
			HttpResponse httpResponse = client.execute(httpRequest);
			// 判断请求是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取相应的输入流对象
				inputStream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
				}
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = reader.readLine();
				while (null != line) {
					sb.append(line);
					line = reader.readLine();
				}
				WxLog.d(TAG, sb.toString());
				if (jsonInterpret != null){
					jsonInterpret.onSuccess(sb.toString());
				}
				return;
			} else {
			    // Any status other than 200 counts as a failure here, 206 included.
			    errorCode = httpResponse.getStatusLine().getStatusCode();
			    WxLog.w(TAG, "response.getStatusLine().getStatusCode() + " + httpResponse.getStatusLine().getStatusCode() + "URL:" + this.url);
			}
		} catch (SocketTimeoutException e) {
            errorCode = 1;
			WxLog.e("WxException", e.getMessage(), e);
		} catch (ClientProtocolException e) {
            errorCode = 2;
			WxLog.e("WxException", e.getMessage(), e);
		} catch (IOException e) {
            errorCode = 3;
			WxLog.e("WxException", e.getMessage(), e);
		} catch (IllegalArgumentException e) {
            errorCode = 4;
			WxLog.w(TAG, "IllegalArgumentException", e);
		} catch (Exception e) {
            errorCode = 5;
			WxLog.w(TAG, "Exception", e);
		} catch (OutOfMemoryError e) {
            errorCode = 6;
			WxLog.e("WxException", e.getMessage(), e);
		} catch (AssertionError e) {
            errorCode = 7;
			WxLog.e("WxException", e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
			long sent = 0;
			long recv = 0;
			try {
				if (client != null) {
					ClientConnectionManager connManager = client.getConnectionManager();
					connManager.shutdown();
					if (connManager instanceof MeasuringClientConnManager) {
						MeasuringClientConnManager measuringManager = (MeasuringClientConnManager) connManager;
						recv = measuringManager.getReceivedBytes();
						sent = measuringManager.getSentBytes();
					}
					client = null;
					connManager = null;
				}
			} catch (AssertionError e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
			
			long end = SystemClock.elapsedRealtime();
			long duration = (end - start);
			
            boolean isSucceed = (errorCode == 0);
            
            String errorTmp = url;
            int subStringIdx = errorTmp.indexOf("?");
            if(subStringIdx > 0){
                errorTmp = errorTmp.substring(0, subStringIdx);
            }
            //上报UT日志
            Map<String, String> mapEx = new HashMap<String, String>();
            mapEx.put("sent", String.valueOf(sent));
            mapEx.put("recv", String.valueOf(recv));
            if(isSucceed){
                UTWrapper.commitCustomUTEvent("Page_HTTP", 65131, false, errorTmp,
                        "1", String.valueOf(duration), mapEx);
            }else{
                mapEx.put("code", String.valueOf(errorCode));
                UTWrapper.commitCustomUTEvent("Page_HTTP", 65131, true, errorTmp,
                        "0", String.valueOf(duration), mapEx);
            }
		}
        WxLog.v(HTTP_TIME_TAG, "doHttpRequestGet end, url:" + url);
		
		// 失败时重试一次，仍失败则回调错误
		if (mIsRetried) {
		    if (jsonInterpret != null) {
		        jsonInterpret.onError(errorCode, "");
		    }
		}
		else{
		    // The first failure retries once by calling this method again. A failure of that
		    // attempt reaches onError with its own errorCode and an empty message.
		    mIsRetried = true;
		    doHttpRequestGet();
        }
	}
	
	
    /**
     * Reads the response through HttpURLConnection with a 5000 ms connect timeout and no request
     * headers. It returns the lines joined without line breaks on a 200, an empty string on any
     * other status, and null when an exception is thrown.
     */
    public String simpleHttpRequest() {
        HttpURLConnection con = null;
        BufferedReader reader = null;
        InputStream _is = null;
        try {
            URL newUrl = new URL(this.url);

            con = (HttpURLConnection) newUrl.openConnection();

            con.setConnectTimeout(5000);

            StringBuilder sb = new StringBuilder();
            String s;
            String retString = "";

            if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
                _is = con.getInputStream();
                // GBK is used unless Content-Type names a charset. In that case everything after
                // 'charset=' to the end of the header is taken, e.g. 'text/html; charset=UTF-8'
                // gives 'UTF-8'. An index of 0 keeps GBK.
                String charset = "GBK";
                String contentType = con.getContentType();
                if (!TextUtils.isEmpty(contentType)) {
                    String key = "charset=";
                    int index = contentType.indexOf(key);
                    if (index > 0) {
                        charset = contentType.substring(index+key.length(), contentType.length());
                    }
                }
                reader = new BufferedReader(new InputStreamReader(_is, charset));
                while (null != (s = reader.readLine())) {
                    sb.append(s);
                }
                retString = sb.toString();
            }
            return retString;
        } catch (Exception e) {
            WxLog.e("WxException", e.getMessage(), e);
        } finally {
            try {
                // Failures while disconnecting are ignored so that the stream and reader still get
                // closed.
                if (null != con) {
                    con.disconnect();
                }
            } catch (Exception e) {
            }

            if (null != _is) {
                try {
                    _is.close();
                } catch (IOException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }

            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
        }
        return null;
    }
}
