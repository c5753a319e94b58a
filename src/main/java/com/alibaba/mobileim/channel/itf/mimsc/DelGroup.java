/*
 * Encodes and decodes one entry of a return code and a 64-bit group id inside a buffer owned by an
 * enclosing PackData, which is how CntRspDelgroup writes and reads its list items.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class DelGroup 
{
	private int mRetcode;
	private long mGroupId;
	
	public int getRetcode() {
		return mRetcode;
	}
	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}
	public long getGroupId() {
		return mGroupId;
	}
	public void setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}
	
	// 取得编码后的数据大小
    public int size() 
    {
        // 1 count byte, a tag plus 4-byte int (5) and a tag plus 8-byte long (9) make 15 bytes,
        // unpadded because the enclosing message pads.
        return (2 + 11 + 2);
    }

    // 编码
    public void packData(PackData pData) 
    {
    	
        pData.packByte((byte)2);
   
        pData.packByte((byte)6);
        pData.packInt(mRetcode);
      
        pData.packByte((byte)7);
        pData.packLong(mGroupId); 
    }

    // 解码
    public void unpackData(PackData pData) throws PackException 
    {
        byte vLen = pData.unpackByte();
        // Throws rather than returning a code; the enclosing unpackBody catches it and returns its
        // code.
        if ( vLen < 2 )
            throw new PackException(3, "PACK_LENGTH_ERROR");

        if (pData.unpackFieldType().baseType_ != 6)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        mRetcode = pData.unpackInt();
        
        if (pData.unpackFieldType().baseType_ != 7)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        mGroupId = pData.unpackLong();      
        
        // Skips any fields beyond the two known ones with peekField so the cursor lands on the
        // next item; e.g. vLen 4 skips two.
        for (int i=2; i<vLen; i++) 
            pData.peekField();
    }
	
}
