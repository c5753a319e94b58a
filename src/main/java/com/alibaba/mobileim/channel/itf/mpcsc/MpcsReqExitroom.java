/*
 * Request command to leave a room, carrying only the room id. packData is native, and unpackData
 * returns 0 without reading its input.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsReqExitroom MPCS退出会话命令
 */
public class MpcsReqExitroom implements ItfPacker {

    /**
     * MpcsReqExitroom命令

     */
    public static final int CMD_ID=218103811;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * roomId_ stays null until setRoomId is called.
     */
    public MpcsReqExitroom(){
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

    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
