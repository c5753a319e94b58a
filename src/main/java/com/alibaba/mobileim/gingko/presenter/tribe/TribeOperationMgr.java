/*
 * Builds and sends tribe requests over the shared SocketChannel: each method fills an
 * operation-specific packer, serialises it with packData and calls the channel with the matching
 * WXTribeOperation name. Most requests wrap the caller's callback in CommonCallback, which treats
 * an ImRspTribe with retcode 0 as success and turns other codes into onError with readable text.
 * sendTribeMessage and closeTribe hand the raw callback to the channel instead. Local argument
 * checks in createTribe, inviteTribeUsers and modifyTribeInfo fail with code 0 before anything is
 * sent.
 */
package com.alibaba.mobileim.gingko.presenter.tribe;

import android.text.TextUtils;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.tribe.Tribe;
import com.alibaba.mobileim.channel.itf.tribe.TribeInfoPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeMembersPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.gingko.model.tribe.CloseTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.CreateTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.ExpelTribeMemberPacker;
import com.alibaba.mobileim.gingko.model.tribe.InviteTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.JoinTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.ModifyTribeInfoPacker;
import com.alibaba.mobileim.gingko.model.tribe.QuitTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.TribeListPacker;

import java.util.List;

public class TribeOperationMgr {

	/**
	 * Chatting_Group is the only type value; it filters tribe lists and is stamped on created and
	 * invited tribes.
	 */
	public static class TribeType {
		public static final int Chatting_Group = 1;
	}

