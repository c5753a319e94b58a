/*
 * Keeps menu items in one list, empty at first; getMenuItems hands out that very list.
 */
package com.alibaba.mobileim.lib.model.selfhelpmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Self help menu of a chat: the list of its items.
 */
public class SelfHelpMenu {

    private List<MenuItem> mMenuItems = new ArrayList<MenuItem>();

    public List<MenuItem> getMenuItems() {
        return mMenuItems;
    }
}
