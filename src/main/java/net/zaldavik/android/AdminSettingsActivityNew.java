/*
 * Shows the admin settings screen for one family member, whose id arrives as the "uuId" extra of
 * the launching intent. onCreate tints the status bar, styles the toolbar with a rounded-bottom
 * orange background, and looks up the member's name and photo by that id and the current family
 * id. The photo is loaded by Glide in the background and set as the action bar icon when ready.
 * The preference fragment that fills the detail container gets the same id plus a direct reference
 * to this activity, and the toolbar's up button acts as back.
 */
package net.zaldavik.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class AdminSettingsActivityNew extends AppCompatActivity {
    /**
     * Member id read from the "uuId" extra; it stays null when the intent has no extras, and that
     * null is then used for the name and photo lookups and passed as the fragment's "uuid"
     * argument.
     */
    public String uuid;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_settings_new);
        // The light-status-bar appearance is applied only on API 23 and above; it asks for dark
        // status bar icons so they stay readable on the light orange bar color set next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.icon_color_orange_lite));


        }
        MaterialToolbar tb = (MaterialToolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(tb);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // This drawable becomes the toolbar background: tinted the same orange as the status bar,
        // with only the two bottom corners rounded to 40 px so the top edge meets the status bar
        // square.
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(getResources().getColor(R.color.icon_color_orange_lite));
        tb.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.round_arrow_back_24));
        //Imp part to Set Corner Radius
        ShapeAppearanceModel shapeAppearanceModel =
                materialShapeDrawable
                        .getShapeAppearanceModel()
                        .toBuilder()

                        .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                        .build();
        materialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);

        tb.setBackground(materialShapeDrawable);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uuid = bundle.getString("uuId");
        if (LogWriter.isLoggable(Log.INFO))
            Shortcuts.log(new StringBuilder("uuid : "), uuid, Log.DEBUG);
        }
        // Name and photo are both looked up by member id within the family returned by
        // Config.getFamilyId().
        String name = GetFamilyMembers.getMemberName(uuid, Config.getFamilyId());
        tb.setTitle(name);
        final Bitmap memberPhoto = GetFamilyMembers.getMemberPhoto(uuid, Config.getFamilyId());


        // The in-memory bitmap goes through Glide to get 30 px rounded corners; a SimpleTarget
        // receives it because the result goes to the action bar icon rather than into a view.
        Glide.get(this).getRequestManagerRetriever()
                .get(this)
                .asBitmap()
                .load(memberPhoto)
                .transform(new RoundedCorners(30))

                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Bitmap srcBmp = resource;
                        // 36 dp converted to pixels, e.g. a density of 3.0 gives 108, so the icon
                        // is scaled to a 108 x 108 square regardless of the photo's aspect ratio.
                        int numPixels = (int) (36 * getResources().getDisplayMetrics().density);
                        Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp, numPixels, numPixels, false);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), dstBmp);
                        actionBar.setIcon(bitmapDrawable);
                    }
                });

        // The fragment replaces whatever is in the detail container; it receives the member id
        // under "uuid" and this activity through its public activity field.
        AdminSettingPreference fragment = new AdminSettingPreference();
            Bundle arguments = new Bundle();
            arguments.putString("uuid", uuid);
            fragment.setArguments(arguments);
            fragment.activity = this;
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTransc = fragMgr.beginTransaction();
            fragTransc.replace(R.id.settings_detail_container, fragment, null);
            fragTransc.commit();


        AnalyticsHelper.setCurrentScreen2(this, "AdminSettingsActivityNew");
    }

    /**
     * Home/up runs the back action; true is returned for every item, so any other menu item is
     * also reported as handled.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return true;
    }
}
