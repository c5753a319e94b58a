/*
 * Holds one ticket's values in public boxed fields and formats them for display. Dates are shown
 * as yyyy.MM.dd, amounts in fen are shown as yuan with two decimals, and the claimed state is
 * taken from whether activityId is null. TicketPacker fills the fields; the getters only read
 * them.
 */
package com.alibaba.mobileim.channel.contact;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketVO {
	/**
	 * @Fields df : 转换格式化
	 */
	private DecimalFormat df = new DecimalFormat("###.00");
	
	/**
	 * TicketPacker always sets this field, because seller_nick is required in both arrays.
	 */
	public String sellerNick;
	/**
	 * 买家昵称
	 */
	public String buyerNick;
	/**
	 * 优惠券id
	 */
	public Long id;
	/**
	 * 折扣
	 */
	public Long discount;
	/**
	 * 优惠条件，如购物满x元可用，单位人民币分
	 */
	public Long condition;
	/**
	 *	活动id
	 */
	public Long activityId;
	/**
	 * 优惠券开始日期，时间戳
	 */
	public Long start;
	/**
	 * 结束日期，时间戳
	 */
	public Long end;
	/**
	 * 领券限制，可领数量
	 */
	public Integer limit;
	
	/**
	 * 已领优惠券数量
	 */
	public int drawedNum;

	/**
	 * Returns an empty string when start is null. Otherwise start is read as epoch milliseconds in
	 * the default time zone. A fresh formatter is made on each call.
	 */
	public String getStartStr(){
		if(null == start)
			return "";
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy.MM.dd");
		return formatter.format(new Date(start));
	}
	
	public String getEndStr(){
		if(null == end)
			return "";
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy.MM.dd");
		return formatter.format(new Date(end));
	}
	
	public String getConditionStr(){
		StringBuilder sb = new StringBuilder();
		// A null, zero or negative threshold is shown as unconditional use.
		if(condition == null || condition <= 0)
			sb.append("无条件使用");
		else{
			// Floating-point division keeps the fen, so 1999 is shown as "满19.99元使用".
			double value = condition/100.0;
			sb.append("满").append(df.format(value)).append("元使用");
		}
		return sb.toString();
		
	}
	
	public String getEffectDate(){
		StringBuilder sb = new StringBuilder();
		// Both dates must be present; if either is null the result is an empty string rather than
		// a half-filled range.
		if(start != null && end != null){
			sb.append("有效期").append(getStartStr()).append("-").append(getEndStr());
		}
		return sb.toString();
	}
	
	public String getDiscount(){
		StringBuilder sb = new StringBuilder();
		// Throws NullPointerException when discount is null; as above, 550 fen is shown as "5.50".
		double value = discount/100.0;
		sb.append(df.format(value));
		return sb.toString();
	}
	
	/**
	 * Only offered tickets that carry activity_id have a non-null activityId, so any entry without
	 * one counts as already claimed.
	 */
	public boolean isDrawed(){
		return activityId == null;
	}
}
