/*
 * Holds one log entry as level, tag and message.
 */
package com.alibaba.mobileim.log;

/**
 * One collected log entry; its string form "level@tag msg" is what TagPattern matches against.
 */
public class CustomLog {

	private int level;
	private String tag;
	private String msg;

	public CustomLog(int level, String tag, String msg) {
		this.level = level;
		this.tag = tag;
		this.msg = msg;
	}

	@Override
	public String toString() {
		// Level 3, tag "IM" and message "ok" give "3@IM ok".
		return level + "@" + tag + " " + msg;
	}
}
