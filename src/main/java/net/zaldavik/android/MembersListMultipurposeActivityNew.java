/*
 * Lists the members of the active family in a RecyclerView and opens a different follow-up screen
 * for the tapped member depending on a page type taken from the launching intent: location history
 * by default, admin settings, video call or photo gallery. onCreate sets up the toolbar and list,
 * and in location mode may start a background fetch of all locations. onResume calls
 * refreshMembers, which rebuilds the row maps and a new adapter on every call. The AsyncTask inner
 * classes do network work off the UI thread and call back into refreshMembers or start the next
 * activity.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telecom.InCallService;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.DividerItemDecoration;
import net.zaldavik.android.workers.GetLocationWorker;

public class MembersListMultipurposeActivityNew extends BaseAppCompatActivity implements ActionBar.OnNavigationListener {

	/**
	 * Row maps for the current adapter, replaced on each refreshMembers call; the click listener
	 * indexes into it by adapter position, so it must stay the same list the adapter was built
	 * from.
	 */
	public ArrayList memberItems;
	public MemberListMultipurposeAdapterNew memberAdapter;
	/**
	 * Selects the mode; stays "Location" unless the intent extras carry the FamilyContant.tag key,
	 * and every mode check compares it ignoring case.
	 */
	public String pageType = "Location";
	/**
	 * Set by onOptionsItemSelected just before RefreshLocations runs, because that task's
	 * onPostExecute uses it to stop the spinner.
	 */
	public MenuItem refreshMenuItem;
	public RecyclerView recyclerView;
	public static final int FIRST_INDEX = 0;
	/**
	 * Starts as the stored own uuid ("uuidFP"); UpdateMemberSettings overwrites it with the tapped
	 * member's uuid and then passes it on to the admin settings screen.
	 */
	public String selectedUuid;

	public MembersListMultipurposeActivityNew() {
	    this.selectedUuid = Config.getString2("uuidFP");
	}

	/**
	 * Builds the UI once; the member rows themselves are filled later by onResume through
	 * refreshMembers, so the RecyclerView here only gets its layout manager and divider.
	 */
	@Override
	public final void onCreate(Bundle bundle) {
		Drawable drawable;
		super.onCreate(bundle);
		setContentView(R.layout.members_list_multipage_new);

		// edge to edge
		if(Build.VERSION.SDK_INT >= 23){
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(0x00000100);
			final View decorView = window.getDecorView();
			final WindowInsetsControllerCompat windowInsetsController =
					new androidx.core.view.WindowInsetsControllerCompat(window, decorView);
			windowInsetsController.setAppearanceLightStatusBars(true);
			// Light status bar icons plus the surface container color keep the status bar matching
			// the toolbar background set below.
			window.setStatusBarColor(getResources().getColor(R.color.md_theme_surfaceContainer));
		}

		// initialize Toolbar
		MaterialToolbar materialToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(materialToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true); // back button

		// drawable tint
		MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
		// drawable and materialShapeDrawable are the same object, so the tint and the rounded
		// shape both end up on the toolbar background.
		drawable = materialShapeDrawable;
		drawable.setTint(this.getResources().getColor(R.color.md_theme_surfaceContainer));

		// round corner
		materialToolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_ios_24));
		ShapeAppearanceModel shapeAppearanceModel = materialShapeDrawable.getShapeAppearanceModel();
		// Rounds only the two bottom corners with a 40 radius, leaving the top edge square against
		// the status bar.
		ShapeAppearanceModel shapeAppearanceModel1 = shapeAppearanceModel.toBuilder()
				.setBottomRightCorner(CornerFamily.ROUNDED, 40.0f)
				.setBottomLeftCorner(CornerFamily.ROUNDED, 40.0f)
				.build();
		materialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel1);
		materialToolbar.setBackground(materialShapeDrawable);

		final Button activitybutton = (Button) findViewById(R.id.activitybutton);

		// Extras may be absent when the activity is started without any, in which case the
		// location mode is kept.
		Bundle bundle2 = getIntent().getExtras();

		if (bundle2 != null) {
			// A bundle without this key keeps the "Location" default here. The checks below also
			// test for null and fall through to the location branch.
			pageType = bundle2.getString(FamilyContant.tag, pageType);
			if(LogWriter.isLoggable(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "type : " + pageType);
			}
		}

		if (pageType != null && pageType.equalsIgnoreCase("AdminSettings")) {

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.AdminSettingsTitle));
			actionBar.setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));
			activitybutton.setVisibility(View.GONE);
		} else if (pageType != null && pageType.equalsIgnoreCase("VideoCall")) {

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Video Call");
			activitybutton.setVisibility(View.GONE);
		} else if (pageType != null && pageType.equalsIgnoreCase("photo_gallery")) {

			actionBar.setDisplayShowTitleEnabled(true);
			activitybutton.setVisibility(View.GONE);
		} else {

			activitybutton.setVisibility(View.GONE);

			// get locations at back end when the last fetch is older than 30 minutes
			Boolean isLocationBeforeWeek = false;
			// Example: a last fetch stored 45 minutes ago gives a difference of 2,700,000 ms,
			// above 1,800,000, so a fetch is started; after 20 minutes (1,200,000 ms) nothing is
			// fetched.
			final Long previousUpdateTimeSync = Config.getLong2("previousGetLocationTime");
			final Long nowTime = System.currentTimeMillis();
			if (nowTime - previousUpdateTimeSync > 1800000L) {
				isLocationBeforeWeek = true;
			}

			if (isLocationBeforeWeek) {

				// The fetch needs both the CallService listener to exist and a live connection;
				// otherwise it is silently skipped and the list shows stored locations.
				if (CallService.connectivityListener != null) {

					if (Connectivity.isConnected(this)) {
                        new GetAllLocations().execute();
                    }

				}
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// Set up the RecyclerView
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// add divider to table
		final DividerItemDecoration itemDecoration = new DividerItemDecoration(this, Helper.dpToPx(0));
		// Dividers are drawn between rows with a 0 dp inset.
		recyclerView.addItemDecoration(itemDecoration);
	}

	/**
	 * Only the location mode gets the refresh action in its menu, so the action_refresh_locations
	 * branch below is reachable only there.
	 */
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// function to inflate menu file in activities
		if(pageType.equalsIgnoreCase("Location")) {
			getMenuInflater().inflate(R.menu.locations_activity, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected( MenuItem item) {
		// Handle presses on the action bar items
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
            onBackPressed();
		} else if (itemId == R.id.action_refresh_locations) {
			// The action view is swapped to a progress bar before the task starts;
			// RefreshLocations removes it again when it finishes.
			if (Connectivity.isConnected(MembersListMultipurposeActivityNew.this)) {
				refreshMenuItem = item;
				refreshMenuItem.setActionView(R.layout.progressbar_layout);
				refreshMenuItem.expandActionView();
				new RefreshLocations().execute();
			} else {
				Helper.showSettingsDialog(MembersListMultipurposeActivityNew.this);
			}
		}
		return true;
	}

	/**
	 * Handles the action bar family selector; positions at or beyond the configured "maxfamilyfp"
	 * count are blocked with the premium dialog.
	 */
	@Override
	public final boolean onNavigationItemSelected(int position, long l) {
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "position : " + position + " and Id : " + l);
		}

		if (position < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
			String selectedFamilyId = (String) DatabaseInterface.getFamilyList(1).get(position);
			if (!selectedFamilyId.equals(Config.getFamilyId())) {
				// The family is switched first; the premium dialog appears only when the switch
				// reports true and the family limit check also holds.
				if (Boolean.valueOf(DatabaseInterface.changeActiveFamily(selectedFamilyId)) && Helper.isFamilyLimitReached("should")) {
					Helper.showPremiumDialog(MembersListMultipurposeActivityNew.this, R.drawable.premium_icon_160, getResources().getString(R.string.premiumAddFamliyFP));
				}
			}

			refreshMembers();

		} else {
			Helper.showPremiumDialog(MembersListMultipurposeActivityNew.this, R.drawable.premium_icon_160, getResources().getString(R.string.premiumAddFamliyFP));
			// Moves the selector back to the active family's index so the blocked choice does not
			// stay highlighted.
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));
		}
		return true;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Rebuilding here means returning from a detail screen shows fresh names, photos and
		// location times.
		refreshMembers();

	}

	/**
	 * Reads the active family's members, turns each into a map of rowid, name, uuid and image
	 * (plus location time fields in location mode), and installs a new adapter and click listener.
	 */
	public final void refreshMembers() {

		final ArrayList members = GetFamilyMembers.getMemberList(Config.getFamilyId());
		// With no member list the adapter is cleared, leaving an empty list.
		if (members != null) {

			// log member details for debug
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "members : " + members);
			}

			memberItems = new ArrayList<HashMap<String, Object>>();

			// The gallery gets an extra first row whose uuid is the family id, which the click
			// handler uses to open images of the whole family.
			if (pageType.equalsIgnoreCase("photo_gallery")) {

				// "All member" item
				Bitmap allMemberDB_byteImage = Helper.getDrawableBitmap(R.drawable.ic_person_default);
				HashMap<String, Object> allmemberMap = new HashMap<String, Object>();
				allmemberMap.put("rowid", "0");
				allmemberMap.put("name", "All member");
				allmemberMap.put("uuid", Config.getFamilyId());
				allmemberMap.put("image", allMemberDB_byteImage);
				memberItems.add(allmemberMap);
			}

			// build key data map
			for (int i = 0; i < members.size(); i++) {
				// Members without a name get no row at all.
				if (!TextUtils.isEmpty(((Member) members.get(i)).name)) {
					HashMap<String, Object> memberMap = new HashMap<String, Object>();

					String memberUUID = ((Member) members.get(i)).uuid;

					// In the gallery the user's own member is skipped; the family row added above
					// covers them.
					if (pageType.equalsIgnoreCase("photo_gallery") && memberUUID.equals(Config.getString2("uuidFP"))) {
						// own item is not shown in the gallery list
					} else {


						// rowid is the index in the fetched member list, not the row position,
						// since skipped members leave gaps.
						memberMap.put("rowid", i + "");
						memberMap.put("name", ((Member) members.get(i)).name);
						memberMap.put("uuid", memberUUID);
						memberMap.put("image", ((Member) members.get(i)).getPhoto());
						String locationTime = getString(R.string.locationtime);

						if (pageType.equalsIgnoreCase("Location")) {
							Long currentTimeMillis = Long.valueOf(0);
							Long locationRecdMillis = Long.valueOf(0);

							String locationRecdTime = GetLocationWorker.formatLocationTime(memberUUID, "millisecond");
							// formatLocationTime returns "0" when the member has no recorded
							// location; then the raw locationtime string is stored and the
							// relative time is empty.
							if (!locationRecdTime.equalsIgnoreCase("0")) {
								currentTimeMillis = System.currentTimeMillis();
								locationRecdMillis = Long.parseLong(locationRecdTime);
								long timeDiffMillis = currentTimeMillis - locationRecdMillis;
								memberMap.put("LAST_LOCATION_TIME_AGO", Helper.formatRelativeTimestamp(locationRecdMillis));

								// Each unit is the remainder within the next larger one; example:
								// 90 minutes ago is 5,400,000 ms, giving sec 0, min 30, hour 1,
								// day 0, week 0.
								int sec = (int) (timeDiffMillis / 1000) % 60;
								int min = (int) ((timeDiffMillis / (1000 * 60)) % 60);
								int hour = (int) ((timeDiffMillis / (1000 * 60 * 60)) % 24);
								int day = (int) ((timeDiffMillis / (1000 * 60 * 60 * 24)) % 7);
								int week = (int) (timeDiffMillis / (1000 * 60 * 60 * 24 * 7));
								// months and years count from the total days
								int month = (int) (timeDiffMillis / (1000 * 60 * 60 * 24) / 30.43685F);
								// month and year divide the whole day count, so they can be
								// nonzero while day and week also are.
								int year = (int) (timeDiffMillis / (1000 * 60 * 60 * 24) / 365.2422F);

								if (LogWriter.isLoggable(Log.DEBUG)) {
									LogWriter.log(Log.DEBUG,
											"memberUUID : " + memberUUID +
													" , seconds : " + sec + ", minutes : " + min + ", hours : " + hour + "\n" +
													"days : " + day + ", weeks : " + week + ", months : " + month + ", years : " + year);
								}

								// The largest nonzero unit wins and replaces "xx" in its string;
								// for the 90 minute example year, month, week and day are 0, so
								// the hour string gets 1.
								if (year > 0) {
									locationTime = getString(R.string.year);
									locationTime = locationTime.replace("xx", "" + year);
								} else if (month > 0) {
									locationTime = getString(R.string.month);
									locationTime = locationTime.replace("xx", "" + month);
								} else if (week > 0) {
									locationTime = getString(R.string.week);
									locationTime = locationTime.replace("xx", "" + week);
								} else if (day > 0) {
									locationTime = getString(R.string.day);
									locationTime = locationTime.replace("xx", "" + day);
								} else if (hour > 0) {
									locationTime = getString(R.string.hour);
									locationTime = locationTime.replace("xx", "" + hour);
								} else if (min > 0) {
									locationTime = getString(R.string.minute);
									locationTime = locationTime.replace("xx", "" + min);
								} else if (sec > 0) {
									locationTime = getString(R.string.second);
									locationTime = locationTime.replace("xx", "" + sec);
								} else {
									// A difference under one second keeps the locationtime string
									// with "xx" replaced by 0.
									locationTime = locationTime.replace("xx", "0");
								}


							} else {
								// no location update
								memberMap.put("LAST_LOCATION_TIME_AGO", "");
							}
							memberMap.put("LAST_LOCATION_TIME", locationTime);
						}

						if (LogWriter.isLoggable(Log.DEBUG)) {
							LogWriter.log(Log.DEBUG, "name : " + ((Member) members.get(i)).name + ", uuid : " + ((Member) members.get(i)).uuid + ", c2dm id : " + ((Member) members.get(i)).fcmToken);
						}

						// add family members according to uuid
						if (((Member) members.get(i)).uuid.equals(Config.getString2("uuidFP"))) {
							// The user's own row is inserted at the top, ahead of all other
							// members whatever their order in the list.
							memberItems.add(FIRST_INDEX, memberMap);
						} else {
							memberItems.add(memberMap);
						}
					}
				}
			}

			// set adapter
			memberAdapter = new MemberListMultipurposeAdapterNew(memberItems, pageType);
			// A new adapter per refresh binds to the new memberItems list, keeping positions and
			// maps aligned for the listener.
			recyclerView.setAdapter(memberAdapter);

			// OnItemClick listener instance
			memberAdapter.onItemClickListener = new MemberListMultipurposeAdapterNew.OnItemClickListener() {

				// Dispatches a tap: the profile image opens the photo screen, any other tap goes
				// to the mode's action unless the member is over the plan limit.
				@Override
				public final void onItemClick(int position, View v) {
					// position can be accessed from here
					if (position > -1) {

						// get view id
						int id = -1;
						// A null view gives id -1, which never matches the profile image and so
						// falls through to the mode action.
						if (v != null) {
							id = v.getId();
						}

						// get member clicked map
						HashMap<String, Object> memberMap = (HashMap<String, Object>) memberItems.get(position);
						// The family row carries the family id as uuid, so the check below keeps
						// its image from opening a profile.
						String memberUUID = memberMap.get("uuid").toString();

						LogWriter.log(Log.DEBUG, "member uuid : " + memberUUID);

						// the profile image does not open for TiQuery and for the family item
						if (!memberUUID.equals("TiQuery") && !memberUUID.equals(Config.getFamilyId()) && id == R.id.profileImageView) {
							Intent j = new Intent(MembersListMultipurposeActivityNew.this, ProfileImageActivity.class);
							j.putExtra("memberID", memberUUID);
							startActivity(j);
						} else {
							// check if family limit is reached than show popup message
							if (Config.getString2("extramembersuuid").contains(memberUUID)) {
								// "extramembersuuid" is one stored string, and containment is a
								// substring match against it.
								Helper.showPremiumDialog(MembersListMultipurposeActivityNew.this, R.drawable.premium_icon_160, getResources().getString(R.string.memberLimitReached));
							} else {

								// Admin settings need the CallService listener; without it the tap
								// does nothing, and without a connection the settings dialog is
								// shown instead.
								if (pageType.equalsIgnoreCase("AdminSettings")) {
									if (CallService.connectivityListener != null) {
										if (Connectivity.isConnected(MembersListMultipurposeActivityNew.this)) {
											new UpdateMemberSettings()
											.execute(memberUUID);
										} else {
											Helper.showSettingsDialog(MembersListMultipurposeActivityNew.this);
										}
									}
								} else if (pageType.equalsIgnoreCase("VideoCall")) {
									// Started from the application context, which is why the
									// new-task flag is set.
									Intent VideoCallIntent = new Intent(net.zaldavik.android.monitor.core.FamilyContant.appContext, InCallService.VideoCall.class);
									VideoCallIntent.putExtra("UUID", memberUUID);
									VideoCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									net.zaldavik.android.monitor.core.FamilyContant.appContext.startActivity(VideoCallIntent);
								} else if (pageType.equalsIgnoreCase("photo_gallery")) {
									Intent photo_galler_intent = new Intent(net.zaldavik.android.monitor.core.FamilyContant.appContext, GalleryImagesofMemberAsysc.class);
									photo_galler_intent.putExtra("UUID", memberUUID);
									startActivity(photo_galler_intent);
								} else {
									// default action is to go to location history activity
									Intent intent = new Intent(MembersListMultipurposeActivityNew.this, LocationHistoryActivity.class);
									intent.putExtra("MEMBER_UUID", memberUUID);
									startActivity(intent);
									overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
								}

							}
						}

					}
				}
			};

		} else {
			// Clearing the adapter removes any rows left from an earlier refresh.
			recyclerView.setAdapter(null);
		}
	}

	/**
	 * Runs the manual location refresh from the menu; refreshMenuItem must already be set before
	 * execute.
	 */
	public class RefreshLocations extends AsyncTask<Void, Void, Integer> {

		@Override
		public final Integer doInBackground(Void... none) {
			int result = GetLocationWorker.fetchLocations();

			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "result : " + result);
			}

			return result;
		}

		@Override
		public final void onProgressUpdate(Void... none) {
		}

		@Override
		public final void onPostExecute(Integer result) {
			// stop animation
			refreshMenuItem.collapseActionView();
			refreshMenuItem.setActionView(null);

			// Only a 200 result rebuilds the list; other results just stop the spinner.
			if (result == 200) {
				// refresh memeber
				refreshMembers();
			}
		}
	}

	/**
	 * Automatic fetch from onCreate with a blocking, non-cancelable dialog while it runs.
	 */
	public class GetAllLocations extends AsyncTask<Void, Void, Integer> {
		/**
		 * Created with the activity context because the dialog belongs to this screen's window.
		 */
		public final ProgressDialog progressDialog = new ProgressDialog(MembersListMultipurposeActivityNew.this);

		// can use UI thread here
		@Override
		public final void onPreExecute() {
			progressDialog.setTitle(R.string.updatingLocation);
			progressDialog.setMessage(net.zaldavik.android.monitor.core.FamilyContant.appContext.getResources().getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		public final Integer doInBackground(final Void... none) {
			// fetch the locations of all members
			int result = GetLocationWorker.fetchLocations();

			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "result : " + result);
			}
			return result;
		}

		// can use UI thread here
		@Override
		public final void onPostExecute(final Integer result) {

			// Saving the time on success is what lets the 30 minute check in onCreate skip the
			// next fetch; on failure the time stays, so the next start tries again.
			if (result == 200) {

				// if all member location is successfully updated then we need to change the last location update time and inform
				// the UI to change all members header of last location update time
				Config.setLong("previousGetLocationTime", System.currentTimeMillis());

				// refresh memeber
				refreshMembers();

			}

			// The dialog is dismissed only while the activity is still alive, whatever the result.
			if (!Helper.isActivityGone(MembersListMultipurposeActivityNew.this)) {
				if (this.progressDialog != null && this.progressDialog.isShowing()) {
					this.progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Sends a settings request for one member, then opens the admin settings screen for that
	 * member.
	 */
	public class UpdateMemberSettings extends AsyncTask<String, Void, Integer> {
		// progress dialog
		public AlertDialog dialog;

		@Override
		// can use UI thread here
		public final void onPreExecute() {
			final String message = FamilyContant.appContext.getResources().getString(R.string.please_wait);
			// The progress dialog is kept in the field so onPostExecute can dismiss it.
			dialog = CustomProgressDialog.showProgressDialog(MembersListMultipurposeActivityNew.this, message);
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		public final Integer doInBackground(final String... memberUUIDs) {
			// member clicked uuid for loading in new activity, showing details for member of this uuid
			selectedUuid = memberUUIDs[0];
			// send settings request
			int result = new MemberSetting(2, memberUUIDs[0]).sendSettingsRequest(Config.getFamilyId());

			// The request is sent with mode 2 for the given member within the active family, and
			// its result code is returned to onPostExecute.
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "result : " + result);
			}
			return result;
		}

		@Override
		public final void onProgressUpdate(final Void... none) {
		}

		// can use UI thread here
		@Override
		public final void onPostExecute(final Integer result) {
			// A 200 result is only logged; the screen opens below for any result.
			if (result == 200) {

				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "result : " + result);
				}
			}

			if (!Helper.isActivityGone(MembersListMultipurposeActivityNew.this)) {
				if (this.dialog != null && this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			}

			// open admin settings for the selected member
			Intent j = new Intent(MembersListMultipurposeActivityNew.this, AdminSettingsActivityNew.class);
			// selectedUuid was set in doInBackground, which runs before this callback.
			j.putExtra("uuId", selectedUuid);
			startActivity(j);
		}
	}
}
