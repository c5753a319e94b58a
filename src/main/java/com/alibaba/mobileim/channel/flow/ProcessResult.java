/*
 * Starts as a failure, with success and needBreak false and only the error code set. A processor
 * then fills in the rest, as UploadProcessor does with 200 and its TipInfo.
 */
package com.alibaba.mobileim.channel.flow;

import java.io.Serializable;

/**
 * Outcome of a TaskProcessor: success flag, an error code and text, whether the flow must stop
 * here, and an object to show (e.g. a TipInfo).
 */
public class ProcessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean success;
    public int errorCode;
    public String errorDesc;
    public boolean needBreak;
    public Serializable obj;

    public ProcessResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
