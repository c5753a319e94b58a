/*
 * Immutable pair of a code and reply text; only the text has a getter.
 */
package com.alibaba.tcms.client;

/**
 * Reply of the push service: the result code and the reply text.
 */
public class ResultMessage {

    private final int code;

    private final String result;

    public ResultMessage(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
