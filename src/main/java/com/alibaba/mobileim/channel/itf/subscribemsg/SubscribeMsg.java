/*
 * Parses subscription-message JSON into action, button and business objects and converts a
 * subscription payload into a NotifyPlugin. It also maps sub-message ids by SUBMSG_OFFSET and
 * renders a styled label into a TextView. toNotifyPlugin is the main path: unpackBiz reads the
 * "BIZ" object, the optional "TMP" object is serialised with bizType added, and the results are
 * copied onto plugin fields. setText accepts either plain text or a JSON tag carrying label, color
 * and attribute keys.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeMsg {
	private static final int SUBMSG_OFFSET = 0x400000;
    public final static int SUBMSG_TRIDE_ID = SUBMSG_OFFSET + 0x12; //tribe 订阅消息的类型ID
    
    /**
     * 解析Action数组，每一项作为一条命令
     */
    public static TAction unpackAction(JSONArray jsonActArray){
    	// Null input gives null rather than an empty action.
    	if(jsonActArray == null)
    		return null;
    	
    	TAction action = new TAction();
    	try{
	    	int nLen = jsonActArray.length();
	
	    	// Each array element becomes one command string, in array order. Any JSONException
	    	// discards the whole action and returns null.
	    	for (int i =0; i< nLen; ++i){
	    		action.mCommands.add(jsonActArray.getString(i));
	    	}    	
	    	return action;
    	}catch(JSONException ex){
    		return null;
    	}
    	
    }
    
