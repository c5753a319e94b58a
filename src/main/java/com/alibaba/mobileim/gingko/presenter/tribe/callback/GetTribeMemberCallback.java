/*
 * Converts the channel's reply to a tribe-member request into WXTribeMember objects and hands them
 * to an optional listener. onSuccess needs exactly one ImRspTribe result and unpacks its data with
 * TribeMembersPacker. For each member it copies the uid, the nick (as the tribe nickname) and the
 * role. Any other shape of reply falls through to a single "rsp error" report. onError forwards
 * the server code and message, and progress updates are ignored.
 */
package com.alibaba.mobileim.gingko.presenter.tribe.callback;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.tribe.TribeMember;
import com.alibaba.mobileim.channel.itf.tribe.TribeMembersPacker;
import com.alibaba.mobileim.gingko.model.tribe.WXTribeMember;
import com.alibaba.mobileim.lib.presenter.contact.cache.TribeCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 从网络获取群成员
 */
public class GetTribeMemberCallback implements IWxCallback {
    private GetTribeMemberListener mListener;
    private TribeCache mCache;
    private long mTribeId;

    public GetTribeMemberCallback(TribeCache cache, long tribeId,
                                  GetTribeMemberListener listener) {
        mCache = cache;
        mTribeId = tribeId;
        mListener = listener;
    }

    @Override
    public void onSuccess(Object... result) {
        if (result != null && result.length == 1) {
            // The list is filled only on the success path. Null entries in the packer's result are
            // skipped, so the list can be shorter than what the server sent.
            List<WXTribeMember> memberList = new ArrayList<WXTribeMember>();
            if (result[0] instanceof ImRspTribe) {
                ImRspTribe rsp = (ImRspTribe) result[0];
                TribeMembersPacker packer = new TribeMembersPacker();
                packer.unpackData(rsp.getRspData());
                List<TribeMember> members = packer.getMembers();
                // A null or empty member list does not count as success: control drops out of
                // these blocks to the "rsp error" report below.
                if (members != null && members.size() > 0) {
                    for (TribeMember member : members) {
                        if (member != null) {
                            String userId = member.getUid();
                            WXTribeMember tribeMemberInfo = new WXTribeMember(userId);
                            tribeMemberInfo.setTribeNick(member.getNick());
                            tribeMemberInfo.setRole(member.getRole());
                            memberList.add(tribeMemberInfo);
                        }
                    }
                    if (mListener != null) {
                        mListener.onFinish(memberList, 0, "");
                    }

                    // Returning here keeps the listener from being called a second time by the
                    // error report that follows.
                    return;
                }
            }
        }
        // Reached for a null or wrongly sized result array, a result that is not an ImRspTribe, or
        // no members. memberList is then null and code is 0.
        if (mListener != null) {
            mListener.onFinish(null, 0, "rsp error");
        }
    }

    @Override
    public void onError(int code, String errorMsg) {
        // Both result callbacks accept a null listener and then report nothing.
        if (mListener != null) {
            mListener.onFinish(null, code, errorMsg);
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * memberList is null on every failure, and code is 0 unless it came from onError.
     */
    public interface GetTribeMemberListener {
        public void onFinish(List<WXTribeMember> memberList, int code, String errorMsg);
    }
}
