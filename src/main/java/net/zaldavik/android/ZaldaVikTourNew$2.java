package net.zaldavik.android;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

class ZaldaVikTourNew$2
        implements View.OnClickListener {

    public final ZaldaVikTourNew tourActivity;
    public final ViewPager pager;
    public final ZaldaVikTourNew.AppTourImagePagerAdapter adapter;

    public ZaldaVikTourNew$2(ZaldaVikTourNew tourActivity1, ViewPager pager, ZaldaVikTourNew.AppTourImagePagerAdapter adapter) {
        super();
        tourActivity = tourActivity1;
        this.pager = pager;
        this.adapter = adapter;
    }

    // Moves one page forward unless already on the last page
    @Override
    public final void onClick(View arg0) {
        tourActivity.currentPage = pager.getCurrentItem();
        if (LogWriter.isLoggable(3)) {
            Shortcuts.log(
                    new StringBuilder().append(tourActivity.currentPage).append(" and "), adapter.pageCount, 3);
        }

        // With 6 pages, this steps forward from pages 0..4. On page 5 it re-selects page 5, so
        // skip never ends the tour.
        if (tourActivity.currentPage < adapter.pageCount - 1 && tourActivity.currentPage >= 0)
            pager.setCurrentItem(tourActivity.currentPage + 1);
        else
            pager.setCurrentItem(tourActivity.currentPage);
    }
}
