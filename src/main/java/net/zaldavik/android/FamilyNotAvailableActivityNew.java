/*
 * Shows the no-family message for the email in the "EMAILID" extra and offers a button that sets
 * "isprofilecompleted" to "false", starts CreateFamilyActivity and finishes this screen. onCreate
 * styles the window first, then builds the toolbar background with a MaterialShapeDrawable, then
 * fills the email text and wires the button.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.zaldavik.android.monitor.util.Config;

/**
 * Same flow as FamilyNotAvailableActivity, with a Material toolbar that has rounded bottom
 * corners, leading to CreateFamilyActivity.
 */
public class FamilyNotAvailableActivityNew extends BaseAppCompatActivity {

    /**
     * Stays empty when the intent has no extras, so the email line then shows nothing.
     */
    public String emailId = "";

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_notavailable_new);

        // From API 23 on, the status bar is painted white and switched to dark icons so that they
        // stay visible; older versions keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();

            // LAYOUT_STABLE keeps the content layout from shifting when system bars change.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, window.getDecorView());
            wic.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }

        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);

        // A white, tinted shape drawable replaces the toolbar background so that its bottom
        // corners can be rounded.
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(getResources().getColor(R.color.white));
        // The back arrow is set explicitly on the toolbar after the up button is enabled.
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24));

        ShapeAppearanceModel.Builder builder = materialShapeDrawable.getShapeAppearanceModel().toBuilder();
        // Only the two bottom corners are rounded, each with a 40-pixel radius; the top corners
        // keep the model's default shape.
        builder.setBottomRightCorner(CornerFamily.ROUNDED, 40f);
        builder.setBottomLeftCorner(CornerFamily.ROUNDED, 40f);

        materialShapeDrawable.setShapeAppearanceModel(builder.build());
        toolbar.setBackground(materialShapeDrawable);

        final Bundle extraData = getIntent().getExtras();
        if (extraData != null) {
            // Bundle.getString returns null when extras exist but have no "EMAILID" key.
            emailId = extraData.getString("EMAILID");
        }
        final TextView emailText = (TextView) findViewById(R.id.email_id);
        emailText.setText(emailId);

        final Button createFamily = (Button) findViewById(R.id.create_family);
        createFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Config.setString("isprofilecompleted", "false");
                final Intent intent = new Intent(
                        FamilyNotAvailableActivityNew.this,
                        CreateFamilyActivity.class);
                startActivity(intent);
                // Finishing means back from the create screen does not return here.
                finish();
            }
        });

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Home/up acts as back; every item reports as handled.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return true;
    }
}
