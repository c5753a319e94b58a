package com.alibaba.tcms;

/**
 * 拉取日志的命名值对象
 * 
 */
public class NtfCommandVO {
	/**
	 * 命名 0 - 上传错误日志文件 <br>
	 * 1 - 上传前后台切换日志 <br>
	 * 2 - 服务信息（运营相关资讯信息、Push SDK推送信息） <br>
	 * 3 - 调试日志（开关设置+查看上传某个时间段存储的日志）
	 */
	public int code;

	/**
	 * 扩展参数（和type相关）<br>
	 * type=3 param=0 - 开启日志（slog） <br>
	 * type=3 param=1 - 关闭日志（slog） <br>
	 * type=3 param=0/1 - 拉某个时间段的详细日志
	 */
	public int param;

	/**
	 * 和type相关的扩展选项
	 */
	public String options;
	
}
