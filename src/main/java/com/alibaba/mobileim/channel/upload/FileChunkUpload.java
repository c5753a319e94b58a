/*
 * Sends a file to a URL in blocks of at most 64 KiB, resuming from a stored point when the file's
 * id still matches. upload drives the loop: it reads each block, postBlock posts it, and
 * isAccepted judges the answer. After every accepted block except the last, it saves or updates a
 * Position through ChunkPosition. The stored point is deleted when the last block is accepted, or
 * when the point turns out not to fit the file. Every outcome reaches the callback exactly once as
 * onSuccess or onError, with onProgress calls along the way.
 */
package com.alibaba.mobileim.channel.upload;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Uploads a file in blocks, one POST per block: the request parameters plus fileId, fileSize,
 * offset, blockOrder and blockSize go in the query string, the block bytes are the body. After
 * each accepted block the resume point is stored, so a later upload of the same file goes on
 * from there. The callback gets onProgress per block and, as onSuccess, the server's answer to
 * the last block, or the first answer that does not accept a block (code other than 200 or 0);
 * transport failures go to onError.
 */
public class FileChunkUpload {

    private static final String TAG = "FileChunkUpload";
    /**
     * 65536 bytes, so a 150000-byte file goes in three blocks: 65536, 65536 and 18928.
     */
    private static final int BLOCK_SIZE = 64 * 1024;
    /**
     * Milliseconds, applied to both connecting and waiting for data on the socket.
     */
    private static final int TIMEOUT = 30000;

    private final String mUrl;
    private final File mFile;
    private final Map<String, String> mParams;
    private final ChunkPosition mChunkPosition;
    private final IWxCallback mCallback;

    public FileChunkUpload(String url, File file, Map<String, String> params, ChunkPosition chunkPosition,
            IWxCallback callback) {
        mUrl = url;
        mFile = file;
        mParams = params;
        mChunkPosition = chunkPosition;
        mCallback = callback;
    }

