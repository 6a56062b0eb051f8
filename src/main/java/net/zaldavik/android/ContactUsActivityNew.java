/*
 * Builds a support email from the subject and message the user types and hands it to whichever
 * mail app the user picks in a chooser. onCreate prepares everything ahead of time: it styles the
 * status bar and toolbar, creates one reusable ACTION_SEND intent, and formats a
 * support-information block from build properties, the kernel line in /proc/version, network
 * operator data and stored Config values. onClick either opens the help-desk page in a browser or
 * checks the two fields and fills the intent's recipient, subject and body extras before launching
 * the chooser. When the chooser returns with request code 511, onActivityResult clears both
 * fields.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class ContactUsActivityNew extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Created once in onCreate with the message/rfc822 type; each send puts the same three extras
     * on it again, so a later send replaces the earlier values rather than adding to them.
     */
    public Intent emailIntent;
    public EditText subjectField;
    public EditText messageField;
    /**
     * Formatted once in onCreate and appended to every outgoing body under a separator, so the
     * values stay the same for as long as the activity lives.
     */
    public String supportInfo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on API 23 and later; light status bar icons are turned on so they stay visible
        // against the half-white status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Change the status bar color to the desired color
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.half_white));
        }
        setContentView(R.layout.contactus_layout);
        // in app Bar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // tool bar design
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();

        materialShapeDrawable.setTint(getResources().getColor(R.color.half_white));
        Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);

        toolbar.setNavigationIcon(navigationIcon);
        ShapeAppearanceModel shapeAppearanceModel = materialShapeDrawable.getShapeAppearanceModel();
        // Only the two bottom corners are rounded, with a 40 pixel radius, so the toolbar keeps
        // square top corners against the status bar.
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                .build();
        materialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        toolbar.setBackground(materialShapeDrawable);

        subjectField = findViewById(R.id.support_subject);
        messageField = findViewById(R.id.support_message);
        TextView forumButton = findViewById(R.id.UserForum_button);
        forumButton.setTextColor(this.getResources().getColor(colorPrimaryDark));
        Button sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        forumButton.setOnClickListener(this);
        // Create the message
        emailIntent = null;
        emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // Set the body of the email
        int[] netInfo = new int[2];
        String[] operatorName = new String[1];
        Helper.getNetworkOperatorInfo(this, netInfo, operatorName);
        String kernelVersionString = "";
        try {
            // Only the first line of /proc/version is read. Any IOException, including a missing
            // file, leaves the kernel text as "Unavailable".
            BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                String procVersionStr = br.readLine();
                // Example trace: "Linux version 3.4.0 (builder) (gcc 4.8) #1 PREEMPT SMP-build"
                // gives group 1 "3.4.0", group 2 "builder", group 3 "#1", and the optional PREEMPT
                // is skipped so group 4 is "SMP-build".
                String PROC_VERSION_REGEX =
                        "\\w+\\s+" + /* ignore: Linux */
                                "\\w+\\s+" + /* ignore: version */
                                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                                "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                                "([^\\s]+)\\s+" + /* group 3: #26 */
                                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                                "(.+)"; /* group 4: date */

                Pattern p = Pattern.compile(PROC_VERSION_REGEX);
                Matcher m = p.matcher(procVersionStr);

                // matches() needs the whole line to fit the pattern. A kernel line in any other
                // layout falls back to "Unavailable" instead of yielding a partial version.
                if (!m.matches()) {
                    Log.e("AndroidLogCollector", "Regex did not match on /proc/version: " + procVersionStr);
                    kernelVersionString = "Unavailable";
                } else if (m.groupCount() < 4) {
                    Log.e("AndroidLogCollector", "Regex match on /proc/version only returned " + m.groupCount()
                            + " groups");
                    kernelVersionString = "Unavailable";
                } else {
                    // Produces three lines: the release, then the builder and build number, then
                    // the rest of the line. The trace above gives "3.4.0\nbuilder #1\nSMP-build".
                    kernelVersionString = (new StringBuilder(m.group(1)).append("\n"))
                            .append(m.group(2)).append(" ").append(m.group(3))
                            .append("\n").append(m.group(4)).toString();
                }
            } finally {
                // The reader is closed in finally, so the file handle is released whether the
                // match succeeds, fails or throws.
                br.close();
            }
        } catch (IOException e) {
            Log.e("AndroidLogCollector", "IO Exception when getting kernel version for Device Info screen", e);
            kernelVersionString = "Unavailable";
        }

        // The argument order must match the placeholders in support_info_template: the fixed
        // version literal, the device build fields, the kernel text, three Config values read by
        // key, and then the operator and network numbers.
        supportInfo = getString(R.string.support_info_template, "1.1.44_08Aug24", android.os.Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, kernelVersionString, Build.DISPLAY,
                Config.getString2("uuidFP"), Config.getString2("memberEmailID"), Config.getString2("familyid"),
                operatorName[0], netInfo[0], netInfo[1]);
        AnalyticsHelper.setCurrentScreen2(this, ContactUsActivityNew.class.getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // The same listener serves both buttons, so the view id decides which action runs.
        switch (view.getId()) {
            case R.id.UserForum_button:
                String url = "http://helpdesk.example/knowledgebase";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // If no installed app can open the URL, the click does nothing, because
                // startActivity would otherwise throw.
                if (i.resolveActivity(getPackageManager()) != null)
                    startActivity(i);
                break;

            case R.id.send_btn:
                StringBuilder body = new StringBuilder();
                String subject = subjectField.getText().toString();
                String message = messageField.getText().toString();
                // The subject is checked before the message, so the user sees at most one toast
                // per click and the intent is sent only when both fields are non-empty.
                if (TextUtils.isEmpty(subject)) {
                    Toast.makeText(ContactUsActivityNew.this, R.string.toastSubjectBlank, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(message)) {
                    Toast.makeText(ContactUsActivityNew.this, R.string.toastMsgBlank, Toast.LENGTH_SHORT).show();
                } else {
                    // as usually sending button has only one way of activation, we can use the same to log successful contactUs event
                    AnalyticsHelper.logEvent2(this, "Contact_Us", null);
                    // The body is laid out as the user's message, a blank line, a header line and
                    // then supportInfo. The block is skipped when supportInfo is null.
                    body.append(message);
                    if (supportInfo != null) {
                        body.append("\n\n--- Support Information ---\n");
                        body.append(supportInfo);
                    }
                    if (TextUtils.isEmpty(subject)) {
                        subject = "Acme Question/Feedback";
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] {"support@vendor.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
                    // The chooser is started for a result with request code 511. onActivityResult
                    // uses that code to clear the form after the chooser closes.
                    startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send_to)),511);
                }
                break;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation behaves like Back. The method returns true for every item, so no
                // menu item reaches the superclass.
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogWriter.log(Log.DEBUG, "requestcode : " + requestCode + " , resultcode : " + resultCode);
        // The fields are cleared whatever resultCode is, so they empty out whether the mail was
        // sent or the chooser was dismissed.
        if (requestCode == 511) {
            subjectField.setText("");
            messageField.setText("");
        }


    }

}
