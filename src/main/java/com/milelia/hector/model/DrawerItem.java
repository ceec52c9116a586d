package com.milelia.hector.model;

import android.graphics.drawable.Drawable;

/**
 * One entry of the navigation drawer: a label and its icon. A blocked entry is shown greyed.
 */
public class DrawerItem {

    private String itemName;
    private Drawable imgResID;
    private boolean blocked;

    public DrawerItem(String itemName, Drawable img) {
        this.itemName = itemName;
        this.imgResID = img;
    }

    public String getItemName() {
        return itemName;
    }

    public Drawable getImgResID() {
        return imgResID;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
