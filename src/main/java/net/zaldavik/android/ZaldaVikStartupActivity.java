/*
 * Shows the entry screen with email, create-family and join-family buttons, and routes away early
 * when opened from the splash screen. With the splashscreen source, an authenticated user goes to
 * the family view or the profile editor, depending on ismemberadded. An unauthenticated user stays
 * on this screen, and the stored SMS, location and location-record data for the configured family
 * are deleted first. Each button writes an isprofilecompleted setting before starting its screen.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class ZaldaVikStartupActivity extends BaseAppCompatActivity implements View.OnClickListener {

    public Button emailButton, createFamilyButton, joinFamilyButton;

    /**
     * Defaults to splashscreen, but any extras bundle replaces it with the tag extra, which is
     * null when that extra is absent.
     */
    public String sourceType = "splashscreen";


    /**
     * Initialized at construction, before onCreate, so FamilyContant.appContext must already be
     * set when this activity is created.
     */
    public final Resources resources = FamilyContant.appContext.getResources();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_family_init);

        Toolbar toolbar = (Toolbar) findViewById(R.id.zaldavik_toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sourceType = bundle.getString(FamilyContant.tag);

            if (LogWriter.isLoggable(Log.INFO)) {
                Shortcuts.log(new StringBuilder("type :: "), sourceType, Log.DEBUG);
            }
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "ZaldaVikStartupActivity :: onCreate");
        }

        // The null check covers a bundle that lacks the tag extra.
        if (sourceType != null && sourceType.equals("splashscreen")) {
            if (Authorize.isAuthenticated()) {
                if (Config.getBoolean2("ismemberadded")) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                    }
                    Intent nextActivity = new Intent(this, FamilyViewActivityNew.class);
                    startActivity(nextActivity);

                } else {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                    }
                    Intent nextActivity = new Intent(this, EditProfileActivityNew.class);
                    startActivity(nextActivity);
                }
                // finish() does not end onCreate, so the button setup below still runs.
                finish();
            } else {

                String familyId = Config.getFamilyId();

                // Skipped when no family id is stored.
                if (!TextUtils.isEmpty(familyId)) {
                    DatabaseInterface.deleteSmsByFamily(familyId);
                    DatabaseInterface.deleteFamilyLocations(familyId);
                    DatabaseInterface.deleteLocationRecords(familyId);
                }
            }
        }

        emailButton = (Button) findViewById(R.id.content_select_item);
        createFamilyButton = (Button) findViewById(R.id.btn_create_family);
        joinFamilyButton = (Button) findViewById(R.id.btn_join_family);
        // The join button shows a bold title and a small subtitle, built as HTML from two string
        // resources.
        joinFamilyButton.setText(Html.fromHtml("<b><medium>" + this.getResources().getString(R.string.join_a_family) + "</medium></b><br /><small>" + this.getResources().getString(R.string.join_a_family_text) + "</small>"));

        emailButton.setOnClickListener(this);
        createFamilyButton.setOnClickListener(this);
        joinFamilyButton.setOnClickListener(this);


    }

    @Override
    public final boolean onCreateOptionsMenu(Menu aMenu) {
        getMenuInflater().inflate(R.menu.help, aMenu);
        return super.onCreateOptionsMenu(aMenu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The help dialog is not cancelable, so only its OK button closes it. Every item selection
        // returns true.
        if (itemId == R.id.action_help) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ZaldaVikStartupActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            builder.setMessage(Html.fromHtml(resources.getString(R.string.startup_help_text_3)));
            builder.setPositiveButton(resources.getString(R.string.ok), new CloseHelpClickListener());

            AlertDialog alert = builder.create();
            alert.show();
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields set in onCreate. Email and join
        // set isprofilecompleted to true and create sets it to false. Only the join path does not
        // pass sourceType on.
        if (v == emailButton) {

            Config.setString("isprofilecompleted", "true");

            Intent intent = new Intent(this, EmailVerifyActivityNew.class);
            intent.putExtra(FamilyContant.tag, sourceType);
            startActivity(intent);

        } else if (v == createFamilyButton) {

            Config.setString("isprofilecompleted", "false");

            Intent intent = new Intent(this, CreateFamilyActivity.class);
            intent.putExtra(FamilyContant.tag, sourceType);

            startActivity(intent);

        } else if (v == joinFamilyButton) {

            Config.setString("isprofilecompleted", "true");

            Intent intent = new Intent(this, JoinFamilyByCodeActivityNew.class);

            startActivity(intent);

        }
    }

    static class CloseHelpClickListener
            implements DialogInterface.OnClickListener {

        CloseHelpClickListener() {
            super();
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Cancelling is the only way to close the help dialog, because it was built as not
            // cancelable.
            dialog.cancel();
        }
    }
}
