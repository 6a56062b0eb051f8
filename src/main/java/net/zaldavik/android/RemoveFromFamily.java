package net.zaldavik.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;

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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }

        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.logout_title);
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(getResources().getColor(R.color.white));
        materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel()
                .toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40f)
                .build());
        toolbar.setBackground(materialShapeDrawable);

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
