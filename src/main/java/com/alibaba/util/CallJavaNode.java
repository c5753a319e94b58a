/*
 * Argument and result slots that JNIUtil.callJavaFunc reads by command code and writes results
 * back into.
 */
package com.alibaba.util;

public class CallJavaNode{
	public int cmd;
	public int i1;
	public int i2;
	public long l1;
	public long l2;
	public String s1;
	public String s2;
	public byte[] a1;
	public byte[] a2;

	public int rcode;
	public long rl1;
	public String rs1;
	public String rs2;
	public byte[] ra1;
	public byte[] ra2;
}
