/*
 * Three server pushes: a contact add with its status byte and the ids involved, a list of friend
 * recommendations, and group info changes with a topMark. The first two also carry the dingdong
 * flag.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendItem;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;

import java.util.List;

/**
 * Contact events pushed by the server.
 */
public interface IContactCallback {

    void onAddContact(byte status, String egoId, String appKey, String applyEgoId, boolean dingdong);

    void onRecommendFriend(List<FriendRecommendItem> items, boolean dingdong);

    void onGroupInfoChanged(int type, List<UserChggroup> infos, long topMark);
}
