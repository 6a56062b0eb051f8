/*
 * Shows a fixed image tour in a ViewPager, with back and skip arrows that each move one page at a
 * time. The adapter builds one ImageView per page from imageResources and returns that view as its
 * page key. Both click listeners copy the pager's current item into the activity's currentPage and
 * keep any move within 0 to pageCount - 1.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class ZaldaVikTourNew extends Activity {

    public class AppTourImagePagerAdapter
            extends PagerAdapter {
        /**
         * Resource IDs for the images to display
         */
        public final int[] imageResources =
        {
            R.drawable.tour_1,
            R.drawable.tour_2,
            R.drawable.tour_3,
            R.drawable.tour_4,
            R.drawable.tour_5,
            R.drawable.tour_6

        };

        /**
         * Number of pages (images)
         */
        public final int pageCount = imageResources.length;

        /**
         * Removes the page view that instantiateItem added. The object is that same ImageView.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            {
                container.removeView((ImageView) object);
            }
        }

        @Override
        public final int getCount() {
            {
                return pageCount;
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            {
                // A new view is built on each call, and the pager removes it through destroyItem
                // when the page leaves its retained range.
                ImageView imageView = new ImageView(ZaldaVikTourNew.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // position is always below getCount, so the array index stays in range.
                imageView.setImageResource(imageResources[position]);
                // Index 0 puts the view first; the order does not matter because pages are matched
                // by identity in isViewFromObject.
                container.addView(imageView, 0);

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log("Position:", position, Log.DEBUG);
                }

                return imageView;
            }
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            {
                // Identity works because instantiateItem returns the view itself as the page key.
                return (view == object);
            }
        }
    }

    /**
     * Written by both click listeners just before it is used, so it holds the page as of the last
     * click, not a live value.
     */
    public int currentPage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabtour_layout);

        // Set up a viewPager to display the app tour views
        final AppTourImagePagerAdapter pagerAdapter = new ZaldaVikTourNew.AppTourImagePagerAdapter();

        final ViewPager pager = (ViewPager) findViewById(R.id.tab_view_pager);
        pager.setAdapter(pagerAdapter);

        // Back button moves to the previous page
        ImageView imageView = (ImageView) findViewById(R.id.back_to_map);

        // The listeners are static classes, so the activity, pager and adapter are passed to them
        // explicitly.
        imageView.setOnClickListener(new PreviousPageClickListener(this, pager, pagerAdapter));

        // Skip button moves to the next page
        ImageView imageView2 = (ImageView) findViewById(R.id.skip);

        imageView2.setOnClickListener(new NextPageClickListener(this, pager, pagerAdapter));

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home acts like Back. Every item returns true.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    static class PreviousPageClickListener
            implements View.OnClickListener {

        public final ZaldaVikTourNew tourActivity;
        public final ViewPager pager;
        public final ZaldaVikTourNew.AppTourImagePagerAdapter adapter;

        public PreviousPageClickListener(ZaldaVikTourNew tourActivity, ViewPager pager, ZaldaVikTourNew.AppTourImagePagerAdapter adapter) {
            super();
            this.tourActivity = tourActivity;
            this.pager = pager;
            this.adapter = adapter;
        }

        // Moves one page back unless already on the first page
        @Override
        public final void onClick(View arg0) {
            tourActivity.currentPage = pager.getCurrentItem();

            // With 6 pages, page 3 moves to 2, while page 0 is set to 0 again and nothing changes.
            if (tourActivity.currentPage < adapter.pageCount && tourActivity.currentPage > 0)
                pager.setCurrentItem(tourActivity.currentPage - 1);
            else
                pager.setCurrentItem(tourActivity.currentPage);
        }
    }

    static class NextPageClickListener
            implements View.OnClickListener {

        public final ZaldaVikTourNew tourActivity;
        public final ViewPager pager;
        public final ZaldaVikTourNew.AppTourImagePagerAdapter adapter;

        public NextPageClickListener(ZaldaVikTourNew tourActivity1, ViewPager pager, ZaldaVikTourNew.AppTourImagePagerAdapter adapter) {
            super();
            tourActivity = tourActivity1;
            this.pager = pager;
            this.adapter = adapter;
        }

        // Moves one page forward unless already on the last page
        @Override
        public final void onClick(View arg0) {
            tourActivity.currentPage = pager.getCurrentItem();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log(
                        new StringBuilder().append(tourActivity.currentPage).append(" and "), adapter.pageCount, 3);
            }

            // With 6 pages, page 4 moves to 5, while page 5 stays because 5 < 5 is false.
            if (tourActivity.currentPage < adapter.pageCount - 1 && tourActivity.currentPage >= 0)
                pager.setCurrentItem(tourActivity.currentPage + 1);
            else
                pager.setCurrentItem(tourActivity.currentPage);
        }
    }
}
