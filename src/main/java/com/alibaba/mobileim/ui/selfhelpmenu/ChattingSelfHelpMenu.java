/*
 * Holds a menu item together with its level in the self help menu. Both are set once in the
 * constructor, kept in final fields and only read back through the getters.
 */
package com.alibaba.mobileim.ui.selfhelpmenu;

import com.alibaba.mobileim.lib.model.selfhelpmenu.MenuItem;

/**
 * One entry of the chat's self help menu bar: a menu item and its level in the menu (0 for the
 * bar itself).
 */
public class ChattingSelfHelpMenu {

    private final int level;
    private final MenuItem menuItem;

    public ChattingSelfHelpMenu(int level, MenuItem menuItem) {
        this.level = level;
        this.menuItem = menuItem;
    }

    public int getLevel() {
        return level;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }
}
