package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsNtfMessage MPCS消息通知命令
 */
public class MpcsNtfMessage implements ItfPacker {

    /**
     * MpcsNtfMessage命令

     */
    public static final int CMD_ID=218234885;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 固定，来源ID
     */
    private String fromId_;

    /**
     * 消息类型
     */
    private byte msgType_;

    /**
     * This class only receives data. Decoding is native and packData returns null.
     */
    public MpcsNtfMessage(){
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
     * 取消息类型

     * @return byte 消息类型
     */
    public byte getMsgType(){
        return msgType_;
    }

    /**
     * 设置消息类型

     * @param msgType_ byte 消息类型
     */
    public void setMsgType(byte msgType_){
        this.msgType_ = msgType_;
    }

    /**
     * Fills the fields from packdata in native code. The int result comes from native code.
     */
    public native int unpackData(byte[] packdata);

    public byte[] packData(){
        return null;
    }
}
