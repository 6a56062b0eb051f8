package net.zaldavik.android;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

class ZaldaVikTourNew$1
        implements View.OnClickListener {

    public final ZaldaVikTourNew tourActivity;
    public final ViewPager pager;
    public final ZaldaVikTourNew.AppTourImagePagerAdapter adapter;

    public ZaldaVikTourNew$1(ZaldaVikTourNew tourActivity, ViewPager pager, ZaldaVikTourNew.AppTourImagePagerAdapter adapter) {
        super();
        this.tourActivity = tourActivity;
        this.pager = pager;
        this.adapter = adapter;
    }

    // Moves one page back unless already on the first page
    @Override
    public final void onClick(View arg0) {
        tourActivity.currentPage = pager.getCurrentItem();

        // With 6 pages, this steps back from pages 1..5. On page 0 it re-selects the same page,
        // which changes nothing.
        if (tourActivity.currentPage < adapter.pageCount && tourActivity.currentPage > 0)
            pager.setCurrentItem(tourActivity.currentPage - 1);
        else
            pager.setCurrentItem(tourActivity.currentPage);
    }
}
