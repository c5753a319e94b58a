/*
 * Account subclass that hands itself out as the login service and makes the inherited tribe and
 * conversation getters public by delegating to super.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.tribe.IYWTribeService;

public class YWIMCore extends YWAccount {
    protected YWIMCore(String id) {
        super(id);
    }

    protected YWIMCore() {
        super();
    }

    /**
     * 将YWAccount强转为YWIMCore后，调用本方法即可获取YWLoginService。
     */
    
	public IYWLoginService getLoginService(){
        // Returns this object itself, so the login service and the account share one state.
        return this;
    }
    @Override
    public IYWTribeService getTribeService() {
        return super.getTribeService();
    }
    @Override
    public IYWConversationService getConversationService() {
        return super.getConversationService();
    }
}
