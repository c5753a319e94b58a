/*
 * Contract implemented by ContactManager: a synchronous cached lookup by id, an asynchronous
 * single-profile fetch, bulk profile and online-status syncs reported through IWxCallback, and
 * registration of listeners told about contact changes.
 */
package com.alibaba.mobileim.lib.presenter.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

/**
 * 联系人管理接口<br>
 */
public interface IContactManager {

    void syncContactsOnlineStatus(List<String> userids, IWxCallback callback);

    IIMContact getContact(String lid);

    IContact getContact(String lid, IWxCallback callback);

    void syncContactsInfo(List<String> userids, IWxCallback callback);

    public void registerContactsListener(IContactListListener contactListener);

    public void unRegisterContactsListener(IContactListListener contactListener);
}
