/*
 * A plain bean with a getter and a setter per field. role is stored as any string, with no check
 * against the three listed values.
 */
package com.alibaba.mobileim.channel.itf.tribe;

/**
 * A tribe member as the tribe server lists it: uid, nick in the tribe and role ("host", "manager"
 * or "normal").
 */
public class TribeMember {
    private String uid;
    private String nick;
    private String role;

    public TribeMember() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
