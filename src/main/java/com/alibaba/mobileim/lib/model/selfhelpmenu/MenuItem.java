package com.alibaba.mobileim.lib.model.selfhelpmenu;

/**
 * One item of the self help menu of a chat.
 */
public class MenuItem {
}
