package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.Alert;

public class AlertHistoryActivity extends BaseAppCompatActivity {

	public static boolean hasAlerts = false;
	public ViewPager viewPager;
	public AlertHistoryViewPagerAdapterNew pagerAdapter;
	public AdView adView;
	public String[] tabTitles;
	public TabLayout tabLayout;
	public boolean showGeofenceMenu = false;
	public int tabIndex = 0;
	public InterstitialAd interstitialAd;
	public ProgressDialog progressDialog;
	public boolean isResumed = false;
	public Handler handler = null;
	public boolean filterActive;

	public static void markAlertsRead(String type, String familyId) {
		if (LogWriter.isLoggable(Log.INFO))
			LogWriter.log(Log.DEBUG, "message read type : " + type);
		if (type.equalsIgnoreCase("speed"))
			DatabaseInterface.setAllSpeedRead(FamilyContant.appContext, familyId);
		else if (type.equalsIgnoreCase("place")) {
			DatabaseInterface.setAllGeofenceRead(FamilyContant.appContext, familyId);
			DatabaseInterface.setAllCheckinRead(FamilyContant.appContext, familyId);
		} else if (type.equalsIgnoreCase("Panic"))
			DatabaseInterface.setAllPanicRead(FamilyContant.appContext, familyId);
	}

	public void dismissProgressAndRefresh() {
		try {
			if (!Helper.isActivityGone(this) && null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		} finally {
			progressDialog = null;
			if (viewPager != null) {
				if (LogWriter.isLoggable(Log.INFO))
					LogWriter.log(Log.DEBUG, "updateOptionMenu getCurrentItem : " + viewPager.getCurrentItem());
				updateOptionMenu(viewPager.getCurrentItem());
			}
		}
	}

	public void updateOptionMenu(int position) {
		if (LogWriter.isLoggable(Log.INFO))
			LogWriter.log(Log.DEBUG, "updateOptionMenu position : " + position);
		Fragment registeredFragment = null;
		if (null != pagerAdapter) {
			pagerAdapter.updateTabTextColors(position);
			registeredFragment = pagerAdapter.getRegisteredFragment(position);
		}
		if (registeredFragment != null) {
			showGeofenceMenu = false;
			if (registeredFragment instanceof GeofenceAlertHistoryFragment) {
				GeofenceAlertHistoryFragment geofenceAlertHistoryFragment = (GeofenceAlertHistoryFragment) registeredFragment;
				hasAlerts = null != geofenceAlertHistoryFragment.adapter && geofenceAlertHistoryFragment.adapter.getItemCount() > 0;
				showGeofenceMenu = true;

			} else if (registeredFragment instanceof SpeedAlertHistoryFragment) {
				SpeedAlertHistoryFragment speedAlertHistoryFragment = (SpeedAlertHistoryFragment) registeredFragment;
				hasAlerts = null != speedAlertHistoryFragment.adapter && speedAlertHistoryFragment.adapter.getItemCount() > 0;
			} else if (registeredFragment instanceof PanicAlertHistoryFragment) {
				PanicAlertHistoryFragment panicAlertHistoryFragment = (PanicAlertHistoryFragment) registeredFragment;
				hasAlerts = null != panicAlertHistoryFragment.adapter && panicAlertHistoryFragment.adapter.getItemCount() > 0;
			}
			invalidateOptionsMenu();
			String type = position == 2 ? "Panic" : (position == 1 ? "speed" : "place");
			markAlertsRead(type, Config.getFamilyId());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alert_history);

		CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setTitleEnabled(false);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.tmp_title_alert_history));
		if (LogWriter.isLoggable(Log.DEBUG))
			LogWriter.log(Log.DEBUG, "AlertHistoryActivity onCreate");

		DatabaseInterface.getPanicCount(Config.getFamilyId());

		tabTitles = new String[3];
		tabTitles[0] = getString(R.string.tmp_tab_title_place);
		tabTitles[1] = getString(R.string.tmp_tab_title_speed);
		tabTitles[2] = getString(R.string.tmp_tab_title_panic);

		final Bundle extras = getIntent().getExtras();
		if (null != extras) {
			if (extras.containsKey("FAMILY_ID")) {
				String intentFamilyID = extras.getString("FAMILY_ID");

				if (!TextUtils.isEmpty(intentFamilyID)) {
					Boolean dbChangeStatus = Boolean
							.valueOf(DatabaseInterface.changeActiveFamily(intentFamilyID));
					if (dbChangeStatus && Helper.isFamilyLimitReached("should")) {
						Helper.showPremiumDialog(this, R.drawable.ic_nav_alert_history, getResources().getString(R.string.msg_upgrade_expired));
					}
				}
				FamilyViewActivity.locationSettingsShown = true;
			}

			if (extras.containsKey("TAB_INDEX")) {
				tabIndex = extras.getInt("TAB_INDEX");
				if (LogWriter.isLoggable(Log.INFO))
					LogWriter.log(Log.DEBUG, "tab index : " + tabIndex);
			}
		}

