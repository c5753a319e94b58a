/*
 * View callbacks the chat detail screen exposes: conversation title, password prompt for encrypted
 * data, hiding the keyboard and an authentication check.
 */
package com.alibaba.mobileim.ui.chat.view;

public interface IChattingDetailView {

    /**
     * 设置会话名
     * @param name
     */
    public void setConversationName(String name);
    /**
     * 显示加密数据的密码框
     */
    public void showPsdDialog();
    /**
     * 隐藏键盘
     */
    public void hidKeyBoard();
    /**
     * 处理阿里验证
     */
    public void onNeedAuthCheck(long code,final String sessionId,String authCheckUrl);

}
