/*
 * Streams a file's bytes into a multipart body in 4096-byte reads. It reports the file name, the
 * given MIME type and charset, the "binary" encoding and the file's current length.
 */
package com.alibaba.mobileim.channel.http.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file sent as a part of a multipart body.
 */
public class FileBody implements ContentBody {

    private final File file;
    private final String mimeType;
    private final String charset;

    /**
     * Only the file is checked; mimeType and charset are stored as given, null included.
     */
    public FileBody(File file, String mimeType, String charset) {
        if (file == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.file = file;
        this.mimeType = mimeType;
        this.charset = charset;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Opening a new stream on each call lets the body be written again, as a repeatable entity
        // needs.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            // The stream is closed in finally, so the file is released even when a write fails.
            in.close();
        }
    }

    @Override
    public String getFilename() {
        // Only the last path element goes into the filename attribute, not the directory.
        return file.getName();
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public long getContentLength() {
        // Read at each call, so if the file changes between the length check and the write, the
        // two counts no longer match.
        return file.length();
    }
}
