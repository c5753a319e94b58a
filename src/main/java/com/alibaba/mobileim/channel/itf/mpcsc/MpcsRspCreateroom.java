package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MPCS发起会话回复命令
 */
public class MpcsRspCreateroom implements ItfPacker {

    /**
     * MpcsRspCreateroom命令

     */
    public static final int CMD_ID=218169345;

    /**
     * 处理结果
     */
    private byte retcode_;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 会话包含用户
     */
    private RoomInfo info_;

    /**
     * 处理结果描述
     */
    private String retmsg_;

    /**
     * info_ starts non-null, so getInfo is usable before or without unpacking.
     */
    public MpcsRspCreateroom(){
        info_= new RoomInfo();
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
     * 取会话包含用户

     * @return RoomInfo 会话包含用户
     */
    public RoomInfo getInfo(){
        return info_;
    }

    /**
     * 设置会话包含用户

     * @param info_ RoomInfo 会话包含用户
     */
    public void setInfo(RoomInfo info_){
        this.info_ = info_;
    }

    /**
     * 取处理结果描述

     * @return String 处理结果描述
     */
    public String getRetmsg(){
        return retmsg_;
    }

    /**
     * 设置处理结果描述

     * @param retmsg_ String 处理结果描述
     */
    public void setRetmsg(String retmsg_){
        this.retmsg_ = retmsg_;
    }

    /**
     * This is a response, so decoding is native and packData returns null.
     */
    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
