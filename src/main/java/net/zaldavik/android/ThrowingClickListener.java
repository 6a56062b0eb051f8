/*
 * A dialog button listener whose click throws a NullPointerException, because `throw null` raises
 * one.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

class ThrowingClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        throw null;
    }
}
