package net.zaldavik.android.fastscroller;

import android.widget.TextView;

import androidx.core.util.Consumer;

/**
 * Style of the popup that shows the current item's text while the thumb is dragged. The
 * FastScroller applies it once to its popup view. This style is the library's default one.
 */
public class PopupStyle implements Consumer<TextView> {

    @Override
    public void accept(TextView popupView) {
        me.zhanghai.android.fastscroll.PopupStyles.DEFAULT.accept(popupView);
    }
}
