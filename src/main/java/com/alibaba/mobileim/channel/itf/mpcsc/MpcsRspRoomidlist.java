/*
 * Response carrying a list of room ids as strings. unpackData is native, and packData returns
 * null. The constructor leaves roomsId_ null, so getRoomsId returns null until the list is
 * assigned.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * MpcsRspRoomidlist MPCS获取会话绘话ID列表回复命令
 */
public class MpcsRspRoomidlist implements ItfPacker {

    /**
     * MpcsRspRoomidlist命令

     */
    public static final int CMD_ID=218169352;

    /**
     * 绘话ID列表
     */
    private ArrayList<String> roomsId_;

    public MpcsRspRoomidlist(){
    }

    /**
     * 取绘话ID列表

     * @return ArrayList<String> 绘话ID列表
     */
    public ArrayList<String> getRoomsId(){
        return roomsId_;
    }

    /**
     * 设置绘话ID列表

     * @param roomsId_ ArrayList<String> 绘话ID列表
     */
    public void setRoomsId(ArrayList<String> roomsId_){
        this.roomsId_ = roomsId_;
    }

    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
