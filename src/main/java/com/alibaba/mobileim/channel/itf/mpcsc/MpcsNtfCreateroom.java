package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsNtfCreateroom MPCS创建会话通知命令
 */
public class MpcsNtfCreateroom implements ItfPacker {

    /**
     * MpcsNtfCreateroom命令

     */
    public static final int CMD_ID=218234881;

    /**
     * 自增序列号，唯一会话ID
     */
    private String roomId_;

    /**
     * 固定，创建人
     */
    private String creater_;

    /**
     * 会话包含用户
     */
    private RoomInfo info_;

    /**
     * info_ starts non-null, so getInfo returns an object even before unpacking.
     */
    public MpcsNtfCreateroom(){
        info_= new RoomInfo();
    }

    /**
     * 取唯一会话ID

     * @return String 自增序列号，唯一会话ID
     */
    public String getRoomId(){
        return roomId_;
    }

    /**
     * 设置唯一会话ID

     * @param roomId_ String 自增序列号，唯一会话ID
     */
    public void setRoomId(String roomId_){
        this.roomId_ = roomId_;
    }

    /**
     * 取创建人

     * @return String 固定，创建人
     */
    public String getCreater(){
        return creater_;
    }

    /**
     * 设置创建人

     * @param creater_ String 固定，创建人
     */
    public void setCreater(String creater_){
        this.creater_ = creater_;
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
     * Decoding is done in native code. This class only receives data, so packData returns null.
     */
    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
