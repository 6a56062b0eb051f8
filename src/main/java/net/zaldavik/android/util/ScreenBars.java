package net.zaldavik.android.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;

/**
 * The status bar and toolbar look the app's screens share.
 */
public final class ScreenBars {

    private ScreenBars() {
    }

    /**
     * From Android 6 on: a status bar in the given colour with dark icons, the layout kept stable.
     */
    public static void lightStatusBar(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }

    /**
     * The toolbar's background: the given colour with rounded bottom corners (radius 40).
     */
    public static void roundedBackground(View toolbar, int colorRes) {
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(toolbar.getResources().getColor(colorRes));
        materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel()
                .toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40f)
                .build());
        toolbar.setBackground(materialShapeDrawable);
    }
}