	public static void getTribeList(EgoAccount account,
			IWxCallback wxcallback, int modified) {
		int[] tribeTypes = { TribeType.Chatting_Group };
		TribeListPacker list = new TribeListPacker();
		// modified is sent as the client's last-modified stamp for the tribe list.
		list.setLastModified(modified);
		// 仅当 appId 不为 2 时按群类型过滤
		if(YWChannel.getAppId() != 2){
			list.setTribeType(tribeTypes);
		}
		// The single-argument CommonCallback adds no TribeErrInfo text to failures.
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback),
				WXTribeOperation.getTribeList.name(), list.packData(), null);
	}

	public static void getTribeInfo(EgoAccount account,
			IWxCallback wxcallback, long tid, int InfoModified) {
		TribeInfoPacker packer = new TribeInfoPacker();
		Tribe tribe = new Tribe();
		tribe.setTid(tid);
		tribe.setInfolastModified(InfoModified);
		packer.setTribe(tribe);
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback),
				WXTribeOperation.getTribeInfo.name(), packer.packData(), null);
	}

	public static void getTribeMemberList(EgoAccount account,
			IWxCallback wxcallback, long tid, int memberModified) {
		TribeMembersPacker mp = new TribeMembersPacker();
		mp.setLastModified(memberModified);
		mp.setTid(tid);
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback),
				WXTribeOperation.getMembers.name(), mp.packData(), null);
	}

	public static void sendTribeMessage(EgoAccount account,
			IWxCallback wxcallback, long tid, IMsg msg) {
		// Goes straight to the channel with the caller's callback, so no retcode check or error
		// text is applied.
		SocketChannel.getInstance().sendTribeMessage(account,
				wxcallback, tid, msg, 10);
	}

	public static void quitTribe(EgoAccount account,
			IWxCallback wxcallback, long tid) {
			QuitTribePacker p = new QuitTribePacker();
			p.setTid(tid);
			SocketChannel.getInstance().doTribeOperation(account,
					new CommonCallback(wxcallback),
					WXTribeOperation.quitTribe.name(), p.packData(), null);
	}

	public static void createTribe(EgoAccount account, IWxCallback wxcallback,String TribeName, String TribeAnnounce, List<String> TribeUsers) {
		// Progress 0 is reported before validation, so even a rejected call sees onProgress first.
		if(wxcallback != null){
			wxcallback.onProgress(0);
		}
		if(TextUtils.isEmpty(TribeName)){
			if(wxcallback != null){
				wxcallback.onError(0, "tribe Name must not be null");
			}
			return;
		}
		// The announcement is not checked and may be empty; only the name and the member list are
		// required.
		if(TribeUsers == null || TribeUsers.isEmpty()){
			if(wxcallback != null){
				wxcallback.onError(0, "tribe userList must not be null");
			}
			return;
		}
		CreateTribePacker p = new CreateTribePacker();
		p.setMembers(TribeUsers);
		p.setName(TribeName);
		p.setNotice(TribeAnnounce);
		p.setTribeType(TribeType.Chatting_Group);
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback, 2), WXTribeOperation.create.name(),
				p.packData(), null);
	}
	
	public static void inviteTribeUsers(EgoAccount account, IWxCallback wxcallback, long tid, List<String> users) {
		if(users == null || users.isEmpty()){
			if(wxcallback != null){
				wxcallback.onError(0, "user must not be null");
			}
			return;
		}
		InviteTribePacker p = new InviteTribePacker();
		p.setTribeId(tid);
		p.setTribeMembers(users);
		p.setTribeType(TribeType.Chatting_Group);
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback, 2), WXTribeOperation.invite.name(),
				p.packData(), null);;
	}

	public static void joinTribe(EgoAccount account, IWxCallback wxcallback, long tid) {
		JoinTribePacker p = new JoinTribePacker();
		p.setTid(tid);
		p.setVinfo("");
		p.setCheckMode(0);
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback, 2), WXTribeOperation.join.name(),
				p.packData(), null);
	}

	public static void expelTribeMember(EgoAccount account,
			IWxCallback wxcallback, long tid, String users) {
			ExpelTribeMemberPacker p = new ExpelTribeMemberPacker();
			p.setTid(tid);
			p.setUsers(users);
			SocketChannel.getInstance().doTribeOperation(account,
					new CommonCallback(wxcallback, 2),
					WXTribeOperation.expel.name(), p.packData(), null);
	}
	
	public static void modifyTribeInfo(EgoAccount account,
			IWxCallback wxcallback, long tid, String tribeName, String announce) {
		// A call is rejected only when both are empty; if just one is empty, both values are still
		// set on the packer, for example a new name with an empty announcement.
		if(TextUtils.isEmpty(tribeName) && TextUtils.isEmpty(announce)){
			if(wxcallback != null){
				wxcallback.onError(0, "illegal param ,tribeName and announce can't be both null");
			}
			return;
		}
		ModifyTribeInfoPacker p = new ModifyTribeInfoPacker();
		p.setTid(tid);
		p.setName(tribeName);
		p.setBulletin(announce);
		
		SocketChannel.getInstance().doTribeOperation(account,
				new CommonCallback(wxcallback, 2),
				WXTribeOperation.updateInfo.name(), p.packData(), null);
	}
	
	private static void closeTribe(EgoAccount account,
			IWxCallback wxcallback, long tid) {
			CloseTribePacker p = new CloseTribePacker();
			p.setTid(tid);
			// Passes the caller's callback directly, skipping CommonCallback.
			SocketChannel.getInstance().doTribeOperation(account,
					wxcallback, WXTribeOperation.closeTribe.name(), p.packData(),
					null);
	}

	private static class CommonCallback implements IWxCallback {
		private IWxCallback mCallback;
		/**
		 * 0 from the one-argument constructor adds no text, 1 selects getErrInfo1, and 2 selects
		 * getErrInfo2.
		 */
		private int mErrInfoType;

		public CommonCallback(IWxCallback Wxcallback) {
			mCallback = Wxcallback;
		}
		
		public CommonCallback(IWxCallback Wxcallback, int errInfoType) {
			mCallback = Wxcallback;
			mErrInfoType = errInfoType;
		}

		@Override
		public void onSuccess(Object... result) {
			if (mCallback == null) {
				return;
			}
			// Anything other than an ImRspTribe as the first element, including an empty result,
			// is reported as error 0.
			if (result != null && result.length > 0
					&& result[0] instanceof ImRspTribe) {
				ImRspTribe tr = (ImRspTribe) result[0];
				if (tr.getRetcode() == 0) {//0： 成功
					mCallback.onSuccess(result);
				} else {
					/*getTribeList、getMembers返回1时也按成功返回给上层*/
					if((WXTribeOperation.getTribeList.name().equals(tr.getOperation()) || WXTribeOperation.getMembers.name().equals(tr.getOperation()))
							&&tr.getRetcode() == 1){
						mCallback.onSuccess(result);
					}else{
						// Worked case: a join answered with retcode 4 becomes onError(4, "tribe
						// operation:join retCode=4 " followed by the getErrInfo2 text for 4); with
						// type 0 the message ends after that space.
						String info = " ";
						if(mErrInfoType == 1){
							info += TribeErrInfo.getErrInfo1(tr.getRetcode());
						}else if(mErrInfoType == 2){
							info += TribeErrInfo.getErrInfo2(tr.getRetcode());
						}
						mCallback.onError(tr.getRetcode(),
								"tribe operation:" + tr.getOperation()
										+ " retCode=" + tr.getRetcode() + info);
					}
				}
			} else {
				mCallback.onError(0, " rsp error");
			}

		}

		@Override
		public void onError(int errCode, String info) {
			if (mCallback != null) {
				mCallback.onError(errCode, info);
			}
		}

		@Override
		public void onProgress(int progress) {
			if (mCallback != null) {
				mCallback.onProgress(progress);
			}
		}

	}

	/**
	 * Constant names are the operation strings sent via name() and compared with
	 * ImRspTribe.getOperation(), so renaming one changes what is sent and breaks the retcode 1
	 * success check.
	 */
	public enum WXTribeOperation {
		create, getTribeList, getTribeInfo, closeTribe, getTribeBulletin, getMembers, sendTribeMsg, onInviteTribe, sysMsg, tribeMsg, tribeKill, tribeAck, quitTribe, updateInfo, invite, join, expel;
	}
}
