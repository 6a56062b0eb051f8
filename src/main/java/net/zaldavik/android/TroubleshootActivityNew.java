/*
 * Shows the same troubleshooting screen as TroubleshootActivity, with a Material layout. On API 23
 * and above it also sets a white status bar with dark icons. The toolbar is drawn on a white shape
 * whose bottom corners are rounded. The member id and name come from intent extras; the member's
 * photo is scaled to 60dp and shown without the rounded border, and the name fills the message
 * template. The contact button opens ContactUsActivityNew.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.Objects;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.RoundedImageView;

public class TroubleshootActivityNew extends BaseAppCompatActivity implements View.OnClickListener {
    public RoundedImageView avatar;
    public TextView messageView;
    public String memberUuid;
    public String memberName;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleshooting_tips_alert_new);
        // Light status-bar icons and setStatusBarColor need API 23 (M) or later, so older devices
        // keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get the current window
            Window window = getWindow();
            // Keep a stable layout
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            View v= window.getDecorView();
            WindowInsetsControllerCompat windowInsetsControllerCompat= new WindowInsetsControllerCompat(window,v);
            // Light-status-bar mode draws dark icons, so they stay readable on the white bar set
            // below.
            windowInsetsControllerCompat.setAppearanceLightStatusBars(true);
            // White status bar
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }
        MaterialToolbar toolbar =   findViewById(R.id.toolbar_new);
        // Builds the toolbar background in code: a shape drawable tinted white.
        MaterialShapeDrawable bgShapeDrawable = new MaterialShapeDrawable();
        bgShapeDrawable.setTint(
                getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.ic_back_arrow));
        // toBuilder starts from the current shape, so only the two bottom corners change. The
        // corner size 40 is given in pixels, not dp.
        ShapeAppearanceModel appearanceModel = bgShapeDrawable.getShapeAppearanceModel();
        bgShapeDrawable.setShapeAppearanceModel(appearanceModel.toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                .build());
        toolbar.setBackground(bgShapeDrawable);
        // The toolbar is installed as the action bar after its navigation icon and background are
        // set.
        setSupportActionBar(toolbar);
        // Throws NullPointerException if no action bar was installed. The next line relies on that
        // check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Both values stay null when the intent has no extras.
            memberUuid = (String) extras.getString("member_uuid");
            memberName = (String) extras.getString("member_name");
        }
        avatar = (RoundedImageView) findViewById(R.id.avatar);
        messageView = (TextView) findViewById(R.id.message);
        MaterialButton button = (MaterialButton) findViewById(R.id.contact_support);
        //registering self for the contact support button click event
        button.setOnClickListener(this);
        Bitmap imageBitmap = GetFamilyMembers.getMemberPhoto(memberUuid, Config.getFamilyId());
        Bitmap bitmap_origin = imageBitmap;
        // If scaling throws, the exception is logged and the unscaled photo is displayed instead.
        try {
            // Scale the member photo to 60dp
            imageBitmap = Bitmap.createScaledBitmap(bitmap_origin, Helper.dpToPx(60), Helper.dpToPx(60), true);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        // Unlike TroubleshootActivity, the scaled bitmap is shown directly, with no rounded white
        // border.
        avatar.setImageBitmap(imageBitmap);
        // String.replace throws NullPointerException if memberName is null, so the launching
        // intent must provide member_name.
        messageView.setText(getString(R.string.troubleshooting_tips_message).replace("xxxxxx", memberName));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.contact_support){
            // Opens the new-style contact screen, not ContactUsActivity.
            Intent intent = new Intent(this, ContactUsActivityNew.class);
            startActivity(intent);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
