package com.alibaba.mobileim.contact;

/**
 * 联系人头像点击监听
 */
public interface IYWContactHeadClickListener {
}
