/*
 * Holds the public message API's enums; the private constructor stops instances.
 */
package com.alibaba.mobileim.channel;

/**
 * Enums of the public message API.
 */
public class YWEnum {

    private YWEnum() {
    }

    /**
     * Which version of an image message's picture is asked for.
     */
    public enum ShowImageResolutionType {
        ORIGINAL_IMAGE,
        THUMNAIL_IMAGE
    }
}
