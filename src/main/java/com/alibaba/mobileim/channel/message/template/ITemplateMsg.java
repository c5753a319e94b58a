/*
 * Read-only view of a template message on top of IMsg: template id and body, header texts, group
 * info, degreeText and degreeType, expiry, action, tracking args, data and layout.
 */
package com.alibaba.mobileim.channel.message.template;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * 模板消息
 */
public interface ITemplateMsg extends IMsg {

    int getTmpid();

    String getTmp();

    String getTitle();

    String getSummary();

    String getIcon();

    String getGroupid();

    int getGroupType();

    String getDegreeText();

    String getDegreeType();

    int getExpiretime();

    String getAction();

    String getUsertrackArgs();

    String getData();

    String getLayout();
}
