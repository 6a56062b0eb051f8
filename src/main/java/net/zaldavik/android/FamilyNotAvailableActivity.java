/*
 * Tells the user that no family exists for the email passed in the "EMAILID" extra and offers to
 * create one. The create button sets "isprofilecompleted" to "false", opens CreateFamilyActivity
 * and finishes this screen.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.monitor.util.Config;

public class FamilyNotAvailableActivity extends BaseAppCompatActivity {

    /**
     * Stays empty when the intent has no extras, so the email line then shows nothing.
     */
    public String emailId = "";

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_notavailable);

        final Toolbar actionBarToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionBarToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final Bundle extraData = getIntent().getExtras();
        if (extraData != null) {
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
                        FamilyNotAvailableActivity.this,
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
