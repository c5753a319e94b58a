/*
 * Checked exception for packing and parsing failures. Besides its message it carries an integer
 * error code, which is one of PackData's PACK_ values when PackData throws it.
 */
package com.alibaba.mobileim.channel.itf;

public class PackException extends Exception{

	private static final long serialVersionUID = 1L;
	private int errcode_ = 0;

	public PackException(int errcode, String arg) {
		super(arg);
		errcode_ = errcode;
	}

	public PackException(int errcode) {
		this(errcode, "unknown");
	}

	public int getErrcode() {
		return errcode_;
	}

	public void setErrcode(int errcode) {
		this.errcode_ = errcode;
	}

}
