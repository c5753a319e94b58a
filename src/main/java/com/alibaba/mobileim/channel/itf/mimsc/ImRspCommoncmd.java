/*
 * Encodes and decodes a response made of an integer return code and a result string, using the
 * PackData buffer helpers. packData gets a buffer length from size, points the output cursor at it
 * and lets packBody write the fields. unpackData points the input cursor at the received bytes and
 * reads the fields back in the order packBody writes them.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 直传指令返回包实体
 */
public class ImRspCommoncmd extends PackData implements ItfPacker{
	
	public static final int CMD_ID = 0x1010400;
	private int retcode_;   //返回码
	private String rsp_;    //返回结果
	

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public String getRsp() {
		return rsp_;
	}

	public void setRsp(String rsp_) {
		this.rsp_ = rsp_;
	}
	
	/**
	 * A base of 11 bytes plus stringLen of the result, rounded up to a multiple of 8. A length of
	 * 5 gives 16, which stays 16; a length of 9 gives 20, which pads to 24.
	 */
	public int size() {
		int iLen = 11;
 		iLen += stringLen(rsp_);
		if (iLen%8 != 0) {
	    	iLen += 8 - iLen%8;
		}
	    return iLen;
	}

	private void packBody()
	{
	    setOutCursor(0);
	    packByte((byte)0x2);
	    packByte((byte)0x6);
	    packInt(retcode_);
	    packByte((byte)0x40);
	    packString(rsp_);
	}	
	
	public byte[] packData()
	{
	    byte[] szBuffer = new byte[size()];
	    resetOutBuff(szBuffer);
	    packBody();
	    return szBuffer;
	}

    /**
     * Returns 0 on success and 3 if the leading field count is below 2. It returns 5 when a tag
     * differs from the one packBody writes, a PackException's own code when one is thrown, and 7
     * for any other exception.
     */
    private int unpackBody(byte[] body)
    {	
    	try {
    		resetInBuff(body);
    		
		    int iMsgLength = unpackByte();
		    if (iMsgLength < 0x02) {
		    	return 0x03;
		    }
		
		    if (unpackFieldType().baseType_ != 0x06) {
		    	return 0x05;
		    }
		    retcode_ = unpackInt();
		    
		    if (unpackFieldType().baseType_ != 0x40) {
		    	return 0x05;
		    }
		    rsp_ = unpackString();
		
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
