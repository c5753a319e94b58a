/*
 * Declares a body of content that can write its bytes to an output stream and report a file name.
 */
package com.alibaba.mobileim.channel.http.mime.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A self enclosed content body.
 *
 */
public interface ContentBody extends ContentDescriptor {
    void writeTo(OutputStream out) throws IOException;
    String getFilename();
}
