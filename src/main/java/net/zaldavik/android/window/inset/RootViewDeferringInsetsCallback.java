package net.zaldavik.android.window.inset;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Set on the root view of an edge-to-edge screen both as its OnApplyWindowInsetsListener and as
 * its insets animation callback. The view is padded by the system bars and the keyboard (IME).
 * While the keyboard animates in or out, the keyboard padding is held back (deferred) so that
 * TranslateDeferringInsetsAnimationCallback can move the views frame by frame; when the animation
 * ends, the last insets are applied for real. The insets are consumed here.
 */
public class RootViewDeferringInsetsCallback extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener {

    private final int persistentInsetTypes = WindowInsetsCompat.Type.systemBars();
    private final int deferredInsetTypes = WindowInsetsCompat.Type.ime();

    private View view;
    private WindowInsetsCompat lastWindowInsets;
    private boolean deferredInsets = false;

    public RootViewDeferringInsetsCallback() {
        // The children's own callbacks must see the animation too.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsets) {
        // Kept so that the insets can be applied again once a deferred animation ends.
        view = v;
        lastWindowInsets = windowInsets;

        int types = deferredInsets ? persistentInsetTypes : persistentInsetTypes | deferredInsetTypes;
        Insets typeInsets = windowInsets.getInsets(types);
        v.setPadding(typeInsets.left, typeInsets.top, typeInsets.right, typeInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & deferredInsetTypes) != 0) {
            deferredInsets = true;
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (deferredInsets && (animation.getTypeMask() & deferredInsetTypes) != 0) {
            deferredInsets = false;
            if (lastWindowInsets != null && view != null) {
                ViewCompat.dispatchApplyWindowInsets(view, lastWindowInsets);
            }
        }
    }
}
