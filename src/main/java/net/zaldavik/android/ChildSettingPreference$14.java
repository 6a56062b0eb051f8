/*
 * Implements DialogInterface.OnClickListener so an instance can be set as a dialog's button or
 * list-item click handler.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

class ChildSettingPreference$14 implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        throw null;
    }
}
