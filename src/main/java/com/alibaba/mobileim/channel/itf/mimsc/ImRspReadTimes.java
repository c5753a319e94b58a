/*
 * Encodes and decodes a response holding an integer return code and a list of ReadTimes entries.
 * Each entry packs and unpacks itself against this object, sharing its buffer and cursor, so
 * entries are written and read in list order right after the count. size must add every entry's
 * size before packData allocates the buffer, or the entries would not fit.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

public class ImRspReadTimes extends PackData implements ItfPacker{

  public static final int CMD_ID = 0x1010211;
  private int retcode_;
  private ArrayList<ReadTimes> readTimesList_;

  public int getRetcode() {
    return retcode_;
  }

  public void setRetcode(int retcode_) {
    this.retcode_ = retcode_;
  }

  public ArrayList<ReadTimes> getReadTimesList() {
    return readTimesList_;
  }

  public void setReadTimesList(ArrayList<ReadTimes> readTimesList_) {
    this.readTimesList_ = readTimesList_;
  }
  
  /**
   * 12 fixed bytes plus each entry's size, rounded up to a multiple of 8. With a null or empty
   * list, 12 pads to 16.
   */
  private int size()
  {
      int iLen = 12;
      
      if (readTimesList_ != null) {
          for(int i=0;i<readTimesList_.size();i++) {
              iLen += readTimesList_.get(i).size();
          }
      }
      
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
      packByte((byte)0x50);
      packByte((byte)0x9);
      // A null list is sent as a count of 0, so a reader gets an empty list rather than null.
      if (readTimesList_ == null) {
          packInt(0);
      } else {
          packInt(readTimesList_.size());
          for (int i=0;i<readTimesList_.size();i++) {
              readTimesList_.get(i).packData((PackData)this);
          }
      }    
  }	
  
  public byte[] packData()
  {
      byte[] szBuffer = new byte[size()];
      resetOutBuff(szBuffer);
      packBody();
      return szBuffer;
  }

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
	    
	    if (unpackFieldType().baseType_ != 0x50) {
	    	return 0x05;
	    }
	    int iReadTimesListCount = unpackInt();
	    // A count above 10*1024*1024 throws a PackException with code 3, which the handler below
	    // returns. A negative count makes the ArrayList constructor throw
	    // IllegalArgumentException, which is returned as 7.
	    if (iReadTimesListCount > 10*1024*1024) {
            throw new PackException(3, "PACK_LENGTH_ERROR");	    	
	    }
	    // The list is assigned before entries are read, so a failure partway leaves the entries
	    // decoded so far in place.
	    readTimesList_ = new ArrayList<ReadTimes>(iReadTimesListCount);
	    for ( int i = 0; i < iReadTimesListCount; i++ )
	    {
	      ReadTimes times = new ReadTimes();
	      times.unpackData((PackData)this);
	      readTimesList_.add(times);
	    }   
	    return 0x00;    
    } catch (PackException e) {
		WxLog.e("WxException", e.getMessage(), e);
		return e.getErrcode();
	} catch (Exception e) {
		WxLog.e("WxException", e.getMessage(), e);
		return 0x07;
	}
  }

  public int unpackData(byte[] szBody)
  {
      return unpackBody(szBody);
  }  
  
}
