/*
 * Carries one message entry (subtype, inline data bytes, URL, file size, play time, a receiver
 * flag and client and server extension strings) and has no packing of its own. MessageBody holds a
 * list of these.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

public class MsgItem
{
	private byte subType_;
	private byte[] data_;
	private String url_;
	private int fileSize_;
	private int playTime_;
	/**
	 * Defaults to 0xFFFF (65535), so an item never given a flag has all sixteen low bits set.
	 */
	private int receiverFlag_ = 0xFFFF;
	/**
	 * The extension strings start empty rather than null, but the setters accept null.
	 */
	private String cliExtData_ = "";
	private String srvExtData_ = "";

	public byte getSubType()
	{
		return subType_;
	}

	public void setSubType(byte subType)
	{
		this.subType_ = subType;
	}

	public byte[] getData()
	{
		return data_;
	}

	public void setData(byte[] data)
	{
		this.data_ = data;
	}

	public String getUrl()
	{
		return url_;
	}

	public void setUrl(String url)
	{
		this.url_ = url;
	}

	public int getFileSize()
	{
		return fileSize_;
	}

	public void setFileSize(int filesize)
	{
		this.fileSize_ = filesize;
	}

	public int getPlayTime()
	{
		return playTime_;
	}

	public void setPlayTime(int playTime)
	{
		this.playTime_ = playTime;
	}

	public int getReceiverFlag()
	{
		return receiverFlag_;
	}

	public void setReceiverFlag(int receiverFlag)
	{
		this.receiverFlag_ = receiverFlag;
	}

	public String getCliExtData() {
		return cliExtData_;
	}

	public void setCliExtData(String cliExtData) {
		this.cliExtData_ = cliExtData;
	}
	
	public String getSrvExtData()
	{
		return srvExtData_;
	}

	public void setSrvExtData(String srvExtData)
	{
		this.srvExtData_ = srvExtData;
	}
	

}
