/*
 * Holds one group's local record, loaded either from a database row through setTribe(Cursor) or
 * from a server Tribe through setTribe(Tribe). getContentValues writes it back under the same
 * column names the cursor reader uses. The server path leaves masterId, cacheType, the member
 * timestamp and the spell fields untouched, so those keep their earlier values. msgRecType is the
 * receive flag behind isBlocked, and preRecType holds a pending flag that getSaveRecSettingJson
 * serializes for the server.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.tribe.Tribe;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseModel;
import com.alibaba.mobileim.lib.presenter.contact.IContact;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 群信息
 * 
 */
public class WxTribe extends DataBaseModel implements ITribe {
	private static final String TAG = WxTribe.class.getSimpleName();
	private long tribeId;
	private String tribeName;
	private String tribeIcon;
	private String tribeBulletin;
	private String tribeDesc;
	/**
	 * 0 means messages are blocked (see isBlocked). ITribe defines 1 as receive and 0 as reject.
	 */
	private int msgRecType;// 消息接收设置
	private String masterId;
	private int infoLastModified;
	private int bulletinLastModified; // 公告最后更新时间
	private int memberListLastModified;
	/**
	 * Compared against TYPE_CACHE_TRIBE (0) and TYPE_SHOW_TRIBE (1) from ITribe.
	 */
	private int cacheType;
	private int preRecType = -1; // 用来暂时存储更改群接收信息规则前的type,prerecType=-1代表没有修改过
	/**
	 * Per-name spellings split from nameSpell on SPELL_SPLIT when a row is loaded. They are not
	 * persisted.
	 */
	private transient String[] nameSpells;
	private transient String[] shortNames;
	private String nameSpell; // 注意数据库中直接以数组存储,名字之间以\r连接
	private String shortname;
	private String formalIconUrl;
	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}
	public String getFormalIconUrl() {
		return formalIconUrl;
	}

	public void setFormalIconUrl(String formalIconUrl) {
		this.formalIconUrl = formalIconUrl;
	}

	public static final String SPELL_SPLIT = "\r";

	/**
	 * Appended to every icon URL taken from a server Tribe.
	 */
	public static final String WXTAG = "&wxasynTag=1";

	private boolean isFirstCharChinese;

	public void setMsgRecType(int recType) {
		msgRecType = recType;
	}

	/**
	 * Wraps a single entry in an array: tid 100 with preRecType 1 gives [{"tid":100,"flag":1}]. A
	 * preRecType that was never set is sent as -1.
	 */
	public String getSaveRecSettingJson() {
		JSONArray groups = new JSONArray();
		JSONObject gInfo = new JSONObject();
		try {
			gInfo.put("tid", tribeId);
			gInfo.put("flag", preRecType);
			groups.put(gInfo);

		} catch (JSONException e) {
			WxLog.w(TAG, e);
		}
		return groups.toString();
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("tribeBulletin", tribeBulletin);
		cv.put("tribeDesc", tribeDesc);
		cv.put("tribeIcon", tribeIcon);
		cv.put("tribeid", tribeId);
		cv.put("tribeName", tribeName);
		cv.put("recType", msgRecType);
		cv.put("type", cacheType);
		// master is put only when non-empty, so an update with these values keeps the stored
		// master. A cached group without a master logs a debug stack trace instead.
		if (!TextUtils.isEmpty(masterId)) {
			cv.put("master", masterId);
		}else if(cacheType ==TYPE_CACHE_TRIBE){
			WxLog.d(TAG, "masterId null tid :"+tribeId,new RuntimeException());
		}

		cv.put("bulletin_last_modified", bulletinLastModified);
		cv.put("info_last_modified", infoLastModified);
		cv.put("member_last_modified", memberListLastModified);
		// fullname and shortname are likewise omitted when null, which leaves their stored values
		// in place on update.
		if (nameSpell != null) {
			cv.put("fullname", nameSpell);
		}
		if (shortname != null) {
			cv.put("shortname", shortname);
		}
		return cv;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first.
	 * A null cursor leaves every field unchanged.
	 */
	public void setTribe(Cursor cursor) {
		if (cursor != null) {
			int col = 0;
			col = cursor.getColumnIndex("tribeBulletin");
			this.tribeBulletin = cursor.getString(col);

			col = cursor.getColumnIndex("tribeDesc");
			this.tribeDesc = cursor.getString(col);
			
			col = cursor.getColumnIndex("tribeIcon");
			this.tribeIcon = cursor.getString(col);

			col = cursor.getColumnIndex("tribeid");
			this.tribeId = cursor.getLong(col);

			col = cursor.getColumnIndex("tribeName");
			this.tribeName = cursor.getString(col);

			col = cursor.getColumnIndex("recType");
			this.msgRecType = cursor.getInt(col);

			col = cursor.getColumnIndex("type");
			this.cacheType = cursor.getInt(col);

			col = cursor.getColumnIndex("master");
			this.masterId = cursor.getString(col);

			col = cursor.getColumnIndex("info_last_modified");
			this.infoLastModified = cursor.getInt(col);

			col = cursor.getColumnIndex("bulletin_last_modified");
			this.bulletinLastModified = cursor.getInt(col);

			col = cursor.getColumnIndex("member_last_modified");
			this.memberListLastModified = cursor.getInt(col);

			col = cursor.getColumnIndex("shortname");
			this.shortname = cursor.getString(col);

			col = cursor.getColumnIndex("fullname");
			this.nameSpell = cursor.getString(col);
			// Only the joined string is stored, so the array is rebuilt here. A null value leaves
			// nameSpells as it was.
			if (nameSpell != null) {
				this.nameSpells = nameSpell.split(SPELL_SPLIT);
			}
			this.getShowName();
			WxLog.d(TAG, "masterId :"+masterId +"tid :"+tribeId);
			
		}
	}

	public void setTribe(Tribe tribe) {
		if (tribe != null) {
			tribeId = tribe.getTid();
			tribeName = tribe.getName();
			// An empty bulletin from the server keeps both the stored bulletin and its timestamp.
			if(!TextUtils.isEmpty(tribe.getBulletin())){
				tribeBulletin = tribe.getBulletin();//公告的内容
				bulletinLastModified = tribe.getBulletinLastModified();//公告的最后更新时间
			}
			// A null server icon becomes "null&wxasynTag=1" through string concatenation.
			tribeIcon = tribe.getIcon() + WXTAG;
			infoLastModified = tribe.getInfolastModified();
			msgRecType = tribe.getRecvFlag();
			tribeDesc = tribe.getSign();
		}
	}

	public void setTribeId(long tribeId) {
		this.tribeId = tribeId;
	}
	
	
	
	public String getTribeName() {
		return tribeName;
	}

	public void setTribeName(String tribeName) {
		this.tribeName = tribeName;
	}

	@Override
	public String getTribeIcon() {
		return tribeIcon;
	}

	public void setTribeIcon(String tribeIcon) {
		this.tribeIcon = tribeIcon;
	}

	public String getTribeDesc() {
		return tribeDesc;
	}

	public void setTribeDesc(String tribeDesc) {
		this.tribeDesc = tribeDesc;
	}
	
	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	public int getInfoLastModified() {
		return infoLastModified;
	}

	public void setInfoLastModified(int infoLastModified) {
		this.infoLastModified = infoLastModified;
	}

	public String getTribeBulletin() {
		return tribeBulletin;
	}

	public void setTribeBulletin(String tribeBulletin) {
		this.tribeBulletin = tribeBulletin;
	}

	public int getBulletinLastModified() {
		return bulletinLastModified;
	}

	public void setBulletinLastModified(int bulletinLastModified) {
		this.bulletinLastModified = bulletinLastModified;
	}

	public int getPreRecType() {
		return preRecType;
	}

	public void setPreRecType(int preRecType) {
		this.preRecType = preRecType;
	}

	public int getMemberListLastModified() {
		return memberListLastModified;
	}

	public void setMemberListLastModified(int memberListLastModified) {
		this.memberListLastModified = memberListLastModified;
	}
	@Override
	public long getTribeId() {
		return tribeId;
	}

	@Override
	public String getShowName() {
		return tribeName;
	}

	@Override
	public boolean isBlocked() {
		// Any flag other than 0, including 1, counts as receiving.
		return this.msgRecType == 0;
	}

	public int getMsgRecType() {
		return msgRecType;
	}

	@Override
	public ITribe getTribeIntroduction(IWxCallback callback) {
		// Returns null without using the callback, and getTribeContacts does the same.
		return null;
	}

	@Override
	public List<IContact> getTribeContacts(IWxCallback callback) {
		return null;
	}

	/**
	 * 实现YWTribe的群公告接口
	 */
	@Override
	public String getTribeNotice() {
		return this.getTribeBulletin();
	}

	
}
