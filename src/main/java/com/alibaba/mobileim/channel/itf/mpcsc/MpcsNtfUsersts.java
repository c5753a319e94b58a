package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsNtfUsersts MPCS加入退出会话通知命令
 */
public class MpcsNtfUsersts implements ItfPacker {

    /**
     * MpcsNtfUsersts命令

     */
    public static final int CMD_ID=218235137;

    /**
     * 房间ID
     */
    private String roomId_;

    /**
     * 固定，来源ID
     */
    private String fromId_;

    /**
     * 昵称
     */
    private String nickName_;

    /**
     * 固定，操作者
     */
    private String inviter_;

    /**
     * 固定，类型
     */
    private byte type_;

    /**
     * 会话成员列表更新时间
     */
    private long memberTimes_;

    /**
     * 备注冗余
     */
    private String remark_;

    /**
     * This is a receive-only notification. Decoding is native and packData returns null.
     */
    public MpcsNtfUsersts(){
    }

    /**
     * 取房间ID

     * @return String 房间ID
     */
    public String getRoomId(){
        return roomId_;
    }

    /**
     * 设置房间ID

     * @param roomId_ String 房间ID
     */
    public void setRoomId(String roomId_){
        this.roomId_ = roomId_;
    }

    /**
     * 取来源ID

     * @return String 固定，来源ID
     */
    public String getFromId(){
        return fromId_;
    }

    /**
     * 设置来源ID

     * @param fromId_ String 固定，来源ID
     */
    public void setFromId(String fromId_){
        this.fromId_ = fromId_;
    }

    /**
     * 取昵称

     * @return String 昵称
     */
    public String getNickName(){
        return nickName_;
    }

    /**
     * 设置昵称

     * @param nickName_ String 昵称
     */
    public void setNickName(String nickName_){
        this.nickName_ = nickName_;
    }

    /**
     * 取操作者

     * @return String 固定，操作者
     */
    public String getInviter(){
        return inviter_;
    }

    /**
     * 设置操作者

     * @param inviter_ String 固定，操作者
     */
    public void setInviter(String inviter_){
        this.inviter_ = inviter_;
    }

    /**
     * 取类型

     * @return byte 固定，类型
     */
    public byte getType(){
        return type_;
    }

    /**
     * 设置类型

     * @param type_ byte 固定，类型
     */
    public void setType(byte type_){
        this.type_ = type_;
    }

    /**
     * 取会话成员列表更新时间

     * @return long 会话成员列表更新时间
     */
    public long getMemberTimes(){
        return memberTimes_;
    }

    /**
     * 设置会话成员列表更新时间

     * @param memberTimes_ long 会话成员列表更新时间
     */
    public void setMemberTimes(long memberTimes_){
        this.memberTimes_ = memberTimes_;
    }

    /**
     * 取备注冗余

     * @return String 备注冗余
     */
    public String getRemark(){
        return remark_;
    }

    /**
     * 设置备注冗余

     * @param remark_ String 备注冗余
     */
    public void setRemark(String remark_){
        this.remark_ = remark_;
    }

    /**
     * The fields are set from native code. No unpacking happens on the Java side.
     */
    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
