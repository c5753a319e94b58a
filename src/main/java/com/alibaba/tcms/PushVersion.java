/*
 * Holds the SDK version number, which PushConstant inherits through subclassing.
 */
package com.alibaba.tcms;

/**
* Push SDK版本号<br>
* 
* 特别注意：如果升级没有增加内部功能，不要随便升级
*/
public class PushVersion {

	public static final int XPUSH_SDK_VERSION = 14403237;
}
