/*
 * Encrypts and decrypts selected text columns of the message, conversation and user tables through
 * the SecurityGuard dynamic data encryption component. A static map from each table's content URI
 * string to its column names decides which columns are encrypted. getRealUri matches an incoming
 * URI to a map key by substring, so a row URI with an appended id maps to its table.
 * dynamicEncodeContentValues rewrites values in place, and encryptSelectionArgs encrypts the
 * arguments bound to encrypted columns.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.lib.model.provider.Constract.Messages;
import com.alibaba.mobileim.lib.model.provider.ContactsConstract.WXContacts;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract.Conversations;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataEncryptUtils {
	/**
	 * Filled once in the static block; the keys are the toString form of each CONTENT_URI.
	 */
	private static Map<String, List<String>> sEncryptedTableColumnInfo = new HashMap<String, List<String>>();
	static {
		List<String> messageList = new ArrayList<String>();
		messageList.add(Messages.MESSAGE_CONTENT);
		messageList.add(Messages.MESSAGE_SENDID);
		messageList.add(Messages.MESSAGE_CONVERSATIONID);
		messageList.add(Messages.MESSAGE_IMAGEPREURL);
		sEncryptedTableColumnInfo.put(Messages.CONTENT_URI.toString(), messageList);
		
		List<String> conversationList = new ArrayList<String>();
		conversationList.add(Conversations.CONVERSATION_CONTENT);
		conversationList.add(Conversations.CONVERSATION_USERIDS);
		conversationList.add(Conversations.CONVERSATION_ID);
		sEncryptedTableColumnInfo.put(Conversations.CONTENT_URI.toString(), conversationList);
		
		List<String> userList = new ArrayList<String>();
		userList.add(WXContacts.CONTACTS_HEADPATH);
		userList.add(WXContacts.CONTACTS_NICKNAME);
		userList.add(WXContacts.CONTACTS_PCWW_PROFILENAME);
		userList.add(WXContacts.CONTACTS_SHOP_NAME);
		userList.add(WXContacts.CONTACTS_USERID);
		sEncryptedTableColumnInfo.put(WXContacts.CONTENT_URI.toString(), userList);
	}
	
	/**
	 * Replaces each listed column that holds a non-null String with its encrypted form, in place.
	 * Columns holding other types, and URIs not in the map, are left unchanged.
	 */
	public static void dynamicEncodeContentValues(Uri uri, ContentValues values) {
		if(uri == null || values == null)
			return;
		List<String> list = getEncryptedColumnList(uri);
		for(String col : list) {
			Object o = values.get(col);
			if(o != null && o instanceof String) {
				String s = dynamicEncodeString((String)o);
				// A null result leaves the original value in place.
				if(s != null)
					values.put(col, s);
			}
		}
	}
	
	/**
	 * Null or empty input gives "". A missing manager or component, or any Throwable, returns the
	 * input unchanged.
	 */
	public static String dynamicEncodeString(String s) {
		try {
		if(TextUtils.isEmpty(s))
			return "";
		SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(IMChannel.getApplication());
		if(sgMgr == null)
			return s;
		IDynamicDataEncryptComponent dynamicEncryptComp = sgMgr.getDynamicDataEncryptComp();
		if(dynamicEncryptComp == null)
			return s;
		return dynamicEncryptComp.dynamicEncrypt(s);
		}catch (Throwable e) {
		}
		return s;
	}
	
	/**
	 * Mirrors dynamicEncodeString using dynamicDecrypt, with the same fall-backs.
	 */
	public static String dynamicDecodeString(String s) {
		try {
		if(TextUtils.isEmpty(s))
			return "";
		SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(IMChannel.getApplication());
		if(sgMgr == null)
			return s;
		IDynamicDataEncryptComponent dynamicEncryptComp = sgMgr.getDynamicDataEncryptComp();
		if(dynamicEncryptComp == null)
			return s;
		return dynamicEncryptComp.dynamicDecrypt(s);
		}catch (Throwable e) {
		}
		return s;
	}
	
	public static boolean shouldEncrypted(Uri uri, String column) {
		List<String> list = getEncryptedColumnList(uri);
		if(list == null)
			return false;
		for(String str : list) {
			if(TextUtils.equals(str, column))
				return true;
		}
		return false;
	}
	
	/**
	 * True for a table URI, or for any URI whose string contains one of the map keys.
	 */
	public static boolean shouldEncrypted(Uri uri) {
		if(uri == null)
			return false;
		return sEncryptedTableColumnInfo.containsKey(getRealUri(uri));
	}
	
	/**
	 * Returns the first key contained in the URI string, or "" when none matches; the map has no
	 * entry for "".
	 */
	private static String getRealUri(Uri uri) {
		if(uri == null)
			return "";
		String uriStr = uri.toString();
		Set<String> set = sEncryptedTableColumnInfo.keySet();
		for(String key : set) {
			if (uriStr.contains(key)) {
				return key;
			}
		}
		return "";
	}
	
	/**
	 * Never returns null; an unmatched URI yields an empty list.
	 */
	private static List<String> getEncryptedColumnList(Uri uri) {
		List<String> list = sEncryptedTableColumnInfo.get(getRealUri(uri));
		if(list == null)
			list = new ArrayList<String>();
		return list;
	}
	
	/**
	 * Arguments are encrypted within the same array, which is then returned. Example: for the
	 * message URI and the selection "conversationId=? and time>?", searchColumnName gives
	 * ["conversationId", ""], so selectionArgs[0] is encrypted and selectionArgs[1] is kept.
	 */
	public static String[] encryptSelectionArgs(Uri uri, String selection, String[] selectionArgs) {
		if(uri == null || TextUtils.isEmpty(selection) || selection == null || selection.length() <= 0)
			return selectionArgs;
		if(!shouldEncrypted(uri))
			return selectionArgs;
		List<String> columnNameList = searchColumnName(selection);
		if(columnNameList == null || columnNameList.isEmpty())
			return selectionArgs;
		int index = 0;
		for(String columnName : columnNameList) {
			if(shouldEncrypted(uri, columnName) && index < selectionArgs.length) {
				String encryptedArgs = dynamicEncodeString(selectionArgs[index]);
				if(encryptedArgs != null) {
					selectionArgs[index] = encryptedArgs;
				}
			}
			// index advances for every placeholder, including unmatched ones, so it stays aligned
			// with the arguments.
			index++;
		}
		return selectionArgs;
	}
	
	// 提取 selection 中 "列名 = ?" 形式的列名，顺序与占位符一致
	private static List<String> searchColumnName(String selection) {
		List<String> list = new ArrayList<String>();
		if(selection == null)
			return list;
		int startIndex = -1;
		String str = selection.trim();
		// Example: "a = ? and b=?" gives ["a", "b"]. Spaces are skipped backwards to '=', then
		// again to the end of the column name, and the name is cut at the previous space. A '?'
		// not preceded by '=' adds an empty entry, so positions stay aligned with the arguments.
		while ((startIndex = str.indexOf('?' , startIndex + 1)) != -1) {
			int i = startIndex - 1;
			while (i > 0 && str.charAt(i) == ' ')
				--i;
			if(i <=0 || str.charAt(i) != '=') {
				list.add("");
				continue;
			}
			
			i--;
			while (i > 0 && str.charAt(i) == ' ')
				--i;
			int end = i;
			while (i > 0 && str.charAt(i) != ' ')
				--i;
			end = end + 1;
			// A match whose bounds are inverted gives an empty entry, so substring never throws.
			if(i < 0 || i > end) {
				list.add("");
				continue;
			}
			list.add(str.substring(i, end).trim());
		}
		return list;
	}
}
