/*
 * Encodes and decodes a response holding a return code, a list of DelGroup entries and a timestamp
 * through the inherited PackData cursor. The buffer length comes from size, packBody writes the
 * field count, the tagged return code, a counted vector whose entries each pack themselves, and
 * the tagged timestamp. unpackBody reads them in that order and returns 0 or an error code;
 * DelGroup throws on bad entries and this class turns that into a return value.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;
import java.util.List;

public class CntRspDelgroup extends PackData implements ItfPacker 
{
	/**
	 * Equals 0x0101000B.
	 */
	public static final int CMD_ID = (1<<24 | 1 << 16 | 0<<8 | 11);
	private int mRetcode;
    /**
     * 删除的分组
     */
    private List<DelGroup> mGroupInfo;
    /**
     * 客户端最后一次同步的时间戳
     */
    private int mTimestamp;
	public int getRetcode() {
		return mRetcode;
	}
	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}
	public List<DelGroup> getGroupInfo() {
		return mGroupInfo;
	}
	public void setGroupInfo(List<DelGroup> mGroupInfo) {
		this.mGroupInfo = mGroupInfo;
	}
	public int getTimestamp() {
		return mTimestamp;
	}
	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	}
	
	
	
	public int size() {
        // The same 17 fixed bytes as the other counted-vector responses; each DelGroup adds 15, so
        // two entries give 17 + 30 = 47, padded to 48.
        int vSize = 1 + 16;
                
        if (mGroupInfo != null) {
            for (int j=0; j<mGroupInfo.size(); j++)
                vSize += mGroupInfo.get(j).size();
        }
        
        if(vSize % 8 != 0)
            vSize += 8 - vSize % 8;     
        return vSize;
    }
	
	 private void packBody()
	    {
	        setOutCursor(0);
	        packByte((byte)3);      

	        packByte((byte)6);      
	        packInt(mRetcode);      

	        // Vector tag 80 and element tag 9 precede the item count.
	        packByte((byte)80);     
	        packByte((byte)9);      

	        // A null list goes out as zero items, which decodes back as an empty list, not null.
	        if (mGroupInfo==null)
	            packInt(0);
	        else {
	            packInt(mGroupInfo.size());
	            for (int i=0; i<mGroupInfo.size(); i++)
	                mGroupInfo.get(i).packData(this);
	        }

	        packByte((byte)6);      
	        packInt(mTimestamp);            
	    }
	 
	 public byte[] packData() {
	        byte[] buf = new byte[size()];
	        resetOutBuff(buf);
	        packBody();

	        return buf;
	    }

    private int unpackBody(byte[] pBuff)
    {   
        try {
            resetInBuff(pBuff);         
            byte vHeaderLen = unpackByte();     
            if(vHeaderLen < 3) {
                return 3;
            }

            if(unpackFieldType().baseType_ != 6) {
                return 5;
            }
            mRetcode = unpackInt();     

            if(unpackFieldType().baseType_ != 80) {
                return 5;
            }
            // The count is bounded at 10485760; above that PackException(3) yields return code 3,
            // and a negative count fails in the ArrayList constructor and yields 7.
            int vSize = unpackInt();

            //判断len值是否是合法值, 此处假设长度大于10M即认为是异常值
            if(vSize > 10 * 1024 * 1024) {
                throw new PackException(3, "PACK_LENGTH_ERROR");
            }

            // A fresh list replaces any earlier one; if an entry fails midway, the list keeps only
            // the entries decoded so far.
            mGroupInfo = new ArrayList<DelGroup>(vSize);
            for (int i=0; i<vSize; i++) {
                DelGroup vItem = new DelGroup();
                vItem.unpackData(this);
                mGroupInfo.add(vItem);
            }

            if(unpackFieldType().baseType_ != 6) {
                return 5;
            }
            mTimestamp = unpackInt();               
        } catch(PackException e) {
            e.printStackTrace();
            return e.getErrcode();
        } catch(Exception e) {
            e.printStackTrace();
            return 7;
        }
        
        return 0;
    }
    public int unpackData(byte[] pBuff) {
        return unpackBody(pBuff);
    }

}
