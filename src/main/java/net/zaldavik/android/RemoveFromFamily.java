package net.zaldavik.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.ScreenBars;

/**
 * Opened from the removed-from-family notification (ZaldaVikNotification
 * .showRemoveFromFamilyNotification): shows its title ("contentTitle", the number of families left)
 * and text ("contentText", the families removed from), then continues to CreateJoinFamilyActivityNew
 * as after leaving a family. Opened with "splashscreen", that screen goes on to the family view
 * when a family is still there, and offers create/join otherwise.
 */
public class RemoveFromFamily extends BaseAppCompatActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_from_family);

        ScreenBars.lightStatusBar(this, R.color.white);

        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.logout_title);
        ScreenBars.roundedBackground(toolbar, R.color.white);

        String contentTitle = "";
        String contentText = "";
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentTitle = extras.getString("contentTitle", "");
            contentText = extras.getString("contentText", "");
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "RemoveFromFamily : " + contentTitle + " , " + contentText);
        }
        final TextView titleView = (TextView) findViewById(R.id.remove_family_title);
        final TextView textView = (TextView) findViewById(R.id.remove_family_text);
        titleView.setText(contentTitle);
        textView.setText(contentText);
        titleView.setVisibility(TextUtils.isEmpty(contentTitle) ? View.GONE : View.VISIBLE);

        final Button okButton = (Button) findViewById(R.id.remove_family_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                continueToFamily();
            }
        });
        AnalyticsHelper.setCurrentScreen2(this, "RemoveFromFamily");
    }

    @Override
    public final void onBackPressed() {
        continueToFamily();
    }

    /**
     * Goes on as the app does after a family is left: the create/join screen in its splash mode.
     */
    public final void continueToFamily() {
        Intent intent = new Intent(this, CreateJoinFamilyActivityNew.class);
        intent.putExtra(FamilyContant.tag, "splashscreen");
        startActivity(intent);
        finish();
    }
}
