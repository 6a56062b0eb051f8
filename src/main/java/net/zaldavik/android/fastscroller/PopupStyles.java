package net.zaldavik.android.fastscroller;

/**
 * Predefined popup styles
 *
 */
public class PopupStyles {

    /**
     * Private constructor: only the static styles are used.
     */
    private PopupStyles() {}

    /**
     * Default popup style
     */
    public static final PopupStyle DEFAULT = new PopupStyle();

}
