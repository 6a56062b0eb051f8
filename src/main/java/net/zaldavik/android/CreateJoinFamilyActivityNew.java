/*
 * Same launch routing as the tabbed create/join screen, but the forwarding targets are
 * FamilyViewActivityNew and EditProfileActivityNew. Staying users get three buttons, each starting
 * its own activity for joining, creating or email verification. On API 23 and above the status bar
 * is made opaque white with dark icons. The static instance is set only when the screen stays open
 * and cleared in onDestroy.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class CreateJoinFamilyActivityNew extends AppCompatActivity implements View.OnClickListener {
	public String launchType = "splashscreen";
	public static CreateJoinFamilyActivityNew instance;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createjoin_new);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 23
		{
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			// Clearing the translucent flag and drawing behind a stable layout, with
			// light-status-bar icons, lets the white status bar colour show with dark icons on
			// top.
			attributes.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setAttributes(attributes);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			View decor = window.getDecorView();
			WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decor);
			insetsController.setAppearanceLightStatusBars(true);
			window.setStatusBarColor(getResources().getColor(R.color.white));
		}
		
		final Bundle mExtras = getIntent().getExtras();
		if (mExtras != null) {
			// Extras without the tag key make this null, and the splash routing below is then
			// skipped.
			launchType = mExtras.getString(FamilyContant.TAG);
			if (LogWriter.isLoggable(Log.INFO))
				Shortcuts.log(new StringBuilder("type :: "), launchType, Log.DEBUG);
			if (mExtras.containsKey("invalid_invitation_code")) {
				String msg = getResources().getString(R.string.invalid_join_code);
				Helper.showMessageDialog(2, CreateJoinFamilyActivityNew.this, "", msg);
			}
		}
		
		if (launchType != null && launchType.equals("splashscreen")) {
			final boolean i = Authorize.isAuthenticated();
			if (i) {
				final Intent pinlocationIntent;
				if (Config.getBoolean2("ismemberadded")) {
					if (LogWriter.isLoggable(Log.INFO))
						LogWriter.log(Log.DEBUG, "Already isAuthenticated");
					pinlocationIntent = new Intent(this, FamilyViewActivityNew.class);
				} else {
					if (LogWriter.isLoggable(Log.INFO))
						LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
					pinlocationIntent = new Intent(this, EditProfileActivityNew.class);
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
		
		// Never reached on the forwarding path, which finished and returned above.
		instance = this;
		
		MaterialButton btn_join = (MaterialButton) findViewById(R.id.btn_join);
		MaterialButton btn_create = (MaterialButton) findViewById(R.id.btn_create);
		MaterialButton btn_verify = (MaterialButton) findViewById(R.id.btn_verify);
		
		btn_join.setOnClickListener(this);
		btn_create.setOnClickListener(this);
		btn_verify.setOnClickListener(this);
		
		AnalyticsHelper.setCurrentScreen2(CreateJoinFamilyActivityNew.this, "CreateJoinFamilyActivityNew");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btn_join) {
			Intent registerIntent = new Intent(CreateJoinFamilyActivityNew.this, JoinFamilyByCodeActivityNew.class);
			startActivity(registerIntent);
		} else if (v.getId() == R.id.btn_create) {
			Intent loginIntent = new Intent(CreateJoinFamilyActivityNew.this, CreateFamilyActivity.class);
			startActivity(loginIntent);
		} else if (v.getId() == R.id.btn_verify) {
			// The profile is marked completed before verification opens, and the launch type is
			// forwarded so the next screen gets the same context.
			Config.setString("isprofilecompleted", "true");
			Intent otpIntent = new Intent(CreateJoinFamilyActivityNew.this, EmailVerifyActivityNew.class);
			otpIntent.putExtra(FamilyContant.TAG, launchType);
			startActivity(otpIntent);
		}
	}
}
