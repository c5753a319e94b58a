package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * MPCS加入成员回复命令
 */
public class MpcsRspInviteroom implements ItfPacker {

    /**
     * MpcsRspInviteroom命令

     */
    public static final int CMD_ID=218103815;

    /**
     * 处理结果
     */
    private byte retcode_;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 邀请成功的用户列表,包含用户是否为组。当邀请失败时，taguserId为失败的用户id列表
     */
    private ArrayList<RoomUserInfo> userIds_;

    /**
     * 成员更新时间
     */
    private long memberTimes_;

    /**
     * 失败原因描述
     */
    private String retmsg_;

    /**
     * userIds_ stays null until native unpacking or setUserIds fills it.
     */
    public MpcsRspInviteroom(){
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
     * 取邀请成功的用户列表,包含用户是否为组。当邀请失败时，taguserId为失败的用户id列表

     * @return ArrayList<RoomUserInfo> 邀请成功的用户列表,包含用户是否为组。当邀请失败时，taguserId为失败的用户id列表
     */
    public ArrayList<RoomUserInfo> getUserIds(){
        return userIds_;
    }

    /**
     * 设置邀请成功的用户列表,包含用户是否为组。当邀请失败时，taguserId为失败的用户id列表

     * @param userIds_ ArrayList<RoomUserInfo> 邀请成功的用户列表,包含用户是否为组。当邀请失败时，taguserId为失败的用户id列表
     */
    public void setUserIds(ArrayList<RoomUserInfo> userIds_){
        this.userIds_ = userIds_;
    }

    /**
     * 取成员更新时间

     * @return long 成员更新时间
     */
    public long getMemberTimes(){
        return memberTimes_;
    }

    /**
     * 设置成员更新时间

     * @param memberTimes_ long 成员更新时间
     */
    public void setMemberTimes(long memberTimes_){
        this.memberTimes_ = memberTimes_;
    }

    /**
     * 取失败原因描述

     * @return String 失败原因描述
     */
    public String getRetmsg(){
        return retmsg_;
    }

    /**
     * 设置失败原因描述

     * @param retmsg_ String 失败原因描述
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
