/*
 * Adapts a logged-in Account to the YWContactManager API. setCurrentAccount stores the account,
 * and both lookups use it. While no account is set, loadContactInfo fails with error 2 and
 * getWXIMContact returns null. loadContactInfo asks the account's contact manager to sync the
 * given ids and, on success, pushes each returned Contact to the cross-contact profile callback
 * before passing the result on.
 */
package com.alibaba.mobileim.gingko.presenter.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWCrossContactProfileCallback;
import com.alibaba.mobileim.contact.YWContactManager;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.List;

public class YWContactManagerImpl extends YWContactManager{
	/**
	 * Null until setCurrentAccount is called; both lookups check it before use.
	 */
	private Account mWxAccount;
	
	public void setCurrentAccount(Account account){
		mWxAccount = account;
	}
	@Override
	public void loadContactInfo(List<String> userIds,
			final IWxCallback callback) {
		if(mWxAccount != null){
			// The ids are copied into a fresh list, and that copy is what goes to
			// syncContactsInfo.
			final List<String> vUserIds = new ArrayList<String>();
			for(String userId:userIds){
			   vUserIds.add(userId);
			}
			mWxAccount.getContactManager().syncContactsInfo(vUserIds, new IWxCallback() {
				
				@Override
				public void onSuccess(Object... result) {
					// Contacts are pushed out only when the result is exactly one List; the
					// caller's callback below still gets the raw result either way.
					if(result != null && result.length == 1){
						if(result[0] instanceof List){
							List<Contact> contacts = (List<Contact>)result[0];
							if(contacts != null && contacts.size() > 0){
								IYWCrossContactProfileCallback vCrossContactCallback = getCrossContactProfileCallback();
								for(Contact contact:contacts){
									if(vCrossContactCallback != null){
										vCrossContactCallback.updateContactInfo(contact);
									}
								}
							}
						}
					}
					if(callback != null){
						callback.onSuccess(result);
					}
				}
				
				@Override
				public void onProgress(int progress) {
					
				}
				
				@Override
				public void onError(int code, String info) {
					if(callback != null){
						callback.onError(code, info);
					}
				}
			});
		}else{
			if(callback != null){
				callback.onError(2, "账号未登录");
			}
		}
		
	}

	@Override
	public IYWContact getWXIMContact(String userId) {
		if(mWxAccount != null){
			// The account prefix is prepended, so a plain id "abc" is looked up as that prefix
			// followed by "abc".
			String vUserId = mWxAccount.getPrefix()+userId;
			return mWxAccount.getContactManager().getContact(vUserId);
		}
		
		return null;
	}

	

}
