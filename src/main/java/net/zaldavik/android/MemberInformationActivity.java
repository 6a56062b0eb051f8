/*
 * Shows one family member's last known location, battery, accuracy and address, and offers actions
 * on that member: history, driving directions, a location request, chat, profile photo and
 * removal. onCreate binds views and reads the member id and the viewer's coordinates from the
 * intent extras. onResume fills the views from the quick-location store or the newest LOCATION
 * row, then starts CityAsyncTask to reverse-geocode the address. Clicks and toolbar items lead to
 * dialogs and AsyncTask subclasses that do network work off the main thread. The latitude,
 * longitude and isOwner fields are written in onResume and read by the handlers and tasks.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.DeleteFamilyMember;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.ui.MessengerConversationActivity;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;

/**
 * Communicate between this device and member, such as location history 
 * places information, battery information and other information.
 */

public class MemberInformationActivity extends BaseAppCompatActivity implements View.OnClickListener{
	
	/**
	 * Banner view; it stays null when ads are disabled or setup failed before it was found, which
	 * is why each lifecycle method null-checks it.
	 */
	public AdView adView;
	
	//TextViews
	public  TextView nameView;
	public  TextView addressView;
	public  TextView distanceView;
	public  TextView timeAgoView;
	public  TextView dateView;
	public  TextView batteryView;
	public  TextView latView;
	public  TextView lngView;
	public ImageView batteryImage, profileImage;
	public String memberUuid;
	/**
	 * Resolved when the activity object is constructed, so FamilyContant.appContext must already
	 * be set by then; supplies dialog titles, messages and button labels.
	 */
	public final Resources resources = FamilyContant.appContext.getResources();
	/**
	 * True when the shown member is this device's own entry, that is when memberUuid matches the
	 * "uuidFP" setting ignoring case; set in onResume and read by the delete dialog, the delete
	 * task and the options menu.
	 */
	public Boolean isOwner = false;
	/**
	 * Holds a loaded interstitial until it is shown; the show callback sets it back to null so the
	 * same ad is not shown twice.
	 */
	public InterstitialAd interstitialAd;
	/**
	 * This field and the next three hold the member's last location details, overwritten in
	 * onResume from the quick location or the database; these defaults remain when neither has
	 * data.
	 */
	public String accuracy = "0";
	public String battery = "0";
	public String charging = "";
	public long time = 0;
	/**
	 * Kept as strings because they are later parsed with BigDecimal and Double; onResume sets both
	 * to "0" before loading so the parsing has a value even without stored data.
	 */
	public String latitude;
	public String longitude;
	/**
	 * The viewer's own position from the intent extras, used as the start point of the directions
	 * link.
	 */
	public Double currentLat;
	public Double currentLng;
	/**
	 * Set in onResume when the coordinate labels are rewritten; only then is the reverse-geocoding
	 * task started.
	 */
	public boolean coordsChanged = false;
	
	/**
	 * Reverse-geocodes latitude and longitude into up to three address lines in the background and
	 * writes the text to addressView on the main thread.
	 */
	public class CityAsyncTask extends AsyncTask<String,Void,String>{
		
		@Override
		protected String doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			String address = "";

