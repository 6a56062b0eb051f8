/*
 * Page-change listener type for page indicators; it adds no members.
 */
package net.zaldavik.android.util;

import androidx.viewpager.widget.ViewPager;

interface PageIndicator extends ViewPager.OnPageChangeListener {

}
