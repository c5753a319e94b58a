package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsReqGetroominfo MPCS获取会话用户列表命令
 */
public class MpcsReqGetroominfo implements ItfPacker {

    /**
     * MpcsReqGetroominfo命令

     */
    public static final int CMD_ID=218103812;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 消息更新时间
     */
    private long msgTimes_;

    /**
     * 成员更新时间
     */
    private long memberTimes_;

    /**
     * Both time fields default to 0 until they are set.
     */
    public MpcsReqGetroominfo(){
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
     * 取消息更新时间

     * @return long 消息更新时间
     */
    public long getMsgTimes(){
        return msgTimes_;
    }

    /**
     * 设置消息更新时间

     * @param msgTimes_ long 消息更新时间
     */
    public void setMsgTimes(long msgTimes_){
        this.msgTimes_ = msgTimes_;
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
     * This is a request, so unpacking does nothing and returns 0. Packing is native.
     */
    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
