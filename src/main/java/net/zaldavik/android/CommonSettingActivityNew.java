/*
 * Hosts the settings screens in one fragment container, with the top-level SettingPreference
 * screen at the bottom of the back stack and sub-screens pushed above it.
 * onPreferenceStartFragment opens each sub-screen that a preference asks for and changes the
 * toolbar title to match. Results from pickers started for a ChildSettingPreference come back
 * through onActivityResult, which stores the chosen emergency contact or ringtone using that
 * class's static activity and helpers. When the extras carry a family id, a warning dialog leads
 * to a password prompt, and that prompt's confirm button runs ValidatePasswordRequest. Settings
 * are sent asynchronously each time the activity stops.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.CustoSetting;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

public class CommonSettingActivityNew extends AppCompatActivity
implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

	/**
	 * Set in onCreate before any other callback can run; retitled by sub-screen navigation, by
	 * Back from a child screen and by the op 898 path.
	 */
	public MaterialToolbar toolbar;

	/**
	 * Swaps in the fragment class named by the preference and keeps the old screen on the back
	 * stack, so Back restores it. The key picks the toolbar title, and an unknown key leaves the
	 * title as it was. The key is also passed to the new fragment under "preferenceTitle".
	 * Returning true tells the preference library that the navigation was handled.
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {

		Bundle args = pref.getExtras();
		String title = pref.getKey();
		if (title.equals("acc_pref_key")) {
			toolbar.setTitle(getResources().getString(R.string.acc_settings_title));
			AnalyticsHelper.logEvent2(CommonSettingActivityNew.this, "Account_Settings", null);
		}else if (title.equals("panic_pref_key")){
			toolbar.setTitle(getResources().getString(R.string.emergency_contact));

		}else if (title.equals("appearance_pref_screen")){
			toolbar.setTitle(getResources().getString(R.string.setting_screen_appearance_setting_title));
		}else if (title.equals("notification_pref_screen")){
			toolbar.setTitle(getResources().getString(R.string.setting_screen_notification_setting_title));
		}
		args.putString("preferenceTitle", title);
		Fragment mFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),pref.getFragment());
		mFragment.setArguments(args);
		// The calling screen is set as the target fragment, so the sub-screen can reach the screen
		// that opened it.
		mFragment.setTargetFragment(caller, 0);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.preference_container_framelayout, mFragment,null);
		transaction.addToBackStack(null);
		transaction.commit();
		return true;
	}
	/**
	 * Acts only when a ChildSettingPreference is showing in the container. Any other fragment, or
	 * an empty container, drops the result after the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preference_container_framelayout);
		if (!(fragment instanceof ChildSettingPreference)) {
			return;
		}
		ChildSettingPreference childSettingPreference = (ChildSettingPreference) fragment;
		// Request code 3 treats the intent data as a contact URI. The name comes from the first
		// row's DISPLAY_NAME column and the phone text from Helper.getFileFromUri. Any exception,
		// such as a null intent or cursor, is logged, and the finally block still closes the
		// cursor.
		if(requestCode==3&&resultCode==RESULT_OK){
			Cursor cursor = null;
			String name = null;
			try{
				Uri result = intent.getData();
				cursor =
				ChildSettingPreference.activity.getContentResolver().query(result, null, null, null, null);

				if (cursor.moveToFirst()) {
					name =
					cursor.getString(
					cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}

				Helper helper = Helper.getInstance();
				String contactPhone =
				helper.getFileFromUri(result, ChildSettingPreference.activity);
				// stripSeparators keeps commas because they are dialable pause characters, so the
				// multi-number check below still sees them.
				contactPhone = PhoneNumberUtils.stripSeparators(contactPhone);
				// With several numbers, for example "5551234,5559876", the dialog lists two items
				// with item 0 preselected. The user's choice goes to ChildSettingPreference$15
				// with the split array.
				if (contactPhone.contains(",")) {
					AlertDialog.Builder builder =
					new AlertDialog.Builder(ChildSettingPreference.activity);
					builder.setTitle(R.string.choose_contact_to_call);
					final String[] listItem = contactPhone.split(",");
					CharSequence[] cs = new CharSequence[listItem.length];
					System.arraycopy(listItem, 0, cs, 0, listItem.length);
					int checkedItem = 0; // Choose item 0 as default
					builder.setSingleChoiceItems(cs, checkedItem, new ChildSettingPreference$15(childSettingPreference, listItem));
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// A single number is kept in the fragment field in any case, but it is saved
					// under key_contact and shown in the summaries only if isValidPhone accepts
					// it.
					childSettingPreference.contact = contactPhone;
					if(ChildSettingPreference.isValidPhone(childSettingPreference.contact)) {
						ChildSettingPreference.putStringPref(ChildSettingPreference.activity, "key_contact", childSettingPreference.contact);
						childSettingPreference.updateSummaries();
					}
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(
						Log.DEBUG, "contact in summary : " + childSettingPreference.contact);
					}
				}
				// Runs on both branches, so the name is saved even while a multi-number choice is
				// still open. It is null when the cursor had no row.
				ChildSettingPreference.putStringPref(
				ChildSettingPreference.activity, "key_contact_name", name);
				Bundle params = new Bundle();
				params.putString("contact_name", name);
				AnalyticsHelper.logEvent2(
				ChildSettingPreference.activity, "Emergency_Contact_Added", params);
			}catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		else if(requestCode==143&&resultCode==RESULT_OK){
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			LogWriter.log(Log.DEBUG,"ringtonPath : " + uri);
			if (uri != null) {
				childSettingPreference.ringtone = String.valueOf(uri);
				LogWriter.log(Log.DEBUG, "ringtonPath : " + childSettingPreference.ringtone);
				ChildSettingPreference.putStringPref(
				ChildSettingPreference.activity,
				"key_ringtone_pref",
				childSettingPreference.ringtone);
				// On Android O and later a channel's sound is fixed once the channel is created,
				// so the existing channel is deleted and its saved id is emptied.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationManager notificationManager =
					(NotificationManager)
					ChildSettingPreference.activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
					String id = Config.getString2("notification_channel_id");
					notificationManager.deleteNotificationChannel(id);
					Config.setString("notification_channel_id", "");
				}
			} else {
				// set the ringtone to SILENT
				childSettingPreference.ringtone = "";
				LogWriter.log(Log.DEBUG,"ringtonPath : " + childSettingPreference.ringtone);
				ChildSettingPreference.putStringPref(
				ChildSettingPreference.activity,
				"key_ringtone_pref",
				childSettingPreference.ringtone);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationManager notificationManager =
					(NotificationManager)
					ChildSettingPreference.activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
					String id = Config.getString2("notification_channel_id");
					notificationManager.deleteNotificationChannel(id);
					Config.setString("notification_channel_id", "");
				}
			}
		}

	}
	/**
	 * Leaving a ChildSettingPreference pops it and then resets the title to the main settings
	 * title. Other screens pop without touching the title.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preference_container_framelayout);
		if (fragment instanceof ChildSettingPreference) {
			super.onBackPressed();
				toolbar.setTitle(getResources().getString(R.string.setting_title));

		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_setting_activity);
		// On M and later the status bar uses dark icons on the surface-container color, which
		// matches the toolbar tint set below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			new WindowInsetsControllerCompat(window, window.getDecorView())
					.setAppearanceLightStatusBars(true);
			window.setStatusBarColor(getResources().getColor(R.color.colorSurfaceContainer));
		}
		toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// The toolbar background is a tinted shape whose two bottom corners are rounded to 40.
		MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
		materialShapeDrawable.setTint( getResources().getColor(R.color.colorSurfaceContainer));
		Drawable icon = ContextCompat.getDrawable(CommonSettingActivityNew.this,R.drawable.ic_back_arrowicon);
		toolbar.setNavigationIcon(icon);
		toolbar.setTitle(getResources().getString(R.string.setting_title));

		materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel()
				.toBuilder()
				.setBottomRightCorner(CornerFamily.ROUNDED, 40)
				.setBottomLeftCorner(CornerFamily.ROUNDED, 40)
				.build());

		toolbar.setBackground(materialShapeDrawable);

		Bundle bundle = getIntent().getExtras();
		// Whenever "familyid" is present, even if it is empty or the switch fails, the location
		// warning dialog is shown and HomeFragment.locationDialogShown is set. The premium dialog
		// appears only after a successful switch when the family limit is reached.
		if (bundle != null && bundle.containsKey("familyid")) {
			String fid = bundle.getString("familyid");
			if (!TextUtils.isEmpty(fid)) {
				Boolean status = DatabaseInterface.changeActiveFamily(fid);
				if (status) {
					if (Helper.isFamilyLimitReached("should")) {
						String dialogMessage = getResources().getString(R.string.too_many_kids);

							Helper.showPremiumDialog(
									this, R.drawable.premium_limkits, dialogMessage);

					}
				}
			}
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
			builder.setTitle(R.string.location_permission_denied);
			builder.setMessage(R.string.location_services_warning);
			// OK opens the password prompt, and Cancel only closes this dialog.
			builder.setPositiveButton(R.string.ok_text, new PasswordPromptClickListener(this));
			builder.setNegativeButton(R.string.cancel_text, new DismissClickListener());
			AlertDialog dialog1 = builder.create();
			dialog1.show();
			HomeFragment.locationDialogShown = true;

		}

		// On first creation the top-level settings screen goes into the container first. The op
		// 898 screen below is opened after it.
		SettingPreference settingPreference = new SettingPreference();
		// The activity reference is given directly to the new instance, which is committed only on
		// first creation.
		settingPreference.activity = this;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// After recreation the fragment manager restores the container and back stack itself, so
		// adding the screen again would stack a duplicate.
		if (savedInstanceState == null) {
			transaction.replace(R.id.preference_container_framelayout, settingPreference, null);
			transaction.commit();
		}

		if (bundle != null) {
			// Extras with op 898 push a child screen with needToOpenContact true and
			// preferenceTitle "panic_pref_key", the same key whose title onPreferenceStartFragment
			// sets. It goes on the back stack so that Back returns to the top-level screen
			// committed just above.
			if (bundle.containsKey("op") &&  bundle.getInt("op") == 898) {
				toolbar.setTitle(getResources().getString(R.string.emergency_contact));
				Bundle args = new Bundle();
				args.putBoolean("needToOpenContact", true);
				args.putString("preferenceTitle", "panic_pref_key");
				Fragment mFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),"net.zaldavik.android.ChildSettingPreference");
				mFragment.setArguments(args);
				FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
				if (savedInstanceState == null) {
					transaction1.replace(R.id.preference_container_framelayout, mFragment,null);
					transaction1.addToBackStack(null);
					transaction1.commit();
				}
			}
		}
		AnalyticsHelper.setCurrentScreen2(
				CommonSettingActivityNew.this, "CommonSettingActivityNew");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow goes through onBackPressed, so the title reset for child screens applies
		// there too.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Runs on every stop, including when the contact or ringtone picker covers this activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		CustoSetting settings = new CustoSetting();
		settings.sendSettingAsync();
	}


	/**
	 * Shows a progress dialog on the UI thread, calls Authorize.authorize(2, false) off the UI
	 * thread, then handles the returned code on the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	public class ValidatePasswordRequest extends AsyncTask<Void, Void, Integer> {
		public AlertDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog =
					CustomProgressDialog.showProgressDialog(
							CommonSettingActivityNew.this,
							CommonSettingActivityNew.this.getResources().getString(R.string.Validate_text));
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int result = Authorize.authorize(2, false);
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "result : " + result);
			}
			return result;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Only 200 turns on admin mode for the current family id. Any other code, such as 401,
			// shows the failure toast.
			switch (result) {
				case 200:
					DatabaseInterface.setAdminMode(Config.getFamilyId(), true);
					// The toasts use the application context, so they still show after this
					// activity has been destroyed.
					Toast.makeText(
							FamilyContant.appContext,
							CommonSettingActivityNew.this.getString(R.string.Validation_done_text),
							Toast.LENGTH_LONG)
							.show();
					break;
				default:
					Toast.makeText(
							FamilyContant.appContext,
							R.string.Validation_failed_text,
							Toast.LENGTH_LONG)
							.show();
					break;
			}
			// The progress dialog is dismissed only while the activity is still alive. The dialog
			// belongs to the activity's window, so once the activity is gone it is left alone.
			if (Helper.isActivityGone(CommonSettingActivityNew.this)) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Positive button of the location warning dialog. It builds a masked password dialog that
	 * shows the stored "emailid", and it passes that dialog to both button listeners so either one
	 * can close it.
	 */
	static class PasswordPromptClickListener implements DialogInterface.OnClickListener {
		public final CommonSettingActivityNew settingActivity ;

		public PasswordPromptClickListener( CommonSettingActivityNew settingActivity2) {
			settingActivity = settingActivity2;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			final View dialogView = LayoutInflater.from(settingActivity).inflate(R.layout.forgot_password_alertview_layout, null);
			MaterialAlertDialogBuilder subMaterialAlertDialogBuilder = new MaterialAlertDialogBuilder(settingActivity);
			subMaterialAlertDialogBuilder.setView(dialogView);
			final EditText passwordET = (EditText) dialogView.findViewById(R.id.forgot_pswd_et);
			final Button cancelbtn = (Button) dialogView.findViewById(R.id.axa_btn_cancel);
			final Button okbtn = (Button) dialogView.findViewById(R.id.axa_btn_confirm);
			final TextView emailidTV = (TextView) dialogView.findViewById(R.id.member_email_id);
			final TextView titleTV = (TextView) dialogView.findViewById(R.id.axa_title_tv);
			final TextView errorTV = (TextView) dialogView.findViewById(R.id.error_tv);
			final TextInputLayout inputLayout=dialogView.findViewById(R.id.forgot_password_edit_text_ll);
			titleTV.setText(settingActivity.getString(R.string.location_password));
			errorTV.setVisibility(View.VISIBLE);
			emailidTV.setText(Config.getString2("emailid"));
			okbtn.setText(settingActivity.getString(R.string.confirm_text));
			passwordET.setSingleLine(true);
			passwordET.setHint(settingActivity.getString(R.string.pass_hint_text));
			passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
			final AlertDialog builder = subMaterialAlertDialogBuilder.create();
			// Not cancelable, so only the confirm and cancel buttons close the prompt.
			builder.setCancelable(false);
			okbtn.setOnClickListener(new ConfirmPasswordClickListener(settingActivity, passwordET, builder,inputLayout));
			cancelbtn.setOnClickListener(new CancelPromptClickListener( builder));
			builder.show();
		}
	}

	static class DismissClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
		}
	}

	/**
	 * Hides the keyboard first. An empty password shows an error on the input layout and keeps the
	 * prompt open.
	 */
	static class ConfirmPasswordClickListener implements View.OnClickListener {
		public final CommonSettingActivityNew settingActivity;
		public final EditText passwordET;
		public final AlertDialog builder;
		public final TextInputLayout inputLayout ;

		public ConfirmPasswordClickListener( CommonSettingActivityNew settingActivity2, EditText editText, AlertDialog alertDialog, TextInputLayout textInputLayout) {
			settingActivity = settingActivity2;
			passwordET = editText;
			builder = alertDialog;
			inputLayout=textInputLayout;
		}

		@Override
		public void onClick(View v) {
			InputMethodManager imm =
			(InputMethodManager) settingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
			String password = passwordET.getText().toString();
			if (!TextUtils.isEmpty(password)) {
				// The password is saved in Config before the request starts.
				Config.setString("adminpassword", password);
				// Validation runs only when CallService.connectivityListener exists and the device
				// is connected, and offline use opens the settings dialog instead. The prompt
				// closes in every non-empty case, including when the listener is null and nothing
				// runs.
				if (CallService.connectivityListener != null) {
					if (Connectivity.isConnected(settingActivity)) {
						settingActivity.new ValidatePasswordRequest().execute();
					} else {
						Helper.showSettingsDialog(settingActivity);
					}
				}
				builder.dismiss();
			} else {
				String errorText = settingActivity.getString(R.string.null_password);
				inputLayout.setError(errorText);
				inputLayout.setBoxStrokeColor(ContextCompat.getColor(settingActivity, R.color.errorColor));
			}
		}
	}

	/**
	 * Closes the password prompt without saving anything.
	 */
	static class CancelPromptClickListener implements View.OnClickListener {
		public final AlertDialog builder;

		public CancelPromptClickListener( AlertDialog alertDialog) {
			builder = alertDialog;
		}

		@Override
		public void onClick(View v) {
				   builder.dismiss();
		}
	}
}
