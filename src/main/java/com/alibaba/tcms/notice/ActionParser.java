package com.alibaba.tcms.notice;

import android.text.TextUtils;

import com.alibaba.tcms.utils.PushLog;

import java.net.URLDecoder;

public class ActionParser {
	
	public static class ActionVO {
		
		public boolean app;
		
		public String actionData;
		
	}
	
	public static ActionVO parser(String action){
		if (!TextUtils.isEmpty(action)) {
			int end = action.indexOf("?");
			// 此处应该取到?以前的字符串(action与data之间必须以?分隔)
			if (end < 0) {
				return null;
			}
			ActionVO actionVO = new ActionVO();
			
			String _data = action.substring(end + 1);
			String data = _data;
			try {
				// If decoding fails, the raw text after '?' is kept and only logged.
				data = URLDecoder.decode(_data, "UTF-8");
			} catch (Exception e) {
				PushLog.e("ActionParser", e);
			}
			actionVO.actionData = data;
			
			String scheme = action.substring(0,end)
					.replace("tcms://", "");
			if(TextUtils.isEmpty(scheme)){
				return null;
			}
			
			actionVO.app = scheme.equals("openapp");
			
			return actionVO;
		}
		return null;
	}
	
}
