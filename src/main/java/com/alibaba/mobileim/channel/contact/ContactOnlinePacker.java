/*
 * Turns a semicolon-separated status reply into IOnlineContact entries keyed by user id. Each
 * piece is parsed into an index and a status, and the index selects the id from the list given to
 * the package-private constructor. The no-argument constructor leaves that list null, so
 * unpackData needs the list constructor.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人在线状态解析器
 * 
 */
public class ContactOnlinePacker implements JsonPacker {
	private static final String TAG = ContactOnlinePacker.class.getSimpleName();

	private List<String> mContactIds;
	private Map<String, IOnlineContact> mContacts = new HashMap<String, IOnlineContact>();

	public ContactOnlinePacker() {

	}

	public Map<String, IOnlineContact> getContacts() {
		return mContacts;
	}

	ContactOnlinePacker(List<String> mContactIds) {
		super();
		this.mContactIds = mContactIds;
	}

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		if (data != null) {
			// Pieces that parseOnlineResult rejects, including empty ones, are skipped.
			String datas[] = data.split(";");
			int size = mContactIds.size();
			for (String onlineResult : datas) {
				int[] result = parseOnlineResult(onlineResult);
				if (result != null && result.length == 2) {
					// An index past the end of the list stops parsing with -1, but entries already
					// added stay in mContacts.
					if (result[0] >= size)
						return -1;
					OnlineContact contact = new OnlineContact();
					String userId = mContactIds.get(result[0]);
					// Status 1 is stored as online status 0; any other number is stored as 1.
					if (result[1] == 1) {
						contact.setOnlineStatus(0);
					} else {
						contact.setOnlineStatus(1);
					}
					mContacts.put(userId, contact);
				}
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Parses one entry into {index, status}: the index runs from offset 7 up to ']',
	 * the status follows '='.
	 */
	private int[] parseOnlineResult(String result) {
		if (result == null) {
			return null;
		}
		result = result.trim();
		int ret[] = new int[2];
		int s = result.indexOf(']');
		int e = result.indexOf('=');
		// Needs ']' at or after offset 7. For example, "xxxxxxx12]=1" gives s = 9 and e = 10, and
		// returns {12, 1}.
		if (s == -1 || e == -1 || s < 7 || result.length() <= 7) {
			return null;
		}

		String indexStr = result.substring(7, s);
		int index = 0;
		try {
			index = Integer.parseInt(indexStr);
		} catch (NumberFormatException ex) {
			WxLog.w(TAG, ex);
			return null;
		}
		ret[0] = index;
		// The status is all text after the first '='; the earlier trim removes trailing spaces
		// that would break parseInt.
		String statusStr = result.substring(e + 1);
		int status = 0;
		try {
			status = Integer.parseInt(statusStr);
		} catch (NumberFormatException ex) {
			WxLog.w(TAG, ex);
			return null;
		}
		ret[1] = status;

		return ret;
	}

}
