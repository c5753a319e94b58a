package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * MpcsReqSendMsg MPCS会话内发布消息命令
 */
public class MpcsReqSendMsg implements ItfPacker {

    /**
     * MpcsReqSendMsg命令

     */
    public static final int CMD_ID=218103813;

    /**
     * 唯一会话ID
     */
    private String roomId_;

    /**
     * 消息类型，普通消息需要填写该字段
     */
    private byte msgType_;

    /**
     * 消息内容
     */
    private byte[] message_;

    /**
     * 群成员变更消息需要填写该字段
     */
    private String targetId_ = "";

    /**
     * Defaults to 0 until setMsgId is called.
     */
    private long msgId_;

    public MpcsReqSendMsg(){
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
     * 取消息类型，普通消息需要填写该字段

     * @return byte 消息类型，普通消息需要填写该字段
     */
    public byte getMsgType(){
        return msgType_;
    }

    /**
     * 设置消息类型，普通消息需要填写该字段

     * @param msgType_ byte 消息类型，普通消息需要填写该字段
     */
    public void setMsgType(byte msgType_){
        this.msgType_ = msgType_;
    }

    /**
     * 取消息内容

     * @return byte[] 消息内容
     */
    public byte[] getMessage(){
        return message_;
    }

    /**
     * 设置消息内容

     * @param message_ byte[] 消息内容
     */
    public void setMessage(byte[] message_){
        this.message_ = message_;
    }

    /**
     * 取群成员变更消息需要填写该字段

     * @return String 群成员变更消息需要填写该字段
     */
    public String getTargetId(){
        return targetId_;
    }

    /**
     * 设置群成员变更消息需要填写该字段

     * @param targetId_ String 群成员变更消息需要填写该字段
     */
    public void setTargetId(String targetId_){
        this.targetId_ = targetId_;
    }

    public long getMsgId(){
        return msgId_;
    }

    public void setMsgId(long msgId_){
        this.msgId_ = msgId_;
    }

    /**
     * This is a request, so unpacking does nothing and returns 0. Packing is native.
     */
    public int unpackData(byte[] packdata){
        return 0;
    }

    public native byte[] packData();
}
