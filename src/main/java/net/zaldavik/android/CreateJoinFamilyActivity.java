/*
 * Entry screen with create and join tabs. When launched from the splash screen, an authenticated
 * user is forwarded right away to FamilyViewActivity or EditProfileActivity, depending on the
 * "ismemberadded" flag, and this activity finishes. An unauthenticated user instead has stored SMS
 * and location data for any saved family id deleted. Otherwise a ViewPager is filled with one
 * fragment per entry of tabTitles and linked to the TabLayout. The static instance is set only on
 * that path and cleared in onDestroy.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class CreateJoinFamilyActivity extends AppCompatActivity implements CreateFamilyFragment.OnInvitationCodeSelectedListener {
	/**
	 * Defaults to splash behaviour when no extras arrive; extras without the tag key set this to
	 * null, which skips the routing block.
	 */
	public String launchType = "splashscreen";
	public static CreateJoinFamilyActivity instance;
	public ViewPager viewPager;
	public String[] tabTitles;
	
	@Override
	public void switchToJoinTab() {
		// Position 1 is the join tab, because tabTitles lists create first and join second.
		if(viewPager != null)
			viewPager.setCurrentItem(1);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createjoin);
		
		final Bundle mExtras = getIntent().getExtras();
		if (mExtras != null) {
			launchType = mExtras.getString(FamilyContant.TAG);
			if (LogWriter.isLoggable(Log.INFO))
				Shortcuts.log(new StringBuilder("type :: "), launchType, Log.DEBUG);
			// The mere presence of this key shows the error, whatever its value.
			if (mExtras.containsKey("invalid_invitation_code")) {
				String msg = getResources().getString(R.string.invalid_join_code);
				Helper.showMessageDialog(2, CreateJoinFamilyActivity.this, "", msg);
			}
		}
		
		if (launchType != null && launchType.equals("splashscreen")) {
			final boolean i = Authorize.isAuthenticated();
			if (i) {
				final Intent pinlocationIntent;
				if (Config.getBoolean2("ismemberadded")) {
					if (LogWriter.isLoggable(Log.INFO))
						LogWriter.log(Log.DEBUG, "Already isAuthenticated");
					pinlocationIntent = new Intent(this, FamilyViewActivity.class);
				} else {
					if (LogWriter.isLoggable(Log.INFO))
						LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
					pinlocationIntent = new Intent(this, EditProfileActivity.class);
				}
				startActivity(pinlocationIntent);
				finish();
				return;
			} else {
				final String familyId = Config.getFamilyId();
				// The cleanup calls run only when a family id is stored.
				if (!TextUtils.isEmpty(familyId)) {
					DatabaseInterface.deleteSmsByFamily(familyId);
					DatabaseInterface.deleteFamilyLocations(familyId);
					DatabaseInterface.deleteLocationRecords(familyId);
				}
			}
		}
		
		// Set only when the activity stays on screen, never on the forwarding path that finished
		// above.
		instance = this;
		
		tabTitles = new String[2];
		tabTitles[0] = getString(R.string.create_family);
		tabTitles[1] = getString(R.string.join_family);
		CreateJoinViewPagerAdapter createJoinViewPagerAdapter = new CreateJoinViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(createJoinViewPagerAdapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		AnalyticsHelper.setCurrentScreen2(CreateJoinFamilyActivity.this, "CreateJoinFamilyActivity");
	}
	
	public class CreateJoinViewPagerAdapter extends FragmentStatePagerAdapter {
		
		public CreateJoinViewPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
			
		}
		
		@Override
		public int getCount() {
			return tabTitles.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
		
		/**
		 * Chooses the fragment by comparing the page title with the string resources, so the order
		 * of tabTitles fixes which tab holds which fragment; a title matching neither gives null.
		 */
		@Override
		public Fragment getItem(int position) {
			String tabTitle = getPageTitle(position).toString();
			if (tabTitle.equalsIgnoreCase(getString(R.string.create_family))) {
				return new CreateFamilyFragment();
			} else if (getPageTitle(position).toString().equalsIgnoreCase(getString(R.string.join_family))) {
				return new JoinFamilyByCodeFragment();
			}
			return null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
}
