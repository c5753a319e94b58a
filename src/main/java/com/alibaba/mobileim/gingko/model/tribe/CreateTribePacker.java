/*
 * Builds the create-group request JSON from the type, name, bulletin and member ids, and reads the
 * server reply back into tid, tribeName and notice. Set the fields before packData, then pass the
 * reply to unpackData, whose result depends only on the tid it stores.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 创建群打包类
 */
public class CreateTribePacker extends TribePackerBase {
	/**
	 * Filled only from the reply; packData sends the name field instead.
	 */
	private String tribeName;
	private List<String> members;
	private int tribeType;
	private String name;
	private String notice;
	private long tid;

	public String getTribeName() {
		return tribeName;
	}

	public void setTribeName(String tribeName) {
		this.tribeName = tribeName;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	/**
	 * <p>
	 * 群类型
	 * 
	 * @return
	 */
	public int getTribeType() {
		return tribeType;
	}

	public void setTribeType(int tribeType) {
		this.tribeType = tribeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * <p>
	 * 群id
	 * 
	 * @return
	 */
	public long getTid() {
		return tid;
	}

	/**
	 * <p>
	 * 设置群id
	 * 
	 * @param tid
	 */
	public void setTid(long tid) {
		this.tid = tid;
	}

	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("tribeType", tribeType);
			object.put("name", name);
			object.put("bulletin", notice);
			// A null member list makes getUidJsonArray throw NullPointerException, which this
			// catch does not handle.
			object.put("members", getUidJsonArray(members));
			return object.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// Returns an empty string on failure, while the other packers in this package return null.
		return "";
	}

	public int unpackData(String data) {
		try {
			WxLog.i("CreateTribePacker", "CreateTribePacker unpackData =" + data);
			JSONObject jObj = new JSONObject(data);
			// optLong yields 0 when tid is absent, so a reply such as {"tribeName":"a"} makes this
			// method return -1.
			tid = jObj.optLong("tid");
			tribeName = jObj.optString("tribeName");
			// Without a bulletin key, the notice set earlier is kept.
			if (jObj.has("bulletin"))
				notice = jObj.optString("bulletin");
			if (tid != 0)
				return 0;
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A reply that is not valid JSON returns -1, the same as a failed create.
		return -1;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

}
