/*
 * Turns a system-notification extra payload into a NotifyPlugin, and maps sub-message ids between
 * a server range and a local range shifted by SUBMSG_OFFSET. toSystemNotifyPlugin reads the "biz"
 * string from the outer JSON. parseSystemBusinessNode then parses that string as a second JSON
 * object, and the node's fields are copied onto the plugin. A malformed payload, a missing "biz"
 * or a bad inner object yields null.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMsg {
	/**
	 * Local ids are server ids plus 0x400000 (4194304), so server id 5 becomes local 4194309.
	 * isSubmsgType treats any value at or above the offset as local.
	 */
	private static final int SUBMSG_OFFSET = 0x400000;
    public final static int SUBMSG_TRIDE_ID = SUBMSG_OFFSET + 0x12; //tribe 订阅消息的类型ID

    public static NotifyPlugin toSystemNotifyPlugin(String extraMessage){
    	String business = null;
    	try {
			// Malformed extraMessage text throws here, and the method returns null without
			// building a plugin.
			JSONObject json = new JSONObject(extraMessage);
			if(json.has("biz")){
				business = json.getString("biz");
			}
		} catch (JSONException e) {
			return null;
		}
    	BusinessSystemNode node = parseSystemBusinessNode(business);
    	if(node != null){
    		NotifyPlugin plugin = new NotifyPlugin();
    		plugin.setData(node.getData());
    		plugin.setExtraFlag(node.getType());
    		plugin.setMsgbody(node.getSummary());
    		plugin.setAppId(node.getFromAppid());
    		plugin.setBindPid(node.getToAppid());
    		plugin.setSyncFlag(node.getFlag()+"");//flag使用SyncFlag字段
    		return plugin;
    	}
    	return null;
    }
    private static BusinessSystemNode parseSystemBusinessNode(String business){
    	// An absent or empty "biz" value stops here, which makes toSystemNotifyPlugin return null.
    	if(TextUtils.isEmpty(business))
    		return null;
    	BusinessSystemNode node = new BusinessSystemNode();
    	try {
			JSONObject json = new JSONObject(business);
			if(json.has("summary")){
				node.setSummary(json.getString("summary"));
			}
			// Missing keys leave the node's defaults in place. A value of the wrong type, such as
			// a non-numeric "type", throws and discards the whole node.
			if(json.has("type")){
				node.setType(json.getInt("type"));
			}
			if(json.has("data")){
				node.setData(json.getString("data"));
			}
			if(json.has("fromappid")){
				node.setFromAppid(json.getInt("fromappid"));
			}
			if(json.has("toappid")){
				node.setToAppid(json.getInt("toappid"));
			}
			if(json.has("flag")){
				node.setFlag(json.getInt("flag"));
			}
			return node;
		} catch (JSONException e) {
			return null;
		}
    }

    public static String getConversationId(int submsgId){
    	return "sysplugin"+getLocalSubmsgId(submsgId);
    }
        
    public static int getLocalSubmsgId(int messageType){
    	return messageType+SUBMSG_OFFSET;
    }
    
    public static int getServerSubMsgId(int messageType){
    	return messageType-SUBMSG_OFFSET;
    }

    public static boolean isSubmsgType(int messageType){
    	return messageType >= SUBMSG_OFFSET;
    }

}
