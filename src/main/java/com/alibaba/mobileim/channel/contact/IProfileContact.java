/*
 * Read-only view of a contact's profile: identity and display fields, public account details, shop
 * data, and buyer and seller rating figures. It declares only getters, so each implementation
 * decides how a value is filled and what an absent one returns.
 */
package com.alibaba.mobileim.channel.contact;

import java.util.List;

/**
 * Profile of a contact.
 */
public interface IProfileContact {

    String getLid();

    String getProfileName();

    String getAvatarUrl();

    String getSelfDesc();

    int getGender();

    String getRegion();

    String getPubAccountName();

    String getPubAccountContent();

    int getPubAccountFollowFlag();

    long getPubAccountId();

    /**
     * The extra display items. IContactExt declares no methods, so a reader needs the concrete
     * type to get anything out of them.
     */
    List<IContactExt> getContactExt();

    int getUserIdentity();

    String getBgImg();

    String getShopName();

    String getShopUrl();

    String getShopBenefit();

    String getBuyerRelation();

    String getCreateTime();

    long getBuyerRank();

    String getBuyerImg();

    long getSellerRank();

    String getSellerRankImage();

    String getSellerPraiseRate();

    String getDescriptionScore();

    int getDescriptionFlag();

    String getDescriptionRate();

    String getServiceScore();

    int getServiceFlag();

    String getServiceRate();

    String getDeliveryScore();

    int getDeliveryFlag();

    String getDeliveryRate();

    int getVipLevel();

    String getIsAliEmployee();
}
