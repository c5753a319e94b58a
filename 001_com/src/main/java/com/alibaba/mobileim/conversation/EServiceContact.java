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

    public EServiceContact(String userId){
        this.userId = userId;
    }
    
    public EServiceContact(String userId,int groupId){
        this.userId = userId;
        this.groupId = groupId;
    }
}
