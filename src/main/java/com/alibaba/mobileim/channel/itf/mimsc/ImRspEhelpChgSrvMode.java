/*
 * Encodes and decodes a fixed-size response with two strings, a byte return code, a byte state and
 * a long timestamp. packData writes a field count of 5, then each field behind a tag byte.
 * unpackBody reads the fields in the same order. It needs the first three fields and reads the
 * last two only when the leading count covers them. Fields it does not read keep their defaults.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 服务器模式切换应答中心实体
 */
public class ImRspEhelpChgSrvMode extends PackData implements ItfPacker{
	
	public static final int CMD_ID = 0x1010074;
	private String uid_;   //uid
	private String fid_;   //fid
	private byte retcode_; //返回码
	/**
	 * Starts at 0xff and keeps that value when the received field count is below 4, because the
	 * state is then not read.
	 */
	private byte onServer_ = (byte) 0xff; //在线状态
	/**
	 * Stays 0 when the received field count is below 5.
	 */
	private long timestamp_ = 0L;//时间戳
	
	public String getUid() {
		return uid_;
	}
	public void setUid(String uid_) {
		this.uid_ = uid_;
	}
	public String getFid() {
		return fid_;
	}
	public void setFid(String fid_) {
		this.fid_ = fid_;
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
    /**
     * The body is fixed at 144 bytes, and 144 % 8 is 0, so the padding branch never adds anything
     * here.
     */
    public int size() {
      int iLen = 144;
      if (iLen % 8 != 0) {
    	  iLen += 8 - iLen % 8;
      }
      return iLen;
    }
	
	private void packBody()
	{
		setOutCursor(0);
		packByte((byte)5);
		packByte((byte)64);
		packString(uid_,64,0);
		packByte((byte)64);
		packString(fid_,64,0);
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
		    // Only the two strings and the return code are required; a count below 3 returns 3
		    // before any field is read.
		    if (iMsgLength < 0x03) {
		    	return 0x03;
		    }
		
		    if (unpackFieldType().baseType_ != 0x40) {
		    	return 0x05;
		    }
		    uid_ = unpackString( 64,  0 );
		    
		    if (unpackFieldType().baseType_ != 0x40) {
		    	return 0x05;
		    }
		    fid_ = unpackString( 64,  0 );
		    
		    if (unpackFieldType().baseType_ != 0x02) {
		    	return 0x05;
		    }
		    retcode_ = unpackByte(); 
		    // A count of 3 stops after the return code, 4 also reads the state, and 5 or more also
		    // reads the timestamp. A PackException in this block is swallowed and 0 is returned,
		    // keeping the earlier fields. A wrong tag here still returns 5.
		    try { 
			    if (iMsgLength < 0x04) {
			    	return 0x00;
			    }
			    if (unpackFieldType().baseType_ != 0x02) {
			    	return 0x05;
			    }
			    onServer_ = unpackByte(); 
			    if (iMsgLength < 0x05) {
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
