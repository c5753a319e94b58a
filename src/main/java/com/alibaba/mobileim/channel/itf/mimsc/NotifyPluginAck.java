/*
 * Holds a plugin id, an item id and a user id, whose byte form is produced and read by the native
 * packData and unpackData. The strings stay null until set.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class NotifyPluginAck implements ItfPacker{
	private int pluginid_;
	private String itemid_;
	private String uid_;
	
	
	public int getPluginid() {
		return pluginid_;
	}
	public void setPluginid(int pluginid_) {
		this.pluginid_ = pluginid_;
	}
	public String getItemid() {
		return itemid_;
	}
	public void setItemid(String itemid_) {
		this.itemid_ = itemid_;
	}
	public String getUid() {
		return uid_;
	}
	public void setUid(String uid_) {
		this.uid_ = uid_;
	}
	@Override
	public native byte[] packData();
	
	@Override
	public native int unpackData(byte[] data);


}