		getSupportActionBar().setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));

		pagerAdapter = new AlertHistoryViewPagerAdapterNew(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(tabIndex);
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				updateOptionMenu(position);
			}

			@Override public void onPageScrollStateChanged(int state) {

			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			pagerAdapter.setTabView(tab, i);
		}
		pagerAdapter.updateTabTextColors(tabIndex);

		final UpdateTabLayoutTask updateTabLayoutTask = new UpdateTabLayoutTask();
		updateTabLayoutTask.execute();
		if (isResumed) {
			progressDialog = Helper.createProgressDialog(this);
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		// For get a notification of new alert when user already on this activity
		handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				if (LogWriter.isLoggable(Log.INFO))
					LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);
				if (msg.what == 1) {
					updateUnreadCounts();
					if (LogWriter.isLoggable(Log.INFO))
						LogWriter.log(Log.DEBUG, "doFragmentUpdate : messageWhat : 1");
					// Reload every registered tab fragment
					for (int i = 0; i < pagerAdapter.registeredFragments.size(); i++) {
						if (LogWriter.isLoggable(Log.INFO))
							LogWriter.log(Log.DEBUG, "doFragmentUpdate : position : " + i);
						if (i == 0) {
							GeofenceAlertHistoryFragment geofenceFragment = (GeofenceAlertHistoryFragment) pagerAdapter.getRegisteredFragment(i);
							if (LogWriter.isLoggable(Log.INFO))
								LogWriter.log(Log.DEBUG, "onFragmentUpdateGeo : position : 1");
							geofenceFragment.adapter.lastAlertTime = "" + System.currentTimeMillis();
							geofenceFragment.new GeofenceLayoutTask(Boolean.FALSE)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						} else if (i == 1) {
							SpeedAlertHistoryFragment speedFragment = (SpeedAlertHistoryFragment) pagerAdapter.getRegisteredFragment(i);
							LogWriter.log(Log.DEBUG, "onFragmentUpdateSpeed : position : 1");
							speedFragment.adapter.lastAlertTime = "" + System.currentTimeMillis();
							speedFragment.new SpeedLayoutTask(Boolean.FALSE)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						} else if (i == 2) {
							PanicAlertHistoryFragment panicFragment = (PanicAlertHistoryFragment) pagerAdapter.getRegisteredFragment(i);
							LogWriter.log(Log.DEBUG, "onFragmentUpdatePanic : position : 1");
							panicFragment.adapter.lastAlertTime = "" + System.currentTimeMillis();
							panicFragment.new PanicLayoutTask(Boolean.FALSE)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
					}
				}
			}
		};

		if (Helper.areAdsEnabled()) {
			try {
				String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				String deviceId = Helper.md5Hex(android_id).toUpperCase();

				if (LogWriter.isLoggable(Log.INFO))
					LogWriter.log(Log.DEBUG, "android_id : " + android_id + " , deviceId : " + deviceId);

				loadInterstitialAd(this);

				adView = findViewById(R.id.adView);
				final AdRequest adRequest = new AdRequest.Builder()
						.build();
				adView.loadAd(adRequest);
			} catch (Exception e) {
				if (LogWriter.isLoggable(Log.ERROR))
					LogWriter.log(Log.DEBUG, "ads load fail.");
			}
		} else {
			final View adContainer = findViewById(R.id.ad_view_container);
			if (null != adContainer)
				adContainer.setVisibility(View.GONE);
		}

		updateOptionMenu(tabIndex);

		AnalyticsHelper.setCurrentScreen2(this, "AlertHistoryActivity");
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_alert_history, menu);
		menu.findItem(R.id.menu_clear_alerts).setVisible(hasAlerts);
		menu.findItem(R.id.menu_settings).setVisible(showGeofenceMenu);
		menu.findItem(R.id.menu_filter).setVisible(showGeofenceMenu && hasAlerts);
		menu.findItem(R.id.menu_filter).setIcon(filterActive ? R.drawable.ic_filter_fill
				: R.drawable.ic_filter_outline);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (null != adView)
			adView.destroy();

		if (null != interstitialAd)
			interstitialAd.show(this);// show ad on back of alert history
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				NavUtils.navigateUpFromSameTask(this);
				onBackPressed();
				return true;
			case R.id.menu_settings:
				Intent intent = new Intent(this, CheckInActivity.class);
				startActivity(intent);
				return true;
			case R.id.menu_clear_alerts:
				final Fragment registeredFragment = pagerAdapter.getRegisteredFragment(tabLayout.getSelectedTabPosition());

				if (registeredFragment != null) {
					// Clear action: 2 when the list is in selection mode, otherwise 1
					if (tabLayout.getSelectedTabPosition() == 0) {
						GeofenceAlertHistoryFragment geofenceAlertHistoryFragment = (GeofenceAlertHistoryFragment) registeredFragment;

						int clearAction = geofenceAlertHistoryFragment.adapter.selectionMode ? 2 : 1;
						AlertDialog.Builder clearDialogBuilder = new AlertDialog.Builder(geofenceAlertHistoryFragment.activity);
						if (clearAction == 2)
							clearDialogBuilder.setMessage(geofenceAlertHistoryFragment.getString(2131952452));
						else
							clearDialogBuilder.setMessage(FamilyContant.appContext.getResources().getString(2131951861));
						clearDialogBuilder.setCancelable(true);
						clearDialogBuilder.setNegativeButton(geofenceAlertHistoryFragment.getString(R.string.tmp_btn_cancel),
								new CancelClickListener());
						clearDialogBuilder.setPositiveButton(geofenceAlertHistoryFragment.getString(2131952078),
								new ClearHistoryClickListener(geofenceAlertHistoryFragment, clearAction, this));
						clearDialogBuilder.create().show();
					} else if (tabLayout.getSelectedTabPosition() == 1) {
						SpeedAlertHistoryFragment speedAlertHistoryFragment = (SpeedAlertHistoryFragment) registeredFragment;

						int clearAction = speedAlertHistoryFragment.adapter.selectionMode ? 2 : 1;
						AlertDialog.Builder clearDialogBuilder = new AlertDialog.Builder(speedAlertHistoryFragment.activity);
						if (clearAction == 2)
							clearDialogBuilder.setMessage(speedAlertHistoryFragment.getString(2131952452));
						else
							clearDialogBuilder.setMessage(FamilyContant.appContext.getResources().getString(2131951861));
						clearDialogBuilder.setCancelable(true);
						clearDialogBuilder.setNegativeButton(speedAlertHistoryFragment.getString(R.string.tmp_btn_cancel),
								new SpeedAlertHistoryFragment.CancelDeleteClickListener());
						clearDialogBuilder.setPositiveButton(speedAlertHistoryFragment.getString(2131952078),
								new SpeedAlertHistoryFragment.DeleteAlertsClickListener(speedAlertHistoryFragment, clearAction, this));
						clearDialogBuilder.create().show();
					} else if (tabLayout.getSelectedTabPosition() == 2) {
						PanicAlertHistoryFragment panicAlertHistoryFragment = (PanicAlertHistoryFragment) registeredFragment;

						int clearAction = panicAlertHistoryFragment.adapter.selectionMode ? 2 : 1;
						AlertDialog.Builder clearDialogBuilder = new AlertDialog.Builder(panicAlertHistoryFragment.activity);
						if (clearAction == 2)
							clearDialogBuilder.setMessage(panicAlertHistoryFragment.getString(2131952452));
						else
							clearDialogBuilder.setMessage(panicAlertHistoryFragment.getString(2131951867));
						clearDialogBuilder.setCancelable(true);
						clearDialogBuilder.setNegativeButton(panicAlertHistoryFragment.getString(R.string.tmp_btn_cancel),
								new PanicAlertHistoryCancelListener());
						clearDialogBuilder.setPositiveButton(panicAlertHistoryFragment.getString(2131952078),
								new PanicAlertHistoryDeleteListener(panicAlertHistoryFragment, clearAction, this));
						clearDialogBuilder.create().show();
					}
				}
				return true;
			case R.id.menu_filter:
				if (filterActive) {
					Fragment fragment = pagerAdapter.getRegisteredFragment(tabLayout.getSelectedTabPosition());
					GeofenceAlertHistoryFragment geofenceAlertHistoryFragment = (GeofenceAlertHistoryFragment) fragment;
					if (geofenceAlertHistoryFragment.adapter != null) {
						geofenceAlertHistoryFragment.adapter.alerts = geofenceAlertHistoryFragment.adapter.alertList;
						geofenceAlertHistoryFragment.adapter.notifyDataSetChanged();
						geofenceAlertHistoryFragment.adapter.hasFooter = geofenceAlertHistoryFragment.adapter.cursorCount >= 20;
					}
					filterActive = false;
					invalidateOptionsMenu();
					return true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_filter_place_alerts, null);
				builder.setView(dialogView);
				builder.setTitle(getString(R.string.action_filter));
				LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout);
				RadioButton filterType = (RadioButton) dialogView.findViewById(R.id.filter_type);
				RadioButton placeType = (RadioButton) dialogView.findViewById(R.id.place_type);
				CheckBox enterFilter = (CheckBox) dialogView.findViewById(R.id.enter_filter);
				CheckBox exitFilter = (CheckBox) dialogView.findViewById(R.id.exit_filter);
				filterType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						int v;
						if (isChecked) v = View.VISIBLE;
						else v = View.GONE;
						layout.setVisibility(v);
						enterFilter.setChecked(isChecked);
						exitFilter.setChecked(isChecked);
					}
				});
				builder.setPositiveButton(getString(R.string.btn_filter), null);
				builder.setNegativeButton(getString(R.string.tmp_btn_cancel), null);
				final AlertDialog alertDialog = builder.create();

				alertDialog.show();

				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (filterType.isChecked() && (!enterFilter.isChecked() && !exitFilter.isChecked())) {
							Helper.showMessageDialog(1, AlertHistoryActivity.this, "", getString(R.string.msg_fence_filter_warning));
						} else {
							GeofenceAlertHistoryFragment fragment = (GeofenceAlertHistoryFragment) pagerAdapter.getRegisteredFragment(tabLayout.getSelectedTabPosition());
							if (filterType.isChecked()) {
								AlertListAdapter adapter = fragment.adapter;
								boolean showEnter = enterFilter.isChecked();
								boolean showExit = exitFilter.isChecked();
								adapter.alerts = new ArrayList<>();
								for (Alert alert : (ArrayList<Alert>) adapter.alertList) {
									if (showEnter && alert.type.equalsIgnoreCase("in")) {
										adapter.alerts.add(alert);
										continue;
									}
									if (showExit && alert.type.equalsIgnoreCase("out")) {
										adapter.alerts.add(alert);
									}
								}
								adapter.notifyDataSetChanged();
							} else {
								AlertListAdapter adapter = fragment.adapter;
								adapter.alerts = new ArrayList<>();
								for (Alert alert : (ArrayList<Alert>) adapter.alertList) {
									if (alert.type.equalsIgnoreCase("checkin")) {
										adapter.alerts.add(alert);
									}
								}
								adapter.notifyDataSetChanged();
							}
							filterActive = true;
							fragment.adapter.hasFooter = false;
							invalidateOptionsMenu();
							alertDialog.dismiss();
						}
					}
				});
				alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				return true;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		isResumed = false;
		if (null != adView)
			adView.pause();
		String type = tabIndex == 2 ? "Panic" : (tabIndex == 1 ? "speed" : "place");
		markAlertsRead(type, Config.getFamilyId());
		if (handler.equals(SmsBroadcastReceiver.handler)) {
			SmsBroadcastReceiver.handler = null;
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		SmsBroadcastReceiver.handler = handler;
		if (null != adView)
			adView.resume();
	}

	@Override public void onStart() {
		super.onStart();
		SmsBroadcastReceiver.handler = handler;
	}

	@Override public void onStop() {
		super.onStop();
		if (handler.equals(SmsBroadcastReceiver.handler)) {
			SmsBroadcastReceiver.handler = null;
		}
	}

	public void loadInterstitialAd(final Context context) {
		if (LogWriter.isLoggable(Log.INFO))
			LogWriter.log(Log.DEBUG, "InterstitialAd");

		InterstitialAd.load(context, this.getResources().getString(R.string.interstitial_ads_id),
				new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
					@Override public void onAdLoaded(InterstitialAd ad) {
						super.onAdLoaded(ad);
						interstitialAd = ad;
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override public void onAdDismissedFullScreenContent() {
								super.onAdDismissedFullScreenContent();
								if (LogWriter.isLoggable(Log.INFO))
									LogWriter.log(Log.DEBUG, "InterstitialAd Close");

								if (Helper.areAdsEnabled())
									loadInterstitialAd(context);

							}

							@Override public void onAdShowedFullScreenContent() {
								super.onAdShowedFullScreenContent();
								if (LogWriter.isLoggable(Log.INFO))
									LogWriter.log(Log.DEBUG, "InterstitialAd AdShowedFullScreenContent : ");

								interstitialAd = null;
							}
						});
					}

					@Override public void onAdFailedToLoad(LoadAdError adError) {
						super.onAdFailedToLoad(adError);
						if (LogWriter.isLoggable(Log.INFO))
							LogWriter.log(Log.DEBUG, "InterstitialAd Load Fail : " + adError);

					}
				});
	}

	public class AlertHistoryViewPagerAdapterNew extends FragmentStatePagerAdapter {
		public final SparseArray registeredFragments = new SparseArray();
		public final ArrayList tabViews = new ArrayList();

		public AlertHistoryViewPagerAdapterNew(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			if (position == 0) {
				fragment = new GeofenceAlertHistoryFragment();
			} else if (position == 1) {
				fragment = new SpeedAlertHistoryFragment();
			} else if (position == 2) {
				fragment = new PanicAlertHistoryFragment();
			} else {
				fragment = new GeofenceAlertHistoryFragment();
			}

			return fragment;
		}

		public void setTabView(TabLayout.Tab tab, int position) {
			final View view = LayoutInflater.from(AlertHistoryActivity.this).inflate(R.layout.alert_history_custom_tab, null);
			final TextView tabLabel = view.findViewById(R.id.tabText);
			tabLabel.setText(tabTitles[position]);
			final TextView tab_alert_count_text = view.findViewById(R.id.tab_alert_count_text);
			tab_alert_count_text.setText("5");
			tabViews.add(view);
			tab.setCustomView(view);
		}

		public Fragment getRegisteredFragment(int position) {
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.log(Log.DEBUG, "getRegisteredFragment => position : " + position + " , Registered Fragment : " + registeredFragments.get(position));

			return (Fragment) registeredFragments.get(position);
		}

		public void updateTabTextColors(int tabIndex) {
			for (int i = 0; i < tabViews.size(); i++) {
				final View view = (View) tabViews.get(i);
				final TextView tabLabel = view.findViewById(R.id.tabText);
				if (i == tabIndex)
					tabLabel.setTextColor(Color.parseColor("#ffffff"));
				else
					tabLabel.setTextColor(Color.parseColor("#99ffffff"));
			}
		}
	}

	public class UpdateTabLayoutTask extends AsyncTask<Void, Void, Void> {
		@Override public Void doInBackground(Void... params) {
			updateUnreadCounts();
			return null;
		}
	}

	public void updateUnreadCounts() {
		final int geoUnreadCount = DatabaseInterface.getGeofenceUnreadCount(Config.getFamilyId());
		final int speedCount = DatabaseInterface.getSpeedCount(Config.getFamilyId());
		final int checkInCount = DatabaseInterface.getCheckinCount(Config.getFamilyId());
		final int panicCount = DatabaseInterface.getPanicCount(Config.getFamilyId());
		final int totalGeoUnreadCount = geoUnreadCount + checkInCount;

		if (LogWriter.isLoggable(Log.INFO))
			LogWriter.log(Log.DEBUG, "checkin Unread Count : " + checkInCount + " , geo Unread Count : " + totalGeoUnreadCount + " , speed Unread Count : " + speedCount + " , panic Unread Count : " + panicCount);

		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final View customView = (View) pagerAdapter.tabViews.get(i);
			final TextView tab_text = customView.findViewById(R.id.tab_alert_count_text);

			switch (i) {
				case 0: // Place
					this.runOnUiThread(new Runnable() {
						@Override public void run() {
							try {
								tab_text.setVisibility((totalGeoUnreadCount == 0) ? View.GONE : View.VISIBLE);
								tab_text.setText(String.valueOf(totalGeoUnreadCount));
							} catch (Exception e) {
								LogWriter.logException(e);
							}
						}
					});
					break;
				case 1: // Speed
					this.runOnUiThread(new Runnable() {
						@Override public void run() {
							try {
								tab_text.setVisibility((speedCount == 0) ? View.GONE : View.VISIBLE);
								tab_text.setText(String.valueOf(speedCount));
							} catch (Exception e) {
								LogWriter.logException(e);
							}
						}
					});
					break;
				case 2: // Panic
					this.runOnUiThread(new Runnable() {
						@Override public void run() {
							try {
								tab_text.setVisibility((panicCount == 0) ? View.GONE : View.VISIBLE);
								tab_text.setText(String.valueOf(panicCount));
							} catch (Exception e) {
								LogWriter.logException(e);
							}
						}
					});
					break;
				default:
					break;
			}
		}
	}

	public interface onFragmentUpdateListener {

	}
}
