/*
 * Turns numeric tribe return codes into Chinese messages using two separate tables, because the
 * same code means different things in each: 1 is a full but still extendable tribe in getErrInfo1,
 * but a missing tribe in getErrInfo2. Both methods return a message for every int and fall back to
 * the unknown-error text with the code appended.
 */
package com.alibaba.mobileim.gingko.presenter.tribe;

public class TribeErrInfo {
	/**
	 * 获取群信息、成员列表
	 * @param errCode
	 * @return
	 */
	public static String getErrInfo1(int errCode){
		String errInfo = "";
		switch (errCode) {
		case 0:
			errInfo = "成功";
			break;
		case 1:
			errInfo = "群已满，但还可以提高（未到30个）";
			break;
		case 2:
			errInfo = "已经加入";
			break;
		case 3:
			errInfo = "群已满";
			break;
		case 4:
			errInfo = "validecode不对";
			break;
		case 6:
			errInfo = "黑名单";
			break;
		case 7:
			errInfo = "用户加群满";
			break;
		case 10:
			errInfo = "加群失败";
			break;
		case 11:
			errInfo = "群不存在";
			break;
		// Codes 5, 8 and 9 have no case here, so 5 becomes the unknown-error text followed by 5.
		default:
			errInfo = "未知错误："+errCode;
			break;
		}
		return errInfo;
	}
	
	/**
	 * 创建、加入、修改群基本信息、踢人操作
	 * @param errCode
	 * @return
	 */
	public static String getErrInfo2(int errCode){
		String errInfo = "";
		switch (errCode) {
		case 0:
			errInfo = "操作成功";
			break;
		case 1:
			errInfo = "群不存在";
			break;
		case 2:
			errInfo = "群用户不存在";
			break;
		case 3:
			errInfo = "没有权限操作";
			break;
		case 4:
			errInfo = "当前群成员已到上限";
			break;
		case 5:
			errInfo = "用户拥有的群达到了上限";
			break;
		case 6:
			errInfo = "用户已经存在";
			break;
		case 7:
			errInfo = "用户是群黑名单";
			break;
		case 8:
			errInfo = "群验证失败";
			break;
		// Any other code, for example 9, falls through to default with the number appended.
		case 255:
			errInfo = "其它未知错误";
			break;
		default:
			errInfo = "未知错误："+errCode;
			break;
		}
		return errInfo;
	}
}
