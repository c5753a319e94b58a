/*
 * Immutable pair of a status and a body.
 */
package com.alibaba.tcms.request;

/**
 * Outcome of a BaseRequest: the HTTP status (or -1 when no response was read) and the body.
 */
public class Response {

    private final int errorCode;

    private final byte[] content;

    /**
     * Package-private, so only the request package builds responses.
     */
    Response(int errorCode, byte[] content) {
        this.errorCode = errorCode;
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Only status 200 with a body counts; 204, other 2xx codes and -1 are all failures.
     */
    public boolean isSuccess() {
        return errorCode == 200 && content != null;
    }
}
