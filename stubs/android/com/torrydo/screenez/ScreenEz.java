// Stand-in for the ScreenEz library, which no registry here serves: the two members the app
// calls, computed from the display.
package com.torrydo.screenez;

import android.content.res.Resources;

public class ScreenEz {

    /** The screen's height in pixels. */
    public static int a() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The navigation bar's height in pixels, 0 where the platform defines none. */
    public static int b() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
