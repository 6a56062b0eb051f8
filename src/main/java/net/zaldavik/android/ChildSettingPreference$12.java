/*
 * SimpleAdapter subclass built with null data, layout and mappings; its getView override first
 * runs the base adapter's row binding.
 */
package net.zaldavik.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

class ChildSettingPreference$12 extends SimpleAdapter
{
    protected ChildSettingPreference$12() {
        super(null, null, 0, null, null);
    }

    @Override
    public final View getView(final int n, View view, final ViewGroup viewGroup) {
        super.getView(n, view, viewGroup);
        throw null;
    }
}
