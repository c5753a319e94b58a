package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MPCS退出会话回复命令
 */
public class MpcsRspExitroom implements ItfPacker {

    /**
     * MpcsRspExitroom命令

     */
    public static final int CMD_ID=218169347;

    /**
     * 处理结果
     */
    private byte retcode_;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    public MpcsRspExitroom(){
    }

    /**
     * 取处理结果

     * @return byte 处理结果
     */
    public byte getRetcode(){
        return retcode_;
    }

    /**
     * 设置处理结果

     * @param retcode_ byte 处理结果
     */
    public void setRetcode(byte retcode_){
        this.retcode_ = retcode_;
    }

    /**
     * 取唯一会话ID

     * @return String 唯一会话ID
     */
    public String getRoomId(){
        return roomId_;
    }

    /**
     * 设置唯一会话ID

     * @param roomId_ String 唯一会话ID
     */
    public void setRoomId(String roomId_){
        this.roomId_ = roomId_;
    }

    /**
     * This is a response, so decoding is native and packing returns null.
     */
    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
