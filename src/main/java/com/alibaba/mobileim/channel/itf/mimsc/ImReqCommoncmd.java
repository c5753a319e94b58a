/*
 * Encodes and decodes, in Java on top of PackData, a versioned record holding a service code, a
 * command and a request string. packData sizes a buffer with size(), binds it with resetOutBuff,
 * and has packBody write version 3 followed by each field behind its tag byte. unpackBody reads
 * the same sequence back and checks each tag. The field order and tags in packBody and unpackBody
 * must stay in step, or decoding returns 5.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

public class ImReqCommoncmd extends PackData {
	final public static int CMD_ID = 0x1000400;

	private int serviceCode_;

	public int getServiceCode() {
		return serviceCode_;
	}
	public void setServiceCode(int serviceCode) {
		this.serviceCode_ = serviceCode;
	}

	private int cmd_;

	public int getCmd() {
		return cmd_;
	}
	public void setCmd(int cmd) {
		this.cmd_ = cmd;
	}

	private String req_;

	public String getReq() {
		return req_;
	}
	public void setReq(String req) {
		this.req_ = req;
	}

	// 取得 packData 后的数据长度
	public int size() {
		// Starts from a fixed 16, adds stringLen(req_) and rounds up to a multiple of 8. For
		// example, a stringLen of 10 gives 26, and rounding adds 6 to reach 32.
		int len = 8 * 2;
		len += stringLen(req_);
		if(len % 8 != 0)
			len += 8 - len % 8;

		return len;
	}

	private void packBody()
	{
		setOutCursor(0);

		packByte((byte)3); // version
		packByte((byte) 0x06);
		packInt(serviceCode_);
		packByte((byte) 0x06);
		packInt(cmd_);
		packByte((byte) 0x40);
		packString(req_);
	}

	public byte[] packData()
	{
		int len = size();

		byte[] buff = new byte[len];

		resetOutBuff(buff);
		packBody();

		return buff;
	}

	private int unpackBody(byte[] data)
	{
		try {
			resetInBuff(data);
			byte version = unpackByte();
			if(version < 3)
				return 3;

			//serviceCode_
			if(unpackFieldType().baseType_ != 0x06)
				return 5;
			serviceCode_ = unpackInt();

			//cmd_
			if(unpackFieldType().baseType_ != 0x06)
				return 5;
			cmd_ = unpackInt();

			//req_
			if(unpackFieldType().baseType_ != 0x40)
				return 5;
			req_ = unpackString();

			return 0;

		} catch(PackException e) {
			WxLog.e("WxSdk", e.getMessage(), e);
			// Failures are logged and returned as codes instead of thrown: the PackException's own
			// code, or 7 for any other exception.
			return e.getErrcode();
		} catch(Exception e) {
			WxLog.e("WxSdk", e.getMessage(), e);
			return 7;
		}
	}

	public int unpackData(byte[] data)
	{
		return unpackBody(data);
	}

}
