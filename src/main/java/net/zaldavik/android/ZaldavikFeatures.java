/*
 * Runs a six-page feature tour in a ViewPager. The page listener records the visible page in
 * currentPage, sets the bottom button's label, and fills in the progress dots. The button's click
 * handler reads currentPage to move one page forward. On the last page it stores a flag marking
 * the tour as seen, opens CreateJoinFamilyActivity tagged "splashscreen", and finishes this
 * activity.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;

public class ZaldavikFeatures extends FragmentActivity implements View.OnClickListener {
    public Button nextButton;
    public View dot1, dot2, dot3, dot4, dot5;
    public ViewPager pager;
    /**
     * Written only by DetailOnPageChangeListener.onPageSelected and read by onClick. It starts at
     * 0, which matches the pager's first page.
     */
    public int currentPage;

    public MyAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        getWindow().requestFeature(1);


        setContentView(R.layout.fragment_location_feature);
        // The adapter is kept in a field because both the click handler and the page listener
        // compare against getCount() - 1.
        adapter = new MyAdapter(getSupportFragmentManager());


        pager = (ViewPager) findViewById(R.id.feature_view_pager);
        pager.setAdapter(adapter);
        ViewPager.OnPageChangeListener pagelistener = new DetailOnPageChangeListener();
        // Registering the listener keeps currentPage, the button label and the dots in step with
        // manual swipes as well as button presses.
        pager.addOnPageChangeListener(pagelistener);
        nextButton = (Button) this.findViewById(R.id.feature_bottom_button);

        nextButton.setOnClickListener(this);

        dot1 = findViewById(R.id.feature_dot1);
        dot2 = findViewById(R.id.feature_dot2);
        dot3 = findViewById(R.id.feature_dot3);
        dot4 = findViewById(R.id.feature_dot4);
        dot5 = findViewById(R.id.feature_dot5);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.feature_bottom_button){
            // The label and dots are set from the page shown before the move. The page listener
            // then updates them again for the new page. For example, on page 4 the label becomes
            // get_start, and setCurrentItem(5) then fires onPageSelected(5), which switches it to
            // get_started_done.
            if(currentPage == (adapter.getCount()-1)){
                nextButton.setText(R.string.get_started_done);
            }else {
                nextButton.setText(R.string.get_start);
            }
            updateDots(currentPage);
            // With 6 pages, pages 0 to 4 advance by one. Only page 5 reaches the else branch under
            // normal paging.
            if(currentPage < (adapter.getCount()-1) && currentPage >= 0){
                pager.setCurrentItem(currentPage+1);
            }else{
                if(currentPage == adapter.getCount()-1){
                    // Last page: mark the feature tour as seen and continue to family setup
                    Config.setBoolean("getstartedfeaturefp", true);
                    Intent fpifamily = new Intent(getApplicationContext(), CreateJoinFamilyActivity.class);
                    fpifamily.putExtra(FamilyContant.tag, "splashscreen");
                    startActivity(fpifamily);
                    finish();
                }else {
                    // Reached only when currentPage is negative or past the last page. It
                    // re-selects the current index.
                    pager.setCurrentItem(currentPage);
                }
            }
        }
    }

    /**
     * Supplies the tour's fragments. Each page is built from a drawable, a title string and a
     * content string.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        protected MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Gives pages 0 to 5. This count sets which page counts as last in onClick and
            // onPageSelected.
            return 6;
        }

        @Override
        public final Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp1, R.string.get_started_feature_title, R.string.get_started_feature_content1);
                case 2:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp0, R.string.get_started_feature_title4, R.string.get_started_feature_content4);
                case 3:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp4, R.string.get_started_feature_title5, R.string.get_started_feature_content5);
                case 4:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp5, R.string.get_started_feature_title7, R.string.get_started_feature_content6);
                case 5:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp6, R.string.get_started_feature_title7, R.string.get_started_feature_content6);
                // Position 0, and any position without a case, gets the first-page content.
                default:
                    return ZaldavikFeatureFragment.newInstance(R.drawable.fp_pic, R.string.get_started_feature_title6, R.string.get_started_feature_content);
            }
        }
    }

    /**
     * Page n shows the first n of the five dots and hides the rest: page 0 shows none and page 5
     * shows all five. Values outside 0 to 5 leave the dots unchanged. INVISIBLE keeps each dot's
     * layout space, so the row does not shift.
     */
    public final void updateDots(int currentPage) {
        if (currentPage==0) {
            dot1.setVisibility(View.INVISIBLE);
            dot2.setVisibility(View.INVISIBLE);
            dot3.setVisibility(View.INVISIBLE);
            dot4.setVisibility(View.INVISIBLE);
            dot5.setVisibility(View.INVISIBLE);
        } else if (currentPage==1) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.INVISIBLE);
            dot3.setVisibility(View.INVISIBLE);
            dot4.setVisibility(View.INVISIBLE);
            dot5.setVisibility(View.INVISIBLE);
        } else if (currentPage==2) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
            dot3.setVisibility(View.INVISIBLE);
            dot4.setVisibility(View.INVISIBLE);
            dot5.setVisibility(View.INVISIBLE);
        } else if (currentPage==3) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
            dot3.setVisibility(View.VISIBLE);
            dot4.setVisibility(View.INVISIBLE);
            dot5.setVisibility(View.INVISIBLE);
        } else if (currentPage==4) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
            dot3.setVisibility(View.VISIBLE);
            dot4.setVisibility(View.VISIBLE);
            dot5.setVisibility(View.INVISIBLE);

        } else if (currentPage==5) {
            dot1.setVisibility(View.VISIBLE);
            dot2.setVisibility(View.VISIBLE);
            dot3.setVisibility(View.VISIBLE);
            dot4.setVisibility(View.VISIBLE);
            dot5.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An inner, non-static class, so it can write the activity's currentPage and update its button
     * and dots.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {


        @Override
        public final void onPageSelected(int position) {
            currentPage = position;
            if(currentPage == (adapter.getCount()-1)){
                nextButton.setText(R.string.get_started_done);
            }else{
                nextButton.setText(R.string.get_start);
            }
            updateDots(position);
        }
    }
}
