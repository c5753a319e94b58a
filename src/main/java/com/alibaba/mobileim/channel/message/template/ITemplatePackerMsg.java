/*
 * Write side of a template message: a setter for every ITemplateMsg field except usertrackArgs,
 * plus getContent, so unpacking code can fill a message without knowing its concrete class.
 */
package com.alibaba.mobileim.channel.message.template;

/**
 * Template message fields that TemplateMsgPacker writes; getContent is the packed form.
 */
public interface ITemplatePackerMsg {

    String getContent();

    void setTmpid(int tmpid);

    void setTmp(String tmp);

    void setData(String data);

    void setLayout(String layout);

    void setTitle(String title);

    void setIcon(String icon);

    void setSummary(String summary);

    void setGroupid(String groupid);

    void setGroupType(int groupType);

    void setDegreeText(String degreeText);

    void setDegreeType(String degreeType);

    void setExpiretime(int expiretime);

    void setAction(String action);
}
