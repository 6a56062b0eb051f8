/*
 * Shows a family member's location history as two swipeable tabs, a map and a list, under a
 * toolbar titled with that member's name. onCreate reads the member id from the intent extras and
 * builds the tab titles. It then hands them to MemberLocationViewPagerAdapter, which creates the
 * fragment for each page by matching its title.
 */
package net.zaldavik.android;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Shortcuts;

public class LocationHistoryActivity extends BaseAppCompatActivity {
    public String[] tabTitles;
    public String memberUuid;
    @Override public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.map_view_title));
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Stays null when the intent has no extras. The title lookup below still runs with it.
            memberUuid = bundle.getString("MEMBER_UUID");
            Shortcuts.log(new StringBuilder("uuid is  : "),memberUuid, Log.DEBUG);
        }
        // The order here fixes page order: position 0 is the map and position 1 the list.
        tabTitles= new String[2];
        tabTitles[0] =getString(R.string.tab_item_map);
        tabTitles[1] =getString(R.string.tab_item_list);
        getSupportActionBar().setTitle(GetFamilyMembers.getMemberName(memberUuid,Config.getFamilyId()));
        MemberLocationViewPagerAdapter viewPagerAdapter = new MemberLocationViewPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(viewPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

    }
    /**
     * Up navigation finishes the activity. Every item, handled or not, is reported as consumed by
     * returning true.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
    public class MemberLocationViewPagerAdapter  extends FragmentStatePagerAdapter {
        public MemberLocationViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override public final int getCount() {
            return tabTitles.length;
        }

        @Nullable
        @Override public final CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * Picks the fragment by comparing the page title, ignoring case, with the same string
         * resources used to build tabTitles, so each of the two positions gets a new fragment. A
         * title matching neither would return null.
         */
        @Override public final Fragment getItem(int position) {
            Fragment fragment =null;
            if( ((String)getPageTitle(position)).toString().equalsIgnoreCase(getString(R.string.tab_item_map))){
                fragment = new LocationHistoryMapFragment();
            }else if(((String)getPageTitle(position)).toString().equalsIgnoreCase(getString(R.string.tab_item_list))){
               fragment = new LocationHistoryListFragment();
            }
            return fragment;
        }
    }
}
