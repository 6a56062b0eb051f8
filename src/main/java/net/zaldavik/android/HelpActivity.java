/*
 * Builds the help menu as a PreferenceActivity and routes its window calls through an
 * AppCompatDelegate so it can show an AppCompat toolbar. onCreate applies the theme, sets up the
 * delegate, and then rebuilds the content frame with the toolbar above the original list. It then
 * builds the preference screen in code. onPreferenceClick chooses what to do by preference key: it
 * starts in-app screens, opens a browser or the Play Store, or tries a social app's own link
 * scheme and falls back to a web page if that fails.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.msg.ui.MessengerConversationActivity;

public class HelpActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Created lazily by getDelegate; the lifecycle, menu, title and content-view overrides all go
     * through it.
     */
    public AppCompatDelegate delegate;

    public final AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the delegate and super.onCreate run so that views inflate
        // with it.
        setTheme(BaseAppCompatActivity.themeResId);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Takes out the existing first child of the content frame, then re-adds it after the
        // toolbar, so the toolbar sits above the original list.
        ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
        View content = (LinearLayout) contentParent.getChildAt(0);
        contentParent.removeAllViews();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(2131558702, contentParent, false);
        findViewById(2131363012);
        getDelegate().setSupportActionBar(toolbar);
        // A view has height 0 before layout, so if actionBarSize cannot be resolved the padding
        // falls back to 0.
        int dimension = toolbar.getHeight();
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(com.google.android.material.R.attr.actionBarSize, typedValue, true)) {
            dimension = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        // Top padding equal to the toolbar height keeps the list from being hidden under it.
        content.setPadding(0, dimension, 0, 0);
        ActionBar ab = getDelegate().getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        contentParent.addView(toolbar);
        contentParent.addView(content);
        // Preferences are built in code, and the order of addPreference calls sets their order on
        // screen.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        Preference mPreference1 = new Preference(this);
        CharSequence string = getString(2131951941);
        mPreference1.setTitle(string);
        mPreference1.setKey("key_faq");
        mPreference1.setOnPreferenceClickListener(this);
        root.addPreference(mPreference1);
        Preference mPreference2 = new Preference(this);
        mPreference2.setTitle(2131951761);
        mPreference2.setKey("key_app_tour");
        mPreference2.setOnPreferenceClickListener(this);
        root.addPreference(mPreference2);
        Preference mPreference10 = new Preference(this);
        mPreference10.setTitle(2131951669);
        mPreference10.setKey("key_rate_us");
        mPreference10.setOnPreferenceClickListener(this);
        root.addPreference(mPreference10);
        Preference mPreference3 = new Preference(this);
        mPreference3.setTitle(2131951925);
        mPreference3.setKey("key_facebook_like");
        mPreference3.setOnPreferenceClickListener(this);
        Preference mPreference4 = new Preference(this);
        mPreference4.setTitle(2131951953);
        mPreference4.setKey("key_twitter_follow");
        mPreference4.setOnPreferenceClickListener(this);
        Preference mPreference7 = new Preference(this);
        mPreference7.setTitle(2131951943);
        mPreference7.setKey("key_feedback_help");
        mPreference7.setSummary(2131951946);
        mPreference7.setOnPreferenceClickListener(this);
        root.addPreference(mPreference7);
        Preference mPreference9 = new Preference(this);
        mPreference9.setTitle(2131951839);
        mPreference9.setSummary(2131951840);
        mPreference9.setKey("contact_us_pref");
        // Has no click listener, so tapping it starts ContactUsActivity through its intent and
        // never reaches onPreferenceClick.
        mPreference9.setIntent(new Intent(this, ContactUsActivity.class));
        root.addPreference(mPreference9);
        Preference mPreference8 = new Preference(this);
        mPreference8.setTitle(2131951616);
        mPreference8.setKey("key_about_us");
        // The summary is a fixed literal, not a value read from the installed package.
        mPreference8.setSummary("1.1.44_08Aug24");
        mPreference8.setOnPreferenceClickListener(this);
        root.addPreference(mPreference8);
        setPreferenceScreen(root);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button acts, yet true is returned for every item.
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent twitterIntent;
        // Separate if statements each compare one distinct key, so at most one branch runs per
        // click.
        if (preference.getKey().equals("key_about_us")) {
            Intent aboutIntent = new Intent(this, AboutZaldaVikActivity.class);
            startActivity(aboutIntent);
        }
        if (preference.getKey().equals("key_faq")) {
            Intent browserIntent = new Intent("android.intent.action.VIEW");
            browserIntent.setData(Uri.parse("http://support.example/knowledgebase"));
            startActivity(browserIntent);
        }
        if (preference.getKey().equals("key_app_tour")) {
            Intent tourIntent = new Intent(this, ApplicationTour.class).putExtra("TYPE", "help");
            startActivity(tourIntent);
        }
        // The analytics event is logged before checking for the store. The intent is tied to the
        // Play Store package, so if no such app can handle it, nothing opens.
        if (preference.getKey().equals("key_rate_us")) {
            AnalyticsHelper.logEvent2(this, "Rating_Event", null);
            Intent storeIntent = new Intent("android.intent.action.VIEW");
            storeIntent.setData(Uri.parse("market://details?id=net.zaldavik.android"));
            storeIntent.setPackage("com.android.vending");
            PackageManager pm = getPackageManager();
            if (storeIntent.resolveActivity(pm) != null) {
                startActivity(storeIntent);
            }
        }
        if (preference.getKey().equals("key_facebook_like")) {
            try {
                // If no app handles the fb link, startActivity throws and the catch opens the web
                // page instead, but only when something can resolve it. After a successful start,
                // the same link is sent again 2000 ms later.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://page/000000000000000")));
                Handler mHandler = new Handler();
                mHandler.postDelayed(new OpenFacebookPageRunnable(this), 2000L);
            } catch (Exception e) {
                Intent browserIntent2 = new Intent("android.intent.action.VIEW");
                browserIntent2.setData(Uri.parse("https://www.facebook.com/example.page"));
                PackageManager pm2 = getPackageManager();
                if (browserIntent2.resolveActivity(pm2) != null) {
                    startActivity(browserIntent2);
                }
            }
        }
        if (preference.getKey().equals("key_twitter_follow")) {
            try {
                // Throws if the Twitter app is not installed, which sends control to the web
                // fallback below.
                getPackageManager().getPackageInfo("com.twitter.android", 0);
                twitterIntent = new Intent("android.intent.action.VIEW");
                twitterIntent.setData(Uri.parse("twitter://user?user_id=0000000000"));
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which launches the Twitter app in its own
                // task.
                twitterIntent.addFlags(268435456);
                startActivity(twitterIntent);
            } catch (Exception e2) {
                twitterIntent = new Intent("android.intent.action.VIEW");
                twitterIntent.setData(Uri.parse("https://twitter.com/example_account"));
                PackageManager pm3 = getPackageManager();
                if (twitterIntent.resolveActivity(pm3) != null) {
                    startActivity(twitterIntent);
                }
            }
        }
        if (preference.getKey().equals("key_feedback_help")) {
            Intent feedbackIntent = new Intent(this, MessengerConversationActivity.class);
            // Opens the in-app messenger conversation, passing "TiQuery" as the "sms_number"
            // extra.
            feedbackIntent.putExtra("sms_number", "TiQuery");
            startActivity(feedbackIntent);
        }
        return true;
    }

    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwards title changes to the delegate so the toolbar shows them.
        getDelegate().setTitle(title);
    }

    @Override
    public final void setContentView(int layoutResID) {
        // Every setContentView overload goes through the delegate so content stays under the
        // AppCompat decor.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    static class OpenFacebookPageRunnable implements Runnable {

        public final HelpActivity activity;

        public OpenFacebookPageRunnable(HelpActivity helpActivity) {
            this.activity = helpActivity;
        }

        @Override
        public final void run() {
            // Sends the same fb page link used in onPreferenceClick, from the delayed Handler
            // post.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/000000000000000"));
            this.activity.startActivity(intent);
        }
    }
}
