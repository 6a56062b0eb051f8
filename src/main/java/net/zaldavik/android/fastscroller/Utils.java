package net.zaldavik.android.fastscroller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

class Utils {

    private Utils() {}

    /**
     * The drawable with the given resource id, tinted with the color (or color state list) that
     * the theme attribute tintAttrRes holds in the context's theme.
     */
    public static Drawable getTintedDrawable(int drawableRes, Context context, int tintAttrRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes).mutate();
        DrawableCompat.setTintList(drawable, getColorStateListFromAttrRes(tintAttrRes, context));
        return drawable;
    }

    private static ColorStateList getColorStateListFromAttrRes(int attrRes, Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            int resId = a.getResourceId(0, 0);
            if (resId != 0) {
                return AppCompatResources.getColorStateList(context, resId);
            }
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
