package com.alibaba.mobileim.channel.message;

import java.util.List;

/**
 * 所有消息的基类
 *
 */
public interface IMsg {

    /**
     * 获取消息id
     * @return
     */
    long getMsgId();

    /**
     * 获取消息的时间戳
     * @return
     */
    long getTime();

    /**
     * 返回消息发送者appkey-userId
     * @return
     */
    String getAuthorId();

    /**
     * 返回消息发送者昵称，可能为null
     * @return
     */
    String getAuthorName();

    /**
     * 消息子类型，详细可查看常量类中的C2C_SUB_MSG_TYPE_*，IMConstants.class
     *
     * @return
     */
    int getSubType();

    /**
     * 返回文本消息内容，各个消息类型的内容详见对应的接口描述
     *
     * @return
     */
    String getContent();


    /**
     * 扩展的消息
     *
     * @return
     */
    byte[] getBlob();

    /**
     * 获取消息来源，可能值为ServerMessageConstant.FROM_SERVER_PC、ServerMessageConstant.FROM_SERVER_WEB、ServerMessageConstant.FROM_SERVER_MOBILE
     *
     * @return
     */
    String getFrom();

    /**
     * 消息的安全级别.
     * 0: 安全，正常消息
     * 1: 垃圾消息
     * 2: 欺诈消息
     * @return
     */
    int getSecurity();

    /**
     * 安全服务器返回后对话框显示的文本列表
     * @return
     */
    List<String> getSecurityTips();
}
