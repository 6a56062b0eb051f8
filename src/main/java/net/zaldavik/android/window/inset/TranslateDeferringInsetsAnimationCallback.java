package net.zaldavik.android.window.inset;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * While the keyboard (IME) animates, moves the view by the part of the keyboard's height that
 * goes beyond the system bars, frame by frame, so the view follows the keyboard; the view's
 * translation is reset when the animation ends, when RootViewDeferringInsetsCallback applies the
 * final insets as padding. dispatchMode is WindowInsetsAnimationCompat.Callback's
 * DISPATCH_MODE_STOP (0) or DISPATCH_MODE_CONTINUE_ON_SUBTREE (1, the view's children get the
 * animation too).
 */
public class TranslateDeferringInsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {

    private final View view;
    private final int persistentInsetTypes = WindowInsetsCompat.Type.systemBars();
    private final int deferredInsetTypes = WindowInsetsCompat.Type.ime();

    public TranslateDeferringInsetsAnimationCallback(View view, int dispatchMode) {
        super(dispatchMode);
        this.view = view;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        // The keyboard insets minus the system bar insets the root view already pads for,
        // never negative.
        Insets typesInset = insets.getInsets(deferredInsetTypes);
        Insets otherInset = insets.getInsets(persistentInsetTypes);
        Insets diff = Insets.max(Insets.subtract(typesInset, otherInset), Insets.NONE);

        view.setTranslationX(diff.left - diff.right);
        view.setTranslationY(diff.top - diff.bottom);
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
