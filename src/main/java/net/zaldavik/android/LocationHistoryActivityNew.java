/*
 * Shows a member's location history with two tab-like text views that swap a map fragment and a
 * list fragment in one container. onCreate styles the status bar and toolbar, sets the member's
 * name as the title and loads their photo as the toolbar icon. It then places the map fragment
 * without a back-stack entry. Clicking the list pushes the list fragment onto the back stack, and
 * clicking the map pops the whole back stack. onBackStackChanged restyles the tabs from whichever
 * fragment now sits in the container, so the highlight also follows the system back button.
 */
package net.zaldavik.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.MaterialShapeDrawable;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Shortcuts;

public class LocationHistoryActivityNew extends BaseAppCompatActivity implements FragmentManager.OnBackStackChangedListener{

    public String memberUuid;
    public TextView mapTabView,listTabView;
    @Override public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history_new);

        // On API 23 and up, the status bar takes the header color and dark icons, matching the
        // light header.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Window window = getWindow();
            View view = window.getDecorView();
            WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, view);
            wic.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.dashboard_header_bg_color));
        }

        MaterialToolbar toolbar = findViewById(2131363013);
        // The toolbar background is a shape drawable tinted with the same header color as the
        // status bar.
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.dashboard_header_bg_color));

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.chevron_left_grey));
        toolbar.setBackground(shapeDrawable);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.map_view_title));
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Stays null if the intent has no extras. The name and photo lookups below receive it
            // as is.
            memberUuid = bundle.getString("MEMBER_UUID");
            Shortcuts.log(new StringBuilder("uuid is  : "),memberUuid, Log.DEBUG);
        }

        getSupportActionBar().setTitle(GetFamilyMembers.getMemberName(memberUuid,Config.getFamilyId()));
        // The photo is loaded asynchronously with 30-pixel rounded corners, and is applied as the
        // action bar icon only once the bitmap is ready.
        Glide.with(this)
                .asBitmap()
                .load(GetFamilyMembers.getMemberPhoto(memberUuid, Config.getFamilyId()))
                .transform(new RoundedCorners(30))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Bitmap bmp = ((Bitmap)resource);
                        int iconDimDp = 36;
                        float density = getResources().getDisplayMetrics().density;
                        // The icon is a fixed 36 dp square: at density 3.0 that is 108 by 108
                        // pixels. Scaling happens after Glide's corner transform, so the rounded
                        // corners are resized along with the image.
                        int sizePx = (int) (iconDimDp * density);
                        Bitmap roundedBmp = Bitmap.createScaledBitmap(bmp, sizePx, sizePx, false);
                        Drawable d = new BitmapDrawable(getResources(), roundedBmp);
                        getSupportActionBar().setIcon(d);
                    }
                });


        mapTabView = findViewById(R.id.maptabitem);
        listTabView = findViewById(R.id.listtabitem);
        // Both fragments are created once and reused for every tab switch, so the isAdded checks
        // below refer to these same instances.
        final LocationHistoryMapFragmentNew lhmfn = new LocationHistoryMapFragmentNew();
        final LocationHistoryListFragmentNew lhlfn = new LocationHistoryListFragmentNew();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The selected tab gets the button background and white text, and the other tab gets no
        // background and black text. The same pairing is repeated in both click handlers and in
        // onBackStackChanged.
        mapTabView.setBackground(ContextCompat.getDrawable(this,R.drawable.dashboard_button_background_color));
        listTabView.setBackground(null);

        mapTabView.setTextColor(getResources().getColor(R.color.white));
        listTabView.setTextColor(getResources().getColor(R.color.blackTextColor));

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The initial map fragment is not added to the back stack. It is therefore the state the
        // container returns to when the whole stack is popped.
        fragmentTransaction.replace(R.id.lh_container, lhmfn, null).commit();

        mapTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapTabView.setBackground(ContextCompat.getDrawable(LocationHistoryActivityNew.this,R.drawable.dashboard_button_background_color));
                listTabView.setBackground(null);

                mapTabView.setTextColor(getResources().getColor(R.color.white));
                listTabView.setTextColor(getResources().getColor(R.color.blackTextColor));

                FragmentManager fm = getSupportFragmentManager();
                // Popping inclusively with a null name clears every back-stack entry, which brings
                // back the initially placed map fragment.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The replace is issued only when the map fragment is not currently added.
                if(!lhmfn.isAdded()){
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.lh_container, lhmfn, null).addToBackStack(null).commit();
                }
            }
        });

        listTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listTabView.setBackground(ContextCompat.getDrawable(LocationHistoryActivityNew.this,R.drawable.dashboard_button_background_color));
                mapTabView.setBackground(null);

                listTabView.setTextColor(getResources().getColor(R.color.white));
                mapTabView.setTextColor(getResources().getColor(R.color.blackTextColor));

                // Repeated clicks while the list is already shown add no extra back-stack entries.
                if(!lhlfn.isAdded()){
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.lh_container, lhlfn, null).addToBackStack(null).commit();
                }
            }
        });
    }
    /**
     * Up finishes the activity, and all items are reported as handled.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public final void onBackStackChanged() {
        // Called after every push or pop. It reads the fragment now in the container and
        // highlights the matching tab, leaving the styles untouched for any other fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lh_container);
        if(fragment instanceof  LocationHistoryMapFragmentNew){
            mapTabView.setBackground(ContextCompat.getDrawable(LocationHistoryActivityNew.this,R.drawable.dashboard_button_background_color));
            listTabView.setBackground(null);
            mapTabView.setTextColor(getResources().getColor(R.color.white));
            listTabView.setTextColor(getResources().getColor(R.color.blackTextColor));
        }else if(fragment instanceof  LocationHistoryListFragmentNew){
            listTabView.setBackground(ContextCompat.getDrawable(LocationHistoryActivityNew.this,R.drawable.dashboard_button_background_color));
            mapTabView.setBackground(null);
            listTabView.setTextColor(getResources().getColor(R.color.white));
            mapTabView.setTextColor(getResources().getColor(R.color.blackTextColor));
        }

    }

    /**
     * No work is needed when a back-stack change starts or commits; only onBackStackChanged
     * updates the tabs.
     */
    @Override
    public final void onBackStackChangeStarted(Fragment fragment, boolean push) {

    }

    @Override
    public final void onBackStackChangeCommitted(Fragment fragment, boolean push) {

    }
}
