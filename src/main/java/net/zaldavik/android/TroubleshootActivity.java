/*
 * Shows a troubleshooting screen for one family member. It reads the member's id and name from the
 * launching intent, loads and scales that member's stored photo, rounds it with a white border,
 * and fills the member name into a message template. A button opens ContactUsActivity, and the
 * toolbar's up arrow acts as back.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.RoundedImageView;

public class TroubleshootActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public RoundedImageView avatar;
    public TextView messageView;
    /**
     * Both fields come from the intent extras and stay null if the intent carries no extras
     * bundle.
     */
    public String memberUuid;
    public String memberName;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleshooting_tips_alert);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws NullPointerException if no action bar was installed. The next line can skip the
        // check only because this one passed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            memberUuid = (String) extras.getString("member_uuid");
            memberName = (String) extras.getString("member_name");
        }
        avatar = (RoundedImageView) findViewById(R.id.avatar);
        messageView = (TextView) findViewById(R.id.message);
        Button button = (Button) findViewById(R.id.contact_support);
        //registering self for the contact support button click event
        button.setOnClickListener(this);
        // The photo is looked up by member id within the family id held in Config.
        Bitmap imageBitmap = GetFamilyMembers.getMemberPhoto(memberUuid, Config.getFamilyId());
        Bitmap bitmap_origin = imageBitmap;
        // If scaling throws, the exception is logged and imageBitmap keeps the unscaled photo, so
        // rounding still runs on it.
        try {
            // Scale the member photo to 60dp
            imageBitmap = Bitmap.createScaledBitmap(bitmap_origin, Helper.dpToPx(60), Helper.dpToPx(60), true);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        bitmap_origin = FamilyViewActivity.roundBitmapWithBorder(imageBitmap, Color.WHITE,
                25, 2, this);

        // Shows the rounded copy, not the plain scaled bitmap.
        avatar.setImageBitmap(bitmap_origin);
        // Every "xxxxxx" in the template is replaced by the member name. String.replace throws
        // NullPointerException if memberName is null, so the intent must supply it.
        messageView.setText(getString(R.string.troubleshooting_tips_message).replace("xxxxxx", memberName));
    }

    @Override
    public void onClick(View v) {
        // Only the contact_support button is registered with this listener, so other views never
        // reach here.
        if(v.getId() == R.id.contact_support){
            Intent intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is handled as a back press. The method returns true for every item,
        // so no menu selection passes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
