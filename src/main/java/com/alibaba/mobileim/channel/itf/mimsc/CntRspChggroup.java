/*
 * Encodes and decodes a response made of a return code, a variable-length list of UserChggroup
 * items and a timestamp, using the PackData cursor it extends. size computes the buffer length,
 * packBody writes a field count and three tagged fields with the list as a counted vector, and
 * unpackBody walks the same layout, rebuilding the list item by item. Errors come back as numeric
 * codes, not exceptions.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

public class CntRspChggroup extends PackData implements ItfPacker 
{
	/**
	 * Equals 0x0101000A.
	 */
	public static final int CMD_ID = (1<<24 | 1 << 16 | 0<<8 | 10);

    /**
     * 返回码，0成功，非0错误
     */
    private int mRetcode ;
    /**
     * 分组改变的具体信息
     */
    private ArrayList<UserChggroup> mGroupInfo ;
    /**
     * 客户端下次同步开始的时间戳
     */
    private int mTimestamp ;

	public int getRetcode() {
		return mRetcode;
	}

	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}

	/**
	 * 分组改变的具体信息
	 */
	public ArrayList<UserChggroup> getGroupInfo() {
		return mGroupInfo;
	}
	
	/**
     * 分组改变的具体信息
     */
	public void setGroupInfo(ArrayList<UserChggroup> mGroupInfo) {
		this.mGroupInfo = mGroupInfo;
	}

	/**
     * 客户端下次同步开始的时间戳
     */
	public int getTimestamp() {
		return mTimestamp;
	}

	/**
     * 客户端下次同步开始的时间戳
     */
	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	}

	public int size() {
        // The 17 fixed bytes are 1 count byte, 5 for the tagged return code, 2 vector tag bytes
        // plus a 4-byte item count (6), and 5 for the tagged timestamp; each item adds its own
        // size, then padding to a multiple of 8, e.g. 17 plus two 10-byte items is 37, padded to
        // 40.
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

        // Vector tag 80, then element tag 9 for the items that follow.
        packByte((byte)80);     
        packByte((byte)9);      

        // A null list is written as an empty vector, so decoding it yields an empty list rather
        // than null.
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
            // A count above 10485760 becomes PackException(3) and so return code 3, while a
            // negative count makes the ArrayList constructor throw and yields 7.
            int vSize = unpackInt();

            //判断len值是否是合法值, 此处假设长度大于10M即认为是异常值
            if(vSize > 10 * 1024 * 1024) {
                throw new PackException(3, "PACK_LENGTH_ERROR");
            }

            // Replaces any earlier list, so every decode starts from an empty one.
            mGroupInfo = new ArrayList<UserChggroup>(vSize);
            for (int i=0; i<vSize; i++) {
                UserChggroup vItem = new UserChggroup();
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
