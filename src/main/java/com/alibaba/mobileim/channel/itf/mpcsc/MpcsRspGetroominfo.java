/*
 * Response to a room info request, holding a result code, the room id and a RoomInfo. unpackData
 * is native. packData produces no bytes and returns null.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MPCS获取会话用户列表回复命令
 */
public class MpcsRspGetroominfo implements ItfPacker {

    /**
     * MpcsRspGetroominfo命令

     */
    public static final int CMD_ID=218169348;

    /**
     * 处理结果
     */
    private byte retcode_;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * Created in the constructor, so getInfo returns a RoomInfo unless setInfo has been given
     * null.
     */
    private RoomInfo info_;

    public MpcsRspGetroominfo(){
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

    public RoomInfo getInfo(){
        return info_;
    }

    public void setInfo(RoomInfo info_){
        this.info_ = info_;
    }

    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
