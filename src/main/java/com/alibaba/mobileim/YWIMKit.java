/*
 * A constructor only: a wx kit gets an empty app key, any other type YWChannel's app key, and the
 * private constructor leaves creation to reflection.
 */
package com.alibaba.mobileim;

/**
 * The UI kit of one account type. YWAPI.getIMKitInstance builds it by reflection through the
 * YWAccountType constructor and keeps one per type; its screens, intents and notifications are
 * those of YWUIAPI.
 */
public class YWIMKit extends YWUIAPI {

    private YWIMKit(YWAccountType type) {
        // YWUIAPI takes the account type from the appKey: an empty one is wx, any other open.
        super("", type == YWAccountType.wx ? "" : YWChannel.getInstance().getAppKey());
    }
}