			// With no connectivity listener nothing is looked up and the empty string is returned,
			// leaving addressView blank.
			if(CallService.connectivityListener != null){
				if(Connectivity.isConnected(MemberInformationActivity.this)){
					// Only when both coordinates are null is the not-available text used without
					// asking the geocoder.
					if(latitude == null && longitude == null){
						address = FamilyContant.appContext.getResources().getString(R.string.NA);
					}else{
						Geocoder geoCoder = new Geocoder(MemberInformationActivity.this, Locale.getDefault());
						List<Address> addresses = null;
						try{
							// Asks for at most one result; the stored coordinate strings are
							// parsed as doubles, e.g. "48.8583" becomes 48.8583.
							addresses = geoCoder.getFromLocation(Double.valueOf(latitude).doubleValue(),Double.valueOf(longitude).doubleValue(), 1);
						}catch (IOException e){
							LogWriter.logException(e);
							address = FamilyContant.appContext.getResources().getString(R.string.NA);
						}
						// After an IOException the address already holds the not-available text,
						// so that is returned; a null list without an exception returns the empty
						// string.
						if(addresses == null){
							return address;
						}
						if(addresses.size() > 0){
							Address add = addresses.get(0);
							String add1 = add.getAddressLine(0);
							String add2 = add.getAddressLine(1);
							String add3 = add.getAddressLine(2);

							// Null lines are skipped and each later line goes on its own row, so
							// two lines give "first\nsecond".
							if(add1 != null)sb.append(add.getAddressLine(0));
							if(add2 != null){sb.append("\n"); sb.append(add2);}
							if(add3 != null){sb.append("\n"); sb.append(add3);}

							address = sb.toString();
						}else{
							address = FamilyContant.appContext.getResources().getString(R.string.NA);
						}
					}
				}else{
					address = FamilyContant.appContext.getResources().getString(R.string.NA);
				}
			}else{
				String tag = FamilyContant.tag;
			}
			return address;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the view may be updated here.
			addressView.setText(result);
		}
		
	}

	
	@Override
	public void onClick(View v) {
		Intent intent;
		if(v.getId() == R.id.member_history_btn){
			// Milliseconds of the last successful history fetch, written only by GetAllLocations
			// when it gets 200.
			Long previoustime = Config.getLong2("previousGetLocationTime");
			Boolean need_location_update = false;
			// 30 * 60 * 1000 = 1,800,000 ms, so a fetch runs when the last one is older than 30
			// minutes: a 45-minute gap starts GetAllLocations, a 10-minute gap opens the history
			// directly.
			if((System.currentTimeMillis() - previoustime) > (30 *60 *1000))
				need_location_update = true;
			
			if(need_location_update){
				if(CallService.connectivityListener != null){
					if(Connectivity.isConnected(MemberInformationActivity.this)){
						// The task itself opens LocationHistoryActivity after a successful fetch;
						// on any other result the history screen is not opened.
						new GetAllLocations().execute();// update locations
					}
					else{
						// Offline, the history opens on whatever is already stored on the device.
						intent = new Intent(MemberInformationActivity.this,LocationHistoryActivity.class);
						intent.putExtra("MEMBER_UUID", memberUuid);
						startActivity(intent);
					}
				}else{
					// Without a connectivity listener the click has no effect.
					String tag = FamilyContant.tag;
				}
			}
			else{
				intent = new Intent(MemberInformationActivity.this,LocationHistoryActivity.class);
				intent.putExtra("MEMBER_UUID", memberUuid);
				startActivity(intent);
			}
		}else if(v.getId() == R.id.member_directions_btn){
			if(LogWriter.isValidLevel(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "currlat : " + currentLat + " , currlong : " + currentLng
						+ " , qlat : " + latitude + " , qlong : " + longitude);
			}
			// Directions go from the viewer's position to the member's loaded coordinates;
			// currentLat and currentLng are 0.0 when the extras lack those keys.
			String url = "http://maps.google.com/maps?" + "saddr=" + currentLat + "," + currentLng + "&daddr=" + latitude + "," + longitude
					+ "&directionsmode=driving";
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
			intent1.setData(Uri.parse(url));
			// Starting only when some app resolves the intent avoids an ActivityNotFoundException
			// on devices with no map or browser handler.
			if (intent1.resolveActivity(getPackageManager()) != null) {
				startActivity(intent1); 
			}
			
		}else if(v.getId() == R.id.editProfileBtn) {
			intent = new Intent(MemberInformationActivity.this, EditProfileActivity.class);
			intent.putExtra(FamilyContant.tag, "Member Info");
			intent.putExtra("uuId", Config.getString2("uuidFP"));
			startActivity(intent);
			// Finishing here means returning from the profile editor does not land back on this
			// screen.
			finish();
		}else if(v.getId() == R.id.checkInBtn) {
			startActivity(new Intent(MemberInformationActivity.this, CheckInActivity.class));
		}
		else if(v.getId() == R.id.mySecondButton){
			// Asks for confirmation before sending the member a location request message.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MemberInformationActivity.this);
			// set title
			alertDialogBuilder.setTitle(R.string.locate_device);
			// set dialog message
			alertDialogBuilder
			.setCancelable(false)
			.setMessage(R.string.request_send_instantaneous_location)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					if(CallService.connectivityListener != null){
						if(Connectivity.isConnected(MemberInformationActivity.this)){
							// The request is built as an SMSData and sent by SendMsg; offline, the
							// settings dialog is shown instead.
							SMSData msgData = getInstantaneousLocationSMSData();
							new SendMsg(msgData).execute();
						}else{
							Helper.showSettingsDialog(MemberInformationActivity.this);
						}
					}else{
						String tag = FamilyContant.tag;
					}
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();			
		}
		else if(v.getId() == R.id.mybutton){
			// For the own entry the dialog offers deleting the family; for anyone else it offers
			// removing the member, with the message chosen by admin mode.
			if(isOwner){
				showConfirmDialog(resources.getString(R.string.delete_family),resources.getString(R.string.lbl_delete_message),resources.getString(R.string.delete));
			}
			else{
				String mode =CommonSettingsActivity.isAdminMode()?resources.getString(R.string.lbl_delete_message1):resources.getString(R.string.lbl_delete_message2);
				showConfirmDialog(resources.getString(R.string.remove_member),mode,resources.getString(R.string.remove));
			}
		}
		else if(v.getId() == R.id.mymsgbtn){
			intent = new Intent(MemberInformationActivity.this,MessengerConversationActivity.class);
			intent.putExtra("sms_number", memberUuid);
			startActivity(intent);
			
		}else if(v == profileImage){
			intent = new Intent(MemberInformationActivity.this, ProfileImageActivity.class);
			intent.putExtra("memberID", memberUuid);
			startActivity(intent);
		}
	}

	/**
	 * Shows the removal confirmation; the password field is attached only when the viewer is
	 * neither the owner nor in admin mode, and in that case the positive button needs a non-empty
	 * password.
	 */
	public void showConfirmDialog(String title,String message,String button){
		final LayoutInflater layoutInflater = LayoutInflater.from(MemberInformationActivity.this);
		final View promptView = layoutInflater.inflate(R.layout.delete_family_dialog, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MemberInformationActivity.this);
		alertDialogBuilder.setTitle(title);
		final EditText passwordToDelete = (EditText) promptView.findViewById(R.id.passwordToDelete);
		// Only here is promptView set on the dialog; in the other cases the EditText exists but is
		// never shown and its text is not read.
		if(!isOwner && !CommonSettingsActivity.isAdminMode()){
			passwordToDelete.setTransformationMethod(PasswordTransformationMethod.getInstance());
			alertDialogBuilder.setView(promptView);
		}
		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setMessage(message)
		.setIcon(R.drawable.ic_icon_error)
		.setPositiveButton(button,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				if(CallService.connectivityListener != null){
					if(Connectivity.isConnected(MemberInformationActivity.this)){
						// Owner or admin mode starts the delete task without asking for a
						// password.
						if(isOwner||CommonSettingsActivity.isAdminMode()){
							new sendDeleteMemberRequest().execute();
						}
						else{
							String passwordvalue = passwordToDelete.getText().toString();
							if(LogWriter.isValidLevel(Log.DEBUG)){
								LogWriter.log(Log.DEBUG, "passwordToDelete :: ***");
							}
							if(!TextUtils.isEmpty(passwordvalue)){
								// The entered password is stored under "adminpassword" before the
								// task starts, and the task's background step runs the
								// authorization check.
								Config.setString("adminpassword", passwordvalue);
								new sendDeleteMemberRequest().execute();
							}
							else{
								// An empty password closes the dialog without deleting anything.
								dialog.cancel();
							}
						}
					}else{
						Helper.showSettingsDialog(MemberInformationActivity.this);
					}
				}else{
					String tag = FamilyContant.tag;
				}
			}
		})
		.setNegativeButton(resources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();	
	}
	
	/**
	 * Refreshes the member's details, last known location and the button states.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Without a member id, e.g. when the intent had no extras, nothing is loaded and only the
		// banner is resumed.
		if(memberUuid != null){
			// The position is only logged; nothing else uses it.
			int index = GetFamilyMembers.getMemberUuids(Config.getFamilyId()).indexOf(String.valueOf(memberUuid));
			if(LogWriter.isValidLevel(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "position of member uuid :: " + index);
			}
			String name = GetFamilyMembers.getMemberName(memberUuid, Config.getFamilyId());
			if(LogWriter.isValidLevel(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "member uuid : " + memberUuid + " and member name : " + name);
			}
			
			Member member = GetFamilyMembers.findMember(memberUuid,Config.getFamilyId());
			
			if(member != null){
				getSupportActionBar().setTitle(getResources().getString(R.string.Member) +" ("+member.name+")");
			}
			
			getSupportActionBar().setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));
			// Views and coordinates are reset first, so a member without stored data shows zeros
			// and the time-not-known text instead of earlier values.
			distanceView.setText("0.0");
			batteryView.setText("0%");
			latView.setText("0");
			lngView.setText("0");
			timeAgoView.setText(R.string.time_not_known);
			dateView.setText(R.string.time_not_known);
			latitude = "0";
			longitude = "0";
			batteryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_online));
			Button btn = (Button)findViewById(R.id.member_directions_btn);
			// Listeners are bound again on every resume; setOnClickListener replaces the previous
			// one, so clicks are not handled twice.
			btn.setOnClickListener(this);
			Button btnDiv = (Button)findViewById(R.id.member_history_btn);
			btnDiv.setOnClickListener(this);
			Button b = (Button)findViewById(R.id.mymsgbtn);
			b.setOnClickListener(this);
			Button btnDelete = (Button)findViewById(R.id.mybutton);
			btnDelete.setOnClickListener(this);
			Button editProfileBtn = (Button)findViewById(R.id.editProfileBtn);
			Button checkInBtn = (Button)findViewById(R.id.checkInBtn);
			LinearLayout lnlay = (LinearLayout)findViewById(R.id.lnlay);
			// Own entry: directions and the lnlay group are hidden, edit profile and check-in are
			// shown. Other members get the reverse.
			if (memberUuid.equalsIgnoreCase(Config.getString2("uuidFP"))) {
				lnlay.setVisibility(View.GONE);
				btn.setVisibility(View.GONE);
				btnDelete.setVisibility(View.VISIBLE);
				editProfileBtn.setVisibility(View.VISIBLE);
				editProfileBtn.setOnClickListener(this);
				checkInBtn.setVisibility(View.VISIBLE);
				checkInBtn.setOnClickListener(this);
				btnDelete.setText(resources.getString(R.string.delete_family));
				isOwner = true;
			}else {
				btnDelete.setVisibility(View.VISIBLE);
				editProfileBtn.setVisibility(View.INVISIBLE);
				checkInBtn.setVisibility(View.GONE);
				lnlay.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				btnDelete.setText(resources.getString(R.string.remove_member));
				isOwner = false;
			}
			// Rebuilds the options menu so onCreateOptionsMenu sees the isOwner value just set.
			invalidateOptionsMenu();
			Button myButton2 = (Button)findViewById(R.id.mySecondButton);
			myButton2.setOnClickListener(this);
			if(member != null){
				nameView.setText(member.name);
				profileImage.setImageBitmap(member.getPhoto());
			}
			
			// The quick location wins when present; its time string goes through Long.parseLong,
			// so a non-numeric value would throw here.
			Location q = GetQuickLocation.getQuickLocation(memberUuid);
			if(q != null){
				latitude = q.latitude;
				longitude = q.longitude;
				accuracy  =q.accuracy;
				battery   =q.battery;
				charging  =q.isCharging;
				time      =Long.parseLong(q.time);
			}
			else{
				// Fallback in two queries: the first finds the newest _time for this family and
				// member, the second fetches the row with exactly that time; the member id is
				// quoted with sqlEscapeString.
				Cursor c = null;
				Cursor cursor = null;
				String max = "MAX(_time)";
				try{
					DatabaseInterface dbInterface = DatabaseInterface.getInstance();
					cursor = dbInterface.query("LOCATION", new String[] {max} ,
							"_familyid=" + Config.getFamilyId() + " and _memberid=" + DatabaseUtils.sqlEscapeString(memberUuid),
							null,
							null);

					if(cursor != null && cursor.moveToFirst()){
						String maxTime = cursor.getString(0);


						c = dbInterface.query("LOCATION",
								null, 
								"_familyid=" + Config.getFamilyId() + " and _memberid=" + DatabaseUtils.sqlEscapeString(memberUuid) + " and " + 
										"_time=" + "'" + maxTime + "'",
										null,
										null);

						if(c != null && c.moveToFirst()){
							latitude = c.getString(c.getColumnIndex("_latitude"));
							longitude = c.getString(c.getColumnIndex("_longitude"));
							accuracy  =c.getString(c.getColumnIndex("_accuracy"));
							battery   =c.getString(c.getColumnIndex("_battery"));
							charging  =c.getString(c.getColumnIndex("_ischarging"));
							time      =c.getLong(c.getColumnIndex("_time"));
						}
					}
				}catch(Exception e){
					LogWriter.logException(e);
				}
				finally{
					if(c != null ){
						c.close();
					}
					if(cursor != null){
						cursor.close();
					}
				}
			}
			
			// Local copies shadow the fields for the formatting below; this.latitude further down
			// still reads the field.
			String latitude = this.latitude;
			String longitude = this.longitude;
			String accuracy = this.accuracy;
			Long time = this.time;
			String battery = this.battery;
			String charging = this.charging; 

			if(LogWriter.isValidLevel(Log.INFO)){
				LogWriter.log(Log.DEBUG, "updateTextview :: time : " + time + " , currentTime" + System.currentTimeMillis());
			}

			String timeAgo = FamilyViewActivity.formatTimeAgo(time,false);
			// Accuracy is truncated to whole metres, e.g. "12.7" becomes 12 and shows "12 m".
			Double bdAccuracy = Double.valueOf(accuracy);
			String strAcc = String.valueOf(bdAccuracy.intValue());
			distanceView.setText(strAcc + " m");
			batteryView.setText(battery + " %");
			// With charging "1" and battery "85" the text becomes "85% (" plus the charging label
			// and ")".
			if(charging.equals("1"))
				batteryView.setText(battery + "% ("+ getString(R.string.charging)+")");

			// 101 stands for an unknown battery level
			int percentage = 101;
			// An empty or unparsable battery string keeps 101; the parse exception is ignored.
			if (!TextUtils.isEmpty(battery)){
				try{
					percentage = Integer.parseInt(battery);
				}catch (Exception e) {
				}
			}
			batteryImage.setImageResource(Helper.getBatteryIconResource(percentage,charging));

			// Truncates toward zero at four decimals, e.g. "48.858372" gives 48.8583 and
			// "-2.294481" gives -2.2944; toString then yields those exact strings for the labels.
			BigDecimal value = new BigDecimal(latitude).setScale(4, RoundingMode.DOWN);
			BigDecimal bdLatitude = value.setScale(4, RoundingMode.DOWN);

			value = new BigDecimal(longitude).setScale(4, RoundingMode.DOWN);
			BigDecimal bdLongitude = value.setScale(4, RoundingMode.DOWN);

			String prevLatitude = latView.getText().toString();

			// The labels are rewritten, and geocoding is enabled, only when the previous latitude
			// text matches neither truncated coordinate.
			if(!prevLatitude.equals(bdLatitude.toString()) && !prevLatitude.equals(bdLongitude.toString())){
				coordsChanged = true;
				latView.setText(bdLatitude.toString());
				lngView.setText(bdLongitude.toString());
			}else{
				coordsChanged = false;
			}
			
			timeAgoView.setText(timeAgo);

			java.util.Date netDate = (new Date(time));
			// Locale.US fixes English month names and the AM/PM marker whatever the device locale;
			// the pattern gives day, full month name, year, then 12-hour time.
			SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy - hh:mm a", Locale.US);

			dateView.setText(format.format(netDate));

			// Reads the fields rather than the local copies.
			if(!TextUtils.isEmpty(this.latitude) || !TextUtils.isEmpty(this.longitude)){
				if(coordsChanged){
					new CityAsyncTask().execute();
				}
			}
		}

		// The banner resumes on every resume, with or without a member.
		if (adView != null) {
			adView.resume();
		}
	}
	/**
	 * Loads an interstitial asynchronously; on success it is stored and given a callback that
	 * loads the next one after dismissal while ads stay enabled. A failed load is only logged and
	 * leaves interstitialAd unchanged.
	 */
	public void loadInterstitialAd(Context context) {
		if (LogWriter.isValidLevel(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "InterstitialAd");
		}
		InterstitialAd.load(context, getResources().getString(R.string.interstitial_full_screen_member_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				if (LogWriter.isValidLevel(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "InterstitialAd Load Fail : " + loadAdError );
				}
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd1) {
				super.onAdLoaded(interstitialAd1);
				interstitialAd = interstitialAd1;
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						super.onAdDismissedFullScreenContent();
						if (LogWriter.isValidLevel(Log.INFO)) {
							LogWriter.log(Log.DEBUG, "InterstitialAd Close");
						}
						if (Helper.areAdsEnabled()) {
							// Chains the next load so a fresh ad is ready for a later showing.
							loadInterstitialAd(context);
						}
					}
					@Override
					public void onAdShowedFullScreenContent() {
						super.onAdShowedFullScreenContent();
						if (LogWriter.isValidLevel(Log.INFO)) {
							LogWriter.log(Log.DEBUG, "InterstitialAd AdShowedFullScreenContent : " );
						}
						// Cleared once shown, so onDestroy does not show the same ad again.
						interstitialAd = null;
					}
				});
			}
		});
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// An interstitial that finished loading and has not been shown yet is shown while this
		// screen is being destroyed.
		if (interstitialAd != null) {
			interstitialAd.show(MemberInformationActivity.this);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_information);
		// Its history fetch and member removal run on the old engine's service, also when an alert or a chat opens this screen.
		startService(new Intent(this, CallService.class));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// Without extras memberUuid stays null, and onResume then skips all member loading.
		if(extras != null){
			memberUuid = extras.getString("MEMBER_UUID");
			// Bundle.getDouble returns 0.0 when the key is absent.
			currentLat = extras.getDouble("CURRENT_LAT");
			currentLng = extras.getDouble("CURRENT_LNG");
			if(LogWriter.isValidLevel(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "currentlat : " + currentLat 
						+ ", currentlng : " + currentLng );
			}
		}
		
		profileImage = (ImageView) findViewById(R.id.profileImage);
		profileImage.setOnClickListener(this);
		nameView = (TextView)findViewById(R.id.name);
		addressView = (TextView)findViewById(R.id.addressEditText);
		distanceView = (TextView)findViewById(R.id.for_all);
		latView = (TextView)findViewById(R.id.tv_latitude_value);
		lngView = (TextView)findViewById(R.id.longitude_value);
		
		timeAgoView = (TextView)findViewById(R.id.home_time_ago);
		dateView = (TextView)findViewById(R.id.home_date);
		
		batteryView = (TextView)findViewById(R.id.tv_battery_percentage_value);
		
		batteryImage = (ImageView)findViewById(R.id.battery_indicator_image);
		// The ad container is shown and sized only when ads are enabled; its height is derived
		// from the screen height recorded by the splash screen.
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.admobcontainer);
		if (Helper.areAdsEnabled()) {
		try {
			rl.setVisibility(View.VISIBLE);
			int height = Helper.getAdmobContainerHeight(ZaldaVikSplashScreen.screenHeight);
			ViewGroup.LayoutParams params = rl.getLayoutParams();
			params.height = height;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rl.setLayoutParams(params);

			loadInterstitialAd(this);
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception e) {
			// Any failure during ad setup is logged and the screen carries on without ads.
			if(LogWriter.isValidLevel(Log.ERROR))LogWriter.log(Log.DEBUG, "ads load fail.");
		}
		}
		else{
			rl.setVisibility(View.GONE);
		}
		AnalyticsHelper.setCurrentScreen2(MemberInformationActivity.this, "MemberInformationActivity");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.member_toolbar, menu);
		// isOwner is false until the first onResume, which calls invalidateOptionsMenu so this
		// runs again with the real value.
		menu.findItem(R.id.edit_profile).setVisible(isOwner);
		return super.onCreateOptionsMenu(menu);
	}

	@Override    
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Handle action bar actions click
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button behaves like the back button.
			onBackPressed();
			
			return true;
		case R.id.edit_profile:
			intent = new Intent(MemberInformationActivity.this, EditProfileActivity.class);
			intent.putExtra(FamilyContant.tag, "Member Info");
			intent.putExtra("uuId", Config.getString2("uuidFP"));
			startActivity(intent);
			finish();
			return true;
		case R.id.remove_member:
			// Same choice of dialog as the delete button in onClick.
			if(isOwner){
				showConfirmDialog(resources.getString(R.string.delete_family),resources.getString(R.string.lbl_delete_message),resources.getString(R.string.delete));
			}
			else{
				String mode =CommonSettingsActivity.isAdminMode()?resources.getString(R.string.lbl_delete_message1):resources.getString(R.string.lbl_delete_message2);
				showConfirmDialog(resources.getString(R.string.remove_member),mode,resources.getString(R.string.remove));
			}
			return true;
		// Every other item is reported as handled without doing anything.
		default:
			return true;
		}
	}

	/**
	 * Sends one message through HTTPTransport off the main thread; only success shows a toast,
	 * failure is silent.
	 */
	public class SendMsg extends AsyncTask<Void,Void,Boolean>{	
		private SMSData msg = null;
		public SendMsg(SMSData msg){
			this.msg = msg;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			HTTPTransport transport = new HTTPTransport(MemberInformationActivity.this);
			return transport.sendSmsData(msg);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				Toast.makeText(MemberInformationActivity.this, R.string.message_sent_successfully, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Builds a request message timestamped now and addressed to memberUuid with the attachment
	 * "locationrequest"; the status and type codes of 3 are passed through unchanged.
	 */
	private SMSData getInstantaneousLocationSMSData(){
		long time = System.currentTimeMillis();
		SMSData smsData = new SMSData(time,"",1);
		smsData.status = 3;
		smsData.contact = memberUuid;
		smsData.type = 3;
		smsData.attachment = "locationrequest";
		return smsData;
	}
	/**
	 * Shows a modal progress dialog while GetLocations fetches locations, then opens the history
	 * screen if the result is 200.
	 */
	public class GetAllLocations extends AsyncTask<Void,Void,Integer>{
		private final ProgressDialog progressDialog;

		public GetAllLocations(){
			this.progressDialog = new ProgressDialog(MemberInformationActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle(R.string.progress_dialog_title);
			Resources resources = FamilyContant.appContext.getResources();
			progressDialog.setMessage(resources.getString(R.string.progress_dialog_desc));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			GetLocations fetchLocations = new GetLocations();
			int result = fetchLocations.fetchLocations();
			if(LogWriter.isValidLevel(Log.DEBUG)){
				LogWriter.log(Log.DEBUG, "result : " + result);
			}
			return Integer.valueOf(result);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == 200){
				// Recorded only on success, so after a failed fetch the next click fetches again
				// regardless of the 30-minute window.
				Config.setLong("previousGetLocationTime", System.currentTimeMillis());
				Intent intent = new Intent(MemberInformationActivity.this,LocationHistoryActivity.class);
				intent.putExtra("MEMBER_UUID", memberUuid);
				startActivity(intent);
			}
			// The dialog is dismissed only while the activity still exists, so a finished
			// activity's dialog window is not touched.
			if(!Helper.isActivityGone(MemberInformationActivity.this)){
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}

	}
	/**
	 * Removes the member, or the own entry, on the server, then tidies up local state and leaves
	 * for the create/join screen.
	 */
	public class sendDeleteMemberRequest extends AsyncTask<Void,Void,Integer>
	{

		private final ProgressDialog progressDialog;

		public sendDeleteMemberRequest(){
			this.progressDialog = new ProgressDialog(MemberInformationActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle(resources.getString(R.string.deregister_progress_dialog_title));
			progressDialog.setMessage(resources.getString(R.string.progress_dialog_desc));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			// The owner counts as authorized from the start; anyone else must get 200 from
			// Shortcuts.authorize, otherwise result stays -1 and the delete request is not sent.
			int resultAuth = 200;
			if(!isOwner){
				// check the entered admin password before removing another member
				resultAuth = Shortcuts.authorize(2,false);
				if(LogWriter.isValidLevel(Log.DEBUG)){
					LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
				}
			}

			if(resultAuth == 200){
				DeleteFamilyMember memberDelete = new DeleteFamilyMember(memberUuid);
				result = memberDelete.deleteMember();
				if(LogWriter.isValidLevel(Log.DEBUG)){
					LogWriter.log(Log.DEBUG, "result : " + result);
				}
			}
			return Integer.valueOf(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPostExecute(Integer result) {
			if(!Helper.isActivityGone(MemberInformationActivity.this)){
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			// Anything but 200 goes to handleErrorCode; when authorization failed, the code passed
			// is -1 rather than the authorization code.
			if(result.intValue() == 200){
				// For the own entry the local family data is deleted; for another member the
				// registration thread is restarted.
				if(memberUuid.equals(Config.getString2("uuidFP"))){
					Helper.deleteFamily(Config.getFamilyId());
				}
				else{
					CallService.registrar.startRegisterThread();
				}
				// Opens the create/join screen and finishes this activity and each open
				// FamilyViewActivity, so none of them stays on the back stack.
				Intent intent = new Intent(MemberInformationActivity.this,CreateJoinFamilyActivity.class);
				intent.putExtra(FamilyContant.tag, "splashscreen");
				startActivity(intent);
				finish();
				if(FamilyViewActivity.activeInstances != null){
					for(int i = 0; i < FamilyViewActivity.activeInstances.size(); i++){
						((Activity) FamilyViewActivity.activeInstances.elementAt(i)).finish();
					}
				}
			}
			else{
				Helper.handleErrorCode(result,"Invalid Password");
			}

		}
	}

}
