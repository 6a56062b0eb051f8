package net.zaldavik.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;

import net.zaldavik.android.util.ScreenBars;

/**
 * About screen opened from the help and settings lists: the app name and the version string the
 * settings show as the summary of their "about" entry.
 */
public class AboutZaldaVikActivity extends BaseAppCompatActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_zaldavik);

        ScreenBars.lightStatusBar(this, R.color.white);

        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.about_us);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24));
        ScreenBars.roundedBackground(toolbar, R.color.white);

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, "1.1.44_08Aug24"));

        AnalyticsHelper.setCurrentScreen2(this, "AboutZaldaVikActivity");
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
