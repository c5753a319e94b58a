/*
 * Fetches online status for a list of ids in pages of 50 using GET requests, then parses all
 * replies together. Each page converts its ids with AccountUtils.hupanIdToTbId, joins them with
 * ';' and sends beginnum = page * 50. The replies are appended into one string, which
 * ContactOnlinePacker maps back onto the original list. A page whose request returns null bytes
 * contributes nothing.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class AsyncGetMultiWWUserStatusByGroupTask implements Runnable{
	
	private WeakReference<List<String>> usersReference;
	private IWxCallback mListener;
	
	private static final int PAGECOUNT = 50;
	
	public AsyncGetMultiWWUserStatusByGroupTask (List<String> users, IWxCallback listener){
		usersReference = new WeakReference<List<String>>(users);
		mListener = listener;
	}
	
	@Override
	public void run() {
		if(usersReference != null){
			List<String> users = usersReference.get();
			if (users == null || users.size() == 0) {
				if(mListener != null)mListener.onError(6, "");
				return;
			}
			//如果小于PAGECOUNT条,则不分组
			StringBuilder resultSb = new StringBuilder();
			int page = 0;
			int userCount = users.size();
			StringBuilder uidSb = new StringBuilder();
			// Ends when a page collects no ids, that is when page * 50 >= userCount. For example,
			// 120 ids are sent as pages 0, 1 and 2, and the loop breaks at page 3.
			while(true){
				for(int i= page*PAGECOUNT;i< (page +1)*PAGECOUNT && i< userCount;i++){					
					uidSb.append(AccountUtils.hupanIdToTbId(users.get(i)));
					uidSb.append(";");
				}
				if(uidSb.length() > 0){					
					StringBuilder sb = new StringBuilder();
					sb.append(HttpChannel.getUserStatusUrl()).append("mullidstatus.aw?");
					// beginnum is the absolute offset of the page's first id, so the packer can
					// index straight into the full users list.
					sb.append("charset=utf-8&beginnum=").append(page*PAGECOUNT).append("&uids=");
					// Drops the trailing ';' left by the last id.
					sb.append(uidSb.substring(0, uidSb.length() - 1).toString());
					page++;
					byte[] resultByte = HttpChannel.getInstance().syncRequestResource(sb.toString());
					if(resultByte != null){
						String result = new String(resultByte);
						if(!result.endsWith(";")){
							resultSb.append(";");
						}
						resultSb.append(result);
					}
					uidSb = new StringBuilder();
				}else{
					break;
				}
			}
			
			// The packer resolves reply indices against this same list, so its order must match
			// the order the ids were sent in.
			ContactOnlinePacker mPacker = new ContactOnlinePacker(users);
			if (mPacker.unpackData(resultSb.toString()) == 0) {
				if(mListener != null)mListener.onSuccess(mPacker.getContacts());
				return;
			}
		}
		if(mListener != null)mListener.onError(6, "");
	}
}
