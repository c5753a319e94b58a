/*
 * Getter and setter pairs for every profile card field. ProfileCardMessagePacker reads the getters
 * to build the JSON and calls the setters when parsing it.
 */
package com.alibaba.mobileim.channel.message.profilecard;

/**
 * Profile card fields that the profile card packers read and write.
 */
public interface IProfileCardPackerMessage {

    String getProfileCardUserId();

    void setProfileCardUserId(String userId);

    String getProfileCardShowName();

    void setProfileCardShowName(String showName);

    String getProfileCardAvatarUrl();

    void setProfileCardAvatarUrl(String avatarUrl);

    String getProfileCardSignature();

    void setProfileCardSignature(String signature);

    String getShopId();

    void setShopId(String shopId);

    /**
     * 0 for a user profile, 1 for a shop.
     */
    int getProfileType();

    void setProfileType(int type);
}
