/*
 * Request command with no fields beyond CMD_ID; the native packData builds its bytes, and
 * unpackData returns 0 without decoding.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsReqRoomidlist MPCS获取会话绘话ID列表命令
 */
public class MpcsReqRoomidlist implements ItfPacker {

    /**
     * MpcsReqRoomidlist命令

     */
    public static final int CMD_ID=218103816;

    public MpcsReqRoomidlist(){
    }

    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