    public void upload() {
        if (mFile == null || !mFile.isFile()) {
            onError(6, "file not exist, please check!");
            return;
        }
        long fileSize = mFile.length();
        // The same id is sent with every block and compared with the stored point, so a file whose
        // id changed cannot resume from an old offset.
        String fileId = WXUtil.getFileMd5Hash(mFile.getAbsolutePath());
        if (TextUtils.isEmpty(fileId)) {
            onError(3, "file can not be read");
            return;
        }

        long offset = 0;
        int blockOrder = 0;
        boolean saved = false;
        if (mChunkPosition != null) {
            Position last = mChunkPosition.fetchPosition(mFile);
            if (last != null) {
                // A point at 0 or at or beyond the file's length is no use for resuming, so upload
                // starts over at offset 0 and block 0.
                if (fileId.equals(last.fileId) && last.position > 0 && last.position < fileSize) {
                    offset = last.position;
                    blockOrder = last.blockOrder;
                    saved = true;
                } else if (!TextUtils.isEmpty(last.fileId)) {
                    // The file has changed since that point was saved, so it is of no use.
                    mChunkPosition.deletePosition(last.fileId);
                }
            }
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(mFile, "r");
            while (true) {
                // On resume from 131072 in a 150000-byte file, len is 18928. An empty file gives
                // len 0, so one empty block is posted and the loop ends at once.
                int len = (int) Math.min(BLOCK_SIZE, fileSize - offset);
                byte[] block = new byte[len];
                raf.seek(offset);
                // If the file has shrunk since its length was read, readFully throws EOFException,
                // which the catch below reports as code 3.
                raf.readFully(block);

                String response = postBlock(fileId, fileSize, offset, blockOrder, block);
                // postBlock has already reported the failure through onError, so only returning is
                // needed.
                if (response == null) {
                    return;
                }
                if (!isAccepted(response)) {
                    // The caller reads the code (e.g. an expired token) from the answer itself.
                    onSuccess(response);
                    return;
                }
                offset += len;
                blockOrder++;
                // The stored point is deleted only when one was loaded or successfully saved
                // during this run.
                if (offset >= fileSize) {
                    if (mChunkPosition != null && saved) {
                        mChunkPosition.deletePosition(fileId);
                    }
                    onProgress(100);
                    onSuccess(response);
                    return;
                }
                if (mChunkPosition != null) {
                    Position position = new Position();
                    position.filePath = mFile.getAbsolutePath();
                    position.fileId = fileId;
                    position.position = offset;
                    position.blockOrder = blockOrder;
                    // saved stays false after a failed savePosition, so the next block tries a
                    // save again instead of an update.
                    if (saved) {
                        mChunkPosition.updatePosition(position);
                    } else {
                        saved = mChunkPosition.savePosition(position);
                    }
                }
                // Example: after the first block of 150000 bytes, 65536 * 100 / 150000 gives 43.
                onProgress((int) (offset * 100 / fileSize));
            }
        } catch (IOException e) {
            // Covers failures to open, seek or read the local file; no resume point is written for
            // the failed block.
            WxLog.w(TAG, e);
            onError(3, "");
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    WxLog.w(TAG, e);
                }
            }
        }
    }

    /**
     * Returns the body of a 200 answer, or null after reporting the failure to the callback.
     */
    private String postBlock(String fileId, long fileSize, long offset, int blockOrder, byte[] block) {
        // Each block gets its own client, and the finally block shuts down its connection manager.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        int errorCode;
        try {
            StringBuilder url = new StringBuilder(mUrl);
            // Appends to an existing query string when the URL already has one.
            url.append(mUrl.indexOf('?') == -1 ? '?' : '&');
            if (mParams != null) {
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    appendParam(url, entry.getKey(), entry.getValue());
                }
            }
            appendParam(url, "fileId", fileId);
            appendParam(url, "fileSize", String.valueOf(fileSize));
            appendParam(url, "offset", String.valueOf(offset));
            appendParam(url, "blockOrder", String.valueOf(blockOrder));
            appendParam(url, "blockSize", String.valueOf(block.length));
            // The fileId to blockSize parameters are never null, so the builder always ends in
            // '&', and this strips it.
            url.setLength(url.length() - 1);

            HttpPost post = new HttpPost(url.toString());
            post.addHeader("User-Agent", HttpChannel.getUserAgent());
            ByteArrayEntity entity = new ByteArrayEntity(block);
            entity.setContentType("application/octet-stream");
            post.setEntity(entity);

            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // The body is read whatever the status; only a 200 answer's body is returned.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status == HttpStatus.SC_OK) {
                return body;
            }
            WxLog.w(TAG, "url:" + mUrl + " httpCode:" + status);
            // Error codes passed to onError: 255 for a non-200 status, 1 for a timeout, 2 for a
            // protocol error, 3 for other I/O errors, and 4 for an IllegalArgumentException such
            // as a malformed URL.
            errorCode = 255;
        } catch (SocketTimeoutException e) {
            WxLog.w(TAG, e);
            errorCode = 1;
        } catch (ClientProtocolException e) {
            WxLog.w(TAG, e);
            errorCode = 2;
        } catch (IOException e) {
            WxLog.w(TAG, e);
            errorCode = 3;
        } catch (IllegalArgumentException e) {
            WxLog.w(TAG, e);
            errorCode = 4;
        } finally {
            client.getConnectionManager().shutdown();
        }
        onError(errorCode, "");
        return null;
    }

    private static void appendParam(StringBuilder url, String key, String value)
            throws UnsupportedEncodingException {
        // A null key or value drops the whole pair, so no '&' is added for it.
        if (key == null || value == null) {
            return;
        }
        url.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
    }

    /**
     * A block counts as accepted when the answer is JSON whose "code" is 200 or 0, or has none.
     */
    private static boolean isAccepted(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-numeric code counts as 200. A body that is not a JSON object
            // throws, and is then treated as a refusal and handed to onSuccess.
            int code = json.optInt("code", 200);
            return code == 200 || code == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * onSuccess, onProgress and onError do nothing when no callback was given.
     */
    private void onSuccess(String response) {
        if (mCallback != null) {
            mCallback.onSuccess(response);
        }
    }

    private void onProgress(int progress) {
        if (mCallback != null) {
            mCallback.onProgress(progress);
        }
    }

    private void onError(int code, String info) {
        if (mCallback != null) {
            mCallback.onError(code, info);
        }
    }
}
