/*
 * Builds a multipart/form-data body from named parts kept in two parallel lists, in the order they
 * were added. partHeader and closingLine are rebuilt from the fixed boundary on each use, so
 * getContentLength and writeTo walk the same parts and produce matching byte counts. getContent
 * writes the whole body into memory and serves it from there.
 */
package com.alibaba.mobileim.channel.http.mime;

import com.alibaba.mobileim.channel.http.mime.content.ContentBody;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A multipart/form-data request body (RFC 2388): each added part is written with its
 * Content-Disposition, Content-Type and Content-Transfer-Encoding headers between boundary lines.
 */
public class MultipartEntity extends AbstractHttpEntity {

    /**
     * The 64 characters that boundary characters are picked from.
     */
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Header text, including part names and file names, is encoded as UTF-8.
     */
    private static final Charset HEADER_CHARSET = Charset.forName("UTF-8");
    private static final byte[] CR_LF = "\r\n".getBytes(HEADER_CHARSET);

    /**
     * Chosen once per entity, so the Content-Type header and every written part use the same
     * boundary.
     */
    private final String boundary;
    /**
     * Parallel to bodies: names.get(i) is the name of bodies.get(i).
     */
    private final List<String> names = new ArrayList<String>();
    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    public MultipartEntity() {
        super();
        this.boundary = generateBoundary();
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    /**
     * Parts are written in call order, and the same name may be added more than once.
     */
    public void addPart(String name, ContentBody body) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        if (body == null) {
            throw new IllegalArgumentException("Body may not be null");
        }
        names.add(name);
        bodies.add(body);
    }

    private static String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * For a FileBody of "a.jpg" named "file", this builds the boundary line, a Content-Disposition
     * with name="file" and filename="a.jpg", then Content-Type, Content-Transfer-Encoding and an
     * empty line, each ending in CRLF.
     */
    private byte[] partHeader(String name, ContentBody body) {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
        // Only parts that have a file name, such as FileBody, get the filename attribute.
        if (body.getFilename() != null) {
            sb.append("; filename=\"").append(body.getFilename()).append("\"");
        }
        sb.append("\r\n");
        sb.append("Content-Type: ").append(body.getMimeType());
        if (body.getCharset() != null) {
            sb.append("; charset=").append(body.getCharset());
        }
        sb.append("\r\n");
        sb.append("Content-Transfer-Encoding: ").append(body.getTransferEncoding()).append("\r\n");
        // The empty line ends the part headers, and the content follows directly after it.
        sb.append("\r\n");
        return sb.toString().getBytes(HEADER_CHARSET);
    }

    private byte[] closingLine() {
        return ("--" + boundary + "--\r\n").getBytes(HEADER_CHARSET);
    }

    @Override
    public boolean isRepeatable() {
        // True because writeTo rebuilds everything from the stored parts on each call.
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * The exact number of bytes writeTo produces, or -1 when a part does not know its length.
     */
    @Override
    public long getContentLength() {
        long total = 0;
        for (int i = 0; i < bodies.size(); i++) {
            ContentBody body = bodies.get(i);
            long len = body.getContentLength();
            if (len < 0) {
                return -1;
            }
            // Each part adds its header bytes, its content bytes and 2 bytes for the CRLF after
            // the content. A 100-byte header with a 10-byte string body adds 112.
            total += partHeader(names.get(i), body).length + len + CR_LF.length;
        }
        // The closing line adds the boundary length plus 6 bytes; with no parts, this is the whole
        // length.
        return total + closingLine().length;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Buffers the full body, file contents included, in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        for (int i = 0; i < bodies.size(); i++) {
            ContentBody body = bodies.get(i);
            outstream.write(partHeader(names.get(i), body));
            body.writeTo(outstream);
            // The CRLF after each part's content keeps the next boundary on its own line.
            outstream.write(CR_LF);
        }
        outstream.write(closingLine());
        outstream.flush();
    }
}
