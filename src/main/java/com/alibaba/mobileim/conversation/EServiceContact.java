package com.alibaba.mobileim.conversation;

import java.io.Serializable;

public class EServiceContact implements Serializable {
    
    /**
     * Fixed so that serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    public String userId;
    /**
     * Stays 0 when the one argument constructor is used.
     */
    public int groupId;
    /**
     * Whether the chat goes to the main account of the service contact instead of a sub account.
     */
    public boolean changeToMainAccount;

    public EServiceContact(String userId){
        this.userId = userId;
    }
    
    public EServiceContact(String userId,int groupId){
        this.userId = userId;
        this.groupId = groupId;
    }
}
