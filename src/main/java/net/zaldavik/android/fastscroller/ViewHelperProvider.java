package net.zaldavik.android.fastscroller;

/**
 * Implemented by a scrolling view that supplies its own {@link FastScroller.ViewHelper}.
 */
public interface ViewHelperProvider {

    FastScroller.ViewHelper getViewHelper();
}
