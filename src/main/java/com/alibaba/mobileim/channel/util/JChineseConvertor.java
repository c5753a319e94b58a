/*
 * Converts traditional Chinese characters in a string to simplified ones, one char at a time. It
 * uses a map built once, when the lazily created singleton is first requested, from the first line
 * of the asset ts.tab. That line holds pairs, and each even-indexed char maps to the char after
 * it. Reverse conversion is not supported, and both s2t methods throw.
 */
package com.alibaba.mobileim.channel.util;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JChineseConvertor {

	private static final boolean supportSToT = false;//我们目前只支持tt到ss的转换
	
	public static JChineseConvertor getInstance(){
		return LazyHolder.INSTANCE;
	}
	
	private static class LazyHolder{
		private static final JChineseConvertor INSTANCE = new JChineseConvertor();
	}

	public String t2s(String str) {
		try {
			char[] cc2 = new char[str.length()];
			for (int i = 0; i < str.length(); i++) {
				cc2[i] = t2s(str.charAt(i));
			}
			return new String(cc2);
		} catch (Exception e) {
			// Any exception, including one from a null input, returns the input unchanged.
			return str;
		}
	}

	public String s2t(String str) {
		throw new WXRuntimeException("not support s2t convert");
	}


	private Character t2s(char src) {
		// Chars absent from the table pass through unchanged.
		if (ts.get(src) == null){
			return src;
		}else{
			return ts.get(src);
		}
	}

	private Character s2t(char src) {
		throw new WXRuntimeException("not support s2t convert");
	}

	private List<Character> loadTable() {
		List<Character> map = loadChar();
		// An odd count means the pairs cannot line up; debug builds fail fast, otherwise an empty
		// table turns every conversion into a no-op.
		if (map.size() % 2 == 0)
			return map;
		else {
			if(IMChannel.DEBUG){
				throw new RuntimeException(
						"The conversion table may be damaged or not exists");
			}else{
				return new ArrayList<Character>();
			}
			
		}
	}

	private Map<Character, Character> ts, st;

	private JChineseConvertor() {
		List<Character> list = loadTable();
		ts = new HashMap<Character, Character>();
		st = new HashMap<Character, Character>();
		// Steps by two, so a line of four chars yields two entries.
		for (int i = 0; i < list.size(); i = i + 2) {
			ts.put(list.get(i), list.get(i + 1));
		}
	}

	private List<Character> loadChar() {
		List<Character> list = new ArrayList<Character>();
		try {
			InputStream is = IMChannel.getApplication().getAssets().open("ts.tab");
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));
			String line = bf.readLine();
			for (int i = 0; i < line.length(); i++) {
				list.add(line.charAt(i));
			}
			bf.close();
		} catch (Exception e) {
			// a missing or unreadable table leaves the list empty
		}
		return list;
	}
}
