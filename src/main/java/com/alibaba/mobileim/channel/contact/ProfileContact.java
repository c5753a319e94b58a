/*
 * Holds one contact's profile (identity, shop, seller ratings, public-account data and the buyer's
 * shop-member benefits) in mutable fields that are filled through setters and read back through
 * the IProfileContact getters. Most getters return their field unchanged. Three of them build
 * display text: getShopBenefit joins discount, points and free postage into one line;
 * getBuyerRelation maps a membership level to a Chinese label; getCreateTime formats the shop
 * creation timestamp. Nothing is synchronized, so one instance should be filled before it is
 * shared across threads.
 */
package com.alibaba.mobileim.channel.contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileContact implements IProfileContact {

	/**
	 * Protected, so instances are created only inside this package or by subclasses, such as the
	 * packers whose results the callbacks in this package pass on.
	 */
	protected ProfileContact() {
		
	}
	private String userName;
	private String avatarUrl;
	private String selfDesc;
	private String userId;
	/**
	 * getGender returns -2 until setGender is called, which keeps an unset gender apart from any
	 * value a setter stores.
	 */
	private int gender = -2;
	private String region;
	private String pubAccountName;
	private String pubAccountContent;
	private List<IContactExt> contactExt;
	/**
	 * getUserIdentity returns -1 until a value is stored; the field is protected, so subclasses
	 * may also write it directly.
	 */
	protected int userIdentity = -1;
	private String shopUrl;
	private long buyerRank;
	private String buyerImage;
	private long sellerRank;
	private String sellerRankImage;
	private String sellerPraiseRate;
	private int descriptionFlag;
	private String descriptionScore;
	private String descriptionRate;
	private int serviceFlag;
	private String serviceScore;
	private String serviceRate;
	private int deliveryFlag;
	private String deliveryScore;
	private String deliveryRate;
	private int vipLevel;
	private String shopName;
	private int followFlag; // 关注服务号的状态
	private long pubAccountId;
	private String bgImg;
	private String isAliEmployee;
	/**
	 * The shop-benefit fields are boxed so that null can mean "not supplied". getShopBenefit,
	 * getBuyerRelation and getCreateTime each test for null before using their field.
	 */
	private Integer shopBuyerRelation;
	private Integer shopBuyerDiscount;
	private boolean shopBuyerFreePostage;
	private String shopBuyerPoint;
	private Long shopCreateTime;

	public void setShopBuyerRelation(Integer shopBuyerRelation){
		this.shopBuyerRelation = shopBuyerRelation;
	}
	public void setShopBuyerDiscount(Integer shopBuyerDiscount) {
		this.shopBuyerDiscount = shopBuyerDiscount;
	}
	/**
	 * The parameter is a Boolean but the field is a primitive, so passing null throws
	 * NullPointerException when it is unboxed.
	 */
	public void setShopBuyerFreePostage(Boolean shopBuyerFreePostage) {
		this.shopBuyerFreePostage = shopBuyerFreePostage;
	}
	public void setShopBuyerPoint(String shopBuyerPoint){
		this.shopBuyerPoint = shopBuyerPoint;
	}
	public void setShopCreateTime(Long shopCreateTime) {
		this.shopCreateTime = shopCreateTime;
	}
	@Override
	public String getShopBenefit() {
		List<String> list = new ArrayList<String>();
		// The discount is stored in hundredths of the ten-point 折 scale: 850 becomes 8.5f and is
		// shown. 900 prints as "9.0折" because a float string keeps one decimal, and 1000 or more
		// (no discount) is left out.
		if(null != shopBuyerDiscount && (float)(shopBuyerDiscount/100f) < 10){
			//有折扣优惠
			list.add(((float)(shopBuyerDiscount/100f))+"折");
		}
		if(null != shopBuyerPoint){
			//有积分(shopBuyerPoint不为null说明有积分优惠，为0是正常数值)
			list.add(shopBuyerPoint+"积分");
		}
		if(shopBuyerFreePostage){
			//有免邮
			list.add("包邮");
		}
		StringBuilder sb = new StringBuilder();
		if(!list.isEmpty()){
			int i= 0;
			for(String str :list){
				// The post-increment adds a separator before every entry except the first, so no
				// space is left at either end.
				if(i++ > 0){
					sb.append(" ");
				}
				sb.append(str);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String getBuyerRelation() {
		String value = "";
		if(null == shopBuyerRelation)
			return value;
		if(shopBuyerRelation == 1){
			value = "普通会员";
		}else if(shopBuyerRelation == 2){
			value = "高级会员";
		}else if(shopBuyerRelation == 3){
			value = "vip会员";
		}else if(shopBuyerRelation == 4){
			value = "至尊会员";
		}
		return value;
	}
	
	@Override
	public String getCreateTime() {
		//yyyy-MM-dd格式
		if(null ==shopCreateTime)
			return "";
		// shopCreateTime is read as milliseconds since the epoch and is formatted in the device's
		// default time zone. A new formatter on each call means no SimpleDateFormat instance is
		// shared between callers.
		Date date = new Date(shopCreateTime);
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date); 
	}

	/**
	 * Stores into userName, which is the field getProfileName returns.
	 */
	public void setProfileName(String userName) {
		this.userName = userName;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setSelfDesc(String selfDesc) {
		this.selfDesc = selfDesc;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	@Override
	public String getProfileName() {
		return userName;
	}

	@Override
	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String getSelfDesc() {
		return selfDesc;
	}

	/**
	 * Stores the id that getLid returns.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getLid() {
		return userId;
	}

	@Override
	public int getGender() {
		return gender;
	}

	@Override
	public String getRegion() {
		return region;
	}
	
	@Override
	public String getPubAccountName() {
		return pubAccountName;
	}

	@Override
	public String getPubAccountContent() {
		return pubAccountContent;
	}

	@Override
	public List<IContactExt> getContactExt() {
		return contactExt;
	}

	public void setContactExt(List<IContactExt> contactExt) {
		this.contactExt = contactExt;
	}

	@Override
	public int getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(int userIdentity) {
		this.userIdentity = userIdentity;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public String getBgImg() {
		return bgImg;
	}
	
	public void setBgImg(String bgImg) {
		this.bgImg = bgImg;
	}

	@Override
	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	
	public void setPubAccountName(String pubAccountName){
		this.pubAccountName = pubAccountName;
	}

	public void setPubAccountContent(String pubAccountContent){
		this.pubAccountContent = pubAccountContent;
	}

	@Override
	public String getShopUrl() {
		return shopUrl;
	}
	
	public void setShopUrl(String shopUrl){
		this.shopUrl = shopUrl;
	}

	@Override
	public long getBuyerRank() {
		return buyerRank;
	}

	public void setBuyerRank(long buyerRank) {
		this.buyerRank = buyerRank;
	}

	@Override
	public String getBuyerImg() {
		return buyerImage;
	}
	
	/**
	 * Stores into buyerImage, which getBuyerImg returns.
	 */
	public void setBuyerImg(String buyerImage) {
		this.buyerImage = buyerImage;
	}

	@Override
	public long getSellerRank() {
		return sellerRank;
	}

	public void setSellerRank(long sellerRank) {
		this.sellerRank = sellerRank;
	}

	@Override
	public String getSellerRankImage() {
		return sellerRankImage;
	}
	
	public void setSellerRankImage(String sellerRankImage) {
		this.sellerRankImage = sellerRankImage;
	}

	@Override
	public String getSellerPraiseRate() {
		return sellerPraiseRate;
	}

	public void setSellerPraiseRate(String sellerPraiseRate) {
		this.sellerPraiseRate = sellerPraiseRate;
	}

	@Override
	public String getDescriptionScore() {
		return descriptionScore;
	}

	public void setDescriptionScore(String descriptionScore) {
		this.descriptionScore = descriptionScore;
	}

	@Override
	public int getDescriptionFlag() {
		return descriptionFlag;
	}

	public void setDescriptionFlag(int descriptionFlag) {
		this.descriptionFlag = descriptionFlag;
	}

	@Override
	public String getDescriptionRate() {
		return descriptionRate;
	}

	public void setDescriptionRate(String descriptionRate) {
		this.descriptionRate = descriptionRate;
	}

	@Override
	public String getServiceScore() {
		return serviceScore;
	}

	public void setServiceScore(String serviceScore) {
		this.serviceScore = serviceScore;
	}

	@Override
	public int getServiceFlag() {
		return serviceFlag;
	}

	public void setServiceFlag(int serviceFlag) {
		this.serviceFlag = serviceFlag;
	}

	@Override
	public String getServiceRate() {
		return serviceRate;
	}

	public void setServiceRate(String serviceRate) {
		this.serviceRate = serviceRate;
	}

	@Override
	public String getDeliveryScore() {
		return deliveryScore;
	}

	public void setDeliveryScore(String deliveryScore) {
		this.deliveryScore = deliveryScore;
	}

	@Override
	public int getDeliveryFlag() {
		return deliveryFlag;
	}

	public void setDeliveryFlag(int deliveryFlag) {
		this.deliveryFlag = deliveryFlag;
	}

	@Override
	public String getDeliveryRate() {
		return deliveryRate;
	}

	public void setDeliveryRate(String deliveryRate) {
		this.deliveryRate = deliveryRate;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}

	@Override
	public int getVipLevel() {
		return vipLevel;
	}

	/**
	 * Stores into followFlag, which getPubAccountFollowFlag returns.
	 */
	public void setPubAccountFollowFlag(int followFlag){
		this.followFlag = followFlag;
	}
	
	@Override
	public int getPubAccountFollowFlag(){
		return this.followFlag;
	}

	@Override
	public long getPubAccountId() {
		return pubAccountId;
	}

	public void setPubAccountId(long pubAccountId) {
		this.pubAccountId = pubAccountId;
	}
	@Override
	public String getIsAliEmployee() {
		return this.isAliEmployee;
	}
	public void setIsAliEmployee(String isAliEmployee){
		this.isAliEmployee = isAliEmployee;
	}

}
