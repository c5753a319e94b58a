/*
 * Packs and unpacks, in Java using PackData, a record of two strings, uid_ and fid_, plus a status
 * byte. packData allocates size() bytes, binds them with resetOutBuff, and has packBody write
 * version 3, then each field behind its tag byte. unpackBody reads the fields back in the same
 * order. It returns 0 on success, 3 for a version below 3, 5 on a wrong tag, the PackException
 * code, or 7 for other errors.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

public class ImReqEhelpChgSrvMode extends PackData implements ItfPacker {
	final public static int CMD_ID = 0x1000074;

	private String uid_;

	public String getUid() {
		return uid_;
	}
	public void setUid(String uid) {
		this.uid_ = uid;
	}

	private String fid_;

	public String getFid() {
		return fid_;
	}
	public void setFid(String fid) {
		this.fid_ = fid;
	}

	private byte status_;

	public byte getStatus() {
		return status_;
	}
	public void setStatus(byte status) {
		this.status_ = status;
	}

	// 取得 packData 后的数据长度
	public int size() {
		// The terms follow packBody's writes in order: version, tag, 64 for uid_, tag, 64 for
		// fid_, tag and status. That sums to 133, which rounds up to 136. Changing the 64 passed
		// to packString needs the same change here.
		int len = 1 + 1 + 64 + 1 + 64 + 1 + 1;

		if(len % 8 != 0)
			len += 8 - len % 8;

		return len;
	}

	private void packBody()
	{
		setOutCursor(0);

		packByte((byte)3); // version
		packByte((byte) 0x40);
		packString(uid_, 64, 0);
		packByte((byte) 0x40);
		packString(fid_, 64, 0);
		packByte((byte) 0x02);
		packByte(status_);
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

			//uid_
			if(unpackFieldType().baseType_ != 0x40)
				return 5;
			uid_ = unpackString(64, 0);

			//fid_
			if(unpackFieldType().baseType_ != 0x40)
				return 5;
			fid_ = unpackString(64, 0);

			//status_
			if(unpackFieldType().baseType_ != 0x02)
				return 5;
			status_ = unpackByte();

			return 0;

		} catch(PackException e) {
			WxLog.e("WxSdk", e.getMessage(), e);
			return e.getErrcode();
		} catch(Exception e) {
			WxLog.e("WxSdk", e.getMessage(), e);
			return 7;
		}
	}

	@Override
	public int unpackData(byte[] data)
	{
		return unpackBody(data);
	}

}
