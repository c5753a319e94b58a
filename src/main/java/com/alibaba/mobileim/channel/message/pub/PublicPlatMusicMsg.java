/*
 * Plain data holder for a public-platform music entry: title, description, low- and high-quality
 * music URLs, cover, link and play time. Each value is filled through a setter and exposed through
 * the matching interface getter.
 */
package com.alibaba.mobileim.channel.message.pub;

/**
 * 公众号音乐消息类
 * 
 */
class PublicPlatMusicMsg extends PublicPlatItemMsg implements IPublicPlatMusicMsg {
	private String mTitle;
	private String mDescription;
	private String mLqMusicUrl;
	private String mHqMusicUrl;
	private String mCover;
	private String mLink;
	private long mPlayTime;
	
	/**
	 * Package-private, so only code in this package creates instances. Strings start empty and
	 * play time starts at -1 until set.
	 */
	PublicPlatMusicMsg() {
		super();
		mTitle = "";
		mDescription = "";
		mLqMusicUrl = "";
		mHqMusicUrl = "";
		mCover = "";
		mLink = "";
		mPlayTime = -1;
	}
	
	public void setTitle(String title){
		this.mTitle = title;
	}
	
	public void setDescription(String description){
		this.mDescription = description;
	}
	
	public void setLQMusicUrl(String lqUrl){
		this.mLqMusicUrl = lqUrl;
	}

	public void setHQMusicUrl(String hqUrl){
		this.mHqMusicUrl = hqUrl;
	}
	
	public void setCover(String cover){
		this.mCover = cover;
	}
	
	public void setLink(String link){
		this.mLink = link;
	}
	
	public void setPlayTime(long playTime){
		this.mPlayTime = playTime;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getLQMusicUrl() {
		return mLqMusicUrl;
	}

	@Override
	public String getHQMusicUrl() {
		return mHqMusicUrl;
	}

	@Override
	public long getPlayTime() {
		return mPlayTime;
	}

	@Override
	public String getCover() {
		return mCover;
	}

	@Override
	public String getLink() {
		return mLink;
	}

}
