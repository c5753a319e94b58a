/*
 * Sends an HTTP POST through the HttpClient that the parent class creates, and either hands the
 * response text to jsonInterpret or returns the raw body bytes. execute picks one of two paths.
 * When a file map is present it builds a multipart upload that reports progress. Otherwise it
 * sends URL-encoded form fields, first short-circuiting two token values to a canned 410 error
 * JSON. Both paths share the same error codes, the same traffic and time reporting in their
 * finally blocks, and the mIsRetried flag, which allows at most one retry per instance.
 */
package com.alibaba.mobileim.channel.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.mime.MultipartEntity;
import com.alibaba.mobileim.channel.http.mime.content.FileBody;
import com.alibaba.mobileim.channel.http.mime.content.StringBody;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class HttpRequestPost extends HttpRequest {
	private static final String TAG = HttpRequestPost.class.getSimpleName();
	
	/**
	 * Form fields; on the upload path each entry becomes a text part instead.
	 */
	private Map<String, String> params;
	/**
	 * Part name to local file path; a non-null map alone selects the multipart path in execute.
	 */
	private Map<String, String> fileParams;
	private final String charset = "UTF-8";
	
	/**
	 * Set to true before the single recursive retry and never reset, so a second failure reports
	 * the error instead of recursing again.
	 */
	private boolean mIsRetried;

    /**
     * Null file map, so execute takes the form-encoded path.
     */
    public HttpRequestPost(Map<String, String> param, String url) {
        this(param, null, null, url);
    }

	public HttpRequestPost(Map<String, String> param,
						   Map<String, String> fileParam,
						   IWxCallback callback, String url) {
		super(callback, url);
		this.params = param;
		this.fileParams = fileParam;
		// Adds appId to the caller's own map, so it also goes out as a form field or text part.
		appendAppid(param);
	}
	
	@Override
	public byte[] execute() {
		// The upload path skips the token checks below.
		if (fileParams != null) {
			return doUploadHttpPost();
		} else {
			// A sign_key equal to this literal answers locally with a 410 JSON, without any
			// network call or traffic report.
			if (params != null && params.containsKey("sign_key")) {
				String sign = params.get("sign_key");
				if (!TextUtils.isEmpty(sign) && sign.equals("dumyKey")) {
					String errorJson = "{\"msg\":\"token校验失败\",\"code\":410}";
					if (jsonInterpret != null) {
						jsonInterpret.onSuccess(errorJson);
					}
					try {
						return errorJson.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
			}
			// Same short-circuit for the wx_web_token field.
			if (params != null && params.containsKey("wx_web_token")) {
				String wxWebToken = params.get("wx_web_token");
				if (!TextUtils.isEmpty(wxWebToken) && wxWebToken.equals("wrongWebToken")) {
					String errorJson = "{\"msg\":\"token校验失败\",\"code\":410}";
					if (jsonInterpret != null) {
						jsonInterpret.onSuccess(errorJson);
					}
					try {
						return errorJson.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
			}
			return doHttpPostDefault();
		}
	}

	private void appendAppid(Map<String, String> param) {
		if(param == null){
			param = new HashMap<String, String>();
		}
		// sAppType is turned into text by string concatenation.
		param.put("appId",sAppType + "");
	}
	
	private byte[] doHttpPostDefault() {
		WxLog.d(TAG, "doHttpPostDefault");
		HttpResponse httpResponse = null;
		HttpClient httpClient = createHttpClient();
		BasicHttpContext httpContext = new BasicHttpContext();  
		InputStream inputStream = null;
		BufferedReader reader = null;
		byte[] result = null;
		// 0 means success; a failure stores the HTTP status or one of the codes 1 to 7 set in the
		// catch blocks, and that code is reported and passed to onError.
		int errorCode = 0;

		long start = SystemClock.elapsedRealtime();
		try {
			if (httpClient != null) {
				HttpPost httpPost = new HttpPost(this.url);
				httpPost.addHeader("Charset", charset);
				httpPost.addHeader("User-Agent", sUserAgent);
				// The reply may come back gzip-compressed; both branches below unwrap it when
				// Content-Encoding says gzip.
				httpPost.addHeader("Accept-encoding", "gzip");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if (params != null) {
					Set<?> set = params.entrySet();
					for (Iterator<?> it = set.iterator(); it.hasNext();) {
						@SuppressWarnings("unchecked")
						Map.Entry<String, String> entry = (Map.Entry<String, String>) it
								.next();
						nameValuePairs.add(new BasicNameValuePair(entry
								.getKey(), entry.getValue()));
					}
				}
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						nameValuePairs, charset);
				httpPost.setEntity(urlEncodedFormEntity);
				httpResponse = httpClient.execute(httpPost, httpContext);

				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					throw new IllegalArgumentException(
							"HTTP entity may not be null");
				}
				inputStream = entity.getContent();
				if (inputStream == null) {
					WxLog.w(TAG, "doHttpPostDefault in null");
					return result;
				}
				// getContentLength returns -1 when the length is unknown, so only a declared
				// length above the int range is refused.
				if (entity.getContentLength() > Integer.MAX_VALUE) {
					throw new IllegalArgumentException(
							"HTTP entity too large to be buffered in memory");
				}

				int httpCode = httpResponse.getStatusLine().getStatusCode();
				if (httpCode == 200) {
					if (jsonInterpret != null) {
						Header header = httpResponse
								.getFirstHeader("Content-Encoding");
						if (header != null
								&& header.getValue()
										.equalsIgnoreCase("gzip")) {
							inputStream = new GZIPInputStream(
									new BufferedInputStream(inputStream));
						}
						reader = new BufferedReader(new InputStreamReader(
								inputStream, charset));
						// readLine strips line breaks, so a multi-line body reaches onSuccess
						// joined into one line.
						String line = reader.readLine();
						StringBuilder jSonBuilder = new StringBuilder();
						while (line != null) {
							jSonBuilder.append(line);
							line = reader.readLine();
						}
							
						if(IMChannel.DEBUG){
							WxLog.d(TAG, jSonBuilder.toString());
						}
						jsonInterpret.onSuccess(jSonBuilder.toString());
						// Returns from inside the try, so the finally still reports, but the retry
						// logic after it is skipped.
						return null;
					} else {
						Header header = httpResponse
								.getFirstHeader("Content-Encoding");
						if (header != null
								&& header.getValue()
										.equalsIgnoreCase("gzip")) {
							inputStream = new GZIPInputStream(
									new BufferedInputStream(inputStream));
						}
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						// 创建字节输出流对象
						byte[] buffer = new byte[1024]; // 创建存放数据的相对数组
						int len = 0;
						// 循环从输入流中读取数据
						while ((len = inputStream.read(buffer)) != -1) {
							// 每次写入outStream字节输出流中，读了多少就写多少
							outStream.write(buffer, 0, len);
						}
						result = outStream.toByteArray(); // 得到文件的二进制数据
						outStream.close();
						if(IMChannel.DEBUG){
							WxLog.d(TAG, new String(result));
						}
					}
				} else {
					// Here the error code is the HTTP status itself, for example 500, unlike the
					// fixed 255 on the upload path.
					errorCode = httpResponse.getStatusLine().getStatusCode();
					WxLog.w(TAG,
							"url:"
									+ this.url
									+ " httpCode:"
									+ httpResponse.getStatusLine()
											.getStatusCode());
				}
			} else {
				// A missing client gives null with no retry, though the finally still reports a
				// failed-free event with errorCode 0.
				return null;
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
		}catch (OutOfMemoryError e){
			errorCode = 6;
			WxLog.e(TAG, "OutOfMemoryError", e);
		}  catch (AssertionError e) {
			errorCode = 7;
			WxLog.e("WxException", e.getMessage(), e);
		}finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				WxLog.e("WxException", e1.getMessage(), e1);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e1) {
				WxLog.e("WxException", e1.getMessage(), e1);
			}
			
			long sent = 0, recv = 0;
			if (httpClient != null) {
				try {
					ClientConnectionManager manager = httpClient.getConnectionManager();
					// Shutting down the manager frees the connection; the byte counts are read
					// afterwards from the measuring manager, and other managers leave them at 0.
					manager.shutdown();

					if (manager instanceof MeasuringClientConnManager) {
						MeasuringClientConnManager mccm = (MeasuringClientConnManager) manager;
						recv = mccm.getReceivedBytes();
						sent = mccm.getSentBytes();
					}
				} catch (AssertionError e) {
					WxLog.e("WxException", e.getMessage(), e);
				}

				httpClient = null;
			}

			// 上报网络请求流量、错误代码与请求时间
			final long elapsed = SystemClock.elapsedRealtime() - start;
			String url = this.url;
			int idx = url.indexOf("?");
			if (idx > 0) {
				url = url.substring(0, idx);
			}
			Map<String, String> args = new HashMap<String, String>();
			args.put("sent", String.valueOf(sent));
			args.put("recv", String.valueOf(recv));
			// The event's boolean and "1"/"0" mark success or failure, and failures also carry the
			// code in args.
			if (errorCode == 0) {
				UTWrapper.commitCustomUTEvent(
					"Page_HTTP",
					65131,
					false,
					url,
					"1",
					String.valueOf(elapsed),
					args);
			} else {
				args.put("code", String.valueOf(errorCode));
				UTWrapper.commitCustomUTEvent(
					"Page_HTTP",
					65131,
					true,
					url,
					"0",
					String.valueOf(elapsed),
					args);
			}
		}

		// With a callback, the first failure retries once by recursion and the second calls
		// onError; the recursive call reports its own event, so a retried request logs two.
		if (jsonInterpret!=null && errorCode!=0){			
			if(mIsRetried){
				jsonInterpret.onError(errorCode, "");//出错最多重试一次				
			}else{
				mIsRetried = true;
				WxLog.d(TAG, "doHttpPostDefault retry");				
				return doHttpPostDefault();
			}		
			return null;
		}
		
		// Without a callback, a null result, from a non-200 reply or an exception, also gets the
		// one retry.
		if (result == null && !mIsRetried) {
			mIsRetried = true;
			WxLog.d(TAG, "doHttpPostDefault retry");			
			result = doHttpPostDefault();
		}		
		return result;
	}

	private byte[] doUploadHttpPost() {
		WxLog.d(TAG, "doUploadHttpPost");

		HttpResponse httpResponse = null;
		HttpClient httpClient = createHttpClient();
		BasicHttpContext httpContext = new BasicHttpContext();
		InputStream inputStream = null;
		BufferedReader reader = null;
		byte[] result = null;
		int errorCode = 0;

		long start = SystemClock.elapsedRealtime();
		try {
			if (httpClient != null) {
				HttpPost httpPost = new HttpPost(this.url);
				// Unlike the form path, no Accept-encoding header is sent and the reply below is
				// read without gzip handling.
				httpPost.addHeader("Charset", charset);
				httpPost.addHeader("User-Agent", sUserAgent);

				CustomMultiPartEntity reqEntity = new CustomMultiPartEntity();
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName(charset)));
					}
				}

				if (fileParams != null) {
					for (Map.Entry<String, String> entry : fileParams.entrySet()) {
						String filePath = entry.getValue();
						File imgFile = new File(filePath);
						// The MIME type comes from the file suffix, for example "/a/b.png" gives
						// image/png.
						FileBody cb = new FileBody(imgFile, getContentType(getSuffix(filePath)), charset);
						reqEntity.addPart(entry.getKey(), cb);
					}
				}
				// Must run after every part is added, because the progress percentage divides by
				// this total; an unknown length of -1 turns progress reports off.
				reqEntity.setTotalSize(reqEntity.getContentLength());
				httpPost.setEntity(reqEntity);

				httpResponse = httpClient.execute(httpPost, httpContext);
				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					throw new IllegalArgumentException(
							"HTTP entity may not be null");
				}
				inputStream = entity.getContent();
				if (inputStream == null) {
					WxLog.w(TAG, "doUploadHttpPost in null");
					return result;
				}
				if (entity.getContentLength() > Integer.MAX_VALUE) {
					throw new IllegalArgumentException(
							"HTTP entity too large to be buffered in memory");
				}

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					if (jsonInterpret != null) {
						reader = new BufferedReader(new InputStreamReader(
								inputStream, charset));
						String line = reader.readLine();
						StringBuilder jSonBuilder = new StringBuilder();
						while (line != null) {
							jSonBuilder.append(line);
							line = reader.readLine();
						}
						if(IMChannel.DEBUG){
							WxLog.d(TAG, jSonBuilder.toString());
						}							
						jsonInterpret.onSuccess(jSonBuilder.toString());
						return null;
					} else {
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						// 创建字节输出流对象
						byte[] buffer = new byte[1024]; // 创建存放数据的相对数组
						int len = 0;
						// 循环从输入流中读取数据
						while ((len = inputStream.read(buffer)) != -1) {
							// 每次写入outStream字节输出流中，读了多少就写多少
							outStream.write(buffer, 0, len);
						}
						result = outStream.toByteArray(); // 得到文件的二进制数据
						outStream.close();
						if(IMChannel.DEBUG){
							WxLog.d(TAG, new String(result));
						}							
					}
				} else {
					// Any non-200 status is reduced to 255, so the real status shows only in the
					// log line.
					errorCode = 255;
					WxLog.w(TAG,
							"url:"
									+ this.url
									+ " httpCode:"
									+ httpResponse.getStatusLine()
											.getStatusCode());
				}
			} else {
				return null;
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
		}catch (OutOfMemoryError e){
			errorCode = 6;
			WxLog.e(TAG, "OutOfMemoryError", e);
		} catch (AssertionError e) {
			errorCode = 7;
			WxLog.e("WxException", e.getMessage(), e);
		}finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				WxLog.e("WxException", e1.getMessage(), e1);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e1) {
				WxLog.e("WxException", e1.getMessage(), e1);
			}

			long sent = 0, recv = 0;
			if (httpClient != null) {
				try {
					ClientConnectionManager manager = httpClient.getConnectionManager();
					manager.shutdown();

					if (manager instanceof MeasuringClientConnManager) {
						MeasuringClientConnManager mccm = (MeasuringClientConnManager) manager;
						recv = mccm.getReceivedBytes();
						sent = mccm.getSentBytes();
					}
				} catch (AssertionError e) {
					WxLog.e("WxException", e.getMessage(), e);
				}

				httpClient = null;
			}

			// 上报网络请求流量、错误代码与请求时间
			final long elapsed = SystemClock.elapsedRealtime() - start;
			String url = this.url;
			int idx = url.indexOf("?");
			if (idx > 0) {
				url = url.substring(0, idx);
			}
			Map<String, String> args = new HashMap<String, String>();
			args.put("sent", String.valueOf(sent));
			args.put("recv", String.valueOf(recv));
			if (errorCode == 0) {
				UTWrapper.commitCustomUTEvent(
					"Page_HTTP",
					65131,
					false,
					url,
					"1",
					String.valueOf(elapsed),
					args);
			} else {
				args.put("code", String.valueOf(errorCode));
				UTWrapper.commitCustomUTEvent(
					"Page_HTTP",
					65131,
					true,
					url,
					"0",
					String.valueOf(elapsed),
					args);
			}
		}

		// Same one-retry rule as the form path; a retry rebuilds the multipart entity from the
		// file paths, so the files are read again.
		if (jsonInterpret!=null && errorCode!=0){		
			if(mIsRetried){
				jsonInterpret.onError(errorCode, "");//出错最多重试一次
			}else{
				mIsRetried = true;
				WxLog.d(TAG, "doUploadHttpPost retry");	
				return doUploadHttpPost();
			}		
			return null;
		} 
		
		if (result == null && !mIsRetried) {
			mIsRetried = true;
			WxLog.d(TAG, "doUploadHttpPost retry");	
			result = doUploadHttpPost();
		}
		return result;
	}
	
	/**
	 * Multipart entity that counts bytes as the body is written and turns them into a percentage
	 * for jsonInterpret.onProgress.
	 */
	private class CustomMultiPartEntity extends MultipartEntity {
		/**
		 * Total body length as a float, so the percentage is computed in floating point instead of
		 * integer division.
		 */
		private float totalSize;
		
		public CustomMultiPartEntity() {
			super();
		}
		
		public void setTotalSize(float totalSize) {
			this.totalSize = totalSize;
		}
		
		@Override
		public void writeTo(OutputStream outputStream) throws IOException {
			// Each writeTo call wraps the stream anew, so the byte count starts from 0 every time
			// the body is written.
			super.writeTo(new CountingOutputStream(outputStream));
		}
		
        private class CountingOutputStream extends FilterOutputStream {
            private long transferred = 0;

            public CountingOutputStream(final OutputStream out) {
                super(out);
            }
            
            /**
             * Forwards the chunk and then reports progress; for example 512 of 2048 bytes gives
             * (int)(0.25 * 100) = 25.
             */
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                transferred += length;
                if(totalSize >0 && jsonInterpret!=null){
                	jsonInterpret.onProgress((int)(transferred/totalSize*100));
                }

            }

            /**
             * The single-byte path also logs at debug level on every byte.
             */
            public void write(int oneByte) throws IOException {
                out.write(oneByte);
                transferred++;
                WxLog.d(TAG, "totalSize" + totalSize
                        + "transferred" + transferred);
                if(totalSize >0 && jsonInterpret!=null){
                	jsonInterpret.onProgress((int)(transferred/totalSize*100));
                } 
            }
        }
    }
	
	/**
	 * Suffix checks are case-sensitive, so "PNG" or an unknown suffix falls through to image/jpeg.
	 */
	private String getContentType(String suffix) {
		if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
			suffix = "jpeg";
		} else if("png".equals(suffix)) {
			suffix = "png";
		} else if("amr".equals(suffix)) {
			// amr audio is sent as generic binary, not as an image type.
			return "application/octet-stream";
		} else if("zip".equals(suffix)) {
			return "application/zip";			
		} else {
			// unknown suffixes are sent as JPEG
			suffix = "jpeg";
		}
		
		return "image/" + suffix;
	}
	
	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is last; a dot in
	 * a folder name, as in "d.v/f", yields "v/f".
	 */
	private String getSuffix(String filename) {
		int index = filename.lastIndexOf('.');
		if (index != -1 && index + 1 < filename.length()) {
			return filename.substring(index + 1);
		}
		
		return "";
	}
}
