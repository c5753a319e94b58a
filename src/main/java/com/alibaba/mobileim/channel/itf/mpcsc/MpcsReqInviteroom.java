package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * MpcsReqInviteroom MPCS邀请成员会话命令
 */
public class MpcsReqInviteroom implements ItfPacker {

    /**
     * MpcsReqInviteroom命令

     */
    public static final int CMD_ID=218103815;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 邀请用户列表。
     */
    private ArrayList<RoomUserInfo> userIds_;

    /**
     * 备注
     */
    private String remark_;

    /**
     * userIds_ starts as null and must be set before packing.
     */
    public MpcsReqInviteroom(){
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
     * 取邀请用户列表。

     * @return ArrayList<RoomUserInfo> 邀请用户列表。
     */
    public ArrayList<RoomUserInfo> getUserIds(){
        return userIds_;
    }

    /**
     * 设置邀请用户列表。

     * @param userIds_ ArrayList<RoomUserInfo> 邀请用户列表。
     */
    public void setUserIds(ArrayList<RoomUserInfo> userIds_){
        this.userIds_ = userIds_;
    }

    /**
     * 取备注

     * @return String 备注
     */
    public String getRemark(){
        return remark_;
    }

    /**
     * 设置备注

     * @param remark_ String 备注
     */
    public void setRemark(String remark_){
        this.remark_ = remark_;
    }

    /**
     * This is a request, so unpacking does nothing and returns 0. Packing is native.
     */
    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
