/*
 * SimpleAdapter view binder: returning false for any view that is not an ImageView lets the
 * adapter apply its own default binding to that view.
 */
package net.zaldavik.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

class ChildSettingPreference$13 implements SimpleAdapter.ViewBinder
{

    @Override
    public final boolean setViewValue(final View view, final Object o, final String s) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        throw null;
    }
}
