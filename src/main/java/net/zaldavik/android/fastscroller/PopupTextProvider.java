package net.zaldavik.android.fastscroller;

/**
 * Customize popup text items for the {@link FastScroller}
 *
 */
public interface PopupTextProvider {

    /**
     * Return text to display in the scroller popup window
     *
     * @param position list item position
     */
    String getPopupText(int position);
}
