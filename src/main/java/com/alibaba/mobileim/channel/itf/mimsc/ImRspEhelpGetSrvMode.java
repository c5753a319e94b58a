/*
 * Encodes and decodes a fixed-size response with one string, a byte return code, a byte state and
 * a long timestamp. packData writes a field count of 4 and then each field behind a tag byte.
 * unpackBody reads the fields back in that order. The string and return code are required; the
 * state and timestamp are read only when the leading count covers them.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 服务器模式应答中心实体
 */
public class ImRspEhelpGetSrvMode extends PackData implements ItfPacker{
	
	public static final int CMD_ID = 0x1010081;
	private String uid_;
	private byte retcode_;
	/**
	 * Left at 0xff when the received count is below 3 and the state is not read.
	 */
	private byte onServer_ = (byte) 0xff;
	private long timestamp_ = 0L;
	
	public String getUid() {
		return uid_;
	}
	public void setUid(String uid_) {
		this.uid_ = uid_;
	}
	public byte getRetcode() {
		return retcode_;
	}
	public void setRetcode(byte retcode_) {
		this.retcode_ = retcode_;
	}
	public byte getOnServer() {
		return onServer_;
	}
	public void setOnServer(byte onServer_) {
		this.onServer_ = onServer_;
	}
	public long getTimestamp() {
		return timestamp_;
	}
	public void setTimestamp(long timestamp_) {
		this.timestamp_ = timestamp_;
	}
    public int size() {
      // 79 % 8 is 7, so 1 byte of padding is added and size returns 80.
      int iLen = 79;
      if (iLen % 8 != 0) {
    	  iLen += 8 - iLen % 8;
      }
      return iLen;
    }
	private void packBody()
	{
		setOutCursor(0);
		packByte((byte)4);
		packByte((byte)64);
		packString(uid_,64,0);
		packByte((byte)2);
		packByte(retcode_);
		packByte((byte)2);
		packByte(onServer_);
		packByte((byte)8);
		packLong(timestamp_);
	}
	
	public byte[] packData() {
		int size = size();
		byte[] bytes = new byte[size];
		resetOutBuff(bytes);
		packBody();
		return bytes;
	}
	
    private int unpackBody(byte[] body)
    {	
    	try {
			resetInBuff(body);
		    int iMsgLength = unpackByte();
		    // A count below 2 returns 3, since the string and return code must both be present.
		    if (iMsgLength < 0x02) {
		    	return 0x03;
		    }
		
		    if (unpackFieldType().baseType_ != 0x40) {
		    	return 0x05;
		    }
		    uid_ = unpackString(64,0 );
		    if (unpackFieldType().baseType_ != 0x02) {
		    	return 0x05;
		    }
		    retcode_ = unpackByte(); 
		    // A count of 2 stops after the return code, 3 also reads the state, and 4 or more also
		    // reads the timestamp. A PackException in this block is ignored and 0 is returned with
		    // the earlier values kept.
		    try { 
			    if (iMsgLength < 0x03) {
			    	return 0x00;
			    }
			    if (unpackFieldType().baseType_ != 0x02) {
			    	return 0x05;
			    }
			    onServer_ = unpackByte(); 
			    if (iMsgLength < 0x04) {
			    	return 0x00;
			    }
			    if (unpackFieldType().baseType_ != 0x08) {
			    	return 0x05;
			    }
			    timestamp_ = unpackLong();
			    
		    }catch (PackException e){
		    	// 可选字段解析失败时忽略，保留已解析的内容
		    }
		    return 0x00;
		    
    	} catch (PackException e) {
    		WxLog.e("WxSdk", e.getMessage(), e);
    		return e.getErrcode();
    	} catch (Exception e) {
    		WxLog.e("WxSdk", e.getMessage(), e);
    		return 0x07;
    	}  	
    	
    }
    public int unpackData(byte[] szBody)
    {
      return unpackBody(szBody);
    }
	
}
