/*
 * Lists the header values and the length that a multipart part reports about itself.
 */
package com.alibaba.mobileim.channel.http.mime.content;

/**
 * What a multipart body part says about its content in its headers.
 */
public interface ContentDescriptor {

    String getMimeType();

    /**
     * Null when the content is binary.
     */
    String getCharset();

    /**
     * Written as the value of the part's Content-Transfer-Encoding header.
     */
    String getTransferEncoding();

    /**
     * -1 when the length is not known beforehand.
     */
    long getContentLength();
}
