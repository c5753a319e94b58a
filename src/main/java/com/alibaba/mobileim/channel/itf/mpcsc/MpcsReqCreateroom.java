/*
 * Request command for creating a room, identified by CMD_ID and carrying a room name and a list of
 * RoomUserInfo participants. Only the native packData produces its bytes; unpackData decodes
 * nothing and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * MpcsReqCreateroom MPCS发起绘话命令
 */
public class MpcsReqCreateroom implements ItfPacker {

    /**
     * MpcsReqCreateroom命令

     */
    public static final int CMD_ID=218103809;

    /**
     * 群名
     */
    private String roomName_;

    /**
     * 对话者用户列表，isGroup标记用户是否是用户组（OA中群用户）
     */
    private ArrayList<RoomUserInfo> contactList_;

    /**
     * Leaves both fields null until their setters are called.
     */
    public MpcsReqCreateroom(){
    }

    /**
     * 取群名

     * @return String 群名
     */
    public String getRoomName(){
        return roomName_;
    }

    /**
     * 设置群名

     * @param roomName_ String 群名
     */
    public void setRoomName(String roomName_){
        this.roomName_ = roomName_;
    }

    /**
     * 取对话者用户列表，isGroup标记用户是否是用户组（OA中群用户）

     * @return ArrayList<RoomUserInfo> 对话者用户列表，isGroup标记用户是否是用户组（OA中群用户）
     */
    public ArrayList<RoomUserInfo> getContactList(){
        return contactList_;
    }

    /**
     * 设置对话者用户列表，isGroup标记用户是否是用户组（OA中群用户）

     * @param contactList_ ArrayList<RoomUserInfo> 对话者用户列表，isGroup标记用户是否是用户组（OA中群用户）
     */
    public void setContactList(ArrayList<RoomUserInfo> contactList_){
        // Keeps the caller's list object itself, so later changes to that list are seen here.
        this.contactList_ = contactList_;
    }

    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
