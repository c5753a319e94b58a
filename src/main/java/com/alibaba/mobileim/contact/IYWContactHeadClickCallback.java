package com.alibaba.mobileim.contact;

/**
 * 联系人头像点击回调
 */
public interface IYWContactHeadClickCallback {
}
