/*
 * Builds the parameters of a cloud request in two forms at once. One form is a string map returned
 * by getParams; the other is a JSON object that getRequestParamForTcpChannel serializes. The
 * constructor fills defaults into both. Each add method writes the same key to both unless noted,
 * which keeps the two forms in step. addToken, addPwd and addQpwd build credentials by hashing a
 * fixed salt, the caller's secret, the timestamp and the key.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.util.WXUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端发送cloud消息的基类
 *
 *
 */
abstract class CloudBaseRequest {
	/**
	 * Static and not final, so getVersion reports whatever value this held when the request was
	 * constructed.
	 */
	private static String currentVersion = "2";
	private static final String APPID = "wx_android";
	private static final String WXOUT = "mobile";

	private static final String tokenStatic = "<TOKEN_SALT>";
	private static final String pwdTokenStatic = "<PWD_SALT>";

	public static final int OP_TYPE_MANUAL = 0;//手动同步历史消息
	public static final int OP_TYPE_AUTO = 1;//自动同步历史消息
	
	/**
	 * String form of every parameter; numbers are stored as decimal strings, while the JSON keeps
	 * them numeric.
	 */
	Map<String, String> params = new HashMap<String, String>();
	JSONObject jsonObject = new JSONObject();
	
	public CloudBaseRequest(){
		params.put("version", currentVersion);
        params.put("appid", APPID);
        params.put("out", WXOUT);
        params.put("charset", "UTF-8");
        // A JSONException is only printed, so a failed put leaves the JSON without that key while
        // the map still has its entry.
        try {
			jsonObject.put("actor", "");
			jsonObject.put("appid", IMChannel.getAppId());
			jsonObject.put("device", WXType.WXDevType.androidphone.getValue());
	        // optype goes only into the JSON here; the map gets an optype only through addOpType.
	        jsonObject.put("optype", OP_TYPE_MANUAL);
	        jsonObject.put("out", WXOUT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addToken(String token) {
		params.put("token", token);
		try {
			jsonObject.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Deprecated
	public void addOpType(String optype) {
		params.put("optype", optype);
	}

    /**
     * Writes only the JSON form, while addOpType writes only the map; the two names differ only in
     * letter case.
     */
    public void addopType(int optype) {
        try {
            jsonObject.put("optype", optype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addActor(String actor){
		params.put("actor", actor);
		try {
			jsonObject.put("actor", actor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void addKey(String key){
		params.put("key", key);
		try {
			jsonObject.put("key", key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void addNow(long now){
		params.put("now", String.valueOf(now));
		try {
			jsonObject.put("now", now);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public Map<String, String> getParams() {
		return params;
	}
	
	public String getRequestParamForTcpChannel(){
		return jsonObject.toString();
	}

	/**
	 * Read from the map rather than the static field, so it reflects the version captured at
	 * construction.
	 */
	public String getVersion() {
		return params.get("version");
	}

	protected void addPwd(String pwd) {
		params.put("pwd", pwd);
		try {
			jsonObject.put("pwd", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addQpwd(String qpwd) {
		params.put("qpwd", qpwd);
		try {
			jsonObject.put("qpwd", qpwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Concatenates salt, oToken, APPID, now and key in that order, then MD5-hashes the result. For
	 * example, oToken "abc", now 1000 and key "k" hash salt+"abc"+"wx_android"+"1000"+"k". The
	 * hash replaces any earlier token in both forms.
	 */
	public void addToken(String oToken, long now, String key) {
		StringBuilder tokenTemp = new StringBuilder();
		tokenTemp.append(tokenStatic).append(oToken).append(APPID).append(now)
				.append(key);

		addToken(WXUtil.getMD5Value(tokenTemp.toString()));
	}

	/**
	 * Hashes salt+pwd+now+key and prefixes "_". The call goes through dynamic dispatch, so a
	 * subclass override of addPwd(String) decides whether the JSON form receives the result.
	 */
	public void addPwd(String pwd, long now, String key) {
		StringBuilder pwdMd5From = new StringBuilder();
		pwdMd5From.append(pwdTokenStatic).append(pwd).append(now).append(key);

		addPwd("_" + WXUtil.getMD5Value(pwdMd5From.toString()));
	}

	public void addQpwd(long now, String key, String qpwd) {
		StringBuilder pwdMd5From = new StringBuilder();
		pwdMd5From.append(pwdTokenStatic)
				.append(WXUtil.getMD5Value(qpwd).substring(1));
		pwdMd5From.append(now).append(key);

		// Dispatches to addQpwd(String), which several subclasses override to write the map only.
		addQpwd("_" + WXUtil.getMD5Value(pwdMd5From.toString()));
	}

}
