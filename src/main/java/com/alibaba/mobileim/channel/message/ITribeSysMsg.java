package com.alibaba.mobileim.channel.message;

/**
 * 群系统通知消息
 *
 */
public interface ITribeSysMsg extends IMsg {
    /**
     * 返回通知涉及相关人员的userId（登录时与接受通知相关用户同一用户）
     *
     * @return
     */
    public String getChangerId();


    /**
     * 返回通知涉及相关人员昵称（登录时与接受通知相关用户昵称同一用户）
     *
     * @return
     */
    public String getChangerName();

    /**
     * 得到消息类型，在ChannelConstant中
     * @return
     */
    @Override
    public int getSubType();
}
