/*
 * Holds a text field already encoded as bytes, and reports it as text/plain with its charset and
 * the "8bit" encoding.
 */
package com.alibaba.mobileim.channel.http.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A text form field sent as a part of a multipart body.
 */
public class StringBody implements ContentBody {

    private final byte[] content;
    private final Charset charset;

    public StringBody(String text, Charset charset) {
        if (text == null) {
            throw new IllegalArgumentException("Text may not be null");
        }
        if (charset == null) {
            // A null charset falls back to US-ASCII.
            charset = Charset.forName("US-ASCII");
        }
        // Encoding once here keeps getContentLength and writeTo in step. For example, "é" in UTF-8
        // is stored as 2 bytes, so the length is 2.
        this.content = text.getBytes(charset);
        this.charset = charset;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
    }

    /**
     * A form field has no file name.
     */
    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public String getCharset() {
        // The header names the charset actually used, including the US-ASCII fallback.
        return charset.name();
    }

    @Override
    public String getTransferEncoding() {
        return "8bit";
    }

    @Override
    public long getContentLength() {
        return content.length;
    }
}
