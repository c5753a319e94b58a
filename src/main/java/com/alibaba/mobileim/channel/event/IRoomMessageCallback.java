/*
 * Chat room pushes: room creation with its members and kickTime, new-message notices for one room
 * id or several, and a member change with a status byte and roleMask.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;

import java.util.List;

/**
 * Chat room events.
 */
public interface IRoomMessageCallback {

    void onCreateRoom(String userId, String appKey, long kickTime, long roomId, List<RoomUserInfo> members);

    void onRoomMessageNotify(String roomId);

    void onRoomsMessageNotify(List<String> roomIds);

    void onRoomMemberChange(String roomId, String appKey, String memberUserId, String memberAppKey, byte status,
            long roleMask, boolean dingdong);
}
