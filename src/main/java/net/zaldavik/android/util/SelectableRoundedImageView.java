package net.zaldavik.android.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round profile picture of the navigation drawer header; it draws like RoundedImageView.
 */
public class SelectableRoundedImageView extends RoundedImageView {

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
