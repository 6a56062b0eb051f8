package net.zaldavik.android.window.inset;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Keeps the view's focus in step with the keyboard (IME): when a keyboard animation ends with the
 * keyboard shown and nothing focused, the view takes focus; when it ends with the keyboard hidden
 * while the view has focus, the view gives it up.
 */
public class ControlFocusInsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {

    private final View view;

    public ControlFocusInsetsAnimationCallback(View view) {
        super(DISPATCH_MODE_STOP);
        this.view = view;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            // Posted so that the root window insets are up to date when they are read.
            view.post(new Runnable() {
                @Override
                public void run() {
                    checkFocus();
                }
            });
        }
    }

    private void checkFocus() {
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);
        boolean imeVisible = rootInsets != null && rootInsets.isVisible(WindowInsetsCompat.Type.ime());
        if (imeVisible && view.getRootView().findFocus() == null) {
            view.requestFocus();
        } else if (!imeVisible && view.isFocused()) {
            view.clearFocus();
        }
    }
}
