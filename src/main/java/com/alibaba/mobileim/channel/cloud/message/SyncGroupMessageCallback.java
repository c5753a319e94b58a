/*
 * Group history sync that reuses the peer-to-peer request, verification and parsing flow, passing
 * the group id as the user id and overriding only the HTTP paths for normal and fast requests.
 */
package com.alibaba.mobileim.channel.cloud.message;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;

public class SyncGroupMessageCallback extends SyncP2PMessageCallback {

	public SyncGroupMessageCallback(EgoAccount ego, int appId,
			IWxCallback callback, String groupId, long startTime, long endTime,
			int count, String nextKey, boolean needVerify) {
		super(ego, appId, callback, groupId, startTime, endTime, count, nextKey,
				needVerify);
	}
	
	@Override
	protected String getSyncMessagePath(){
		return "imcloud/chat/log/group";
	}

	@Override
	public String getSyncFastMessagePath() {
		return "imcloud/chat/log/group/fast";
	}

}
