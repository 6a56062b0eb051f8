package net.zaldavik.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog offering the app themes as a grid of round colour swatches, one per theme id 301 to 324,
 * each in the theme's colour from BaseAppCompatActivity.getHexColor and tagged with its theme id
 * (an Integer). Tapping a swatch closes the dialog and hands the swatch to colorListener, which
 * must be set before show().
 */
public class ColorChooserDialog extends AlertDialog {

    private static final int FIRST_THEME = 301;
    private static final int LAST_THEME = 324;

    public ColorListener colorListener;

    public ColorChooserDialog(Activity activity) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (44 * density);
        int margin = (int) (8 * density);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        for (int theme = FIRST_THEME; theme <= LAST_THEME; theme++) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(Color.parseColor("#" + BaseAppCompatActivity.getHexColor(theme)));
            swatch.setStroke((int) density, 0x33000000);

            View colorView = new View(activity);
            colorView.setBackground(swatch);
            colorView.setTag(theme);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    colorListener.onColorSelected(v);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(colorView, params);
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setPadding(margin, margin * 2, margin, margin * 2);
        scrollView.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        setView(scrollView);
    }
}
