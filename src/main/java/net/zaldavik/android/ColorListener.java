package net.zaldavik.android;

import android.view.View;

/**
 * Told which colour was picked in ColorChooserDialog. The view is the tapped colour swatch; its
 * tag is the theme id as an Integer (301 to 324, see BaseAppCompatActivity).
 */
public interface ColorListener {
    void onColorSelected(View view);
}
