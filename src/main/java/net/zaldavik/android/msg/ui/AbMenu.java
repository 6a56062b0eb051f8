package net.zaldavik.android.msg.ui;

import android.graphics.Bitmap;

/**
 * One entry of the action bar's family spinner: an icon, a title (the family name) and an id
 * (the family id, or -1 for the "create family" entry), which the adapter reports as the item id.
 */
public class AbMenu {

    public final Bitmap icon;
    public final String title;
    public final int id;

    public AbMenu(Bitmap icon, String title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
    }
}
