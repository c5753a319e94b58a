/*
 * Encodes and decodes a message made of one type byte and a string-to-string map, using the
 * PackData cursor it extends. size predicts the buffer length from the map contents, packBody
 * writes a field count of 2, the tagged byte and a map section, and unpackBody reads them back,
 * logging failures through WxLog and returning a numeric code. Entry order on the wire follows
 * HashMap iteration, so it is not fixed.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class ImNtfEsSysMsg extends PackData implements ItfPacker {

	/**
	 * Equals 0x01020043.
	 */
	public static final int CMD_ID = (1<<24 | 2 << 16 | 0<<8 | 0x43);
	private byte mType ;
	private HashMap<String, String> mInfo;
	
	public byte getType() {
		return mType;
	}
	public void setType(byte mType) {
		this.mType = mType;
	}
	public HashMap<String, String> getInfo() {
		return mInfo;
	}
	public void setInfo(HashMap<String, String> mInfo) {
		this.mInfo = mInfo;
	}
	
	
	public int size() {
        // The 7 fixed bytes are 1 count byte, a tag plus the type byte (2), and 4 for the map tag,
        // its key and value type bytes and a one-byte entry count; each entry adds 8 plus
        // stringLen of key and value, so one entry with lengths 3 and 5 gives 23, padded to 24.
        int vSize = 1 + 6;
        
        if (mInfo != null) {
            vSize += mInfo.size()*2*4;
            Iterator<Entry<String, String>> iter = mInfo.entrySet().iterator();
    		while (iter.hasNext()) {
    			Entry<String, String> entry = (Entry<String, String>)iter.next();
    			vSize += stringLen(entry.getKey());
    			vSize += stringLen(entry.getValue());
    		}
        }

        if(vSize % 8 != 0)
            vSize += 8 - vSize % 8;     

        return vSize;
    }
	
	 private void packBody()
	    {
	        setOutCursor(0);//游标复位
	        packByte((byte)2);      

	        packByte((byte)2);
	        packByte(mType);        

	        // Map tag 10, then 0x40 as the key type and again as the value type, both written
	        // below with packString.
	        packByte((byte)10);
	        packByte((byte)0x40);
	        packByte((byte)0x40);

	        // A null map is sent as zero entries, so decoding it gives an empty map rather than
	        // null.
	        if (mInfo==null)
	            packByte((byte)0);
	        else {
	            // The entry count takes one byte, and unpackBody reads it back through toUnsigned
	            // as a value from 0 to 255.
	            packByte((byte)mInfo.size());
	            Iterator<Entry<String, String>> iter = mInfo.entrySet().iterator();
	    		while (iter.hasNext()) {
	    			Entry<String, String> entry = (Entry<String, String>)iter.next();
	    			packString(entry.getKey());
	    			packString(entry.getValue());
	    		}
	        }
	    }

	    /**
	     * pack data to a byte array
	     * @return byte array
	     */
	    public byte[] packData() {
	        byte[] buf = new byte[size()];  // method of pack header+body
	        resetOutBuff(buf);
	        packBody(); // pack the body part

	        return buf;
	    }

	    /**
	     * check pack data whether error
	     * @param pBuff
	     * @return 0-success, 3-length error, 5-typematch error, other false
	     */
	    private int unpackBody(byte[] pBuff) {  
	        
	        try {
	            resetInBuff(pBuff);// method of unpack header and body
	            
	            byte vHeaderLen = unpackByte();     
	            // Needs at least the two fields that packBody writes.
	            if(vHeaderLen < 2) {
	                return 3;
	            
	            }
	            

	            if(unpackFieldType().baseType_ != 2) {
	                return 5;
	            }
	            mType = unpackByte();           

	            if(unpackFieldType().baseType_ != 10) {
	                return 5;
	            }
	            int vSize = toUnsigned(unpackByte());       

	            // Replaces any earlier map; if a key appears twice, put keeps the last value read.
	            mInfo = new HashMap<String,String>(vSize);
	            for (int i=0; i<vSize; i++) {
	                String k = unpackString();  
	                String v = unpackString();
	              mInfo.put(k, v);  
	            }

	        } catch(PackException e) {
	            WxLog.e("WxSdk", e.getMessage(), e);
	           
	            return e.getErrcode();
	        } catch(Exception e) {
	            WxLog.e("WxSdk", e.getMessage(), e);
	           
	            return 7;
	        }
	       
	        return 0;
	    }

	    /**
	     * fill data from a byte buffer
	     * @param pBuff
	     * @return 0-success, other unpack error code
	     */
	    public int unpackData(byte[] pBuff) {   
	        return unpackBody(pBuff);
	    }

}
