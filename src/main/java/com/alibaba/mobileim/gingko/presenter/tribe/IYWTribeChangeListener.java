package com.alibaba.mobileim.gingko.presenter.tribe;

import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;

/**
 * Receives tribe membership and state changes; every method must be implemented, as there are no
 * defaults.
 */
public interface IYWTribeChangeListener {
	/**
	 * 用户加入群
	 * @param tribe
	 * @param tribeMember
	 */
	 void onUserJoin(YWTribe tribe, YWTribeMember tribeMember);
	 
	 /**
	  * 用户主动退出群
	  * @param tribe
	  * @param tribeMember
	  */
	 void onUserQuit(YWTribe tribe, YWTribeMember tribeMember);
	 
	 /**
	  * 群成员被踢出群
	  * @param tribe
	  * @param tribeMember
	  */
	 void onUserRemoved(YWTribe tribe, YWTribeMember tribeMember);
	 
	 /**
	  * 群被解散
	  * @param tribe
	  */
	 void onTribeDestroyed(YWTribe tribe);
	 
	 /**
	  * 群属性修改
	  * @param tribe
	  */
	 void onTribeInfoUpdated(YWTribe tribe);
	 
	 /**
	  * 群管理者被修改
	  * @param tribe
	  * @param tribeMember
	  */
	 void onTribeManagerChanged(YWTribe tribe, YWTribeMember tribeMember);
	 
	 /**
	  * Called with the tribe and the member tied to an invitation.
	  */
	 void onInvite(YWTribe tribe, YWTribeMember tribeMember);
}
