/*
 * Builds a regex lazily from either a custom pattern or a level and tag, and tests strings with
 * find, so a match anywhere in the string counts.
 */
package com.alibaba.mobileim.log;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagPattern {
	private int level;
	private String tag;
	private String customPattern;
	private Pattern pattern;
	private static final String tagSeparator = "@";
	
	public void setCustomPattern(String pattern){
		customPattern = pattern;
	}

	public TagPattern(String customPattern) {
		this.customPattern = customPattern;
	}

	public TagPattern(int level, String tag) {
		this.level = level;
		this.tag = tag;
	}

	private String getTagPattern() {
		if (!TextUtils.isEmpty(customPattern)) {
			return customPattern;
		}
		StringBuffer tagPattern = new StringBuffer();

		// Level 3 with tag im@login gives "3@im@login"; level 0 or below gives
		// "[0-9]{1}@im@login", which accepts any single digit.
		if (0 < level) {
			tagPattern.append(level).append(tagSeparator);
		} else {
			tagPattern.append("[0-9]{1}").append(tagSeparator);
		}

		if (!TextUtils.isEmpty(tag)) {
			tagPattern.append(tag);
		}
		return tagPattern.toString();
	}

	public boolean isMatch(String str) {
		// Compiled once and cached, so setCustomPattern after the first isMatch has no effect.
		if (pattern == null) {
			pattern = Pattern.compile(getTagPattern());
		}
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}
}
