/*
 * Carries only a message. Being unchecked, it need not be declared or caught by callers.
 */
package com.alibaba.mobileim.channel.exception;

/**
 * Unchecked error raised by the channel layer for states and values it refuses.
 */
public class WXRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WXRuntimeException(String message) {
        super(message);
    }
}
