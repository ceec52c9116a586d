package com.milelia.hector.model;

import android.graphics.drawable.Drawable;

/**
 * One entry of the navigation drawer: a label and its icon. A blocked entry is shown greyed.
 */
public class DrawerItem {

    private String itemName;
    private Drawable icon;
    private boolean blocked;

    public DrawerItem(String itemName, Drawable icon) {
        this.itemName = itemName;
        this.icon = icon;
    }

    public String getItemName() {
        return itemName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
