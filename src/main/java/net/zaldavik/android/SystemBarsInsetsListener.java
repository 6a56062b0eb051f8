package net.zaldavik.android;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * The app's window-insets listener, used by DeleteAccountActivity after EdgeToEdge.enable: it
 * pads the view by the system bars' insets, so the content drawn edge to edge stays clear of the
 * status and navigation bars.
 */
public final class SystemBarsInsetsListener implements OnApplyWindowInsetsListener {

    public SystemBarsInsetsListener() {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }
}
