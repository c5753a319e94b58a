/*
 * Login states mapped to fixed integer codes, with valueOf(int) converting a code back to its
 * state.
 */
package com.alibaba.mobileim.login;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;

public enum WMLoginState {
    /**
     * 空闲状态
     */
    idle(0),
    /**
     * 登陆中
     */
    logining(2),
    /**
     * 成功地登陆
     */
    success(3),
    /**
     * 登陆失败
     */
    fail(4),
    /**
     * 断线中
     */
    disconnect(5);

    private final int state;

    WMLoginState(int state) {
        this.state = state;
    }

    

    /**
     * Inverse of getValue for 0 and 2 to 5; any other code, including 1, throws
     * WXRuntimeException. This overload sits beside the enum's built-in valueOf(String).
     */
    public static WMLoginState valueOf(int state) {
        switch (state) {
            case 0:
            	return idle;
            case 2:
                return logining ;
            case 3:
                return success;
            case 4:
                return fail;
            case 5:
                return disconnect;
            default:
                throw new WXRuntimeException("bad WxLoginState state:" + state);
        }
    }

    
    
    public int getValue(){
    	return state;
    }
}
