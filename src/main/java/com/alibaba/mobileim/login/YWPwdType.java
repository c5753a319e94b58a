/*
 * Credential types, each tied to an integer code: 0 to 3 and the hex values 0x40, 0x42 and 0x80 to
 * 0x82, with valueOf(int) mapping a code back to its type.
 */
package com.alibaba.mobileim.login;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;

public enum YWPwdType {
    /**
     * 明文
     */
    pwd(0),
    /**
     * 授权
     */
    token(1),
    /**
     * 授权
     */
    trust_token(2),
    /**
     * havana登录
     */
    havana_token(3),
    
    /**
     * 一般是ssoToken
     */
    yw(0x40),
    /**
     * 授权
     */
    auth(0x80),
    /**
     * 授权
     */
    ssoToken(0x81),
    /**
	 * 传入openimid加密后的签名
	 */
	openimid(0x82),
	/**
	 * 传入openId加密后的签名
	 */
	openID(0x42);



    /**
     * The codes in decimal: 0x40 is 64, 0x42 is 66, and 0x80 to 0x82 are 128 to 130.
     */
    private final int value;

    YWPwdType(int value) {
        this.value = value;
    }

    

    /**
     * Inverse of getValue for the nine declared codes; any other value, such as 4 or 0x41, throws
     * WXRuntimeException.
     */
    public static YWPwdType valueOf(int value) {
        switch (value) {
            case 0:
                return pwd;
            case 1:
                return token ;
            case 2:
                return trust_token;
            case 3:
                return havana_token;
            case 0x40:
            	return yw;
            case 0x42:
            	return openID;
            case 0x80:
            	return auth;
            case 0x81:
            	return ssoToken;
            case 0x82:
            	return openimid;
            	
            default:
                throw new WXRuntimeException("bad YWPwdType value:" + value);
        }
    }

    
    
    public int getValue(){
    	return value;
    }
}
