/*
 * Collects the drawables and popup style for a fast scroller on a RecyclerView; build then picks a
 * view helper and creates the FastScroller with a DefaultAnimationHelper. The thumb and track
 * start as drawables tinted with the theme's colorControlNormal and colorControlActivated, and the
 * public fields can be replaced before build is called.
 */
package net.zaldavik.android.fastscroller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;

/**
 * Build {@link FastScroller} with given {@link RecyclerView}
 *
 */
public class FastScrollerBuilder {

    public Drawable thumbDrawable;
    public Drawable trackDrawable;
    public PopupStyle popupStyle;

    public final ViewGroup view;

    public FastScrollerBuilder(RecyclerView view) {
        this.view = view;
        Context context = view.getContext();

        this.thumbDrawable = Utils.getTintedDrawable(
                2131230863,
                context,
                R.attr.colorControlNormal
        );

        this.trackDrawable = Utils.getTintedDrawable(
                2131230861,
                context,
                R.attr.colorControlActivated
        );

        this.popupStyle = PopupStyles.DEFAULT;
    }

    public void build() {
        FastScroller.ViewHelper viewHelper;
        // A view that supplies its own helper takes precedence over the generic RecyclerView
        // helper.
        if (view instanceof ViewHelperProvider) {
            viewHelper = ((ViewHelperProvider) view).getViewHelper();
        }

        else if (view instanceof RecyclerView) {
            viewHelper = new RecyclerViewHelper((RecyclerView) view);
        }

        else {
            throw new UnsupportedOperationException(
                    view.getClass().getSimpleName() + " is not supported for fast scroll");
        }

        // The builder keeps no reference to the created scroller.
        new FastScroller(
                view,
                viewHelper,
                thumbDrawable,
                trackDrawable,
                popupStyle,
                new DefaultAnimationHelper(view)
        );
    }
}
