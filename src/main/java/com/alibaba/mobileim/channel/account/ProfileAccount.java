/*
 * Adds account-only fields to the inherited contact profile; each starts null or 0 from the
 * no-argument constructor and is written one setter at a time.
 */
package com.alibaba.mobileim.channel.account;

import com.alibaba.mobileim.channel.contact.ProfileContact;

/**
 * Profile of the logged-in account: the contact profile plus location, phone, shop channel,
 * rank images and settings, filled by AccountProfilePacker.
 */
public class ProfileAccount extends ProfileContact {

    private String country;
    private String province;
    private String city;
    private String district;
    private String phoneNum;
    /**
     * Kept as a string separate from the plain number; nothing here derives one from the other, so
     * each must be set on its own.
     */
    private String md5Phone;
    private String sellerRankImg;
    private String buyerRankImg;
    private int sellerChannel;
    private ProfileSetting settings;

    public ProfileAccount() {
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setMd5Phone(String md5Phone) {
        this.md5Phone = md5Phone;
    }

    public void setSellerRankImg(String sellerRankImg) {
        this.sellerRankImg = sellerRankImg;
    }

    public void setBuyerRankImg(String buyerRankImg) {
        this.buyerRankImg = buyerRankImg;
    }

    public void setSellerChannel(int sellerChannel) {
        this.sellerChannel = sellerChannel;
    }

    /**
     * Package-private, unlike the other setters, so only code in the account package can attach
     * the settings object.
     */
    void setSettings(ProfileSetting settings) {
        this.settings = settings;
    }
}
