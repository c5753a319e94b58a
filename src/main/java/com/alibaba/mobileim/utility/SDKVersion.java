/*
 * Holds the SDK's version as a single integer constant.
 */
package com.alibaba.mobileim.utility;

public class SDKVersion {
    public final static int VERSION = 14403238;
}
