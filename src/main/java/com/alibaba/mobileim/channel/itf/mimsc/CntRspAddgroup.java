/*
 * Holds a response made of a return code, one UserGroup and a timestamp, and converts it to and
 * from a byte array using the PackData cursor methods it inherits. packData sizes a buffer with
 * size, points the output cursor at it and writes a field count followed by three tagged fields.
 * unpackData reads the same layout back in the same order and reports failure as a numeric code
 * instead of throwing.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class CntRspAddgroup extends PackData implements ItfPacker {
	/**
	 * Packs four bytes into one int, here 0x01010009 (16842761).
	 */
	public static final int CMD_ID = (1<<24 | 1 << 16 | 0<<8 | 9);
    /**
     * 返回码，0成功，非0错误
     */
   private int mRetcode;
    /**
     * 分组的具体信息
     */
   private UserGroup mGroupInfo=new UserGroup();
    /**
     * 客户端下次同步开始的时间戳
     */
   private int mTimestamp;

    public int getRetcode() {
        return this.mRetcode;
    }

    public void setRetcode(int pRetcode) {
        this.mRetcode = pRetcode;
    }

    /**
     * 分组的具体信息
     */
    public UserGroup getGroupInfo() {
        return this.mGroupInfo;
    }

    /**
     * 分组的具体信息
     */
    public void setGroupInfo(UserGroup pGroupInfo) {
        this.mGroupInfo = pGroupInfo;
    }

    /**
     * 客户端下次同步开始的时间戳
     */
    public int getTimestamp() {
        return this.mTimestamp;
    }

    /**
     * 客户端下次同步开始的时间戳
     */
    public void setTimestamp(int pTimestamp) {
        this.mTimestamp = pTimestamp;
    }

	public int size() {
        // The 12 fixed bytes are 1 field-count byte, a tag plus 4-byte int for the return code
        // (5), 1 tag byte before the group, and a tag plus int for the timestamp (5); the total is
        // padded to a multiple of 8, so 12 plus a 17-byte group gives 29, 29 % 8 = 5, add 3 for
        // 32.
        int vSize = 12;
        
        vSize += mGroupInfo.size();     
       
        if(vSize % 8 != 0)
            vSize += 8 - vSize % 8;     
        return vSize;
    }
	
	private void packBody()
    {
        setOutCursor(0);
        // Field count written first; unpackBody rejects any count below 3.
        packByte((byte)3);      

        packByte((byte)6);
        packInt(mRetcode);      

        packByte((byte)9);
        // The group writes its own bytes into this same buffer at the current cursor.
        mGroupInfo.packData(this);      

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
        // Returns 0 on success, 3 for a short header, 5 for a tag mismatch, the PackException's
        // own code, or 7 for any other exception; fields read before a failure keep their new
        // values.
        try {
            resetInBuff(pBuff);
            // The first byte is the field count, and fewer than 3 means the needed fields are
            // absent, so it returns 3 before reading on.
            byte vHeaderLen = unpackByte();     
            if(vHeaderLen < 3) {
                return 3;
            }       

            if(unpackFieldType().baseType_ != 6) {
                return 5;
            }
            mRetcode = unpackInt();     

            if(unpackFieldType().baseType_ != 9) {
                return 5;
            }
            // A new UserGroup is made so decoding does not write into an object a caller may
            // already hold from getGroupInfo.
            mGroupInfo = new UserGroup();
            mGroupInfo.unpackData(this);        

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