//    解析json:{"L":"按钮1","A":["U","R",taopassword]}
    public static TButton unpackButton(JSONObject jsonButton){
    	
    	if(jsonButton == null)
    		return null;
    	
    	// Commands are appended straight to button.mAction, so TButton must provide a non-null
    	// mAction.
    	TButton button = new TButton();
    	
    	try{
        	// Both keys are optional, so a button with neither comes back with its defaults. A
        	// present "A" that is not an array fails the whole button.
        	if (jsonButton.has("L")) {
    			button.mLable = jsonButton.getString("L");
    		}
    		if(jsonButton.has("A")){
    			JSONArray jsonAction = jsonButton.getJSONArray("A");
    			int nLen = jsonAction.length();
    	    	for (int i =0; i< nLen; ++i){
    	    		button.mAction.mCommands.add(jsonAction.getString(i));
    	    	}	
        	}
    	}catch(JSONException ex){
    		
    		WxLog.e("WxException", ex.getMessage(), ex);
    		return null;
    	}    	
    	
    	return button;
    }    
    
    
    
    /**
     * "tmpId" is the only required key. Without it this returns null, and toNotifyPlugin then
     * produces no plugin. A wrongly typed optional key, such as a text "expTime", also nulls the
     * whole business.
     */
    private static Business unpackBiz(JSONObject jsonSubsribeMsg){
    	Business business = new Business();
    	try {
    		
    		if (!jsonSubsribeMsg.has("tmpId")) {
    			return null;
    		} 		
    		business.mTmpId = jsonSubsribeMsg.getInt("tmpId");
    		
    		if (jsonSubsribeMsg.has("title")){
    			business.mTitle = jsonSubsribeMsg.getString("title");
    		}
    		if(jsonSubsribeMsg.has("summary")){
    			business.mSummary = jsonSubsribeMsg.getString("summary");
    		}

    		if(jsonSubsribeMsg.has("bizType")){
    			business.mBizType = jsonSubsribeMsg.getString("bizType");
    		}
    		if(jsonSubsribeMsg.has("icon")){
    			business.mIcon = jsonSubsribeMsg.getString("icon");
    		}
    		if(jsonSubsribeMsg.has("bizMode")){
    			business.mBizMode = jsonSubsribeMsg.getInt("bizMode");
    		}
    		
    		if(jsonSubsribeMsg.has("action")){
    			JSONArray jsonActArray = jsonSubsribeMsg.getJSONArray("action");
    			// The array is rewrapped as object text: ["U","R"] becomes {"action":["U","R"]}.
    			// This string later becomes the plugin's click parameter.
    			business.mActionJson = "{\"action\":"+jsonActArray.toString()+"}";
    		}
    		if(jsonSubsribeMsg.has("expTime")){
    			business.mExpTime = jsonSubsribeMsg.getInt("expTime");
    		}
    		
    		if(jsonSubsribeMsg.has("itemId")){
    			business.mItemId = jsonSubsribeMsg.getString("itemId");
    		}
    		if (jsonSubsribeMsg.has("body")){
    			business.mBody = jsonSubsribeMsg.getString("body");
    		}
    		return business;
    		
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return null;
		}  	
    }
    
    public static NotifyPlugin toNotifyPlugin(String business){
    	
    	String detailurl = null;
    	Business subsBusiness = null;
    	// A null business string skips parsing entirely, leaving subsBusiness null, so the method
    	// returns null below.
    	if (business != null) {
			try {
				JSONObject jsonMsg = new JSONObject(business);
				
				// getJSONObject throws when "BIZ" is missing or is not an object, and that case
				// returns null through the outer catch.
				JSONObject jsonBiz = jsonMsg.getJSONObject("BIZ");
				if (jsonBiz == null) {
					return null;
				}		
				subsBusiness = unpackBiz(jsonBiz);
				
				//尝试获取TMP字段的内容
				try {
					// This inner try means a missing or bad "TMP" only loses the detail data; the
					// plugin is still built from BIZ.
					Object tmpObj = jsonMsg.get("TMP");
					// A TMP value that is a string, number or array is ignored, and detailurl
					// stays null.
					if(tmpObj instanceof JSONObject){	
						JSONObject jsonTmp = (JSONObject)tmpObj;
						if(subsBusiness != null){
							// When BIZ had no bizType, mBizType is null, and org.json's put with
							// null removes any bizType already present in TMP.
							jsonTmp.put("bizType", subsBusiness.mBizType);
						}
						detailurl = jsonTmp.toString();
						
					}
				} catch (JSONException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}				
				
				
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
				return null;
			}
		}
    	
    	if(subsBusiness == null)
    		return null;
    	
		NotifyPlugin plugin = new NotifyPlugin();
		plugin.setItemid(subsBusiness.mItemId);
		plugin.setExpireTime(subsBusiness.mExpTime);
		plugin.setNotifyType(subsBusiness.mTmpId);
		plugin.setTitle(subsBusiness.mTitle);
		plugin.setImageurl(subsBusiness.mIcon);
		plugin.setMsgbody(subsBusiness.mSummary);
		plugin.setDetailurl(detailurl);//使用detailUrl 字段存放TMP业务数据
		plugin.setClickParam(subsBusiness.mActionJson);
		plugin.setClickType(16);
		plugin.setExtraFlag(subsBusiness.mBizMode);//使用extraFlag字段存放bizMode
		
		return plugin;    	
    }
    
    public static  String getConversationId(int subsmsgId){
    	return "sysplugin"+getLocalSubmsgId(subsmsgId);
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
    
    public static void setText(TextView textView, String textTag){
    	
    	// A null view or an empty tag leaves the view unchanged.
    	if(textView == null || TextUtils.isEmpty(textTag))
    		return;
    	
    	WxLog.d("textTagDebug", "textTag:"+textTag);
    	JSONObject jsonMsg = null;
    	try {
    		// Text that is not a JSON object is shown as it is, so plain strings pass straight
    		// through.
    		jsonMsg = new JSONObject(textTag);	
		} catch (JSONException ex) {
			textView.setText(textTag);
			return;
		}
    	
    	// A JSON tag without "L" sets nothing at all, so the view keeps its previous text.
    	if(jsonMsg.has("L")){
    		String content = null;
    		try {
    			content = jsonMsg.getString("L");
    		} catch (JSONException ex) {
    			textView.setText(textTag);
    			return;
    		}
    		
    		SpannableStringBuilder spanStr = new SpannableStringBuilder(content);
    		
    		// Color and strikethrough sit in separate try blocks, so a bad color still allows
    		// strikethrough and the reverse. Both spans cover the whole label.
    		try {
    			if (jsonMsg.has("C")) {
    				
    				// Drops the first character and parses the rest as hex, e.g. "#FFFF0000" gives
    				// opaque red. A six-digit value gets zero alpha, and a bad number leaves the
    				// text without color.
    				int color = (int) Long.parseLong(
    						jsonMsg.getString("C").substring(1), 16);
    	    		spanStr.setSpan(new ForegroundColorSpan(color), 0,
    	    				content.length(),
    	    				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	    		
    			}
    			
    		} catch (JSONException ex) {
    			//不需要进行处理
    		} catch (NumberFormatException ex) {
    			//不需要进行处理
    		} catch (IndexOutOfBoundsException ex) {
    			//不需要进行处理
    		}
    		
    		try {
	    		// Any "A" value containing an uppercase S, such as "S" or "BS", strikes the label
	    		// through.
	    		if (jsonMsg.has("A") && jsonMsg.getString("A").contains("S")) {
	    			spanStr.setSpan(new StrikethroughSpan(), 0,
	    					content.length(),
	    					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
	    		}

    		} catch (JSONException ex) {
    			//不需要进行处理
    		}

    		textView.setText(spanStr);
    	}
    }

    
}
