package com.alibaba.mobileim.conversation;

public enum YWConversationType{
	/**
	 * Returned by valueOf for any number without a case, so new types must be added to both the
	 * constants and the switch.
	 */
	unknow(-1),
	/** 单聊会话类型 **/
	P2P(1),
	/** 群聊会话类型 **/
	Tribe(3),
	/** 自定义会话类型**/
	Custom(7),
	/**
	 * A tribe kind the kit shows like Tribe; no conversation of this channel has it yet.
	 */
	HJTribe(8),

	SHOP(16);
	
	private final int value;
    YWConversationType(int value){
        this.value=value;
    }
    
    /**
     * Maps a stored number back to a type, for example 3 gives Tribe and 5 gives unknow.
     */
    public static YWConversationType valueOf(int value){
    	switch (value) {
		case 1:
			return P2P;
		case 3:
			return Tribe;
		case 7:
			return Custom;
		case 16:
			return SHOP;

		default:
			return unknow;
		}
    }
    
    public int getValue(){
        return this.value;
    }
}
