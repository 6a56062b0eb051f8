/*
 * Linear layout manager that turns off predictive item animations; the single-argument constructor
 * passes a null context.
 */
package net.zaldavik.android.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    public LinearLayoutManagerWrapper(int orientation) {
        super(null, orientation, false);
    }

    public LinearLayoutManagerWrapper(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false makes RecyclerView run only simple item animations, without predictive
     * layout passes.
     */
    public final boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
