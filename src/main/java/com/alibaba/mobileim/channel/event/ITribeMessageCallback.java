/*
 * Tribe pushes: an invitation with the tribe's name, owner, inviter and text, and message and
 * system message lists for one tribe id. Read times come for one tribe or as a list, and another
 * tribe's messages come with a count, type and content. Invites and message pushes return a
 * boolean.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IReadedNotify;
import com.alibaba.mobileim.channel.message.ITribeSysMsg;

import java.util.List;

/**
 * Tribe (group) message events.
 */
public interface ITribeMessageCallback {

    boolean onTribeInvite(long tribeId, String tribeName, String ownerId, String inviterId, String content,
            boolean dingdong);

    boolean onTribeMessage(long tribeId, List<IMsg> msgs, boolean dingdong);

    boolean onTribeSysMessage(long tribeId, List<ITribeSysMsg> msgs, boolean dingdong);

    void onTribeReadTime(long tribeId, int count);

    void onTribeReadTimes(List<IReadedNotify> list, boolean dingdong);

    void onOtherTribeMsg(String userId, String userNick, int count, int type, String content, boolean dingdong);
}
