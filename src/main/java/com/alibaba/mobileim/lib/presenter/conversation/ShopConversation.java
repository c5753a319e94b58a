/*
 * Extends the one-to-one conversation for a shop with several service contacts, keeping mTargetId
 * on a contact whose online status is 0. contactLids orders contacts with the most recent last:
 * updateConversation moves the author of the latest incoming message to the end. setTargetId
 * searches that list from the end, then message authors, and falls back to the conversation id.
 * checkTargetId re-runs the choice and, after setDefaultTargetId picked a non-default target,
 * posts a notice to the message list naming who serves or saying the previous contact is
 * unavailable.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;

public class ShopConversation extends P2PConversation implements IShopConversation {

    /**
     * Set by setDefaultTargetId when the target differs from the conversation id, and cleared at
     * the end of checkTargetId.
     */
    private boolean hasSetDefault;

    public ShopConversation(Account account, IConversationListListener listListener, ConversationModel conversationModel, Context context) {
        super(account, listListener, conversationModel, context);
        String [] contactLids = conversationModel.getContactLids();
        if(contactLids!=null && contactLids.length>0){
            // The last entry is the most recent contact, so it is tried first.
            setTargetId(contactLids[contactLids.length-1]);
        }
    }

    @Override
    public void setTargetId(String contactId) {
        // An empty id or the user's own id leaves the current target unchanged.
        if (TextUtils.isEmpty(contactId) || TextUtils.equals(contactId, mWxAccount.getLid())) {
            return;
        }
        IIMContact contact = mContactManager.getContact(contactId);
        // A contact that is unknown or whose status is not 0 is replaced by searching for another
        // contact with status 0.
        if(contact==null||contact.getOnlineStatus()!= 0){
            String[] contactLids = mConversationModel.getContactLids();
            if(contactLids!=null) {
                // Scans from the end, so more recent contacts win.
                for (int i = contactLids.length - 1; i >= 0; i--) {
                    String userid = contactLids[i];
                    //跳过要发送的目标
                    if(TextUtils.equals(contactId, userid))
                        continue;
                    //跳过当前会话id
                    if(TextUtils.equals(mConversationModel.getConversationId(),userid))
                        continue;
                    IIMContact _contact = mContactManager.getContact(userid);
                    if(_contact!=null && _contact.getOnlineStatus()== 0){
                        changeTarget(userid);
                        return;
                    }
                }
            }

            // Second pass over message authors in list order, skipping the user's own messages.
            for (YWMessage message : mMessageList.getList()) {
                IMsg ywMessage = (IMsg) message;
                //跳过自己发出的消息
                if(AccountUtils.equalAccount(ywMessage.getAuthorId(), mWxAccount.getLid())){
                    continue;
                }
                //跳过要发送的目标
                if (TextUtils.equals(ywMessage.getAuthorId(), contactId))
                    continue;
                //跳过当前会话id
                if(TextUtils.equals(ywMessage.getAuthorId(), mConversationModel.getConversationId()))
                    continue;
                IIMContact _contact = mContactManager.getContact(ywMessage.getAuthorId());
                if (_contact != null && _contact.getOnlineStatus() == 0) {
                    changeTarget(ywMessage.getAuthorId());
                    return;
                }
            }
            // With no candidate found, the conversation id itself becomes the target, whatever its
            // status.
            changeTarget(mConversationModel.getConversationId());
        }else{
            changeTarget(contactId);
        }
    }

    private void changeTarget(String userId){
        mTargetId = userId;
    }

    @Override
    protected IMsg updateConversation(int isReaded, boolean notify,int charset,int expireTime) {
        IMsg msg = super.updateConversation(isReaded, notify, charset, expireTime);
        IMsg msgData = (IMsg) mMessageList.getLastestMsg();
        if(msgData!=null){
            // Only incoming latest messages change contactLids; the user's own messages leave it
            // alone.
            if(AccountUtils.equalAccount(mWxAccount.getLid(), msgData.getAuthorId())){
            }else{
                String authorId = msgData.getAuthorId();
                String[] contactLids = mConversationModel.getContactLids();
                if(contactLids==null||contactLids.length==0){
                    contactLids = new String[1];
                    contactLids[0]=authorId;
                    mConversationModel.setUserIds(contactLids);
                }else{
                    // Moves the author to the end. For [a, b, c] with author b, the loop shifts c
                    // left and writes b last, giving [a, c, b]; an unlisted author d is appended,
                    // giving [a, b, c, d]; an author already last changes nothing.
                    if(!TextUtils.equals(contactLids[contactLids.length - 1], authorId)){
                        boolean matched = false;
                        for (int i = 0; i < contactLids.length; i++) {
                            String userId = contactLids[i];
                            if(!matched) {
                                if (TextUtils.equals(userId, authorId)) {
                                    matched = true;
                                }
                            }
                            if(matched) {
                                if (i+1 < contactLids.length) {
                                    contactLids[i] = contactLids[i + 1];
                                } else {
                                    contactLids[i] = authorId;
                                }
                            }
                        }
                        if(!matched){
                            String[] _contactLids = new String[contactLids.length + 1];
                            _contactLids[contactLids.length] = authorId;
                            for (int i = 0; i < contactLids.length; i++) {
                                _contactLids[i] = contactLids[i];
                            }
                            mConversationModel.setUserIds(_contactLids);
                        }else{
                            mConversationModel.setUserIds(contactLids);
                        }
                    }
                }
                // Only a notifying update with a positive isReaded redirects the target to the
                // author.
                if(notify && isReaded > 0 ){
                    if(!TextUtils.equals(authorId, mWxAccount.getLid())){
                        changeTarget(authorId);
                    }
                }
            }
        }
        return msg;
    }

    @Override
    public boolean isP2PConversation() {
        return true;
    }

    @Override
    public void checkTargetId() {
        // The target before and after re-validation decides which notice is shown.
        String oldTargetId = mTargetId;
        setTargetId(mTargetId);
        if(hasSetDefault) {
            if(TextUtils.equals(oldTargetId, mTargetId)){
                IIMContact contact = mContactManager.getContact(mTargetId);
                mMessageList.changeTarget(oldTargetId,""+contact.getShowName()+"为您服务");
            }else{
                IIMContact contact = mContactManager.getContact(oldTargetId);
                mMessageList.changeTarget(oldTargetId,""+(contact != null ? contact.getShowName() : oldTargetId)+"不在线，将分配其它客服为您服务");
            }
        }
        hasSetDefault = false;
    }

    protected void setDefaultTargetId(String targetId){
        mTargetId = targetId;
        // Choosing the conversation id itself counts as the default, so no notice follows.
        if(!TextUtils.equals(mConversationModel.getConversationId(),targetId)) {
            hasSetDefault = true;
        }
    }
}
