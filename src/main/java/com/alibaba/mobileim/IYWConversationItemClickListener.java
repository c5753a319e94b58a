package com.alibaba.mobileim;

/**
 * 会话列表点击监听，由YWUIAPI.registerConversationClickListener注册
 */
@Deprecated
public interface IYWConversationItemClickListener {
}
